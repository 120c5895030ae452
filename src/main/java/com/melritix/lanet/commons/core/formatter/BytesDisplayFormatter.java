/*
 * Formats byte amounts for display after scaling Double and Float input by an integer multiplier.
 * Values below one byte are rounded to one significant digit and get " B" appended. All others,
 * and every non-floating type, go through a MetricSystemFormat with unit "B" whose lowercase 'k'
 * becomes 'K'. The metric formatter is built on each call from the caller's locale.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.text.MetricSystemFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class BytesDisplayFormatter implements DisplayFormatter {
    private final int multiplier;
    private final int numMaxFractionDigits;

    public BytesDisplayFormatter(int numMaxFractionDigits) {
        // Delegates with a multiplier of 1, so the negative-digit check applies to both
        // constructors.
        this(numMaxFractionDigits, 1);
    }

    public BytesDisplayFormatter(int numMaxFractionDigits, int multiplier) {
        if (numMaxFractionDigits < 0) {
            throw new IllegalArgumentException("numMaxFractionDigits cannot be less than 0.");
        }
        this.multiplier = multiplier;
        this.numMaxFractionDigits = numMaxFractionDigits;
    }

    private String formatValue(Object value,  MetricSystemFormat formatter) {
        if (value instanceof Double) {
            Double v = (Double) value;
            v = v * multiplier;
            // Values below one byte keep one significant digit; 0.0347 shows as "0.03 B".
            // BigDecimal.toPlainString is used here, so the separator is always '.' and very small
            // values appear without E notation, e.g. 0.0000003 becomes "0.0000003 B".
            if (v < 1) {
                BigDecimal bd1 = BigDecimal.valueOf(v.doubleValue()).stripTrailingZeros();
                // Example: 0.96 has precision 2 and scale 2, so newScale is 1 - 2 + 2 = 1 and
                // HALF_UP gives "1.0 B"; zero strips to precision 1 and scale 0 and prints as "0
                // B".
                int newScale = 1 - bd1.precision() + bd1.scale();
                BigDecimal bd2 = bd1.setScale(newScale, RoundingMode.HALF_UP);
                return bd2.toPlainString() + " B";
            } else {
                return formatter.format(v).replace('k', 'K');
            }
        } else if (value instanceof Float) {
            Float v = (Float) value;
            v = v * multiplier;
            if (v < 1) {
                BigDecimal bd1 = new BigDecimal(v.toString()).stripTrailingZeros();
                int newScale = 1 - bd1.precision() + bd1.scale();
                BigDecimal bd2 = bd1.setScale(newScale, RoundingMode.HALF_UP);
                return bd2.toPlainString() + " B";
            } else {
                return formatter.format(v).replace('k', 'K');
            }
        } else {
            return formatter.format(value).replace('k', 'K');
        }
    }

    @Override
    public String getDisplayString(Object value, Locale locale) {
        MetricSystemFormat metricFormat = new MetricSystemFormat("B", false, null, locale);
        metricFormat.setMaximumFractionDigits(numMaxFractionDigits);
        return formatValue(value, metricFormat);
    }
}
