/*
 * Named field plus the list of its values to keep, bound from JSON through the no-argument
 * constructor and setters; unknown JSON properties are ignored.
 */
package com.melritix.lanet.server.rest.flow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldValuesToKeep {
    private String field;
    private List<String> valuesToKeep;

    public FieldValuesToKeep() {
    }

    public FieldValuesToKeep(String field, List<String> valuesToKeep) {
        ValidationUtils.checkAllNull(field, valuesToKeep);
        this.field = field;
        this.valuesToKeep = valuesToKeep;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<String> getValuesToKeep() {
        return valuesToKeep;
    }

    public void setValuesToKeep(List<String> valuesToKeep) {
        this.valuesToKeep = valuesToKeep;
    }

    /**
     * Prints like app: [http, dns], using the list's own toString.
     */
    @Override
    public String toString() {
        return field + ": " + valuesToKeep;
    }
}
