/*
 * Maps each supported alert identifier type to a fixed UUID that identifies its rank adapter. The
 * map is filled once in the static initializer and frozen, so the set of types cannot change
 * afterwards. getIdForRankAdapterType returns the id or throws when a type has no entry.
 * isHierarchical only reports whether a type has an entry. Rank adapters resolve their id while
 * their class loads, so a type without an entry stops that adapter class from initializing.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.UUID;

public class RankAdapterIds {

    private static final ImmutableMap<AlertIdentifierType, UUID> alertIdentifierTypeToIdMap;

    static {
        ImmutableMapBuilder<AlertIdentifierType, UUID> alertIdentifierTypeToIdMapBuilder = new ImmutableMapBuilder<>();

        alertIdentifierTypeToIdMapBuilder.put(AlertIdentifierType.SITE_SNMP_REACHABILITY, UUID.fromString("7f77f560-9518-4074-adfe-dd87b3e69b82"));
        alertIdentifierTypeToIdMapBuilder.put(AlertIdentifierType.INTERFACE_DOWN, UUID.fromString("144ab6c5-8bf4-413e-97a1-d93ed044d3ab"));
        alertIdentifierTypeToIdMapBuilder.put(AlertIdentifierType.DEVICE_DOWN, UUID.fromString("4aaa2543-ce80-49bb-a80f-24b7f0a0560e"));

        alertIdentifierTypeToIdMapBuilder.put(AlertIdentifierType.DEVICE_CPU, UUID.fromString("afb3762e-7adc-49a0-868d-59b4279b7768"));
        alertIdentifierTypeToIdMapBuilder.put(AlertIdentifierType.DEVICE_MEM, UUID.fromString("d37586ea-e3b9-4e48-a389-b69987a85972"));

        alertIdentifierTypeToIdMapBuilder.put(AlertIdentifierType.NETWORK_AVC_DELAY, UUID.fromString("ed3b1b68-2d07-4cfe-a9f3-0c9bb47292b1"));
        alertIdentifierTypeToIdMapBuilder.put(AlertIdentifierType.NETWORK_AVC_APP_DELAY, UUID.fromString("0161f1b2-14e6-4659-8b16-0af0b971c93e"));

        // After freezing, every lookup below sees the same seven entries.
        alertIdentifierTypeToIdMap = alertIdentifierTypeToIdMapBuilder.freeze();
    }

    /**
     * A null type fails checkNull. A type with no entry throws IllegalStateException instead of
     * returning null.
     */
    public static UUID getIdForRankAdapterType(AlertIdentifierType rankAdapterType) {
        ValidationUtils.checkNull(rankAdapterType);
        final UUID rankAdapterUUID = alertIdentifierTypeToIdMap.get(rankAdapterType);
        if (rankAdapterUUID != null) {
            return rankAdapterUUID;
        }
        throw new IllegalStateException("No uuid exists for " + rankAdapterType + ", please define one.");
    }

    /**
     * True exactly when the type has an id in the map. For example, DEVICE_CPU gives true and any
     * type not put above gives false.
     */
    public static boolean isHierarchical(AlertIdentifierType alertIdentifierType) {
        ValidationUtils.checkNull(alertIdentifierType);
        return alertIdentifierTypeToIdMap.containsKey(alertIdentifierType);
    }

}
