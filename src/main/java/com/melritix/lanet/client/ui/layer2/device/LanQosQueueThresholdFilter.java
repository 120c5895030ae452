/*
 * Lists the filter choices offered for the queue threshold table, ties each one to the label shown
 * in the filter combo box, and maps a label back to its constant.
 */
package com.melritix.lanet.client.ui.layer2.device;

import java.util.HashMap;
import java.util.Map;

public enum LanQosQueueThresholdFilter {
    QUEUE_DROPS("Interfaces with queue drops"),
    PRIORITY_QUEUE("Priority queue stats"),
    INBOUND_QUEUE("Inbound queues"),
    OUTBOUND_QUEUE("Outbound queues");

    /**
     * Built once from values() when the class loads; looking up a label that is not listed here
     * returns null, and two constants with the same label would leave only the later one
     * reachable.
     */
    private static final Map<String, LanQosQueueThresholdFilter> displayNameToEnumMap;

    static {
        displayNameToEnumMap = new HashMap<>();

        for (LanQosQueueThresholdFilter endPointType : LanQosQueueThresholdFilter.values()) {
            displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
        }
    }

    private String displayName;

    LanQosQueueThresholdFilter(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static LanQosQueueThresholdFilter getEnumFromDisplayName(String displayName) {
        return displayNameToEnumMap.get(displayName);
    }

}
