package com.melritix.lanet.server.rest.responses;

/**
 * The configured LiveNA (analytics) server host and port; the auth token is never returned. Both
 * null when nothing is configured.
 */
public class AnalyticsConfigResponse extends MetadataWrappedResponse {

    private String hostname;
    private Integer port;

    public AnalyticsConfigResponse() {
    }

    public AnalyticsConfigResponse(String hostname, Integer port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public Integer getPort() {
        return port;
    }
}
