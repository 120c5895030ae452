/*
 * Carries the text of the upper-case JSON property SAMLResponse, stored without a check, so an
 * absent property leaves it null.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SamlCodeRequest {

    private String samlResponse;

    @JsonCreator
    public SamlCodeRequest(
            @JsonProperty("SAMLResponse") String samlResponse
    ){
        this.samlResponse = samlResponse;
    }

    public String getSamlResponse() {
        return samlResponse;
    }

}
