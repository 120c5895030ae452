/*
 * Jackson-bound set of device access settings for CLI login and SNMP, mapping snake_case JSON keys
 * onto camelCase fields. Each field is a plain String passed straight through its getter and
 * setter, with no validation, defaulting or masking, and unknown keys in the input are ignored.
 * Because the names come from annotations on the fields, the same snake_case keys are used when an
 * instance is written back out as JSON.
 */
package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmDeviceCredentials {
    /**
     * The annotation renames the logical property, so the JSON key is cli_transport while the Java
     * accessors stay getCliTransport and setCliTransport. Changing this string changes the key for
     * both reading and writing.
     */
    @JsonProperty("cli_transport")
    private String cliTransport;
    @JsonProperty("snmp_read_cs")
    private String snmpReadCs;
    @JsonProperty("cli_login_username")
    private String cliLoginUsername;
    /**
     * The version is kept as text, and nothing here checks that the security name, passphrase and
     * protocol fields below are present for whichever version is given.
     */
    @JsonProperty("snmp_version")
    private String snmpVersion;
    @JsonProperty("snmp_write_cs")
    private String snmpWriteCs;
    /**
     * These five values carry the SNMP security name, passphrases and protocols. They are
     * independent fields, so a partial set deserializes without error and the missing ones stay
     * null.
     */
    @JsonProperty("snmp_security_name")
    private String snmpSecurityName;
    @JsonProperty("snmp_auth_passphrase")
    private String snmpAuthPassphrase;
    @JsonProperty("snmp_priv_passphrase")
    private String snmpPrivPassphrase;
    @JsonProperty("snmp_auth_protocol")
    private String snmpAuthProtocol;
    @JsonProperty("snmp_priv_protocol")
    private String snmpPrivProtocol;
    @JsonProperty("cli_login_password")
    private String cliLoginPassword;
    @JsonProperty("cli_enable_password")
    private String cliEnablePassword;


    public String getCliTransport() {
        return cliTransport;
    }

    public void setCliTransport(String cliTransport) {
        this.cliTransport = cliTransport;
    }

    public String getSnmpReadCs() {
        return snmpReadCs;
    }

    public void setSnmpReadCs(String snmpReadCs) {
        this.snmpReadCs = snmpReadCs;
    }

    public String getCliLoginUsername() {
        return cliLoginUsername;
    }

    public void setCliLoginUsername(String cliLoginUsername) {
        this.cliLoginUsername = cliLoginUsername;
    }

    public String getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    public String getSnmpWriteCs() {
        return snmpWriteCs;
    }

    public void setSnmpWriteCs(String snmpWriteCs) {
        this.snmpWriteCs = snmpWriteCs;
    }

    public String getCliLoginPassword() {
        return cliLoginPassword;
    }

    public void setCliLoginPassword(String cliLoginPassword) {
        this.cliLoginPassword = cliLoginPassword;
    }

    public String getCliEnablePassword() {
        return cliEnablePassword;
    }

    public void setCliEnablePassword(String cliEnablePassword) {
        this.cliEnablePassword = cliEnablePassword;
    }

    /**
     * The getters for the SNMP security fields sit apart from their setters below. Jackson pairs
     * accessors by name, not by position in the class, so this order has no effect on mapping.
     */
    public String getSnmpSecurityName() {
        return snmpSecurityName;
    }

    public String getSnmpAuthPassphrase() {
        return snmpAuthPassphrase;
    }

    public String getSnmpPrivPassphrase() {
        return snmpPrivPassphrase;
    }

    public String getSnmpAuthProtocol() {
        return snmpAuthProtocol;
    }

    public String getSnmpPrivProtocol() {
        return snmpPrivProtocol;
    }

    public void setSnmpSecurityName(String snmpSecurityName) {
        this.snmpSecurityName = snmpSecurityName;
    }

    public void setSnmpAuthPassphrase(String snmpAuthPassphrase) {
        this.snmpAuthPassphrase = snmpAuthPassphrase;
    }

    public void setSnmpPrivPassphrase(String snmpPrivPassphrase) {
        this.snmpPrivPassphrase = snmpPrivPassphrase;
    }

    public void setSnmpAuthProtocol(String snmpAuthProtocol) {
        this.snmpAuthProtocol = snmpAuthProtocol;
    }

    public void setSnmpPrivProtocol(String snmpPrivProtocol) {
        this.snmpPrivProtocol = snmpPrivProtocol;
    }
}
