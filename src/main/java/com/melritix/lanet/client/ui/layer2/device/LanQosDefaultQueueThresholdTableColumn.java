/*
 * Names the nine table columns in model order, each with its header text. The model maps a column
 * index to a constant by ordinal and uses the display name as the column name.
 * getEnumFromDisplayName reverses that mapping through a map filled once when the enum loads.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum LanQosDefaultQueueThresholdTableColumn implements Labeled {
    INTERFACE_NAME("Interface Name"),
    PORT_TYPE("Port Type"),
    TRUST("Trust"),
    QUEUE_ID("Queue"),
    THRESHOLD("Threshold"),
    ENQUEUE("Total Packets Enqueued"),
    DROPPED("Total Packets Dropped"),
    ENQUEUE_RATE("Enqueue Rate (pps)"),
    DROP_RATE("Drop Rate (pps)");

    private final String displayName;

    private static final Map<String, LanQosDefaultQueueThresholdTableColumn> displayNameToEnumMap;

    static {
        displayNameToEnumMap = new HashMap<>();
        for (LanQosDefaultQueueThresholdTableColumn endPointType : values()) {
            displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
        }
    }

    LanQosDefaultQueueThresholdTableColumn(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public static LanQosDefaultQueueThresholdTableColumn getEnumFromDisplayName(String displayName) {
        // Returns null for a name that no constant has.
        return displayNameToEnumMap.get(displayName);
    }
}
