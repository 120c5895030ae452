/*
 * Mutable bean that groups an SNMP credential request with two CLI connection requests, one for
 * configure access and one for monitor access. It can be filled through its full constructor or
 * through its setters.
 */
package com.melritix.lanet.server.rest.requests.cli;

import com.melritix.lanet.server.rest.requests.deviceDiscovery.TypedSnmpCredentialRequest;

public class CliValidationRequest {
    private TypedSnmpCredentialRequest snmpCredentialRequest;
    private MultiSourceCliConnectionRequest configureCliRequest;
    private MultiSourceCliConnectionRequest monitorCliRequest;

    /**
     * Lets the bean start empty and be filled through the setters.
     */
    public CliValidationRequest() {
    }

    public CliValidationRequest(TypedSnmpCredentialRequest snmpCredentialRequest,
            MultiSourceCliConnectionRequest configureCliRequest, MultiSourceCliConnectionRequest monitorCliRequest) {
        this.snmpCredentialRequest = snmpCredentialRequest;
        this.configureCliRequest = configureCliRequest;
        this.monitorCliRequest = monitorCliRequest;
    }

    public TypedSnmpCredentialRequest getSnmpCredentialRequest() {
        return snmpCredentialRequest;
    }

    public void setSnmpCredentialRequest(TypedSnmpCredentialRequest snmpCredentialRequest) {
        this.snmpCredentialRequest = snmpCredentialRequest;
    }

    public MultiSourceCliConnectionRequest getConfigureCliRequest() {
        return configureCliRequest;
    }

    public void setConfigureCliRequest(MultiSourceCliConnectionRequest configureCliRequest) {
        this.configureCliRequest = configureCliRequest;
    }

    public MultiSourceCliConnectionRequest getMonitorCliRequest() {
        return monitorCliRequest;
    }

    public void setMonitorCliRequest(MultiSourceCliConnectionRequest monitorCliRequest) {
        this.monitorCliRequest = monitorCliRequest;
    }
}
