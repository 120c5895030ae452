/*
 * A mutable bean for JSON binding: built through the no-argument constructor and filled by
 * setters, with unknown JSON properties ignored and unset fields left null.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * LiveNA (analytics) gRPC server connection settings sent by the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsConfigRequest {

    private String hostname;
    /**
     * Port is a boxed Integer, so an omitted port reads as null rather than 0.
     */
    private Integer port;
    private String authToken;

    public AnalyticsConfigRequest() {
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
