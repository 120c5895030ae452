/*
 * Formats numbers with the locale's grouping. Long and Integer use the default number format, and
 * everything else uses a pattern with exactly the configured number of fraction digits. The
 * pattern is built once in the constructor; both formatters are created on each call.
 */
package com.melritix.lanet.commons.core.formatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DecimalFormatter implements DisplayFormatter {
    private final String pattern;

    public DecimalFormatter(int precision) throws IllegalArgumentException {
        if (precision < 0) {
            throw new IllegalArgumentException("precision cannot be negative!");
        }
        this.pattern = getPatternString(precision);
    }

    @Override
    public String getDisplayString(Object value, Locale locale) {
        DecimalFormat integerFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        decimalFormat.applyPattern(pattern);

        return formatValue(value, integerFormat, decimalFormat);
    }

    private String formatValue(Object value, DecimalFormat integerFormat,
                               DecimalFormat decimalFormat) {
        // Other integer types, such as Short or BigInteger, take the fixed-fraction pattern.
        if (value instanceof Long || value instanceof Integer) {
            return integerFormat.format(value);
        } else {
            return decimalFormat.format(value);
        }
    }

    private String getPatternString(int precision) {
        // Example: precision 2 yields "#,##0.00", while precision 0 leaves "#,##0", so no decimal
        // point is added.
        StringBuilder builder = new StringBuilder("#,##0");
        for (int i = 0; i < precision; i++) {
            if (i == 0) {
                builder.append(".");
            }

            builder.append("0");
        }
        return builder.toString();
    }
}
