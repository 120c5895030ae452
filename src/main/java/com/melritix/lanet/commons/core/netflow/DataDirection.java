/*
 * Traffic-direction choices, each with display text that toString returns and that
 * getDataDirection matches to map text back to a constant.
 */
package com.melritix.lanet.commons.core.netflow;

public enum DataDirection {
    INBOUND_AND_OUTBOUND_SEPARATED("Inbound and Outbound Separated"),
    INBOUND("Inbound"), OUTBOUND("Outbound"), INBOUND_AND_OUTBOUND("Inbound and Outbound Combined");

    private String displayString;

    DataDirection(String displayString) { this.displayString = displayString; }

    public String getDisplayString() {
        return this.displayString;
    }

    public static DataDirection getDataDirection(String direction) {
        // "Inbound and Outbound" maps to INBOUND_AND_OUTBOUND even though that constant displays
        // as "... Combined". Any other text must match exactly, and null or unmatched text returns
        // null.
        if ("Inbound and Outbound".equals(direction)) {
            return DataDirection.INBOUND_AND_OUTBOUND;
        }
        else {
            for (DataDirection dataDirection : DataDirection.values()) {
                if (dataDirection.getDisplayString().equals(direction)) {
                    return dataDirection;
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        return displayString;
    }
}
