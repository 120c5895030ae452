/*
 * Holds SNMP v3 settings: a security name, authentication and privacy pass phrases, and a protocol
 * name for each, all stored as strings with no checking here. Unlike the v2 class it has no
 * ignoreUnknown setting, so under Jackson's default configuration, reading JSON with extra
 * properties fails. The setSnmpSecurityName parameter is named securityName but sets
 * snmpSecurityName, which is the JSON property name the getter exposes.
 */
package com.melritix.lanet.server.rest.responses.snmp;

public class SnmpCredentialsV3StoreResponse implements SnmpCredentialsStoreResponseSettings {
    private String snmpSecurityName;
    private String snmpAuthPassPhrase;
    private String snmpPrivPassPhrase;
    private String snmpAuthProtocol;
    private String snmpPrivProtocol;

    public String getSnmpSecurityName() {
        return snmpSecurityName;
    }

    public void setSnmpSecurityName(String securityName) {
        this.snmpSecurityName = securityName;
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
