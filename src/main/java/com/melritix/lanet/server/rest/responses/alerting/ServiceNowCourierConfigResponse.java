/*
 * Lists the global ServiceNow field options of a courier as a REST response.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.ServiceNowCourierConfigOptions;

import java.util.List;
import java.util.stream.Collectors;

public class ServiceNowCourierConfigResponse implements AlertCourierConfigResponse {

    @JsonProperty(value = "fieldOptions")
    private List<NXServiceNowGlobalFieldOptionResponse> fieldOptions;

    public ServiceNowCourierConfigResponse(ServiceNowCourierConfigOptions options) {
        ValidationUtils.checkNull(options);
        // Only the map's values are kept, in the map's iteration order, each copied into a new
        // option response; one option that fails that response's checks aborts the whole
        // construction.
        this.fieldOptions = options.getIncidentFieldOptionMap().values().stream().map(
                option -> new NXServiceNowGlobalFieldOptionResponse(option.getFieldName(), option.getValue())
                )
                .collect(Collectors.toList());
    }


}
