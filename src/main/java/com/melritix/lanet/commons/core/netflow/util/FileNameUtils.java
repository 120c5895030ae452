package com.melritix.lanet.commons.core.netflow.util;

/**
 * Time arithmetic for the time-stamped files of the stores.
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * Rounds an epoch time down to a whole multiple of the resolution, e.g. with 86400000 ms to the
     * start of its (UTC) day.
     */
    public static long adjustTimeToResolution(long timeMillis, long resolutionMillis) {
        if (resolutionMillis <= 0) {
            throw new IllegalArgumentException("resolution must be positive: " + resolutionMillis);
        }
        return Math.floorDiv(timeMillis, resolutionMillis) * resolutionMillis;
    }
}
