/*
 * Converts a restriction to its length in milliseconds: ONE_HOUR gives 3,600,000, ONE_DAY gives
 * 86,400,000, and NO_LIMIT gives null, meaning unbounded.
 */
package com.melritix.lanet.server.core.timeRangeRestriction;

import com.melritix.commons.util.ValidationUtils;

public class TimeRangeRestrictionUtils {

    public static Long convertTimeRangeRestrictionToMilliseconds(TimeRangeRestriction timeRangeRestriction) {
        ValidationUtils.checkNull(timeRangeRestriction);

        switch (timeRangeRestriction) {
            case ONE_HOUR:
                return 60L * 60L * 1000L;
            case ONE_DAY:
                return 24L * 60L * 60L * 1000L;
            default:
                return null;
        }
    }
}
