/*
 * A mutable bean for JSON binding: the no-argument constructor and setters let Jackson fill it,
 * unknown properties are ignored, and any field left out of the JSON stays null.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Credentials to test against the configured AAA (TACACS+ or RADIUS) servers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AAAServerTestConnectionRequest {

    private String userName;
    private String password;

    public AAAServerTestConnectionRequest() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
