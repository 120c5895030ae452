package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown keys in the body are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MiscRequest {

    // Filled in by Jackson; stays null when absent from the request
    private Integer invalidIfSpeedMultiplier;

    public Integer getInvalidIfSpeedMultiplier() {
        return invalidIfSpeedMultiplier;
    }
}
