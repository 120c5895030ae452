package com.melritix.lanet.commons.core.resources;

/**
 * Constant numeric formats used in this project
 */
public class NumberFormatConstants {

    // Formats displayed with exactly 2 digits after the decimal point
    public static final String TWO_DECIMAL_DIGITS = "##0.00";
    /**
     * Must match the number of fractional digits in TWO_DECIMAL_DIGITS, here 2; change the two
     * together.
     */
    public static final int DEFAULT_DECIMAL_DIGITS = 2;  // Should be n for a format like 00.###...#, where there are n #'s after the period

    private NumberFormatConstants() {
    }
}
