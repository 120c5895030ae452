/*
 * Number formatting with grouping separators, and length-limited strings for display.
 */
package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.util.ValidationUtils;

import java.text.DecimalFormat;

public class NFFormats {
    private static final DecimalFormat INTEGER_COMMA_FORMAT = new DecimalFormat();
    private static final DecimalFormat DECIMAL_COMMA_FORMAT = new DecimalFormat("#,###.##");

    /**
     * Synchronized because the shared DecimalFormat instances are not thread-safe.
     */
    public static synchronized String formatIntegerCommas(long number) {
        return INTEGER_COMMA_FORMAT.format(number);
    }

    public static synchronized String formatDecimalCommas(double number) {
        return DECIMAL_COMMA_FORMAT.format(number);
    }

    public static String getTruncatedString(String string, int maxLength){
        ValidationUtils.checkNull(string);
        if(maxLength < 10){
            throw new IllegalArgumentException("maxLength must be greater than 10");
        }
        String copy = string;
        if(copy.length() > maxLength){
            // Cuts to maxLength-4 characters, backs up to the last space past index 7, then adds
            // three dots, so the result is at most maxLength-1 characters long.
            copy = copy.substring(0, maxLength - 4);
            int pos = copy.lastIndexOf(" ");
            if(pos > 7){
                copy = copy.substring(0, pos);
            }
            copy = copy + "...";
        }

        return copy;
    }

}
