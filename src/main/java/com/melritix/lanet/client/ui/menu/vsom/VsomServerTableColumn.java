package com.melritix.lanet.client.ui.menu.vsom;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration of columns that can be displayed in the VSOM servers
 * table.
 */
public enum VsomServerTableColumn implements Labeled {
    
    /**
     * Declaration order is column order. Both the table model and the CSV export use values()[i]
     * for column i, so reordering these constants reorders both.
     */
    HOST("Host Name"), 
    USER_NAME("User"),
    DOMAIN("Domain"),
    NODE_NAME("Node");

    private final String displayName;

    @Override
    public String getDisplayName() {
        return displayName;
    }

    VsomServerTableColumn(String displayName) {
        this.displayName = displayName;
    }

    private static final Map<String, VsomServerTableColumn> displayNameToEnumMap;

    // Build map of column names for quick look-up
    static {
        displayNameToEnumMap = new HashMap<String, VsomServerTableColumn>();

        // Display names must be unique; a duplicate would replace the earlier entry.
        for (VsomServerTableColumn endPointType : VsomServerTableColumn.values()) {
            displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
        }
    }

    /**
     * Exact, case-sensitive match; returns null for any unknown name.
     */
    public static VsomServerTableColumn getEnumFromDisplayName(String displayName) {
        return displayNameToEnumMap.get(displayName);
    }
}
