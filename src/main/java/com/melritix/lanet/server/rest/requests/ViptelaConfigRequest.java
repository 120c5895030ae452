/*
 * Carries the hostname, credentials and optional extra authentication headers for a Viptela
 * connection, as sent by the client. Jackson binds it through the default constructor and setters
 * and ignores unknown fields. Any field absent from the JSON stays null, including the headers
 * list.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Viptela (Cisco SD-WAN) connection settings sent by the client, with any additional
 * authentication headers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaConfigRequest {

    private String hostname;
    private String username;
    private String password;
    /**
     * Each header gives its name, its value and whether that value is Base64 encoded. The list is
     * null when the client sends no headers.
     */
    private List<ViptelaConfigAuthHeader> headers;

    public ViptelaConfigRequest() {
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

    public List<ViptelaConfigAuthHeader> getHeaders() {
        return headers;
    }

    public void setHeaders(List<ViptelaConfigAuthHeader> headers) {
        this.headers = headers;
    }
}
