/*
 * Chooses the width of the time bins for a report from the length of its time range. The overloads
 * turn start and end times, or a millisecond count, into a Duration and pass it on.
 */
package com.melritix.lanet.commons.analytics;

import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;

public class AnalyticsReportingUtils {

    private static final Duration BIN_5_MINUTES = Duration.ofMinutes(5);
    private static final Duration BIN_1_HOUR = Duration.ofHours(1);
    private static final Duration BIN_6_HOURS = Duration.ofHours(6);

    public static Duration getBinDuration(long startMillis, long endMillis) {
        return getBinDuration(endMillis - startMillis);
    }

    public static Duration getBinDuration(long durationMillis) {
        return getBinDuration(Duration.ofMillis(durationMillis));
    }

    public static Duration getBinDuration(Duration duration) {
        ValidationUtils.checkNull(duration);

        // Thresholds are checked from the largest down. 60 days or more gives 6 hours, 7 days or
        // more gives 1 hour, and anything shorter gives 5 minutes. For example, a 10-day range
        // gives 1 hour. A negative range, where end is before start, also gives 5 minutes.
        if (duration.compareTo(Duration.ofDays(60)) >= 0) return BIN_6_HOURS;
        if (duration.compareTo(Duration.ofDays(7)) >= 0) return BIN_1_HOUR;
        if (duration.compareTo(Duration.ofHours(1)) >= 0) return BIN_5_MINUTES;

        return BIN_5_MINUTES;
    }
}
