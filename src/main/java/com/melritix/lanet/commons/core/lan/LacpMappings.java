/*
 * Builds two lookups from a device's LACP aggregation port table rows: actor port number to
 * interface index, and interface index to the full row. Only rows whose ports, indexes and partner
 * fields are all set are kept. Both maps are wrapped unmodifiable at construction. An empty input
 * gives a null actor system id and empty maps.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.layer2.snmp.Dot3AdAggPortTableEntry;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public class LacpMappings implements Serializable {

    /**
     * Shared result of building from an empty list: a null actor system id and two empty maps.
     */
    private static final LacpMappings EMPTY_INSTANCE = new LacpMappings(Collections.EMPTY_LIST);

    private final MacAddress actorSystemId;
    private final Map<Integer, Integer> lacpPortToIfIndexMap;
    private final Map<Integer, Dot3AdAggPortTableEntry> ifIndexToLacpDataMap;

    public LacpMappings(final Collection<Dot3AdAggPortTableEntry> lacpTableEntries) {
        ValidationUtils.checkNull(lacpTableEntries);

        if (!lacpTableEntries.isEmpty()) {
            // take the actor system id from the first entry
            actorSystemId = lacpTableEntries.iterator().next().getActorSystemId();

            final Map<Integer, Integer> localLacpPortToIfIndexMap = new HashMap<>();
            final Map<Integer, Dot3AdAggPortTableEntry> localIfIndexToLacpDataMap = new HashMap<>();
            for (final Dot3AdAggPortTableEntry lacpTableEntry : lacpTableEntries) {
                final int actorPort = lacpTableEntry.getActorPort();
                final int ifIndex = lacpTableEntry.getIfIndex();
                final int groupIfIndex = lacpTableEntry.getGroupIfIndex();
                final LacpPortId partnerPortId = lacpTableEntry.getPartnerPortId();

                // Keeps a row only if its actor port, interface index and group interface index
                // are positive and its partner has a nonzero system id and a positive port; for
                // example, a row with actor port 3, interface index 10 and group interface index 0
                // is dropped. When two kept rows share an actor port or an interface index, the
                // later one overwrites the earlier.
                if ((actorPort > 0) && (ifIndex > 0) && (groupIfIndex > 0) && (partnerPortId.getActorSystemId().getValue() != 0) && (partnerPortId.getActorPortNumber() > 0)) {
                    localLacpPortToIfIndexMap.put(actorPort, ifIndex);
                    localIfIndexToLacpDataMap.put(ifIndex, lacpTableEntry);
                }
            }

            lacpPortToIfIndexMap = Collections.unmodifiableMap(localLacpPortToIfIndexMap);
            ifIndexToLacpDataMap = Collections.unmodifiableMap(localIfIndexToLacpDataMap);
        }
        else {
            actorSystemId = null;
            lacpPortToIfIndexMap = Collections.EMPTY_MAP;
            ifIndexToLacpDataMap = Collections.EMPTY_MAP;
        }
    }

    public static LacpMappings getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    /**
     * Reflects only the kept rows, so a non-empty table whose rows all fail the filter reports
     * empty while getActorSystemId is still set.
     */
    public boolean isEmpty() {
        return lacpPortToIfIndexMap.isEmpty();
    }

    public MacAddress getActorSystemId() {
        return actorSystemId;
    }

    /**
     * Returns null when no kept row has that actor port.
     */
    public Integer getInterfaceIndex(final int lacpPortNumber) {
        return lacpPortToIfIndexMap.get(lacpPortNumber);
    }

    /**
     * The returned map is unmodifiable; both maps are empty on the empty path.
     */
    public Map<Integer, Dot3AdAggPortTableEntry> getIfIndexToLacpDataMap() {
        return ifIndexToLacpDataMap;
    }
}
