/*
 * Immutable pair of a value used in the API and the text shown for it, built by Jackson through
 * the annotated constructor from the apiValue and displayValue properties.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class ResultKeysResponse {
    private final String apiValue;
    private final String displayValue;

    @JsonCreator
    public ResultKeysResponse(@JsonProperty("apiValue") String apiValue, @JsonProperty("displayValue") String displayValue) {
        ValidationUtils.checkEmptyString(apiValue);
        ValidationUtils.checkEmptyString(displayValue);
        this.apiValue = apiValue;
        this.displayValue = displayValue;
    }

    public String getApiValue() {
        return apiValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
