/*
 * Holds SNMP credentials given directly in a discovery request: a port, a version string, and
 * settings whose class depends on that version. Jackson fills the object through the no-argument
 * constructor and setters. The getters return what was set.
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialRequest;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsStoreRequestSettings;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsV2StoreRequest;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsV3StoreRequest;

import io.swagger.annotations.ApiModelProperty;

/**
 * Manually provided SNMP credentials.
 *
 */
public class ManualSnmpCredentialRequest implements DiscoverySnmpCredentialRequest, SnmpCredentialRequest {

    /**
     * required=true is Swagger documentation only; nothing here rejects a null port.
     */
    @ApiModelProperty(required = true)
    private Integer port;

    /**
     * The allowable values are documented for Swagger and are not checked by this class.
     */
    @ApiModelProperty(required = true, allowableValues = "v2c,v3")
    private String snmpVersion;

    /**
     * The sibling snmpVersion property picks the settings class: "v2c" selects
     * SnmpCredentialsV2StoreRequest and "v3" selects SnmpCredentialsV3StoreRequest.
     */
    @ApiModelProperty(required = true)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "snmpVersion", visible = false)
    @JsonSubTypes( {  @JsonSubTypes.Type(value = SnmpCredentialsV2StoreRequest.class, name = "v2c"),
                      @JsonSubTypes.Type(value = SnmpCredentialsV3StoreRequest.class, name = "v3") })
    private SnmpCredentialsStoreRequestSettings settings;


    public ManualSnmpCredentialRequest() {
    }

    @Override
    public SnmpCredentialsStoreRequestSettings getSettings() {
        return settings;
    }

    public void setSettings(final SnmpCredentialsStoreRequestSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(final String snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }
}
