/*
 * Formats numeric bit-rate getter values through BitRateDisplayFormatter in the default locale.
 */
package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;

import java.util.Locale;

/**
 * Used for Simple Formatting any bitRate Methods.
 */
public class BitRateToKiloBitRateDisplayString implements ToDisplayString {
    @Override
    public String toDisplayString(Object value) {
        // A new formatter is built on each call. Non-Number values, including null, return null,
        // so the field is dropped.
        if (value instanceof Number) {
            BitRateDisplayFormatter bitRateDisplayFormatter = new BitRateDisplayFormatter(2, 1000);
            // Convert to Kb/s number
            return bitRateDisplayFormatter.getDisplayString(value, Locale.getDefault());
        }

        return null;
    }
}
