/*
 * Carries the node id and an SNMP credential for a discovery request. Jackson builds it through
 * the annotated constructor.
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class DnacDeviceDiscoveryRequest implements Serializable {

    private final String nodeId;

    private final TypedSnmpCredentialRequest snmpCredential;

    @JsonCreator
    public DnacDeviceDiscoveryRequest(
        @JsonProperty("nodeId") final String nodeId,
        @JsonProperty("snmpCredential") final TypedSnmpCredentialRequest snmpCredential) {
        // Only nodeId is required; snmpCredential may be null.
        ValidationUtils.checkNull(nodeId);
        this.nodeId = nodeId;
        this.snmpCredential = snmpCredential;
    }

    public String getNodeId() {
        return nodeId;
    }

    public TypedSnmpCredentialRequest getSnmpCredential() {
        return snmpCredential;
    }
}
