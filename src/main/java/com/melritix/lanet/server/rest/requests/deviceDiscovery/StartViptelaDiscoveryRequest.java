/*
 * Holds a request to run Viptela discovery on one node using SNMP. The node id, range strings and
 * credential are required and go through null checks. The site-id-to-name map is optional: a null
 * becomes an empty immutable map, and a given map is converted to an immutable one. Both
 * collections are converted before they are stored.
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StartViptelaDiscoveryRequest implements Serializable {
    private final String nodeId;

    /**
     * Filled from the JSON property "ipRanges", not "ipRangeStrings", so clients must send that
     * name.
     */
    private final List<String> ipRangeStrings;

    /**
     * Maps Viptela site ids to NX site names; an empty map means no mapping was supplied.
     */
    private final Map<String, String> viptelaSiteIdToNxSiteNameMap;

    private final TypedSnmpCredentialRequest snmpCredential;

    @JsonCreator
    public StartViptelaDiscoveryRequest(@JsonProperty("ipRanges") List<String> ipAddrOrRangeStrings, @JsonProperty("nodeId") String nodeId, @JsonProperty("snmpCredential") TypedSnmpCredentialRequest snmpCredential, @JsonProperty("viptelaSiteIdToNxSiteNameMap") Map<String, String> viptelaSiteIdToNxSiteNameMap) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(ipAddrOrRangeStrings);
        ValidationUtils.checkNull(snmpCredential);
        this.nodeId = nodeId;
        this.ipRangeStrings = CollectionUtils.toImmutableList(ipAddrOrRangeStrings);
        // Replacing null with an empty map lets callers read the getter without a null check; for
        // example, an omitted map yields size 0.
        this.viptelaSiteIdToNxSiteNameMap = (viptelaSiteIdToNxSiteNameMap == null) ? CollectionUtils.emptyImmutableMap() : CollectionUtils.toImmutableMap(viptelaSiteIdToNxSiteNameMap);
        this.snmpCredential = snmpCredential;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public List<String> getIpRangeStrings() {
        return this.ipRangeStrings;
    }

    public TypedSnmpCredentialRequest getsnmpCredential() {
        return this.snmpCredential;
    }

    public Map<String, String> getViptelaSiteIdToNxSiteNameMap() {
        return this.viptelaSiteIdToNxSiteNameMap;
    }
}
