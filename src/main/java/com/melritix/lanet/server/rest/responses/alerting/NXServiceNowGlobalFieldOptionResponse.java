/*
 * Serializes a ServiceNow field name with one value after the name passes a null check and the
 * value passes checkEmptyString; it has no getters, so Jackson reads the annotated fields.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class NXServiceNowGlobalFieldOptionResponse {

    @JsonProperty(value = "fieldName")
    private String fieldName;

    @JsonProperty(value = "value")
    private String value;

    public NXServiceNowGlobalFieldOptionResponse(String fieldName, String value) {
        ValidationUtils.checkNull(fieldName);
        ValidationUtils.checkEmptyString(value);
        this.fieldName = fieldName;
        this.value = value;
    }

}
