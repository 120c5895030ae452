/*
 * Formats bit rates for display, first scaling Double and Float input by an integer multiplier.
 * Small results are rounded to one significant digit with the locale's number format and get "
 * bps" appended. Larger ones, and any other type, go to a MetricSystemFormat with unit "bps" built
 * on each call from the locale, with lowercase 'k' turned into 'K'.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.text.MetricSystemFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class BitRateDisplayFormatter implements DisplayFormatter {
    /**
     * Applied only to Double and Float input; Long, Integer and other types are formatted
     * unscaled. The one-argument constructor sets it to 1.
     */
    private final int multiplier;
    private final int numMaxFractionDigits;

    public BitRateDisplayFormatter(int numMaxFractionDigits) {
        if (numMaxFractionDigits < 0) {
            throw new IllegalArgumentException("numMaxFractionDigits cannot be less than 0.");
        }
        this.multiplier = 1;
        this.numMaxFractionDigits = numMaxFractionDigits;
    }

    public BitRateDisplayFormatter(int numMaxFractionDigits, int multiplier) {
        if (numMaxFractionDigits < 0) {
            throw new IllegalArgumentException("numMaxFractionDigits cannot be less than 0.");
        }
        this.multiplier = multiplier;
        this.numMaxFractionDigits = numMaxFractionDigits;
    }

    @Override
    public String getDisplayString(Object value, Locale locale) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        MetricSystemFormat metricFormat = new MetricSystemFormat("bps", false, null, locale);
        metricFormat.setMaximumFractionDigits(numMaxFractionDigits);

        return formatValue(value, numberFormat, metricFormat);
    }

    private String formatValue(Object value, NumberFormat numberFormat,
                               MetricSystemFormat metricFormat) {
        if (value instanceof Double) {
            Double v = (Double) value;
            v = v * multiplier;
            // Values below 1 after multiplying are rounded to one significant digit instead of
            // being metric-scaled. Example:
            // 0.0347 has precision - scale = -1, so newScale = 2, and it shows as "0.03 bps". Zero
            // and negative values also take this branch.
            if (v < 1) {
                BigDecimal bd1 = BigDecimal.valueOf(v.doubleValue()).stripTrailingZeros();
                int newScale = 1 - bd1.precision() + bd1.scale();
                BigDecimal bd2 = bd1.setScale(newScale, RoundingMode.HALF_UP);
                return numberFormat.format(bd2) + " bps";
            } else {
                // Any lowercase 'k' the metric format emits, such as a kilo prefix, becomes 'K';
                // the unit "bps" itself contains none.
                return metricFormat.format(v).replace('k', 'K');
            }
        } else if (value instanceof Float) {
            Float v = (Float) value;
            v = v * multiplier;
            if (v < 1) {
                // Going through toString keeps the float's short decimal form, so 0.1f becomes 0.1
                // instead of the long exact binary expansion that new BigDecimal(double) would
                // give.
                BigDecimal bd1 = new BigDecimal(v.toString()).stripTrailingZeros();
                int newScale = 1 - bd1.precision() + bd1.scale();
                BigDecimal bd2 = bd1.setScale(newScale, RoundingMode.HALF_UP);
                return numberFormat.format(bd2) + " bps";
            } else {
                return metricFormat.format(v).replace('k', 'K');
            }
        } else {
            // Non-floating input skips the below-one rounding, so an Integer 0 goes straight to
            // the metric formatter.
            return metricFormat.format(value).replace('k', 'K');
        }
    }
}
