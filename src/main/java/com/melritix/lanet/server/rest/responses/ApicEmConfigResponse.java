package com.melritix.lanet.server.rest.responses;

/**
 * The configured APIC-EM host and user; the password is never returned. Both are null when
 * nothing is configured.
 */
public class ApicEmConfigResponse extends MetadataWrappedResponse {

    private String hostname;
    private String username;

    public ApicEmConfigResponse() {
    }

    public ApicEmConfigResponse(String hostname, String username) {
        this.hostname = hostname;
        this.username = username;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }
}
