/*
 * Lists the four threshold table columns in display order. The model uses each constant's ordinal
 * as its column index and its display name as the header text.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.threshold;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum MsiThresholdTableColumn implements Labeled {

    TYPE("Type"),
    VARIABLE("Variable"),
    PARAM_1("Param 1"),
    PARAM_2("Param 2");

    private final String displayName;

    /**
     * Filled once at class load with every display name, so getEnumFromDisplayName can map header
     * text back to a constant. An unknown name yields null.
     */
    private static final Map<String, MsiThresholdTableColumn> displayNameToEnumMap = new HashMap<String, MsiThresholdTableColumn>();

    static {
        for (MsiThresholdTableColumn endPointType : MsiThresholdTableColumn.values()) {
            displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
        }
    }


    MsiThresholdTableColumn(String displayName) {
        this.displayName = displayName;
    }


    /**
     * {@return the value to display in the GUI}
     *
     * @see Labeled#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    public static MsiThresholdTableColumn getEnumFromDisplayName(String displayName) {
        return displayNameToEnumMap.get(displayName);
    }
}
