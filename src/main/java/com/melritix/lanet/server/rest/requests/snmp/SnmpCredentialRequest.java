/*
 * Read-only view of SNMP credentials as a port, a version string and a settings object;
 * SnmpCredentialsStoreRequest implements it, and the Swagger model lists two further subtypes.
 */
package com.melritix.lanet.server.rest.requests.snmp;

import com.melritix.lanet.server.rest.requests.deviceDiscovery.DefaultSnmpCredentialRequest;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.ManualSnmpCredentialRequest;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "DiscoverySnmpCredentialRequest", subTypes = {ManualSnmpCredentialRequest.class, DefaultSnmpCredentialRequest.class})
public interface SnmpCredentialRequest {

    Integer getPort();

    String getSnmpVersion();

    SnmpCredentialsStoreRequestSettings getSettings();
}
