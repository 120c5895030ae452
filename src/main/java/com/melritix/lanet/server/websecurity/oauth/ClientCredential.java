/*
 * Immutable OAuth2 client id and secret that Jackson builds through the annotated constructor from
 * the clientId and clientSecret properties; both values are passed to
 * ValidationUtils.checkEmptyString before they are stored.
 */
package com.melritix.lanet.server.websecurity.oauth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

/**
 * An OAuth2 client id and secret, as stored in the client credentials file.
 */
public class ClientCredential {

    private final String clientId;
    private final String clientSecret;

    @JsonCreator
    public ClientCredential(@JsonProperty("clientId") String clientId, @JsonProperty("clientSecret") String clientSecret) {
        ValidationUtils.checkEmptyString(clientId);
        ValidationUtils.checkEmptyString(clientSecret);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
