/*
 * A mutable bean for JSON binding, filled through the no-argument constructor and setters; unknown
 * properties are ignored, and any of the three settings left out of the JSON stays null.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * APIC-EM connection settings sent by the client to update or validate the configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmConfigRequest {

    private String hostname;
    private String username;
    private String password;

    public ApicEmConfigRequest() {
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
