package com.melritix.lanet.server.rest.requests;

/**
 * Key and secret of a cloud license, as sent to the license manager to authenticate or activate it.
 */
public class CloudLicenseRequest {

    private String key;
    private String secret;

    public CloudLicenseRequest() {
    }

    public CloudLicenseRequest(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
