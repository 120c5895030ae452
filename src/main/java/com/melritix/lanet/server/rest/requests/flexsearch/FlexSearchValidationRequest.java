/*
 * Holds one flex search string to validate or resolve. Jackson binds it via the default
 * constructor and setter, and the one-argument constructor lets server code build one directly.
 */
package com.melritix.lanet.server.rest.requests.flexsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A flex search string to validate or resolve.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlexSearchValidationRequest {

    private String value;

    public FlexSearchValidationRequest() {
    }

    public FlexSearchValidationRequest(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
