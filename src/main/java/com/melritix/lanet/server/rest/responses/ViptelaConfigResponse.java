package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * The configured Viptela host, user and additional authentication headers; the password is never
 * returned. All null when nothing is configured.
 */
public class ViptelaConfigResponse extends MetadataWrappedResponse {

    private String hostname;
    private String username;
    private List<ViptelaConfigAuthHeaderResponse> headers;

    public ViptelaConfigResponse() {
    }

    public ViptelaConfigResponse(String hostname, String username, List<ViptelaConfigAuthHeaderResponse> headers) {
        this.hostname = hostname;
        this.username = username;
        this.headers = headers;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    public List<ViptelaConfigAuthHeaderResponse> getHeaders() {
        return headers;
    }
}
