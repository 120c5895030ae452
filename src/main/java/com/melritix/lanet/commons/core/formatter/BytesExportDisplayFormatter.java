/*
 * Renders byte counts as plain digits for export. A Long is printed as it is. A FlexFlowFieldValue
 * is unwrapped to its raw value: a Long prints unchanged, a Double or Float is rounded to the
 * nearest whole number but keeps its ".0" form, and any other raw value gives "-". Other non-null
 * objects fall back to toString, and null gives "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.util.Locale;

public class BytesExportDisplayFormatter implements DisplayFormatter {
    @Override
    public String getDisplayString(Object value, Locale locale) {
        if (value != null) {
            if (value instanceof Long) {
                return value.toString();
            }

            if (value instanceof FlexFlowFieldValue) {
                final FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) value;
                final Object rawValue = ffValue.getRawValue();

                if (rawValue != null && rawValue instanceof Long) {
                    final Long v = (Long) rawValue;
                    return v.toString();
                } else if (rawValue != null && rawValue instanceof Double) {
                    Double v = (Double) rawValue;
                    // Example: 1536.6 rounds to 1537 and prints as "1537.0".
                    v = (double) Math.round(v * 1);
                    return v.toString();
                } else if (rawValue != null && rawValue instanceof Float) {
                    Float v = (Float) rawValue;
                    v = (float) Math.round(v * 1);
                    return v.toString();
                } else {
                    return "-";
                }
            }
            return value.toString();
        }
        return "-";
    }
}
