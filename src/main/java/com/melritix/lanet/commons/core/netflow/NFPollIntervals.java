/*
 * Query time windows, each with a display name and a length in milliseconds.
 */
package com.melritix.lanet.commons.core.netflow;

public enum NFPollIntervals {

    FIVE_MINUTES("Last 5 Minutes", 300000L),
    /**
     * Each length builds on an earlier constant, which is already set because constants initialize
     * in order: 300000 × 6 = 1800000, × 2 = 3600000, × 24 = 86400000.
     */
    THIRTY_MINUTES("Last 30 Minutes", (FIVE_MINUTES.pollInterval * 6)),
    ONE_HOUR("Last 1 Hour", (THIRTY_MINUTES.pollInterval * 2)),
    LAST_FULL_DAY("Last 24 Hours", (ONE_HOUR.pollInterval * 24)),
    DEVICE_INTERVAL("Current Polling Interval", 0L);

    private final String displayName;
    private final long pollInterval;

    private NFPollIntervals(String displayName, long pollInterval) {
        this.displayName = displayName;
        this.pollInterval = pollInterval;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getPollInterval() {
        return pollInterval;
    }
}
