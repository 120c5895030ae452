package com.melritix.lanet.server.rest.requests;

/**
 * Body of an access token request to the license manager; serialized by field name ("key",
 * "secret").
 */
public class SlmAccessTokenRequest {

    private final String key;
    private final String secret;

    public SlmAccessTokenRequest(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }
}
