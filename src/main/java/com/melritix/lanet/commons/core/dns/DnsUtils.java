/*
 * Decides whether a report can use DNS resolution by checking its displayed info element ids
 * against fixed sets of address ids. The source and destination sets are merged with border-router
 * and next-hop ids into one union, which is the set the check uses.
 */
package com.melritix.lanet.commons.core.dns;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.List;
import java.util.stream.Stream;

/**
 * Central place to store DNS related methods
 */
public class DnsUtils {

    /**
     * Includes ids from both SnmpInfoElements and SnmpInfoElementsV9, so a matching field from
     * either element catalogue counts; the combined address id is also in the destination set.
     */
    public static final ImmutableSet<InfoElementId> SUPPORTED_SRC_IP_COMBINED_IDS = Stream.of(
            SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId(),
            SnmpInfoElements.IPV4_SRC_ADDR.getId(),
            SnmpInfoElements.IPV6_SRC_ADDR.getId(),
            SnmpInfoElementsV9.IPV4_SRC_ADDR.getId(),
            SnmpInfoElementsV9.IPV6_SRC_ADDR.getId(),
            SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
            SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS.getId(),
            SnmpInfoElementsV9.AVC_IPV4_CLIENT_ADDRESS.getId()
    ).collect(ImmutableCollectors.toImmutableSet());

    public static final ImmutableSet<InfoElementId> SUPPORTED_DST_IP_COMBINED_IDS = Stream.of(
            SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId(),
            SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.IPV6_DST_ADDR.getId(),
            SnmpInfoElementsV9.IPV4_DST_ADDR.getId(),
            SnmpInfoElementsV9.IPV6_DST_ADDR.getId(),
            SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
            SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS.getId(),
            SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS.getId()
    ).collect(ImmutableCollectors.toImmutableSet());

    /**
     * Static fields initialize in textual order, so this union must stay below the two sets it
     * reads or it would stream null fields. Collecting to a set drops the combined address id that
     * both inputs share.
     */
    public static final ImmutableSet<InfoElementId> SUPPORTED_DNS_COMBINED_IDS = Stream.of(
            SUPPORTED_SRC_IP_COMBINED_IDS.stream(),
            SUPPORTED_DST_IP_COMBINED_IDS.stream(),
            Stream.of(SnmpInfoElements.IPV4_BR_ADDR.getId(), SnmpInfoElements.IPV4_NEXT_HOP.getId(), SnmpInfoElements.IPV6_NEXT_HOP.getId())
    ).flatMap(ids -> ids).collect(ImmutableCollectors.toImmutableSet());

    /**
     * Determine if the report is DNS capable
     */
    public static boolean isDnsCapableReport(List<InfoElementId> displayInfoElementIds) {
        // True as soon as any displayed id is in the union; for example, a report showing only
        // IPV4_NEXT_HOP qualifies even though that id is in neither the source nor the destination
        // set.
        return CollectionUtils.setIntersects(displayInfoElementIds, SUPPORTED_DNS_COMBINED_IDS);
    }

}
