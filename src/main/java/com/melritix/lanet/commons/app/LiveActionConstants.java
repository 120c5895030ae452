/*
 * Holds application-wide constants as millisecond durations and unit factors, plus two fixed lists
 * of selectable intervals exposed through getters. The private constructor keeps the class from
 * being instantiated, and every value is static and final.
 */
package com.melritix.lanet.commons.app;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class LiveActionConstants {

    //Auth
    public static final long DEFAULT_SESSION_TIMEOUT_INTERVAL = 15 * 60 * 1000; // 15 minutes
    /**
     * Lower bound for a session timeout in milliseconds; the default above is fifteen times this,
     * 900000 versus 60000.
     */
    public static final long MIN_SESSION_TIMEOUT_INTERVAL = 60 * 1000;          // 1 minute

    //Alarms
    public static final long DEFAULT_IGNORE_REPEATED_ALERTS_INTERVAL = 5 * 60 * 1000; // 5 minutes

    /**
     * Factor between adjacent decimal units, e.g. 1500 / 1000 = 1.5; the binary factor below gives
     * 2048 / 1024 = 2.
     */
    public static final int DECIMAL_CONVERSION_FACTOR = 1000;
    public static final int BINARY_CONVERSION_FACTOR = 1024;

    private LiveActionConstants() {
    }

    /**
     * Inactivity timeout choices in ascending milliseconds. The last entry, Long.MAX_VALUE, stands
     * for never, and adding it to a positive timestamp overflows a long.
     */
    private static final ImmutableList<Long> INACTIVITY_TIMEOUT_INTERVALS =
            CollectionUtils.toImmutableList(Arrays.asList(
                    5 * 60 * 1000L,       // 5 min
                    15 * 60 * 1000L,      // 15 min
                    30 * 60 * 1000L,      // 30 min
                    60 * 60 * 1000L,      // 1 hour
                    4 * 60 * 60 * 1000L,  // 4 hours
                    24 * 60 * 60 * 1000L, // 24 hours
                    Long.MAX_VALUE        // never
            ));

    /**
     * Returns the shared list instance itself; no new list is built per call.
     */
    public static List<Long> getInactivityTimeoutIntervals() {
        return INACTIVITY_TIMEOUT_INTERVALS;
    }

    /**
     * Choices for ignoring repeated alerts, from one minute to one hour in ascending milliseconds;
     * the five-minute default above equals the second entry.
     */
    private static final ImmutableList<Long> IGNORE_REPEATED_ALERTS_INTERVALS =
            CollectionUtils.toImmutableList(Arrays.asList(
                    1 * 60 * 1000L,      // 1 minute
                    5 * 60 * 1000L,      // 5 minutes
                    15 * 60 * 1000L,     // 15 minutes
                    30 * 60 * 1000L,     // 30 minutes
                    45 * 60 * 1000L,     // 45 minutes
                    60 * 60 * 1000L      // 1 hour
            ));

    public static List<Long> getIgnoreRepeatedAlertsIntervals() {
        return IGNORE_REPEATED_ALERTS_INTERVALS;
    }
}
