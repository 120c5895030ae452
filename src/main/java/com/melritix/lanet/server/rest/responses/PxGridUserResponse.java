package com.melritix.lanet.server.rest.responses;

/**
 * A pxGrid user: sent with host and user name to create the account, returned with the
 * password the pxGrid server generated for it.
 */
public class PxGridUserResponse extends MetadataWrappedResponse {

    private String hostname;
    private String username;
    private String password;

    public PxGridUserResponse() {
    }

    public PxGridUserResponse(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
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
