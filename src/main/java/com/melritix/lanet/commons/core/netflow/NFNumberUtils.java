/*
 * Tells whether a number is one of the NFConstants invalid sentinels by comparing its long value
 * with -1, 4294967295 and 65535. A null number throws NullPointerException.
 */
package com.melritix.lanet.commons.core.netflow;

public class NFNumberUtils {

    private NFNumberUtils() {
        // empty; this is a util class
    }

    public static boolean isInvalid(Number number) {
        return number.longValue() == NFConstants.INVALID_LONG ||
                number.longValue() == NFConstants.INVALID_INTEGER_LONG ||
                number.longValue() == NFConstants.INVALID_SHORT_LONG;
    }
}
