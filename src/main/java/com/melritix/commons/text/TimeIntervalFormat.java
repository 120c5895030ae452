package com.melritix.commons.text;

import com.melritix.commons.collection.CollectionUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A format for formatting time intervals expressed as a number of milliseconds.
 */
@Immutable
public class TimeIntervalFormat extends Format {

    /** Mapping of time interval values to a fixed string. */
    private final Map<Number, String> overrideMap;

    /**
     * Create a TimeIntervalFormat.
     */
    public TimeIntervalFormat() {
        overrideMap = Collections.emptyMap();
    }

    /**
     * Create TimeIntervalFormat that containing a map that overrides the output for specific time interval values.
     *
     * @param overrideMap map of time interval values and the override string to display for that time interval value
     */
    public TimeIntervalFormat(Map<Number, String> overrideMap) {
        if (overrideMap == null) {
            throw new IllegalArgumentException("overrideMap is null");
        }

        this.overrideMap = CollectionUtils.toImmutableMap(overrideMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer buf, FieldPosition pos) {
        if (buf == null) {
            throw new IllegalArgumentException("buf is null");
        }
        if (pos == null) {
            throw new IllegalArgumentException("pos is null");
        }

        // Any non-Number, null included, is formatted as "?" rather than rejected.
        if (!(obj instanceof Number)) {
            buf.append("?");
            return buf;
        }

        Number number = (Number) obj;

        // Overrides are looked up by Number.equals, so the key type must match the argument: an
        // Integer 0 key does not match a Long 0.
        String overrideValue = overrideMap.get(number);
        if (overrideValue != null) {
            buf.append(overrideValue);
            return buf;
        }

        // Fractions are truncated by longValue, so 1500.9 formats as 1500 milliseconds.
        long time = number.longValue();
        if (time == 0) {
            buf.append('0');
            return buf;
        }
        if (time < 0) {
            buf.append('-');
            time = -time;
        }
        int start = buf.length();

        // The value is split into units, e.g. 90061001 gives 1 day 1 hour 1 minute 1 second 1
        // millisecond.
        long millis = time % 1000;
        time /= 1000;

        long seconds = time % 60;
        time /= 60;

        long minutes = time % 60;
        time /= 60;

        long hours = time % 24;
        time /= 24;

        long days = time;

        // Zero-valued units are left out, and "s" is added only above 1: 7200500 gives "2 hours
        // 500 milliseconds".
        if (days > 0) {
            buf.append(days).append(" day");
            if (days > 1) {
                buf.append("s");
            }
        }

        if (hours > 0) {
            // A space is added only after a unit written by this call, not after the sign or the
            // caller's own content.
            if (buf.length() > start) {
                buf.append(" ");
            }
            buf.append(hours).append(" hour");
            if (hours > 1) {
                buf.append("s");
            }
        }

        if (minutes > 0) {
            if (buf.length() > start) {
                buf.append(" ");
            }
            buf.append(minutes).append(" minute");
            if (minutes > 1) {
                buf.append("s");
            }
        }

        if (seconds > 0) {
            if (buf.length() > start) {
                buf.append(" ");
            }
            buf.append(seconds).append(" second");
            if (seconds > 1) {
                buf.append("s");
            }
        }

        if (millis > 0) {
            if (buf.length() > start) {
                buf.append(" ");
            }
            buf.append(millis).append(" millisecond");
            if (millis > 1) {
                buf.append("s");
            }
        }

        return buf;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // This format only formats values; parsing is not supported.
        throw new UnsupportedOperationException();
    }
}
