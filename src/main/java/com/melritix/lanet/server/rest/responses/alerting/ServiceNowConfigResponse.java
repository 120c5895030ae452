package com.melritix.lanet.server.rest.responses.alerting;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

/**
 * The configured ServiceNow instance URL, user and integration type name; the password is never
 * returned. All null when nothing is configured.
 */
public class ServiceNowConfigResponse extends MetadataWrappedResponse {

    private String hostname;
    private String username;
    private String integrationType;

    public ServiceNowConfigResponse() {
    }

    public ServiceNowConfigResponse(String hostname, String username, String integrationType) {
        this.hostname = hostname;
        this.username = username;
        this.integrationType = integrationType;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    public String getIntegrationType() {
        return integrationType;
    }
}
