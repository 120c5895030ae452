package com.melritix.lanet.commons.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Utility methods for manipulating java Date objects
 */
public class DateTimeUtils {

	/**
	 * Normalizes the timeInMillis to the starting point of the current interval.
	 * For example, 3:23 would be truncated to 3:00am for a 1 hour interval.
	 *
	 * @param duration is the interval.
	 * @return the start of the interval containing the given time.
	 *         <br/>For example: 11:47 would return 11:45 for a 5 minute interval.
	 */
	public static long normalizeTimeBackwardMillis(long timeInMillis, Duration duration) {
		// Boundaries are epoch-aligned, so 11:47 on a 5-minute interval gives 11:45. Java's %
		// keeps the dividend's sign, so a pre-epoch time rounds toward zero. A zero duration
		// throws ArithmeticException.
		long remainder = timeInMillis % duration.toMillis();
		return timeInMillis - remainder;
	}

	public static long normalizeTimeBackwardNanos(long timeInNanos, Duration duration) {
		// toNanos throws ArithmeticException for durations too long to fit in a long number of
		// nanoseconds.
		long remainder = timeInNanos % duration.toNanos();
		return timeInNanos - remainder;
	}


	/**
	 * Normalizes the given time ranges to 5 min intervals
	 *
	 * @return the time ranges normalized to 5 min intervals
	 */
	public static List<TimeRange> normalizeToFiveMins(List<TimeRange> subTimeRanges) {
		// The output keeps the input's order and size.
		List<TimeRange> normalizedTimeRanges = new ArrayList<TimeRange>();
		for(TimeRange timeRange: subTimeRanges) {
			normalizedTimeRanges.add(normalizeToFiveMins(timeRange.getStartMillis(), timeRange.getEndMillis()));
		}
		return normalizedTimeRanges;
	}


	/**
	 * @return a time range of start and end times, normalized to 5min. intervals
	 */
	public static TimeRange normalizeToFiveMins(long startTime, long endTime) {
		// Both ends round down, so a range inside one bucket, such as 10:01 to 10:04, becomes the
		// empty range 10:00 to 10:00.
		long newStartTime = normalizeTimeBackwardMillis(startTime, Duration.ofMinutes(5));
		long newEndTime = normalizeTimeBackwardMillis(endTime, Duration.ofMinutes(5));
		return new TimeRange(newStartTime, newEndTime);
	}

	/**
	 * Determines whether the largerDuration is an exact multiple of the smallerDuration
	 *
	 * @return true if largerDuration is an exact multiple of the smallerDuration, false otherwise
	 */
	public static boolean isExactMultiple(Duration largerDuration, Duration smallerDuration) {
        ValidationUtils.checkNull(largerDuration);
        ValidationUtils.checkNull(smallerDuration);
        // Equal durations count as a multiple. For example, 15 min over 5 min is true and 5 min
        // over 15 min is false. A zero smallerDuration with a non-negative largerDuration throws
        // ArithmeticException.
        return largerDuration.toNanos() >= smallerDuration.toNanos() &&
                largerDuration.toNanos() % smallerDuration.toNanos() == 0;
	}

	/**
	 * Returns the given date with seconds and milliseconds set to 0
	 * @return truncated date
	 */
	public static Date getDate(Date date) {
        ValidationUtils.checkNull(date);
		// Truncation happens in the JVM default time zone.
		Calendar temp = Calendar.getInstance();

		// current time
		temp.setTime(date);

		// set non-hour/min to 0
		temp.set(Calendar.SECOND, 0);
		temp.set(Calendar.MILLISECOND, 0);

		return temp.getTime();
	}

	/**
	 * Returns a date in the current year with the month, day and time of day of the
	 * given date, shifted by numDays days.
	 */
	public static Date getDate(Date date, int numDays) {
        ValidationUtils.checkNull(date);

		Calendar temp = Calendar.getInstance();

		// current time
		temp.setTime(date);

		// The year comes from the current date, not from the given date. A Feb 29 source in a
		// non-leap year rolls leniently to Mar 1.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, temp.get(Calendar.MONTH));
		c.set(Calendar.DAY_OF_MONTH, temp.get(Calendar.DAY_OF_MONTH));
		// HOUR is the 12-hour field, so AM_PM must also be copied to keep afternoon times.
		c.set(Calendar.HOUR, temp.get(Calendar.HOUR));
		c.set(Calendar.MINUTE, temp.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, temp.get(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.AM_PM, temp.get(Calendar.AM_PM));
		// Days are added after all fields are set, so Dec 31 plus 1 becomes Jan 1 of the following
		// year.
		c.add(Calendar.DAY_OF_MONTH, numDays);

		return c.getTime();
	}

	/**
	 * Returns a date object for today at the given time
	 */
	public static Date getDate(int hour, int min, int sec, int ampm) {
		// ampm must be Calendar.AM or Calendar.PM, and hour is on the 12-hour clock. For example,
		// hour 3 with PM gives 15:00 today.
		if (ampm != Calendar.AM && ampm != Calendar.PM) {
			throw new IllegalArgumentException("must specify AM or PM");
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR, hour);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, sec);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.AM_PM, ampm);
		return c.getTime();
	}

	public static LocalDateTime convertMillisToDate(long millis, ZoneOffset timeZoneOffest){
        ValidationUtils.checkNull(timeZoneOffest);
        // 1500 ms gives second 1 and 500,000,000 nanos. A negative millis that is not a whole
        // second yields negative nanos, which ofEpochSecond rejects with DateTimeException.
        return LocalDateTime.ofEpochSecond(
                millis / 1000,
                (int)((millis % 1000)* 1e6),
                timeZoneOffest);
	}
}
