package com.melritix.lanet.commons.util;

import com.melritix.lanet.commons.remote.service.TimeService;

/**
 * Software timestamp resolvers.
 */
public class TimestampResolvers {
    /**
     * One shared system-clock resolver serves all callers because it holds no changing state.
     */
    private final static TimestampResolver CURRENT_TIMESTAMP_RESOLVER = new CurrentTimestampResolver();
    /**
     * Volatile makes the resolver created on the first call visible to other threads.
     */
    private static volatile TimestampResolver CURRENT_TIME_SERVICE_TIMESTAMP_RESOLVER;

    private TimestampResolvers() {
    }

    /**
     * Returns a new fixed-time timestamp resolver.
     * 
     * @return A new fixed-time timestamp resolver.
     */
    public static TimestampResolver newFixedTimestampResolver(final long timestamp) {
        return new FixedTimestampResolver(timestamp);
    }

    /**
     * Returns a reference to the one single shared current timestamp resolver.
     * 
     * @return A reference to the one single shared current timestamp resolver.
     */
    public static TimestampResolver getCurrentTimestampResolver() {
        return CURRENT_TIMESTAMP_RESOLVER;
    }


    /**
     * Returns a reference to the one single shared current timestamp resolver of given TimeService instance.
     * The resolver is created with the TimeService of the first call.
     *
     * @param timeService The TimeService used when the shared resolver is created.
     * @return The shared TimeService-based timestamp resolver.
     */
    public static TimestampResolver getTimeServiceTimestampResolver(final TimeService timeService) {
        // Only the first call's timeService is kept and later arguments are ignored. A null on
        // that first call fixes the shared resolver to the system clock.
        if (CURRENT_TIME_SERVICE_TIMESTAMP_RESOLVER == null) {
            synchronized (TimestampResolvers.class) {
                if (CURRENT_TIME_SERVICE_TIMESTAMP_RESOLVER == null) {
                    CURRENT_TIME_SERVICE_TIMESTAMP_RESOLVER = new CurrentTimestampResolver(timeService);
                }
            }
        }
        return CURRENT_TIME_SERVICE_TIMESTAMP_RESOLVER;
    }
}
