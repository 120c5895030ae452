/*
 * Pairs a parameter's raw value, as the API takes it, with the text shown to users; both are fixed
 * at construction.
 */
package com.melritix.lanet.server.rest.resources;

public class ParameterValueResource {
    private final Object apiValue;
    private final String displayValue;

    public ParameterValueResource(Object apiValue, String displayValue) {
        this.apiValue = apiValue;
        this.displayValue = displayValue;
    }

    public Object getApiValue() {
        return apiValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
