/*
 * Defines the ten columns of the LAN access ports table and the header text of each. The table
 * looks up columns by that text, and getEnumFromDisplayName maps header text back to a column
 * through a static map.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum LanAccessPortsTableColumn implements Labeled {
    INTERFACE_NAME("Interface"),
    VLANS("VLAN(s)"),
    IP_ADDRESSES("IP Address(es)"),
    TRUST("Trust"),
    IN_BANDWIDTH("Input Bandwidth (Kbps)"),
    OUT_BANDWIDTH("Output Bandwidth (Kbps)"),
    IN_DROPS("Input Drops (pps)"),
    OUT_DROPS("Output Drops (pps)"),
    CONNECTED_DEVICE("Connected Device"),
    CONNECTED_INTERFACE("Connected Interface");

    private final String displayName;

    LanAccessPortsTableColumn(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public static LanAccessPortsTableColumn getEnumFromDisplayName(final String displayName) {
        // Returns null for text that matches no column header.
        return displayNameToEnumMap.get(displayName);
    }

    private static final Map<String, LanAccessPortsTableColumn> displayNameToEnumMap = new HashMap<>();

    static {
        for (LanAccessPortsTableColumn endPointType : values()) {
            displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
        }
    }
}
