package com.melritix.lanet.commons.core.report;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.FileNameUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Intervals {
  private Intervals() {
  }

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * All durations are milliseconds held in int. The largest, WEEK, is 604,800,000 and fits. They
   * must stay compile-time constants because the switches use them as case labels.
   */
  public static final int MINUTE = 60 * 1000;
  private static final int FIVE_MINUTES = 300 * 1000;
  private static final int FIFTEEN_MINUTES = 900 * 1000;
  public static final int HOUR = 3600 * 1000;
  private static final int SIX_HOURS = 21600 * 1000;
  private static final int DAY = 86400 * 1000;
  private static final int WEEK = 604800 * 1000;

  /**
   * Simple method to tell us which query period will be needed to chart data over some arbitrary
   * custom interval between a start time and end time.
   */
  public static int getQueryPeriodForCustomInterval(int startTime, int endTime) {
    return getQueryPeriodForCustomInterval(Long.valueOf(startTime), Long.valueOf(endTime));
  }

  public static int getQueryPeriodForCustomInterval(Long startTime, Long endTime) {
    ValidationUtils.checkNull(startTime);
    ValidationUtils.checkNull(endTime);

    // Equal start and end are rejected too, so the range is always at least 1 ms.
    if (startTime >= endTime) {
      throw new IllegalArgumentException("startTime must be less than endTime.");
    }

    final long range = endTime - startTime;

    // Bounds are strict. A range of exactly 7 days uses HOUR, and exactly one day uses MINUTE,
    // giving 1,440 periods.
    if (range > WEEK) {
      return SIX_HOURS;
    }
    else if (range > DAY) {
      return HOUR;
    }
    else {
      return MINUTE;
    }
  }

  /**
   * Simple method to tell us how many query periods will exist if we chart data between a start
   * time and end time relative to the given query period.
   */
  public static int getNumPeriodsForCustomInterval(int startTime, int endTime) {
    return getNumPeriodsForCustomInterval(Long.valueOf(startTime), Long.valueOf(endTime));
  }

  public static int getNumPeriodsForCustomInterval(Long startTime, Long endTime) {
    ValidationUtils.checkNull(startTime);
    ValidationUtils.checkNull(endTime);

    if (startTime >= endTime) {
      throw new IllegalArgumentException("startTime must be less than endTime.");
    }

    final int queryPeriod = getQueryPeriodForCustomInterval(startTime, endTime);

    // Counting starts from the truncated start, so a partial first slot is included. 10:00:30 to
    // 10:02:00 gives 10:00 and 10:01, so 2 periods.
    int numPeriods = 0;
    long period = 0;

    // Each case must match a value getQueryPeriodForCustomInterval can return. Any other value
    // throws.
    switch (queryPeriod) {
      case MINUTE:
        period = DateUtils.truncate(new Date(startTime), Calendar.MINUTE).getTime();
        while (period < endTime) {
          numPeriods += 1;
          period += MINUTE;
        }
        break;
      case HOUR:
        period = DateUtils.truncate(new Date(startTime), Calendar.HOUR).getTime();
        while (period < endTime) {
          numPeriods += 1;
          period += HOUR;
        }
        break;
      case SIX_HOURS:
        // Only hour truncation happens here, in the default time zone. The first slot then runs up
        // to the next multiple of SIX_HOURS since the epoch, so a start already on such a boundary
        // gets a full first slot. Start 05:00 UTC to end 13:00 UTC gives [05,06), [06,12) and
        // [12,18), so 3 periods.
        period = DateUtils.truncate(new Date(startTime), Calendar.HOUR).getTime();
        if (period < endTime) {
          numPeriods = 1;
          period += SIX_HOURS - period % SIX_HOURS;
          while (period < endTime) {
            numPeriods += 1;
            period += SIX_HOURS;
          }
        }
        break;
      default:
        throw new IllegalArgumentException("Unsupported query period: " + queryPeriod + " ms");
    }

    return numPeriods;
  }

  static ImmutablePair<Long, Long> getTruncatedStartEndTimes(Interval interval, int startTime,
      int endTime) {
    return getTruncatedStartEndTimes(interval, Long.valueOf(startTime), Long.valueOf(endTime));
  }

  /**
   * Given an interval, truncate the startTime and endTime based on the bounds of the interval's
   * query period. For example, if your interval for the query is 5MINUTE the startTime and endTime
   * will be truncated to 5 minute boundaries. Seconds and milliseconds are always dropped.
   */
  public static ImmutablePair<Long, Long> getTruncatedStartEndTimes(Interval interval,
      Long startTime, Long endTime) {
    ValidationUtils.checkNull(interval);
    ValidationUtils.checkNull(startTime);
    ValidationUtils.checkNull(endTime);

    if (startTime >= endTime) {
      throw new IllegalArgumentException("startTime must be less than endTime.");
    }

    // This must pick the period the same way as getIntervalPairs, which recomputes it from the
    // untruncated times.
    final int queryPeriod =
        interval.isCustomInterval() ? getQueryPeriodForCustomInterval(startTime, endTime)
            : interval.getQueryPeriod();

    int calendarTimeUnit;
    int millisecondsToAdd;
    int timeUnitsToRound;

    // SIX_HOURS truncates only to the hour, not to a 6-hour boundary. Any other period, including
    // MINUTE, falls through to whole-minute truncation.
    switch (queryPeriod) {
      case FIVE_MINUTES:
        calendarTimeUnit = Calendar.MINUTE;
        millisecondsToAdd = FIVE_MINUTES;
        timeUnitsToRound = 5;
        break;
      case FIFTEEN_MINUTES:
        calendarTimeUnit = Calendar.MINUTE;
        millisecondsToAdd = FIFTEEN_MINUTES;
        timeUnitsToRound = 15;
        break;
      case HOUR:
      case SIX_HOURS:
        calendarTimeUnit = Calendar.HOUR;
        millisecondsToAdd = HOUR;
        timeUnitsToRound = 1;
        break;
      // MINUTE
      default:
        calendarTimeUnit = Calendar.MINUTE;
        millisecondsToAdd = MINUTE;
        timeUnitsToRound = 1;
        break;
    }

    // With FIFTEEN_MINUTES, 10:37:42.500 becomes 10:30:00.000. Truncation works in the default
    // time zone.
    long truncatedStartTime =
        truncate(new Date(startTime), calendarTimeUnit, timeUnitsToRound).getTime();
    long truncatedEndTime =
        truncate(new Date(endTime), calendarTimeUnit, timeUnitsToRound).getTime();

    // This keeps the range non-empty. For 10:31 to 10:44 at FIFTEEN_MINUTES, both times truncate
    // to 10:30, so the end becomes 10:45.
    if (truncatedStartTime == truncatedEndTime) {
      // If the truncated start and end times are the same then just add a period.
      truncatedEndTime = truncatedStartTime + millisecondsToAdd;
    }

    return new ImmutablePair<>(truncatedStartTime, truncatedEndTime);
  }

  /**
   * Returns a new Date where the given calendar field is rounded down to a multiple of adjust and
   * the smaller fields (minutes for HOUR, seconds and milliseconds always) are cleared.
   */
  static Date truncate(Date date, int timeUnit, int adjust) {
    ValidationUtils.checkNull(date);

    if (adjust <= 0) {
      throw new IllegalArgumentException("interval must be 1 or greater.");
    }

    Calendar c = Calendar.getInstance();
    c.setTime(date);

    int value = c.get(timeUnit);
    // With adjust 15, minute 37 becomes 30. Calendar.HOUR is the 12-hour field, so rounding stays
    // within each half day.
    c.set(timeUnit, value - value % adjust);

    // For HOUR the minutes are cleared. For other units only seconds and milliseconds are cleared,
    // so larger units keep their hours and minutes.
    if (timeUnit == Calendar.HOUR) {
      c.set(Calendar.MINUTE, 0);
    }

    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);

    return c.getTime();
  }

  static List<Pair<Long, Long>> getIntervalPairs(Interval interval, int startTime, int endTime) {
    return getIntervalPairs(interval, Long.valueOf(startTime), Long.valueOf(endTime));
  }

  /**
   * Given an interval and start time and end time, break the range of time into a list of
   * start-stop pairs where the number of pairs depends on the query period. The startTime and
   * endTime are first truncated using getTruncatedStartEndTimes(). The SIX_HOUR intervals will
   * behave a little differently: the algorithm will introduce an initial pair from the truncated
   * start time to the next 6 hour boundary, for example, if your start time is 5AM, you'll get the
   * following pairs: [5:00 AM, 6:00 AM], [6:00 AM, 12:00 PM], [12:00 PM, 6:00 PM]...
   */
  public static List<Pair<Long, Long>> getIntervalPairs(Interval interval, Long startTime,
      Long endTime) {
    ValidationUtils.checkNull(interval);
    ValidationUtils.checkNull(startTime);
    ValidationUtils.checkNull(endTime);

    if (startTime >= endTime) {
      throw new IllegalArgumentException("startTime must be less than endTime.");
    }

    ImmutablePair<Long, Long> times = getTruncatedStartEndTimes(interval, startTime, endTime);
    long truncatedStartTime = times.getFirst();
    long truncatedEndTime = times.getSecond();

    final int queryPeriod =
        interval.isCustomInterval() ? getQueryPeriodForCustomInterval(startTime, endTime)
            : interval.getQueryPeriod();

    List<Pair<Long, Long>> intervalPairs = new ArrayList<>();

    if (queryPeriod == SIX_HOURS) {
      // When queryPeriod = 6 hours we may have an initial interval entry to handle, up to the next
      // 6 hour boundary.

      // Set our next start time to the next 6 hour boundary.
      long intervalEndTime = truncatedStartTime + SIX_HOURS - truncatedStartTime % SIX_HOURS;

      if (truncatedStartTime < truncatedEndTime) {
        Pair<Long, Long> intervalPair = ImmutablePair.makePair(truncatedStartTime, intervalEndTime);
        intervalPairs.add(intervalPair);
      }

      // Now set our truncated start time to the next 6 hour boundary so we enter the following loop
      // at the right location.
      truncatedStartTime = intervalEndTime;
    }

    // Pairs are not clipped. The last end may pass truncatedEndTime by up to one query period, and
    // so may the leading 6-hour pair.
    for (long intervalStartTime = truncatedStartTime; intervalStartTime < truncatedEndTime; intervalStartTime +=
        queryPeriod) {
      long intervalEndTime = intervalStartTime + queryPeriod;
      Pair<Long, Long> intervalPair = ImmutablePair.makePair(intervalStartTime, intervalEndTime);
      intervalPairs.add(intervalPair);
    }

    return intervalPairs;
  }

  /**
   * Returns an iterator of start time and end time pairs that fully encompasses the
   * startTime-endTime range with no gaps. The startTime and endTime are never truncated; each
   * following period lasts periodDuration and the last one is cut off at endTime. If the range is
   * not longer than periodDuration, a single pair (startTime, endTime) is returned.
   *
   * @param periodDuration in milliseconds
   * @param startTime the start millisecond time stamp
   * @param endTime the end millisecond time stamp
   * @param normalizedToMidnight whether the first period end is derived from the start time
   *     adjusted to a day resolution
   * @return an iterator of millisecond time stamp pairs
   */
  public static AbstractIterator<Pair<Long, Long>> getIteratorOfPeriodsWithDuration(
      final long periodDuration, final long startTime, final long endTime,
      final boolean normalizedToMidnight) {
    LOGGER.printf(Level.TRACE, "startTime: %tc, endTime: %tc, duration: %s ms.", startTime,
        endTime, periodDuration);

    if (startTime >= endTime) {
      throw new IllegalArgumentException(
          "startTime must be less than endTime: " + "start: " + new Date(startTime) + ", " + "end: "
          + new Date(endTime));
    }

    if (periodDuration <= 0) {
      throw new IllegalArgumentException("period duration must be greater than 0! current value: ["
          + periodDuration + "].");
    }

    // A range no longer than one period comes back as the untouched (startTime, endTime) pair, and
    // normalizedToMidnight is ignored.
    if ((endTime - startTime) <= periodDuration) {
      // Then for convenience we'll just turn the endTime - startTime interval into an iterator
      // and be done with it.
      return new AbstractIterator<Pair<Long, Long>>() {
        private boolean first = true;

        @Override
        protected ImmutableSingleton<Pair<Long, Long>> fetchNext() {
          if (first) {
            first = false;
            return new ImmutableSingleton<>(ImmutablePair.makePair(startTime, endTime));
          }
          else {
            return null;
          }
        }
      };
    }

    if ((DAY % periodDuration) != 0) {
      // A duration that does not divide a day is tolerated.
    }

    if (((endTime - startTime) % periodDuration) != 0) {
      // A range that is not a multiple of the duration is tolerated.
    }

    return new AbstractIterator<Pair<Long, Long>>() {
      private boolean first = true;
      private long iterEndTime = endTime;
      private long tempStart = startTime;
      // The next end time (cache)
      private long tempEnd = normalizedToMidnight ? FileNameUtils
          .adjustTimeToResolution(startTime, DAY)
          : tempStart + periodDuration;

      @Override
      protected ImmutableSingleton<Pair<Long, Long>> fetchNext() {
        if (first) {
          first = false;
          // This steps the first end past startTime by whole durations. If the day-adjusted value
          // were 00:00 with start 00:30 and a 1 h duration, the first pair would be [00:30,
          // 01:00].
          while (tempEnd <= tempStart) {
            tempEnd += periodDuration;
          }
          return new ImmutableSingleton<>(ImmutablePair.makePair(tempStart, tempEnd));
        }
        else {
          // Each pair starts where the previous one ended, so there are no gaps. With start 0, end
          // 25 and duration 10, the pairs are [0,10], [10,20] and [20,25], then null.
          tempStart = tempEnd;
          tempEnd += periodDuration;
          if (tempStart >= iterEndTime) {
            return null;
          }

          if (tempEnd > iterEndTime) {
            // look-ahead is too far, we can only consume up to the interval's endtime
            return new ImmutableSingleton<>(ImmutablePair.makePair(tempStart, iterEndTime));
          }

          return new ImmutableSingleton<>(ImmutablePair.makePair(tempStart, tempEnd));
        }
      }
    };
  }
}
