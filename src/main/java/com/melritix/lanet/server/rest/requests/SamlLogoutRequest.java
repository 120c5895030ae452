/*
 * Carries the text of the upper-case JSON property SAMLRequest, stored without a check, so an
 * absent property leaves it null.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SamlLogoutRequest {

    private String samlRequest;

    @JsonCreator
    public SamlLogoutRequest(
            @JsonProperty("SAMLRequest") String samlRequest
    ){
        this.samlRequest = samlRequest;
    }

    public String getSamlRequest() {
        return samlRequest;
    }

}
