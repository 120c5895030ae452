/*
 * Preset look-back windows for reports, each with a short display label and a length in
 * milliseconds; CUSTOM has length 0. Lookups map a label back to a constant, using either the
 * current short labels or the older long-form labels. getQosReportRanges returns the subset
 * offered for QoS reports.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import java.util.Arrays;
import java.util.List;

public enum ReportRange {
    /**
     * 900000 ms is 15 × 60 × 1000, that is, fifteen minutes.
     */
    LAST_15_MIN("15m", 900000),
    LAST_HOUR("1h", 1000 * 60 * 60),
    LAST_SIX_HOURS("6h", 1000 * 60 * 60 * 6),
    LAST_DAY("1d", 1000 * 60 * 60 * 24),
    LAST_48_HOURS("2d", 1000 * 60 * 60 * 48),
    /**
     * Computed in int: 604,800,000 ms fits below the int maximum of 2,147,483,647.
     */
    LAST_WEEK("1w", 1000 * 60 * 60 * 24 * 7),
    /**
     * The 1000L literal makes the product long; 30 days is 2,592,000,000 ms, which would overflow
     * int arithmetic.
     */
    LAST_MONTH("30d", 1000L * 60 * 60 * 24 * 30),
    /**
     * A quarter is counted as 3 × 30 = 90 days, or 7,776,000,000 ms.
     */
    LAST_QUARTER("90d", 1000L * 60 * 60 * 24 * 30 * 3),
    LAST_YEAR("1y", 1000L * 60 * 60 * 24 * 365),
    /**
     * CUSTOM has duration 0, so it carries no preset window length.
     */
    CUSTOM("Custom", 0);

    private final String displayName;
    private long duration;

    ReportRange(String displayName, long duration) {
        this.displayName = displayName;
        this.duration = duration;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public long getDuration() {
        return this.duration;
    }

    public static List<ReportRange> getQosReportRanges() {
        // Leaves out LAST_15_MIN and LAST_48_HOURS; Arrays.asList returns a fixed-size list, so
        // add or remove throw UnsupportedOperationException.
        return Arrays.asList(LAST_HOUR, LAST_SIX_HOURS, LAST_DAY, LAST_WEEK, LAST_MONTH, LAST_QUARTER, LAST_YEAR, CUSTOM);
    }

    public static ReportRange getRangeFromDisplayName(String displayName) {
        for (ReportRange range : ReportRange.values()) {
            // The match is exact and case-sensitive, so "1d" gives LAST_DAY and "Custom" gives
            // CUSTOM; a null or unknown label falls through to the exception.
            if (range.displayName.equals(displayName)) {
                return range;
            }
        }

        throw new IllegalArgumentException("No range with display name: " + displayName);
    }

    public static ReportRange getRangeFromOldDisplayName(String displayName) {
        ReportRange reportRange;
        // A switch on a null string throws NullPointerException; "15m" is the same in old and new
        // labels, and CUSTOM has no old label, so asking for it throws.
        switch (displayName) {
            case "15m":
                reportRange = LAST_15_MIN;
                break;
            case "Last Hour":
                reportRange = LAST_HOUR;
                break;
            case "Last 6 Hours":
                reportRange = LAST_SIX_HOURS;
                break;
            case "Last Day":
                reportRange = LAST_DAY;
                break;
            case "Last 48 Hours":
                reportRange = LAST_48_HOURS;
                break;
            case "Last Week":
                reportRange = LAST_WEEK;
                break;
            case "Last Month":
                reportRange = LAST_MONTH;
                break;
            case "Last 3 Months":
                reportRange = LAST_QUARTER;
                break;
            case "Last Year":
                reportRange = LAST_YEAR;
                break;
            default:
                throw new IllegalArgumentException("No range with display name: " + displayName);
        }
        return reportRange;
    }
}
