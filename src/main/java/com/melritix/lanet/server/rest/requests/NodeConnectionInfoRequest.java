/*
 * Wraps one password value from a JSON body, bound by Jackson through the annotated constructor
 * with no check, so it may be null or empty.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class NodeConnectionInfoRequest extends MetadataWrappedResponse {

    private final String password;

    @JsonCreator
    public NodeConnectionInfoRequest(
            @JsonProperty("password") String password
    ) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
