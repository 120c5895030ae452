/*
 * Describes a request to discover devices over a list of IP addresses or ranges through a given
 * node. It also carries SNMP credentials and a device identification type. Jackson builds it
 * through the constructor, which rejects any missing value and keeps the list through
 * CollectionUtils.toImmutableList. Null fields are left out when the object is serialized.
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;

import java.util.List;

/**
 * An object describing an IP address discovery request.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StartIpRangeDeviceDiscoveryRequest {

    private final String nodeId;

    /**
     * Read from and written to JSON as "ipRanges"; each entry is an address or range string.
     */
    private final List<String> ipRangeStrings;

    private final TypedSnmpCredentialRequest snmpCredential;

    private final DiscoveryManager.DeviceIdentificationType deviceIdentificationType;

    @JsonCreator
    public StartIpRangeDeviceDiscoveryRequest(
        @JsonProperty("ipRanges") final List<String> ipAddrOrRangeStrings,
        @JsonProperty("nodeId") final String nodeId,
        @JsonProperty("snmpCredential") final TypedSnmpCredentialRequest snmpCredential,
        @JsonProperty("deviceIdentificationType") final DiscoveryManager.DeviceIdentificationType deviceIdentificationType) {
        // All four values are required; any null fails before a field is set.
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(ipAddrOrRangeStrings);
        ValidationUtils.checkNull(snmpCredential);
        ValidationUtils.checkNull(deviceIdentificationType);

        this.nodeId = nodeId;
        this.ipRangeStrings = CollectionUtils.toImmutableList(ipAddrOrRangeStrings);
        this.snmpCredential = snmpCredential;
        this.deviceIdentificationType = deviceIdentificationType;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Keeps the serialized name "ipRanges", matching the constructor, instead of the name derived
     * from the getter.
     */
    @JsonProperty("ipRanges")
    public List<String> getIpRangeStrings() {
        return ipRangeStrings;
    }

    public TypedSnmpCredentialRequest getSnmpCredential() {
        return snmpCredential;
    }

    public DiscoveryManager.DeviceIdentificationType getDeviceIdentificationType() {
        return deviceIdentificationType;
    }
}
