/*
 * Formats numeric disk-utilization values with a MetricSystemFormat that uses unit "B" and at most
 * two fraction digits; non-numbers return null.
 */
package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.commons.text.MetricSystemFormat;

import net.jcip.annotations.NotThreadSafe;

/**
 * Used for Formatting disk utilization.
 */
@NotThreadSafe
public class NumberToDiskUtilizationDisplayString implements ToDisplayString {
    private final MetricSystemFormat metricSystemFormat;

    public NumberToDiskUtilizationDisplayString() {
        this.metricSystemFormat = new MetricSystemFormat("B", true);
        this.metricSystemFormat.setMaximumFractionDigits(2);
        this.metricSystemFormat.setScaleFactor(1E09);
    }

    @Override
    public String toDisplayString(Object value) {
        if (value instanceof Number) {
            String formatedValue = metricSystemFormat.format(value);
            return formatedValue;
        }

        return null;
    }
}
