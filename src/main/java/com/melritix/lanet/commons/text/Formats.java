/*
 * Static factory for shared number and date formats: metric-prefix formats that all use one custom
 * prefix table, a short-date medium-time format, and a fixed serial timestamp pattern.
 */
package com.melritix.lanet.commons.text;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.math.SiPrefix;
import com.melritix.commons.text.MetricSystemFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

public final class Formats {
    /**
     * Overrides only the kilo prefix text with an uppercase "K"; the table is frozen once in the
     * static block and shared by every format built here.
     */
    private static final Map<SiPrefix, String> CUSTOM_PREFIX_MAP;
    static {
        ImmutableMapBuilder<SiPrefix, String> map = new ImmutableMapBuilder<SiPrefix, String>();
        map.put(SiPrefix.KILO, "K");
        CUSTOM_PREFIX_MAP = map.freeze();
    }
    private Formats() {}

    public static MetricSystemFormat getMetricSystemFormat(String unit, boolean powerOfTwo) {
        return new MetricSystemFormat(unit, powerOfTwo, CUSTOM_PREFIX_MAP);
    }

    public static MetricSystemFormat getMetricSystemFormat(String unit, boolean powerOfTwo, int minimumSignificantDigits) {
        // Passes 0 as the fourth argument of the full overload.
        return getMetricSystemFormat(unit, powerOfTwo, minimumSignificantDigits, 0);
    }

    public static MetricSystemFormat getMetricSystemFormat(String unit, boolean powerOfTwo, int minimumSignificantDigits, int maximumSignificantDigits) {
        MetricSystemFormat format = new MetricSystemFormat(unit, powerOfTwo, CUSTOM_PREFIX_MAP);
        format.setMinimumSignificantDigits(minimumSignificantDigits);
        format.setMaximumFractionDigits(maximumSignificantDigits);
        return format;
    }

    public static DateFormat getStandardDateTimeFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    }

    public static DateFormat getDeviceSerialTimestampFormat() {
        // Twelve-hour clock with millisecond precision and an AM/PM marker; a new instance is made
        // per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a");
    }
}
