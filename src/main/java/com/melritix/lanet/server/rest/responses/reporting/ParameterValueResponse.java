package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.lanet.server.rest.resources.ParameterValueResource;

/**
 * A value a report parameter can take: the value to send in requests and the text shown for it.
 */
public class ParameterValueResponse {

    private final Object value;
    private final String displayValue;

    public ParameterValueResponse(ParameterValueResource resource) {
        this.value = resource.getApiValue();
        this.displayValue = resource.getDisplayValue();
    }

    public Object getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
