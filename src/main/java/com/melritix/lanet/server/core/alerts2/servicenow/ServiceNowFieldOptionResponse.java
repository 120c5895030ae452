/*
 * Jackson target for one row of the choice table response. Here element names the field, value is
 * the stored choice, label is its display text and dependent_value is the controlling value it
 * depends on. Unknown JSON keys are ignored, so extra columns don't break parsing. Jackson fills
 * an instance through the no-argument constructor and the setters, while the four-argument
 * constructor builds one directly.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This is a representation of an incident field option on ServiceNow.
 * Instances are obtained by performing a GET request to
 * the API url '/api/now/table/sys_choice' and parsing the JSON response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceNowFieldOptionResponse {
    @JsonProperty("element")
    private String element;

    @JsonProperty("value")
    private String value;

    @JsonProperty("dependent_value")
    private String dependentValue;

    @JsonProperty("label")
    private String label;

    public ServiceNowFieldOptionResponse() {
    }

    /**
     * Stores the arguments unchecked; any of them may be null.
     */
    public ServiceNowFieldOptionResponse(String element, String value, String dependentValue, String label) {
        this.element = element;
        this.value = value;
        this.dependentValue = dependentValue;
        this.label = label;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDependentValue() {
        return dependentValue;
    }

    public void setDependentValue(String dependentValue) {
        this.dependentValue = dependentValue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
