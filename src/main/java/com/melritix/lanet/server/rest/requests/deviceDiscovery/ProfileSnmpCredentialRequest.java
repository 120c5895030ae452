package com.melritix.lanet.server.rest.requests.deviceDiscovery;

/**
 * Use the SNMP credentials of a stored credentials profile, named by its id.
 */
public class ProfileSnmpCredentialRequest implements DiscoverySnmpCredentialRequest {

    private String id;

    public ProfileSnmpCredentialRequest() {
    }

    public ProfileSnmpCredentialRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
