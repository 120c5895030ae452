/*
 * Performance status carrying a display label, which getEnumFromName maps back to the constant.
 */
package com.melritix.lanet.server.core.node;

import java.io.Serializable;

public enum NodePerformanceStatus implements Serializable {
    OK("Ok"),
    WARNING("Warning"),
    UNKNOWN("Unknown")
    ;

    private final String displayName;

    NodePerformanceStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Exact, case-sensitive match on the label: "Warning" gives WARNING, while "warning" or null
     * match no constant and throw IllegalArgumentException.
     */
    public static NodePerformanceStatus getEnumFromName(String displayName) {
        for (NodePerformanceStatus status : values()) {
            if (status.displayName.equals(displayName)) {
                return status;
            }
        }

        throw new IllegalArgumentException("No matching display name: " + displayName);
    }
}
