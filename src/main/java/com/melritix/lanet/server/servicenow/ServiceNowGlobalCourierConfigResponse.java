/*
 * Holds the JSON response body for the global ServiceNow courier settings: the constructor copies
 * each field name and value pair from a ServiceNowGlobalCourierConfiguration into a response
 * object, keeping list order. The no-argument constructor leaves fieldOptions null.
 */
package com.melritix.lanet.server.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.alerting.NXServiceNowGlobalFieldOptionResponse;

import java.util.List;
import java.util.stream.Collectors;

public class ServiceNowGlobalCourierConfigResponse {

    @JsonProperty("fieldOptions")
    private List<NXServiceNowGlobalFieldOptionResponse> fieldOptions;

    public ServiceNowGlobalCourierConfigResponse() {}

    public ServiceNowGlobalCourierConfigResponse(ServiceNowGlobalCourierConfiguration globalCourierConfiguration) {
        ValidationUtils.checkNull(globalCourierConfiguration);
        // An empty configuration yields an empty list, not null.
        this.fieldOptions = globalCourierConfiguration.getFieldOptions().stream()
                .map(fieldOption -> new NXServiceNowGlobalFieldOptionResponse(fieldOption.getFieldName(), fieldOption.getValue()))
                .collect(Collectors.toList());
    }

}
