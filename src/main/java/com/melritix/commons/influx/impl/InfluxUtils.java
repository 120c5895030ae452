/*
 * Converts between compact duration strings such as 1h30m45s and millisecond counts. Parsing
 * matches the whole text against one pattern of optional unit groups and adds up each group that
 * is present, scaled to milliseconds. Microseconds and nanoseconds count only as whole
 * milliseconds. Formatting runs the other way, taking off weeks, then days, down to milliseconds
 * by repeated division, so its output uses the same unit order the parser accepts. The Duration
 * overloads delegate to the millisecond methods, and the class holds no mutable state.
 */
package com.melritix.commons.influx.impl;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class InfluxUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Units must appear in this fixed order, each at most once, so 1d2h matches but 2h1d does not;
     * microseconds take either a u or a micro sign. Every group is optional, so the empty string
     * also matches.
     */
    private static final Pattern DURATION_PATTERN = Pattern
        .compile("(?:(\\d+)w)?(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?(?:(\\d+)ms)?(?:(\\d+)[u\u00B5])?(?:(\\d+)ns)?");

    private static final long MILLIS_PER_SECOND = 1_000L;
    private static final long MILLIS_PER_MINUTE = 60L * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60L * MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24L * MILLIS_PER_HOUR;
    /**
     * One week is 7 × 24 × 3,600,000 = 604,800,000 ms.
     */
    private static final long MILLIS_PER_WEEK = 7L * MILLIS_PER_DAY;

    private static final long NANOS_PER_MICRO = 1_000L;
    private static final long NANOS_PER_MILLI = 1_000_000L;


    private InfluxUtils() {}


    /**
     * Parses a duration like 1m, 1d, etc.
     * @param s A duration
     * @return The java.time.Duration value
     * @throws InfluxException Cannot parse the duration
     */
    public static Duration parseDuration(String s) throws InfluxException {
        return Duration.ofMillis(parseDurationMillis(s));
    }

    /**
     * Parses a duration like 1m, 1d, etc.
     * @param s A duration
     * @return The duration in milliseconds
     * @throws InfluxException Cannot parse the duration
     */
    public static long parseDurationMillis(String s) throws InfluxException {
        ValidationUtils.checkNull(s);
        try {
            Matcher matcher = DURATION_PATTERN.matcher(s);
            if (!matcher.matches()) {
                throw new InfluxException("not a valid duration: " + s);
            }
            String weekString = matcher.group(1);
            String dayString = matcher.group(2);
            String hourString = matcher.group(3);
            String minuteString = matcher.group(4);
            String secondString = matcher.group(5);
            String milliString = matcher.group(6);
            String microString = matcher.group(7);
            String nanoString = matcher.group(8);
            // Needed because the all-optional pattern accepts an empty string, which would
            // otherwise parse to 0 instead of raising an error.
            boolean matched = false;
            long millis = 0L;
            long nanos = 0L;
            if (weekString != null) {
                matched = true;
                millis += Long.parseLong(weekString) * MILLIS_PER_WEEK;
            }
            if (dayString != null) {
                matched = true;
                millis += Long.parseLong(dayString) * MILLIS_PER_DAY;
            }
            if (hourString != null) {
                matched = true;
                millis += Long.parseLong(hourString) * MILLIS_PER_HOUR;
            }
            if (minuteString != null) {
                matched = true;
                millis += Long.parseLong(minuteString) * MILLIS_PER_MINUTE;
            }
            if (secondString != null) {
                matched = true;
                millis += Long.parseLong(secondString) * MILLIS_PER_SECOND;
            }
            if (milliString != null) {
                matched = true;
                millis += Long.parseLong(milliString);
            }
            if (microString != null) {
                matched = true;
                nanos += Long.parseLong(microString) * NANOS_PER_MICRO;
            }
            if (nanoString != null) {
                matched = true;
                nanos += Long.parseLong(nanoString);
            }
            if (!matched) {
                throw new InfluxException("not a valid duration: " + s);
            }
            // Sub-millisecond parts are added together and then truncated: 1500u gives 1,500,000
            // ns, which adds 1 ms, while 999u adds nothing.
            return millis + nanos / NANOS_PER_MILLI;
        } catch (InfluxException ie) {
            // Rethrown as-is so the generic catch below does not wrap it a second time.
            throw ie;
        } catch (Exception e) {
            // Reached when a digit run is too long for a long, since Long.parseLong then throws
            // NumberFormatException.
            throw new InfluxException("not a valid duration: " + s, e);
        }
    }

    /**
     * Formats a duration in InfluxDB format (ex : '1h30m45s').
     * @param duration The duration
     * @return The formated duration
     */
    public static String formatDuration(Duration duration) {
        ValidationUtils.checkNull(duration);
        // toMillis drops any sub-millisecond part of the Duration.
        return formatDurationMillis(duration.toMillis());
    }

    /**
     * Formats a duration in milliseconds in InfluxDB format (ex : '1h30m45s').
     * @param durationMillis Duration in milliseconds
     * @return The formated duration
     */
    public static String formatDurationMillis(long durationMillis) {
        // Without this early return, a zero input would produce an empty string.
        if (durationMillis == 0L) {
            return "0ms";
        }
        long m = durationMillis;
        StringBuilder buf = new StringBuilder();

        // Greedy from the largest unit: 5,445,000 ms leaves no weeks or days, gives 1h with
        // 1,845,000 left, then 30m with 45,000 left, then 45s, yielding 1h30m45s.
        if (m >= MILLIS_PER_WEEK) {
            long weeks = m / MILLIS_PER_WEEK;
            m = m % MILLIS_PER_WEEK;
            buf.append(String.format("%dw", weeks));
        }

        if (m >= MILLIS_PER_DAY) {
            long days = m / MILLIS_PER_DAY;
            m = m % MILLIS_PER_DAY;
            buf.append(String.format("%dd", days));
        }

        if (m >= MILLIS_PER_HOUR) {
            long hours = m / MILLIS_PER_HOUR;
            m = m % MILLIS_PER_HOUR;
            buf.append(String.format("%dh", hours));
        }

        if (m >= MILLIS_PER_MINUTE) {
            long minutes = m / MILLIS_PER_MINUTE;
            m = m % MILLIS_PER_MINUTE;
            buf.append(String.format("%dm", minutes));
        }

        if (m >= MILLIS_PER_SECOND) {
            long seconds = m / MILLIS_PER_SECOND;
            m = m % MILLIS_PER_SECOND;
            buf.append(String.format("%ds", seconds));
        }

        // Units with a zero count are skipped, so 60,000 ms formats as 1m rather than 1m0s.
        if (m > 0L) {
            buf.append(String.format("%dms", m));
        }

        // A negative input passes none of the checks and returns an empty string.
        return buf.toString();
    }
}
