/*
 * Carries a time window and a list of IpslaTestInfoResponse entries as a REST response body that
 * extends MetadataWrappedResponse. Jackson writes it through the annotated getters as startTime,
 * endTime and availableTests.
 */
package com.melritix.lanet.server.rest.responses.ipsla;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.Date;
import java.util.List;

public class IpslaTestInfoDeviceMapResponse extends MetadataWrappedResponse {
    private final Date startDate;
    private final Date endDate;
    /**
     * A List, not a map. It is kept by reference exactly as passed in, so later changes the caller
     * makes to that list show through the getter.
     */
    private final List<IpslaTestInfoResponse> deviceSerialStringToResonseMap;

    public IpslaTestInfoDeviceMapResponse(Date startTime,
                                          Date endTime,
                                          List<IpslaTestInfoResponse> deviceSerialStringToResonseMap) {
        // The parameters are named startTime and endTime while the fields are startDate and
        // endDate. The JSON keys follow the parameter names.
        ValidationUtils.checkAllNull(startTime, endTime, deviceSerialStringToResonseMap);
        this.startDate = startTime;
        this.endDate = endTime;
        this.deviceSerialStringToResonseMap = deviceSerialStringToResonseMap;
    }

    @JsonProperty("startTime")
    public Date getStartDate() {
        return startDate;
    }

    @JsonProperty("endTime")
    public Date getEndDate() {
        return endDate;
    }

    @JsonProperty("availableTests")
    public List<IpslaTestInfoResponse> getDeviceSerialStringToResonseMap() {
        return deviceSerialStringToResonseMap;
    }
}
