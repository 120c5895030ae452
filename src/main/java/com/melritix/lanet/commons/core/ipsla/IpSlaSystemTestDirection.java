/*
 * Fixed set of test directions, each with a display label, plus a reverse lookup from label to
 * constant.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum IpSlaSystemTestDirection implements Labeled, Serializable {

    NOT_SPECIFIED("Not Specified"),
    BIDIRECTIONAL("Bi-directional"),
    HUB_TO_SPOKE("Hub to Spoke"),
    SPOKE_TO_HUB("Spoke to Hub");


    /**
     * Filled once in the static block from every constant's label, so lookup is a single map get.
     */
    private static final Map<String, IpSlaSystemTestDirection> displayNameToEnumMap;

    static {
        displayNameToEnumMap = new HashMap<>();
        for (IpSlaSystemTestDirection type : values()) {
            displayNameToEnumMap.put(type.getDisplayName(), type);
        }
    }


    private final String displayName;

    IpSlaSystemTestDirection(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Exact, case-sensitive match: "Hub to Spoke" gives HUB_TO_SPOKE, while "hub to spoke" or any
     * unknown text gives null.
     */
    public static IpSlaSystemTestDirection getEnumFromDisplayName(String displayName) {
        return displayNameToEnumMap.get(displayName);
    }
}
