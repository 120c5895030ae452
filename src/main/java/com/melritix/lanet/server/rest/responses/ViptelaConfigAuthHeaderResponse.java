/*
 * Carries one header's name and value plus the base64 flag as given. The empty constructor leaves
 * name and value null and the flag false.
 */
package com.melritix.lanet.server.rest.responses;

/**
 * An additional authentication header of the Viptela configuration.
 */
public class ViptelaConfigAuthHeaderResponse {

    private String name;
    private String value;
    private boolean base64;

    public ViptelaConfigAuthHeaderResponse() {
    }

    public ViptelaConfigAuthHeaderResponse(String name, String value, boolean base64) {
        this.name = name;
        this.value = value;
        this.base64 = base64;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isBase64() {
        return base64;
    }
}
