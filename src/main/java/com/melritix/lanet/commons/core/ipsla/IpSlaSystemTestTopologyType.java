/*
 * Enum of test topology kinds, each with a display label, plus a reverse lookup from label to
 * constant that is built once when the class loads.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum IpSlaSystemTestTopologyType
        implements Labeled, Serializable {

    NOT_SPECIFIED("Not Specified"),
    HUB_AND_SPOKE("Hub and Spoke"),
    MESH("Mesh");

    private static final Map<String, IpSlaSystemTestTopologyType> displayNameToEnumMap;

    static {
        // The static block runs after every constant is created, so values() is complete here and
        // each label maps to its constant.
        displayNameToEnumMap = new HashMap<>();
        for (IpSlaSystemTestTopologyType type : IpSlaSystemTestTopologyType.values()) {
            displayNameToEnumMap.put(type.getDisplayName(), type);
        }
    }

    private final String displayName;

    IpSlaSystemTestTopologyType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The match is exact and case-sensitive; an unknown label or a null returns null.
     */
    public static IpSlaSystemTestTopologyType getEnumFromDisplayName(String displayName) {
        return displayNameToEnumMap.get(displayName);
    }

}
