package com.melritix.lanet.server.rest.requests.deviceDiscovery;

/**
 * Object describing the SNMP credentials to use with a device discovery session.
 *
 */
public interface DiscoverySnmpCredentialRequest {

}
