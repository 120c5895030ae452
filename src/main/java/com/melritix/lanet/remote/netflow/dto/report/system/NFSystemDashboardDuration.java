/*
 * Lists the selectable dashboard time spans, each with a length in milliseconds and a short label.
 * getNumberOfPeriods splits a span into five-minute periods, and getEnumFromDisplayName maps a
 * label back to its constant.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.commons.util.Labeled;

public enum NFSystemDashboardDuration implements Labeled {
    MINUTES_15(15 * 60 * 1000, "15m"),
    MINUTES_30(30 * 60 * 1000, "30m"),
    HOURS_1(1 * 60 * 60 * 1000, "1hr"),
    HOURS_4(4 * 60 * 60 * 1000, "4hr"),
    HOURS_8(8 * 60 * 60 * 1000, "8hr");


    public static final int FIVE_MIN_REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000;
    public static final int ONE_HOUR_REFRESH_INTERVAL_MILLIS = 60 * 60 * 1000;
    public static final int SIX_HOUR_REFRESH_INTERVAL_MILLIS = 6 * 60 * 60 * 1000;
    public static final int ONE_DAY_REFRESH_INTERVAL_MILLIS = 24 * 60 * 60 * 1000;

    public static final int FIVE_MIN_REFRESH_INTERVAL_IN_MIN = 5;

    private final int duration;
    private final String displayName;

    NFSystemDashboardDuration(final int duration, final String displayName) {
        this.duration = duration;
        this.displayName = displayName;
    }

    /**
     * Integer division by the five-minute interval; for example, HOURS_1 gives 3600000 / 300000 =
     * 12 periods and MINUTES_15 gives 3.
     */
    public int getNumberOfPeriods() {
        return duration / NFSystemDashboardDuration.FIVE_MIN_REFRESH_INTERVAL_MILLIS;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Requires an exact, case-sensitive label match such as "1hr" for HOURS_1; an unknown or null
     * label reaches the throw.
     */
    public static NFSystemDashboardDuration getEnumFromDisplayName(final String displayName) {
        for (final NFSystemDashboardDuration value : NFSystemDashboardDuration.values()) {
            if (value.getDisplayName().equals(displayName)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No enum exists with given display name: " + displayName);
    }
}
