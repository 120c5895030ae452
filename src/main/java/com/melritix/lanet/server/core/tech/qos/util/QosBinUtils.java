/*
 * Chooses bin sizes for QoS time ranges and splits those ranges into bins. The range length picks
 * a bin duration and a Calendar field for truncation. getIntervalPairs turns that choice into
 * consecutive start/end pairs, and nextStartEndBinTime walks those pairs by consuming them from
 * the front. bin then groups Binnable items into each pair by time. getAutoBinDuration gives the
 * same choice as a label, and ranges under a day are not binned.
 */
package com.melritix.lanet.server.core.tech.qos.util;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.tech.qos.util.Binnable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosBinUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These are millisecond units. MINUTE is an int, while HOUR onward are long, so day-scale
     * products such as 365 * DAY, about 31.5 billion, do not overflow int.
     */
    public static final int SECOND = 1000;
    public static final int MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    /**
     * Returns true from exactly 86,400,000 ms up; a range whose end is before its start gives
     * false.
     */
    public static boolean shouldDownsampleResults(long startTimeMillis, long endTimeMillis) {
        final long duration = endTimeMillis - startTimeMillis;
        return duration >= (24 * HOUR);
    }

    /**
     * Maps a bin duration to a truncation field: seconds under 60,000 ms, minutes under a day,
     * otherwise hours. For example, a 5-minute bin truncates to the minute.
     */
    public static int getTruncateField(long binDuration) {
        final int truncateField;
        if (binDuration < MINUTE) {
            truncateField = Calendar.SECOND;
        } else if (binDuration < DAY) {
            truncateField = Calendar.MINUTE;
        } else {
            truncateField = Calendar.HOUR;
        }
        return truncateField;
    }

    /**
     * Checks thresholds from a year down, so longer ranges get coarser bins, and anything under a
     * day falls through to 1-second bins with second truncation. For example, a 7-day range gets
     * 10-minute bins truncated to the minute, and a 12-day range gets 30-minute bins truncated to
     * the hour.
     */
    public static Pair<Long, Integer> getBinDurationAndTruncateField(long startTime, long endTime) {
        long binDuration = 1L * SECOND;
        int truncateField = Calendar.SECOND;
        final long duration = endTime - startTime;

        if (duration >= (365L * DAY)) {
            binDuration = 1L * DAY;
            truncateField = Calendar.DAY_OF_MONTH;
        } else if (duration >= (180L * DAY)) {
            binDuration = 8L * HOUR;
            truncateField = Calendar.HOUR;
        } else if (duration >= (90L * DAY)) {
            binDuration = 4L * HOUR;
            truncateField = Calendar.HOUR;
        } else if (duration >= (60L * DAY)) {
            binDuration = 2L * HOUR;
            truncateField = Calendar.HOUR;
        } else if (duration >= (30L * DAY)) {
            binDuration = 1L * HOUR;
            truncateField = Calendar.HOUR;
        } else if (duration >= (10L * DAY)) {
            binDuration = 30L * MINUTE;
            truncateField = Calendar.HOUR;
        } else if (duration >= (5L * DAY)) {
            binDuration = 10L * MINUTE;
            truncateField = Calendar.MINUTE;
        } else if (duration >= (DAY)) {
            binDuration = 5L * MINUTE;
            truncateField = Calendar.MINUTE;
        }

        return ImmutablePair.makePair(binDuration, truncateField);
    }

    /**
     * Calculates and returns a list of intervals whose duration depends on the length of the given time range.
     *
     * @param startTime
     *            in milliseconds.
     * @param endTime
     *            in milliseconds.
     * @return the intervals, or an empty list if the range is shorter than a day.
     */
    public static List<Pair<Long, Long>> getIntervalPairs(long startTime, long endTime) {
        if (!shouldDownsampleResults(startTime, endTime)) {
            return new ArrayList<>();
        }

        // Uses the same thresholds as getBinDurationAndTruncateField. Because ranges under a day
        // have already returned, the 1-second default is never used here.
        long binDuration = 1L * SECOND;
        int truncateField = Calendar.SECOND;
        final long duration = endTime - startTime;

        if (duration >= (365L * DAY)) {
            binDuration = 1L * DAY;
            truncateField = Calendar.DAY_OF_MONTH;
        } else if (duration >= (180L * DAY)) {
            binDuration = 8L * HOUR;
            truncateField = Calendar.HOUR;
        } else if (duration >= (90L * DAY)) {
            binDuration = 4L * HOUR;
            truncateField = Calendar.HOUR;
        } else if (duration >= (60L * DAY)) {
            binDuration = 2L * HOUR;
            truncateField = Calendar.HOUR;
        } else if (duration >= (30L * DAY)) {
            binDuration = 1L * HOUR;
            truncateField = Calendar.HOUR;
        } else if (duration >= (10L * DAY)) {
            binDuration = 30L * MINUTE;
            truncateField = Calendar.HOUR;
        } else if (duration >= (5L * DAY)) {
            binDuration = 10L * MINUTE;
            truncateField = Calendar.MINUTE;
        } else if (duration >= (DAY)) {
            binDuration = 5L * MINUTE;
            truncateField = Calendar.MINUTE;
        }

        return getIntervalPairs(startTime, endTime, binDuration, truncateField);
    }

    /**
     * Calculates and returns a list of intervals from start time to end time determined by the given bin duration
     * and truncate field.
     *
     * @param startTime
     *            in milliseconds.
     * @param endTime
     *            in milliseconds.
     * @param binDuration
     *            in milliseconds.
     * @param truncateField
     *            to use with {@link DateUtils#truncate(Date, int)}.
     * @return the intervals as start/end time pairs.
     */
    public static List<Pair<Long, Long>> getIntervalPairs(long startTime, long endTime, long binDuration,
            int truncateField) {
        // Rounds both ends down with DateUtils.truncate in the default time zone, so bins line up
        // on whole seconds, minutes, hours or days rather than on the raw start time.
        final long truncatedStartTime = DateUtils.truncate(new Date(startTime), truncateField).getTime();
        final long truncatedEndTime = DateUtils.truncate(new Date(endTime), truncateField).getTime();

        final List<Pair<Long, Long>> intervalPairs = new ArrayList<>();
        long intervalStartTime;
        long intervalEndTime;

        intervalStartTime = truncatedStartTime;
        // Steps from the truncated start by binDuration and clips the last bin at the truncated
        // end. For example, 10:03:20 to 10:20:30 with 5-minute bins and minute truncation gives
        // 10:03-10:08, 10:08-10:13, 10:13-10:18 and 10:18-10:20. If both ends truncate to the same
        // instant, no pair is made here.
        while (intervalStartTime < truncatedEndTime) {
            intervalEndTime = Math.min(intervalStartTime + binDuration, truncatedEndTime);

            // subtract 1 ms from the end time when truncating to days
            intervalEndTime = (truncateField == Calendar.DAY_OF_MONTH) ? (intervalEndTime - 1) : intervalEndTime;

            intervalPairs.add(ImmutablePair.makePair(intervalStartTime, intervalEndTime));
            intervalStartTime += binDuration;
        }

        // Adds the part after the truncated end as its own shorter pair, 10:20:00-10:20:30 in that
        // example; an end already on the boundary adds nothing.
        if (truncatedEndTime < endTime) {
            intervalPairs.add(ImmutablePair.makePair(truncatedEndTime, endTime));
        }

        return intervalPairs;
    }

    /**
     * Removes pairs from the front of the list, so the list must be modifiable and ends up shorter
     * for the caller. It stops at the first pair with start < time <= end, or when only the last
     * pair is left, and returns that pair's start, midpoint and end. If no pair contains the time,
     * the last pair is returned. For pair (0, 300000) the midpoint is 150000, and an empty list
     * gives null.
     */
    public static Triple<Long, Long, Long> nextStartEndBinTime(long time, List<Pair<Long, Long>> intervalPairs) {
        if (intervalPairs.isEmpty()) {
            return null;
        }

        Long startBinTime = 0L;
        Long endBinTime = 0L;
        Long midBinTime = 0L;

        do {
            final Pair<Long, Long> intervalPair = !intervalPairs.isEmpty() ? intervalPairs.remove(0) : null;
            if (intervalPair != null) {
                startBinTime = intervalPair.getFirst();
                endBinTime = intervalPair.getSecond();
            }
        } while ((startBinTime >= time || time > endBinTime) && !intervalPairs.isEmpty());

        midBinTime = startBinTime + ((endBinTime - startBinTime) / 2);
        if (intervalPairs.isEmpty()) {
            return new ImmutableTriple<>(startBinTime, midBinTime, endBinTime);
        } else {
            return new ImmutableTriple<>(startBinTime, midBinTime, endBinTime);
        }
    }

    /**
     * For each pair, collects the items with start < time <= end, so an item exactly at a bin's
     * start belongs to the previous bin. Every item is checked against every pair, and bins with
     * no items still appear with an empty list in pair order. An empty pair list gives null rather
     * than an empty list.
     */
    public static <T extends Binnable> List<Pair<List<T>, Pair<Long, Long>>> bin(List<T> dataToBin,
            List<Pair<Long, Long>> binPairs) {

        final List<Pair<List<T>, Pair<Long, Long>>> binnedResult = new ArrayList<Pair<List<T>, Pair<Long, Long>>>();
        if (binPairs.isEmpty()) {
            return null;
        }

        for (final Pair<Long, Long> pair : binPairs) {
            final List<T> binnedData = new ArrayList<T>();

            for (final T data : dataToBin) {
                if (data.getTime() > pair.getFirst() && data.getTime() <= pair.getSecond()) {
                    binnedData.add(data);
                }
            }
            binnedResult.add(new ImmutablePair<>(binnedData, pair));
        }
        return binnedResult;
    }

    /**
     * Logs the intervals for a range ending now that is one millisecond longer than a day, which
     * selects 5-minute bins.
     */
    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();
        final long endTime = System.currentTimeMillis();
        final long startTime = endTime - (DAY + 1L);

        final List<Pair<Long, Long>> pairs = getIntervalPairs(startTime, endTime);
        if (pairs != null) {
            for (final Pair<Long, Long> pair : pairs) {
                LOGGER.info(new Date(pair.getFirst()) + "   --->   " + new Date(pair.getSecond()));
            }
        } else {
            LOGGER.info("done.");
        }

    }

    /**
     * Labels the bin duration that getIntervalPairs chooses for the same range length, using the
     * same thresholds; ranges under a day give "none".
     */
    public static String getAutoBinDuration(long duration) {
        String binDuration = "none";

        if (duration >= (YEAR)) {
            binDuration = "24 hours";
        } else if (duration >= (180L * DAY)) {
            binDuration = "8 hours";
        } else if (duration >= (90L * DAY)) {
            binDuration = "4 hours";
        } else if (duration >= (60L * DAY)) {
            binDuration = "2 hours";
        } else if (duration >= (30L * DAY)) {
            binDuration = "1 hour";
        } else if (duration >= (10L * DAY)) {
            binDuration = "30 minutes";
        } else if (duration >= (5L * DAY)) {
            binDuration = "10 minutes";
        } else if (duration >= (DAY)) {
            binDuration = "5 minutes";
        }

        return binDuration;
    }

}
