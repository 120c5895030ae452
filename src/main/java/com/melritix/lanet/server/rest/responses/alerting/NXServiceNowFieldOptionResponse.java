/*
 * Serializes one selectable option of a ServiceNow field, which may be tied to a value of another
 * field, through its annotated private fields.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class NXServiceNowFieldOptionResponse {

    @JsonProperty(value = "fieldName")
    private String fieldName;

    @JsonProperty(value = "value")
    private String value;

    @JsonProperty(value = "displayValue")
    private String displayValue;

    @JsonProperty(value = "dependentValue")
    private String dependentValue;

    @JsonProperty(value = "dependentFieldName")
    private String dependentField;

    /**
     * The field name is checked for null, and value and display value go through checkEmptyString,
     * before anything is assigned; the dependent value and field are taken unchecked and are
     * written under dependentValue and dependentFieldName.
     */
    public NXServiceNowFieldOptionResponse(String fieldName, String value, String displayValue, String dependentValue, String dependentField) {
        ValidationUtils.checkNull(fieldName);
        ValidationUtils.checkEmptyString(value);
        ValidationUtils.checkEmptyString(displayValue);
        this.fieldName = fieldName;
        this.displayValue = displayValue;
        this.value = value;
        this.dependentField = dependentField;
        this.dependentValue = dependentValue;
    }

}
