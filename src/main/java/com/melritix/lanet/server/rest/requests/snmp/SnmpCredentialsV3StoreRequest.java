/*
 * Mutable settings for SNMP v3: a security name, two optional pass phrases and two protocol names
 * stored as strings. When built by SnmpCredentialsStoreRequestDeserializer the security name is
 * non-empty, absent or empty pass phrases stay null, and absent protocols hold the name of the
 * matching NONE constant.
 */
package com.melritix.lanet.server.rest.requests.snmp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;

@JsonIgnoreProperties(ignoreUnknown = true)
@ApiModel(parent = SnmpCredentialsStoreRequestSettings.class)
public class SnmpCredentialsV3StoreRequest implements SnmpCredentialsStoreRequestSettings {

    private String snmpSecurityName;

    private String snmpAuthPassPhrase;

    private String snmpPrivPassPhrase;

    /**
     * Free text; the deserializer copies whatever string arrives without checking it against
     * SnmpAuthProtocol.
     */
    private String snmpAuthProtocol;

    /**
     * Likewise unchecked text, set to the SnmpEncProtocol NONE name by the deserializer when
     * absent.
     */
    private String snmpPrivProtocol;

    public String getSnmpSecurityName() {
        return snmpSecurityName;
    }

    public void setSnmpSecurityName(String snmpSecurityName) {
        this.snmpSecurityName = snmpSecurityName;
    }

    public String getSnmpAuthPassPhrase() {
        return snmpAuthPassPhrase;
    }

    public void setSnmpAuthPassPhrase(String snmpAuthPassPhrase) {
        this.snmpAuthPassPhrase = snmpAuthPassPhrase;
    }

    public String getSnmpPrivPassPhrase() {
        return snmpPrivPassPhrase;
    }

    public void setSnmpPrivPassPhrase(String snmpPrivPassPhrase) {
        this.snmpPrivPassPhrase = snmpPrivPassPhrase;
    }

    public String getSnmpAuthProtocol() {
        return snmpAuthProtocol;
    }

    public void setSnmpAuthProtocol(String snmpAuthProtocol) {
        this.snmpAuthProtocol = snmpAuthProtocol;
    }

    public String getSnmpPrivProtocol() {
        return snmpPrivProtocol;
    }

    public void setSnmpPrivProtocol(String snmpPrivProtocol) {
        this.snmpPrivProtocol = snmpPrivProtocol;
    }

}
