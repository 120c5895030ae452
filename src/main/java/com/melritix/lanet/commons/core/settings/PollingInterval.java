/*
 * Fixed set of polling intervals, each with a length in milliseconds and a display label for
 * Labeled. A static block runs once at class load. It scans every constant to find the shortest
 * and longest and builds a sorted, read-only list of their millisecond values. The static getters
 * then serve those results without further work.
 */
package com.melritix.lanet.commons.core.settings;

import com.melritix.commons.util.Labeled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum PollingInterval implements Labeled {
    TEN_SECONDS(10_000L, "10 seconds"),
    THIRTY_SECONDS(30_000L, "30 seconds"),
    ONE_MINUTE(60_000L, "1 minute"),
    /**
     * 5 * 60_000L is 300,000 ms. The L suffix makes the product a long.
     */
    FIVE_MINUTES(5 * 60_000L, "5 minutes");

    private static final PollingInterval MIN_INTERVAL;
    private static final PollingInterval MAX_INTERVAL;
    private static final List<Long> MILLIS_LIST;
    private final long millis;
    private final String displayName;

    static {
        // Both start as null, so the first constant becomes both min and max. The strict
        // comparisons keep the earlier constant when two lengths tie.
        PollingInterval minInterval = null;
        PollingInterval maxInterval = null;
        List<Long> millisList = new ArrayList<Long>();
        for (PollingInterval pollingInterval : values()) {
            millisList.add(pollingInterval.getMillis());
            if (minInterval == null || minInterval.getMillis() > pollingInterval.getMillis()) {
                minInterval = pollingInterval;
            }
            if (maxInterval == null || maxInterval.getMillis() < pollingInterval.getMillis()) {
                maxInterval = pollingInterval;
            }
        }
        // The list is sorted apart from the min/max scan, so it stays ascending even if the
        // constants are reordered. For 10,000, 30,000, 60,000 and 300,000 ms, index 0 holds the
        // smallest and the last index the largest.
        Collections.sort(millisList);
        // Because the list is wrapped as unmodifiable, callers of getMillisList cannot change the
        // shared list.
        MILLIS_LIST = Collections.unmodifiableList(millisList);
        MIN_INTERVAL = minInterval;
        MAX_INTERVAL = maxInterval;
    }

    PollingInterval(long millis, String displayName) {
        this.millis = millis;
        this.displayName = displayName;
    }

    public static PollingInterval getMinInterval() {
        return MIN_INTERVAL;
    }

    public static PollingInterval getMaxInterval() {
        return MAX_INTERVAL;
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    public static List<Long> getMillisList() {
        return MILLIS_LIST;
    }

    public static long getSmallestIntervalInMillis() {
        // Reads index 0 of the sorted list, so it gives the same value as
        // getMinInterval().getMillis(), which is 10,000 with the current constants.
        return MILLIS_LIST.get(0);
    }

    public static long getLargestIntervalInMillis() {
        // Reads the last index, which is 300,000 with the current constants.
        return MILLIS_LIST.get(MILLIS_LIST.size() - 1);
    }

    public static long getDefaultIntervalInMillis() {
        // The default is fixed to ONE_MINUTE (60,000 ms) rather than derived from the list, so it
        // does not move when the min or max changes.
        return ONE_MINUTE.millis;
    }
}
