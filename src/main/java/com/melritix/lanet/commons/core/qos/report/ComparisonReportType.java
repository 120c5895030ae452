/*
 * Lists the two kinds of comparison report, each with a display string that also serves as its
 * lookup key.
 */
package com.melritix.lanet.commons.core.qos.report;

public enum ComparisonReportType {
    DEVICE_COMPARISON("Compare 2 interfaces"), TIME_COMPARISON("Compare 2 time periods");

    private String displayString;

    private ComparisonReportType(final String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * Requires an exact, case-sensitive match on the display string, so "Compare 2 time periods"
     * gives TIME_COMPARISON. Any other text, or null, throws.
     */
    public static ComparisonReportType getTypeFromDisplayName(final String displayName) {
        for (final ComparisonReportType type : ComparisonReportType.values()) {
            if (type.displayString.equals(displayName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No type with display name: " + displayName);
    }
}
