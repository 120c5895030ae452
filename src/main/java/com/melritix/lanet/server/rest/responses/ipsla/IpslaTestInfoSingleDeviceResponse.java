/*
 * Describes the IP SLA tests available on one device within a time window. The constructor stores
 * the dates and the list as given, but it reduces the DeviceSerial to its serial string. Jackson
 * writes startTime, endTime, deviceSerial and availableTests from the annotated getters, plus
 * whatever MetadataWrappedResponse contributes.
 */
package com.melritix.lanet.server.rest.responses.ipsla;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.Date;
import java.util.List;

public class IpslaTestInfoSingleDeviceResponse extends MetadataWrappedResponse {
    private final Date startDate;
    private final Date endDate;
    private final String serialString;
    public List<IpslaTestInfoResponse> testInfo;

    public IpslaTestInfoSingleDeviceResponse(Date startTime,
                                             Date endTime,
                                             DeviceSerial deviceSerial,
                                             List<IpslaTestInfoResponse> testInfoResponses) {
        // All four arguments pass through checkAllNull before deviceSerial is dereferenced on the
        // next lines.
        ValidationUtils.checkAllNull(startTime, endTime, deviceSerial, testInfoResponses);

        this.startDate = startTime;
        this.endDate = endTime;
        this.serialString = deviceSerial.getSerialString();
        // The list is stored by reference, not copied.
        this.testInfo = testInfoResponses;
    }

    @JsonProperty("startTime")
    public Date getStartDate() {
        return startDate;
    }

    @JsonProperty("endTime")
    public Date getEndDate() {
        return endDate;
    }

    @JsonProperty("deviceSerial")
    public String getSerialString() {
        return serialString;
    }

    /**
     * Uses the same availableTests key as IpslaTestInfoDeviceMapResponse. Each entry here also
     * repeats the device serial.
     */
    @JsonProperty("availableTests")
    public List<IpslaTestInfoResponse> getTestInfo() {
        return testInfo;
    }
}
