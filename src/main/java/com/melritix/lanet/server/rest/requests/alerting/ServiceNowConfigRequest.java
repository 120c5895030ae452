/*
 * Carries ServiceNow connection settings from the client: the instance hostname, the username, the
 * password and an integration type name, all as plain strings. Jackson builds it with the
 * no-argument constructor and setters and ignores unknown fields, so any field missing from the
 * JSON stays null.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ServiceNow connection settings sent by the client: instance host, credentials and the
 * integration type name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceNowConfigRequest {

    private String hostname;
    private String username;
    private String password;
    /**
     * Held as a free string; nothing in this class checks it against a set of known types.
     */
    private String integrationType;

    public ServiceNowConfigRequest() {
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

    public String getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(String integrationType) {
        this.integrationType = integrationType;
    }
}
