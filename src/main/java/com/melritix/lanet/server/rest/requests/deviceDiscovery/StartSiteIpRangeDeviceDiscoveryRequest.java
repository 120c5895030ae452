/*
 * Carries a request to run device discovery over site IP ranges on one node. It binds four JSON
 * properties through the creator constructor. Each of the four is passed to a null check before it
 * is stored, so there is no optional input here. The ranges list is converted with
 * CollectionUtils.toImmutableList, so the getter hands out that converted list rather than the
 * caller's original. The object has no setters, so its state is fixed once the constructor
 * returns.
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;

import java.io.Serializable;
import java.util.List;

/**
 * When serialized, null fields are left out of the JSON instead of being written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StartSiteIpRangeDeviceDiscoveryRequest implements Serializable {
    private final String nodeId;
    private final List<SiteIpRangesParam> siteIpRanges;
    private final TypedSnmpCredentialRequest snmpCredential;
    /**
     * Chooses how discovered devices are identified; the value is taken as given, with no check
     * against the ranges or credential.
     */
    private final DiscoveryManager.DeviceIdentificationType deviceIdentificationType;

    @JsonCreator
    public StartSiteIpRangeDeviceDiscoveryRequest(@JsonProperty("nodeId") String nodeId, @JsonProperty("siteIpRanges") List<SiteIpRangesParam> siteIpRanges, @JsonProperty("snmpCredential") TypedSnmpCredentialRequest snmpCredential, @JsonProperty("deviceIdentificationType") DiscoveryManager.DeviceIdentificationType deviceIdentificationType) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(siteIpRanges);
        ValidationUtils.checkNull(snmpCredential);
        ValidationUtils.checkNull(deviceIdentificationType);
        this.nodeId = nodeId;
        // The stored list comes from toImmutableList, not from the list Jackson built.
        this.siteIpRanges = CollectionUtils.toImmutableList(siteIpRanges);
        this.snmpCredential = snmpCredential;
        this.deviceIdentificationType = deviceIdentificationType;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    /**
     * Returns the converted list from the constructor, not the list that was passed in.
     */
    public List<SiteIpRangesParam> getSiteIpRanges() {
        return this.siteIpRanges;
    }

    public TypedSnmpCredentialRequest getSnmpCredential() {
        return this.snmpCredential;
    }

    public DiscoveryManager.DeviceIdentificationType getDeviceIdentificationType() {
        return this.deviceIdentificationType;
    }
}
