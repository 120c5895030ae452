/*
 * Lists the report filter choices (top ten best, top ten worst, all) with their display text, and
 * finds a filter from that text.
 */
package com.melritix.lanet.commons.core.ipsla.report;

public enum IpslaReportFilter {
    TOP_TEN_BEST("Top 10 Best"),
    TOP_TEN_WORST("Top 10 Worst"),
    ALL("All");

    private final String displayName;

    IpslaReportFilter(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Matches the display text exactly and with case: "All" finds ALL, while "all" or null throws
     * IllegalArgumentException.
     */
    public static IpslaReportFilter getValueFromDisplayName(final String displayName) {
        for(IpslaReportFilter filter : IpslaReportFilter.values()) {
            if (filter.displayName.equals(displayName)) {
                return filter;
            }
        }
        throw new IllegalArgumentException("No filter with name: " + displayName);
    }
}
