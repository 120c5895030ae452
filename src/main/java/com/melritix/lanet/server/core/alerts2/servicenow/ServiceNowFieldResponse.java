/*
 * Read-only Jackson target for one row describing an incident field: its label, default value,
 * element name, sys_id, whether it uses a dependent field and which one, and its reference and
 * internal_type. Jackson fills the annotated private fields directly because the outer class has
 * no setters. Unknown keys are ignored at every level, and toString prints every field.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This is a representation of an incident field on ServiceNow,
 * parsed from a JSON response of the ServiceNow API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceNowFieldResponse {
    /**
     * Bound from a JSON object, not a plain string; only that object's value key is kept.
     */
    @JsonProperty("reference")
    private Reference reference;

    @JsonProperty("column_label")
    private String columnLabel;

    @JsonProperty("default_value")
    private String defaultValue;

    @JsonProperty("element")
    private String element;

    @JsonProperty("sys_id")
    private String sysId;

    /**
     * A Boolean wrapper, so a missing key stays null rather than false; unbox it only after a null
     * check.
     */
    @JsonProperty("use_dependent_field")
    private Boolean useDependentField;

    @JsonProperty("dependent_on_field")
    private String dependentField;

    /**
     * Same nested object shape as reference, with a single value key.
     */
    @JsonProperty("internal_type")
    private InternalType type;

    public Reference getReference() {
        return reference;
    }

    public String getColumnLabel() {
        return columnLabel;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getElement() {
        return element;
    }

    public String getSysId() {
        return sysId;
    }

    public Boolean getUseDependentField() {
        return useDependentField;
    }

    public String getDependentField() {
        return dependentField;
    }

    public InternalType getType() {
        return type;
    }

    /**
     * The type part prints with Object's default toString, because InternalType does not override
     * it, unlike Reference.
     */
    @Override
    public String toString() {
        return "ServiceNowFieldResponse{" +
                "reference=" + reference +
                ", columnLabel='" + columnLabel + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", element='" + element + '\'' +
                ", sysId='" + sysId + '\'' +
                ", useDependentField=" + useDependentField +
                ", dependentField='" + dependentField + '\'' +
                ", type=" + type +
                '}';
    }

    /**
     * The no-argument constructor lets Jackson create the object and set the annotated value field
     * directly, since there is no setter.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Reference {
        @JsonProperty("value")
        private String value;

        public Reference() {
        }

        public Reference(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" +
                    "value='" + value + '\'' +
                    '}';
        }
    }

    /**
     * Unlike Reference, this type also exposes a setter for its value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class InternalType {
        @JsonProperty("value")
        private String value;

        public InternalType() {
        }

        public InternalType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
