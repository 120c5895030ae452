/*
 * Describes one ServiceNow field for the REST layer, built either from a ServiceNowFieldResponse
 * or from its separate parts, and also readable from JSON through the no-arg constructor and
 * setters. Both building paths end in the six-argument constructor, which turns the raw reference
 * into the isReference flag and referenceTableName. Values set later through setters are stored as
 * given, without the checks the constructor applies.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowFieldResponse;

public class NXServiceNowFieldRestResource {

    @JsonProperty(value = "fieldName")
    private String fieldName;

    @JsonProperty(value = "displayValue")
    private String displayValue;

    @JsonProperty(value = "defaultValue")
    private String defaultValue;

    @JsonProperty(value = "isDependentOnField")
    private Boolean isDependentOnField;

    @JsonProperty(value = "dependentField")
    private String dependentField;

    @JsonProperty(value = "isReference")
    private Boolean isReference;

    @JsonProperty(value = "referenceTableName")
    private String referenceTableName;

    public NXServiceNowFieldRestResource() {}

    /**
     * Maps element to fieldName, column label to displayValue and useDependentField to
     * isDependentOnField; a null argument fails on the first getter call.
     */
    public NXServiceNowFieldRestResource(ServiceNowFieldResponse serviceNowField) {
        this(
                serviceNowField.getElement(),
                serviceNowField.getColumnLabel(),
                serviceNowField.getDefaultValue(),
                serviceNowField.getUseDependentField(),
                serviceNowField.getDependentField(),
                serviceNowField.getReference()
                );
    }

    public NXServiceNowFieldRestResource(String fieldName, String displayValue, String defaultValue, Boolean isDependentOnField, String dependentField,
            ServiceNowFieldResponse.Reference reference) {
        // Only fieldName is validated; every other argument, including a null reference, is
        // accepted.
        ValidationUtils.checkEmptyString(fieldName);
        this.fieldName = fieldName;
        this.displayValue = displayValue;
        this.defaultValue = defaultValue;
        this.isDependentOnField = isDependentOnField;
        this.dependentField = dependentField;
        // A reference counts only when it exists and its value is neither null nor blank, so a
        // value of "  " gives false while any non-blank table name gives true.
        this.isReference = reference != null && reference.getValue() != null && !reference.getValue().isBlank();
        // The table name is kept only alongside a true flag, so the constructor never pairs a
        // false flag with a table name.
        this.referenceTableName = this.isReference ? reference.getValue() : null;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Boolean getIsDependentOnField() {
        return isDependentOnField;
    }

    public String getDependentField() {
        return dependentField;
    }

    public Boolean getIsReference() {
        return isReference;
    }

    public void setIsReference(Boolean reference) {
        isReference = reference;
    }

    public void setIsDependentOnField(Boolean dependentOnField) {
        isDependentOnField = dependentOnField;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDependentField(String dependentField) {
        this.dependentField = dependentField;
    }

    public String getReferenceTableName() {
        return referenceTableName;
    }

    public void setReferenceTableName(String referenceTableName) {
        this.referenceTableName = referenceTableName;
    }
}
