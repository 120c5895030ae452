package com.melritix.lanet.server.poller.poller;

import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;

public class PollerUtils {

    /**
     * Private constructor for static utility class
     */
    private PollerUtils() {
    }

    /**
     * A table is not updated if there is no new table or if the current value
     * is the same as the new value.
     */
    public static boolean tableNotUpdated(StatObject<?> currentTable, StatObject<?> newTable) {
        // A non-null newTable needs a non-null currentTable with a non-null value, or this throws.
        // Values are compared with equals, not by identity.
        return newTable == null || currentTable.getValue().equals(newTable.getValue());
    }

    public static boolean hasValidData(PollStats tempMap) {
        // A null result counts as invalid, the same as one carrying an error.
        return (tempMap != null) && !tempMap.hasError();
    }

    /**
     * Example: default 60000, poll 45000, min 30000 gives a remaining 15000, so 30000 is returned.
     * A poll longer than the default gives a negative remainder, which also yields min. A default
     * at or below min is returned whatever the poll took.
     */
    public static long getPollingScheduleDelay(long defaultDelayMillis, long pollDurationMillis, long minDelayMillis) {
        if (defaultDelayMillis <= minDelayMillis) {
            // Use the defined delay if it is within range.
            return defaultDelayMillis;
        }

        // Otherwise, give a reasonable minimum delay.
        long remainingDelayMillis = defaultDelayMillis - pollDurationMillis;
        if (remainingDelayMillis < minDelayMillis) {
            return minDelayMillis;
        }

        // Use the remaining until the next polling cycle if it is long enough.
        return remainingDelayMillis;
    }

}
