package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An additional authentication header for the Viptela connection; base64 tells whether the value
 * is Base64 encoded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaConfigAuthHeader {

    private String name;
    private String value;
    private boolean base64;

    public ViptelaConfigAuthHeader() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isBase64() {
        return base64;
    }

    public void setBase64(boolean base64) {
        this.base64 = base64;
    }
}
