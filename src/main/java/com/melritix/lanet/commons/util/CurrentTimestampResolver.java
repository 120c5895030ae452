/*
 * Supplies the current time in milliseconds, from the TimeService when one is set and otherwise
 * from the local system clock.
 */
package com.melritix.lanet.commons.util;

import com.melritix.lanet.commons.remote.service.TimeService;

/**
 * Returns the current time.
 */
public final class CurrentTimestampResolver implements TimestampResolver {
    private final TimeService timeService;

    CurrentTimestampResolver() {
        timeService = null;
    }

    CurrentTimestampResolver(final TimeService timeService) {
        this.timeService = timeService;
    }

    @Override
    public long getTimestamp() {
        // A null service passed to the second constructor also falls back to the system clock.
        if (timeService != null) return timeService.getCurrentTimeMillis();
        return System.currentTimeMillis();
    }
}
