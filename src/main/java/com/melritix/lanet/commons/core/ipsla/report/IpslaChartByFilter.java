/*
 * Lists the three chart-by choices, top ten passing, warning and error results, each with the text
 * to display for it.
 */
package com.melritix.lanet.commons.core.ipsla.report;

public enum IpslaChartByFilter {
    TOP_10_PASS("Chart by - Top 10 Passing"),
    TOP_10_WARNING("Chart by - Top 10 Warnings"),
    TOP_10_ERROR("Chart by - Top 10 Errors");

    private final String displayName;

    IpslaChartByFilter(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
