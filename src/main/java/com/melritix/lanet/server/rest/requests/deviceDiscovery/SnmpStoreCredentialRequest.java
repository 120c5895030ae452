package com.melritix.lanet.server.rest.requests.deviceDiscovery;

/**
 * Use saved SNMP credentials that have previously been persisted on the server.
 *
 */
public class SnmpStoreCredentialRequest implements DiscoverySnmpCredentialRequest {

    /**
     * Carries no data; the type alone selects previously saved credentials.
     */
    public SnmpStoreCredentialRequest() {
    }
}
