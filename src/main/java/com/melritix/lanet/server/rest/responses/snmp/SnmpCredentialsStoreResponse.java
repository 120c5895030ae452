/*
 * Describes one stored SNMP credential profile for JSON: an optional id and profile name, the
 * protocol version, the port and a version-specific settings object. It is a plain mutable bean
 * with a no-argument constructor for Jackson and an all-argument one that
 * SnmpConnectionSettingsSpecResponse calls.
 */
package com.melritix.lanet.server.rest.responses.snmp;

import com.fasterxml.jackson.annotation.JsonInclude;

public class SnmpCredentialsStoreResponse {
    /**
     * id and profileName are omitted from JSON when null, while the remaining fields carry no
     * inclusion rule of their own here.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String id;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String profileName;
    private String snmpVersion;
    private Integer port;
    /**
     * Typed as the shared settings interface; which concrete settings object fills it is decided
     * by whoever builds the response.
     */
    private SnmpCredentialsStoreResponseSettings settings;

    public SnmpCredentialsStoreResponse() {
    }

    public SnmpCredentialsStoreResponse(String id, String profileName, String snmpVersion, Integer port, SnmpCredentialsStoreResponseSettings settings) {
        this.id = id;
        this.profileName = profileName;
        this.snmpVersion = snmpVersion;
        this.port = port;
        this.settings = settings;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public SnmpCredentialsStoreResponseSettings getSettings() {
        return settings;
    }

    public void setSettings(SnmpCredentialsStoreResponseSettings settings) {
        this.settings = settings;
    }
}
