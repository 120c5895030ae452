/*
 * Formats a number through NumberDisplayFormatter without an explicit precision, then appends a
 * space and the unit given at construction, so "pkts" yields "<number> pkts".
 */
package com.melritix.lanet.commons.core.formatter;

import java.util.Locale;

public class UnitDisplayFormatter implements DisplayFormatter {

    private final String unit;

    public UnitDisplayFormatter(String unit) {
        this.unit = unit;
    }

    @Override
    public String getDisplayString(Object value, Locale locale) {
        return new NumberDisplayFormatter().getDisplayString(value, locale) + " " + unit;
    }
}
