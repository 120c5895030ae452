/*
 * Carries no credential data; Jackson builds it when the type is "unspecified".
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

public class UnspecifiedCredentialRequest implements DiscoverySnmpCredentialRequest {
}
