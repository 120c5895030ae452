package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A choice offered to clients: the code they send back and the label shown for it.
 */
public class CodeLabelResponse {

    private final String code;
    private final String label;

    @JsonCreator
    public CodeLabelResponse(@JsonProperty("code") String code, @JsonProperty("label") String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
