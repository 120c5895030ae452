package com.melritix.lanet.server.rest.requests.deviceDiscovery;

/**
 * Use default system SNMP credentials that are currently configured.
 *
 */
public class DefaultSnmpCredentialRequest implements DiscoverySnmpCredentialRequest {

    /**
     * Carries no data; the type alone selects default credentials.
     */
    public DefaultSnmpCredentialRequest() {
    }
}
