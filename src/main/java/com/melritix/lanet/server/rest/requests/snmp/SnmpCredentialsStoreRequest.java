/*
 * Mutable SNMP credential request whose settings object is chosen by version: Jackson reads the
 * sibling snmpVersion property and binds settings as the v2c or v3 class. Profile name and port
 * are plain properties, unknown properties are ignored, and the required flags on the Swagger
 * annotations only document the API without checking input.
 */
package com.melritix.lanet.server.rest.requests.snmp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModelProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SnmpCredentialsStoreRequest implements SnmpCredentialRequest {
    private String profileName;

    @ApiModelProperty(required = true)
    private Integer port;

    @ApiModelProperty(required = true, allowableValues = "v2c,v3")
    private String snmpVersion;

    /**
     * With EXTERNAL_PROPERTY, snmpVersion sits next to settings rather than inside it; for example
     * v3 makes settings bind as SnmpCredentialsV3StoreRequest, while a name other than v2c or v3
     * has no subtype to map to.
     */
    @ApiModelProperty(required = true)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "snmpVersion", visible = false)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = SnmpCredentialsV2StoreRequest.class, name = "v2c"),
            @JsonSubTypes.Type(value = SnmpCredentialsV3StoreRequest.class, name = "v3")
    })
    private SnmpCredentialsStoreRequestSettings settings;

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @Override
    public SnmpCredentialsStoreRequestSettings getSettings() {
        return settings;
    }

    public void setSettings(SnmpCredentialsStoreRequestSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

}
