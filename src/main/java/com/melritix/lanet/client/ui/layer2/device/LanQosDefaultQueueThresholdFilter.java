/*
 * Defines one filter constant with a display label and looks a constant up from its label through
 * a static map.
 */
package com.melritix.lanet.client.ui.layer2.device;

import java.util.HashMap;
import java.util.Map;

public enum LanQosDefaultQueueThresholdFilter {

    QUEUE_DROPS("Interfaces with queue drops");

    private static final Map<String, LanQosDefaultQueueThresholdFilter> displayNameToEnumMap;

    private String displayName;

    static {
        // Filled once after the constants exist; a repeated label would keep only the last
        // constant.
        displayNameToEnumMap = new HashMap<String, LanQosDefaultQueueThresholdFilter>();
        for (LanQosDefaultQueueThresholdFilter endPointType : LanQosDefaultQueueThresholdFilter.values()) {
            displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
        }

    }

    LanQosDefaultQueueThresholdFilter(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns null for a label that is not in the map, and for null.
     */
    public static LanQosDefaultQueueThresholdFilter getEnumFromDisplayName(String displayName) {
        return displayNameToEnumMap.get(displayName);
    }


}
