/*
 * Represents one ServiceNow field option for the REST layer, filled in field by field, from raw
 * strings, or copied from a core ServiceNowFieldOption. Unlike NXServiceNowFieldOptionResponse, no
 * constructor here checks the option's values. The dependency on another field is exposed under
 * parent names rather than dependent names.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowFieldOption;

public class ServiceNowFieldOptionResponse {

    @JsonProperty(value = "fieldName")
    private String fieldName;

    @JsonProperty(value = "value")
    private String value;

    @JsonProperty(value = "displayValue")
    private String displayValue;

    @JsonProperty(value = "parentFieldName")
    private String parentFieldName;

    @JsonProperty(value = "parentValue")
    private String parentValue;

    /**
     * This no-arg constructor, paired with the setters, lets Jackson populate the object from
     * JSON.
     */
    public ServiceNowFieldOptionResponse() {}

    /**
     * Stores all five strings without any check, so nulls are kept.
     */
    public ServiceNowFieldOptionResponse(String fieldName, String value, String displayValue, String
            parentFieldName, String parentValue) {
        this.fieldName = fieldName;
        this.value = value;
        this.displayValue = displayValue;
        this.parentFieldName = parentFieldName;
        this.parentValue = parentValue;
    }

    /**
     * Only the source option is null-checked; its strings are copied as they are, with
     * dependentField becoming parentFieldName and dependentValue becoming parentValue.
     */
    public ServiceNowFieldOptionResponse(ServiceNowFieldOption fieldOption) {
        ValidationUtils.checkNull(fieldOption);
        this.fieldName = fieldOption.getFieldName();
        this.value = fieldOption.getValue();
        this.displayValue = fieldOption.getDisplayValue();
        this.parentFieldName = fieldOption.getDependentField();
        this.parentValue = fieldOption.getDependentValue();
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getParentFieldName() {
        return parentFieldName;
    }

    public void setParentFieldName(String parentFieldName) {
        this.parentFieldName = parentFieldName;
    }

    public String getParentValue() {
        return parentValue;
    }

    public void setParentValue(String parentValue) {
        this.parentValue = parentValue;
    }
}
