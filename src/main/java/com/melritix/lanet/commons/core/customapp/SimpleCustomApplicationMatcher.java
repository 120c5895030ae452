/*
 * Tests one flow's attributes against custom application definitions. A URL definition matches
 * when the flow's host fits any of its wildcard patterns; a classic definition matches when every
 * constraint it sets is met. The attributes are fixed at construction, and null stands for an
 * unknown value, which fails any constraint that needs it.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.List;
import java.util.Set;

public class SimpleCustomApplicationMatcher implements CustomApplicationMatcher {

    private final Ipv4Address sourceAddress;
    private final Ipv4Address destAddress;
    private final Integer sourcePortNumber;
    private final Integer destPortNumber;
    private final Integer protocol;
    private final Long nbarId;
    private final String httpHost;

    public SimpleCustomApplicationMatcher(
            Ipv4Address sourceAddress,
            Ipv4Address destAddress,
            Integer sourcePortNumber,
            Integer destPortNumber,
            Integer protocol,
            Long nbarId,
            String httpHost
    ) {
        this.sourceAddress = sourceAddress;
        this.destAddress = destAddress;
        this.sourcePortNumber = sourcePortNumber;
        this.destPortNumber = destPortNumber;
        this.protocol = protocol;
        this.nbarId = nbarId;
        this.httpHost = httpHost;
    }


    @Override
    public boolean matchCustomApplicationUrlDefinition(CustomApplicationUrlDefinition urlDefinition) {
        // With no host, no URL definition can match, not even one whose pattern is only '*'.
        if (httpHost == null || httpHost.isEmpty()) {
            return false;
        }
        for (final String url : urlDefinition.getUrls()) {
            final WildcardMatcher matcher = new WildcardMatcher(url);
            if (matcher.matches(httpHost)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matchCustomApplicationClassicDefinition(CustomApplicationClassicDefinition classicDefinition) {
        // Constraints are checked in turn: NBAR ids, then protocols, then ports, then addresses,
        // and the first one that fails rejects the flow. A null or empty id set imposes no
        // constraint. Otherwise the flow's nbarId must be one of its members.
        final Set<Long> nbarIdsToMatch = classicDefinition.getNbarIds();
        if (nbarIdsToMatch != null && !nbarIdsToMatch.isEmpty()) {
            if (!nbarIdsToMatch.contains(nbarId)) {
                return false;
            }
        }
        final PortMap portMap = classicDefinition.getPortMap();
        if (portMap != null) {
            final Set<StandardIpProtocol> l4Protocols = portMap.getL4Protocols();
            // A non-null protocol set always constrains the flow, even when empty. An empty set
            // rejects every flow, because anyMatch over no elements is false, and a null flow
            // protocol is rejected too.
            if (l4Protocols != null) {
                if (!matchProtocol(l4Protocols, protocol)) {
                    return false;
                }
            }
            final ImmutableList<PortRange> portRanges = portMap.getPortRanges();
            // Either end may satisfy the port ranges. With ranges covering only 80, source 51000
            // fails, but destination 80 passes, so the check succeeds.
            if (!portRanges.isEmpty()) {
                if (!matchPortNumber(portRanges, sourcePortNumber)) {
                    if (!matchPortNumber(portRanges, destPortNumber)) {
                        return false;
                    }
                }
            }
        }
        final IpAddressSet addressSet = classicDefinition.getIpAddressSet();
        // Addresses follow the same either-end rule. Only a non-null, non-empty set constrains the
        // flow.
        if (addressSet != null && !addressSet.isEmpty()) {
            if (!matchAddress(addressSet, sourceAddress)) {
                if (!matchAddress(addressSet, destAddress)) {
                    return false;
                }
            }
        }
        return true;
    }


    private boolean matchProtocol(Set<StandardIpProtocol> ipProtocols, Integer protocol) {
        if (protocol == null) return false;
        return ipProtocols.stream().anyMatch(p -> p.getValue() == protocol);
    }

    private boolean matchPortNumber(List<PortRange> portRanges, Integer portNumber) {
        if (portNumber == null) return false;
        for (final PortRange portRange : portRanges) {
            if (portRange.contains(portNumber)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchAddress(IpAddressSet ranges, Ipv4Address address) {
        if (address == null) return false;
        return ranges.contains(address);
    }
}
