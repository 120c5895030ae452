/*
 * Immutable value for one selectable option of a field: a required field name, stored value and
 * display label, plus an optional dependent field and value pair that ties the option to a value
 * of another field. The constructor rejects empty required strings, treats an empty dependent
 * value as absent, and requires the pair to be either both set or both absent. Equality and
 * hashing use only the field name and value, so two options that differ only in label or
 * dependency count as the same in sets and maps.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServiceNowFieldOption {
    private final String fieldName;
    private final String value;
    private final String displayValue;
    private final String dependentValue;
    private final String dependentField;

    public ServiceNowFieldOption(String fieldName,
                                 String value,
                                 String displayValue,
                                 String dependentField,
                                 String dependentValue) {
        ValidationUtils.checkEmptyString(fieldName);
        ValidationUtils.checkEmptyString(value);
        ValidationUtils.checkEmptyString(displayValue);

        this.fieldName = fieldName;
        this.value = value;
        this.displayValue = displayValue;

        // Normalizing before the pair check matters: field "x" with value "" now fails below,
        // while a null field with value "" passes with both stored as null.
        if (dependentValue != null && dependentValue.isEmpty()) {
            dependentValue = null;
        }

        if (dependentField != null && dependentValue == null || dependentValue != null && dependentField == null) {
            throw new IllegalArgumentException("Dependent field and dependent value must either be both null or both non-null");
        }

        this.dependentValue = dependentValue;
        this.dependentField = dependentField;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }

    public String getDependentField() {
        return dependentField;
    }

    public String getDependentValue() {
        return dependentValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceNowFieldOption that = (ServiceNowFieldOption) o;
        return fieldName.equals(that.fieldName) &&
                value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, value);
    }
}
