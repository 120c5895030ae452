/*
 * Formats a number through NumberDisplayFormatter at the precision fixed at construction, then
 * appends a space and the unit.
 */
package com.melritix.lanet.commons.core.formatter;

import java.util.Locale;

public class UnitDisplayCustomFormatter implements DisplayFormatter {

    private final String unit;

    private final int precision;

    public UnitDisplayCustomFormatter(String unit, int precision) {
        this.unit = unit;
        this.precision = precision;
    }

    private String formatValue(Object value, Locale locale) {
        // A fresh NumberDisplayFormatter is built on every call; the unit "Mbps" yields "<number>
        // Mbps".
        return new NumberDisplayFormatter().getDisplayString(value, precision, locale) + " " + unit;
    }

    @Override
    public String getDisplayString(Object value, Locale locale) {
        return formatValue(value, locale);
    }
}
