/*
 * Wraps a discovery SNMP credential together with the type name that selects its class. Jackson
 * reads "type" and "credential" as siblings in the same JSON object. The type value picks the
 * subclass: "manual", "default", "profile", "snmpCredentialsStore" or "unspecified". Unlike the
 * other request classes, this one is mutable and built through setters.
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModelProperty;

public class TypedSnmpCredentialRequest {
    public static final String MANUAL_REQUEST_TYPE = "manual";

    public static final String DEFAULT_REQUEST_TYPE = "default";

    public static final String PROFILE_REQUEST_TYPE = "profile";

    public static final String SNMP_CREDENTIALS_STORE_TYPE = "snmpCredentialsStore";

    public static final String UNSPECIFIED_TYPE = "unspecified";

    /**
     * Lists four of the five names, without "unspecified", which deserialization still accepts.
     */
    public static final String SWAGGER_ALLOWABLE_VALUES = "manual,default,profile,snmpCredentialsStore";

    /**
     * The Swagger annotation marks the type as required; deserialization itself puts no check on
     * this field.
     */
    @ApiModelProperty(required = true, allowableValues = "manual,default,profile,snmpCredentialsStore")
    private String type;

    // The concrete credential class is chosen by the sibling "type" property
    @ApiModelProperty(required = true)

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type", visible = false)

    @JsonSubTypes({@com.fasterxml.jackson.annotation.JsonSubTypes.Type(name = "manual", value = ManualSnmpCredentialRequest.class), @com.fasterxml.jackson.annotation.JsonSubTypes.Type(name = "default", value = DefaultSnmpCredentialRequest.class), @com.fasterxml.jackson.annotation.JsonSubTypes.Type(name = "profile", value = ProfileSnmpCredentialRequest.class), @com.fasterxml.jackson.annotation.JsonSubTypes.Type(name = "snmpCredentialsStore", value = SnmpStoreCredentialRequest.class), @com.fasterxml.jackson.annotation.JsonSubTypes.Type(name = "unspecified", value = UnspecifiedCredentialRequest.class)})

    private DiscoverySnmpCredentialRequest credential;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the subclass instance that the type name resolved to, such as
     * ManualSnmpCredentialRequest for "manual".
     */
    public DiscoverySnmpCredentialRequest getCredential() {
        return this.credential;
    }

    public void setCredential(DiscoverySnmpCredentialRequest credential) {
        this.credential = credential;
    }
}
