package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyAggregatorUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	public static<T> List<List<T>> buildAggregateLists(boolean isAndProcessing, int keyMakerCount) {
		return buildAggregateStructures(() -> new ArrayList<>(), isAndProcessing, keyMakerCount);
	}

	public static<K,V> List<Map<K, V>> buildAggregateMaps(boolean isAndProcessing, int keyMakerCount) {
		return buildAggregateStructures(() -> new HashMap<>(), isAndProcessing, keyMakerCount);
	}

	public static<K,V> List<Map<K, V>> buildAggregateOrderedMaps(boolean isAndProcessing, int keyMakerCount) {
		return buildAggregateStructures(() -> new LinkedHashMap<>(), isAndProcessing, keyMakerCount);
	}

	public static<K, V> List<Map<K, V>> buildAggregateConcurrentMaps(boolean isAndProcessing, int keyMakerCount) {
		return buildAggregateStructures(() -> new ConcurrentHashMap<>(), isAndProcessing, keyMakerCount);
	}


	/**
	 * The supplier is called once per slot, so slots never share an instance. There are
	 * keyMakerCount slots with AND processing, otherwise exactly one.
	 */
	public static<T> List<T> buildAggregateStructures(Supplier<T> supplier, boolean isAndProcessing, int keyMakerCount) {
		ValidationUtils.checkNull(supplier);
		return CollectionUtils.generateList(supplier, isAndProcessing ? keyMakerCount : 1);
	}

	/**
	 * Makes a list of time intervals covering the range from the start time to
	 * the end time, with the middle intervals aligned at whole minutes if the
	 * interval size is one minute, or at fifteen-minute boundaries if the
	 * interval size is fifteen minutes.
	 *
	 * For example, if the start time is 11:45:00.000 and the end time is
	 * 12:59:59.000 with one-minute intervals, then this method results in a
	 * list of time intervals of the following start and end times:
	 *
	 * [
	 *     (11:45:00.000, 11:46:00.000),
	 *     (11:46:00.000, 11:47:00.000),
	 *         ...
	 *     (12:58:00.000, 12:59:00.000),
	 *     (12:59:00.000, 12:59:59.000)
	 * ]
	 */
	public static List<TimeInterval> makeTimeIntervals(
			long startTime,
			long endTime,
			long intervalWidthMillis) {

		List<TimeInterval> intervals = new ArrayList<>();

		LOGGER.debug(() -> "startTime: " + startTime + ", " + new Date(startTime));
		LOGGER.debug(() -> "endTime: " + endTime + ", " + new Date(endTime));

		LOGGER.debug("startTime of all intervals: {}", startTime);
		LOGGER.debug("endTime of all intervals: {}", endTime);

		long fifteenMinuteInterval = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);

		final long middleIntervalStartTime;
		final long middleIntervalEndTime;

		// Adding 30 s before rounding gives the first whole minute strictly after startTime. Both
		// 11:45:00 and 11:45:20 give 11:46:00, so the leading partial interval is always added.
		if (intervalWidthMillis == 60000L && endTime - startTime > 60000L) {

			// First interval will be from 'startTime' to next highest minute.
			// Last interval will be from beginning of minute to 'endTime'.
			// Middle intervals will be aligned at one minute.

			middleIntervalStartTime = DateUtils.round(new Date(startTime + 30000L), Calendar.MINUTE).getTime();

			// Truncating gives the start of endTime's minute, so 12:59:59 gives 12:59:00.
			middleIntervalEndTime = DateUtils.truncate(new Date(endTime), Calendar.MINUTE).getTime();

		} else if (intervalWidthMillis == fifteenMinuteInterval && endTime - startTime > fifteenMinuteInterval) {

			// Middle intervals will be aligned at fifteen-minute boundaries.

			middleIntervalStartTime =
					NFUtils.getStartAndEndTime(startTime, fifteenMinuteInterval).getSecond() + fifteenMinuteInterval;

			middleIntervalEndTime =
					NFUtils.getStartAndEndTime(endTime, fifteenMinuteInterval).getSecond();

		} else {
			// Other widths, and ranges no longer than one interval, are not aligned. Stepping
			// starts at startTime.
			middleIntervalStartTime = startTime;
			middleIntervalEndTime = endTime;
		}

		if (middleIntervalStartTime > startTime) {
			intervals.add(new TimeInterval(startTime, middleIntervalStartTime));
		}

		// No middle intervals are produced when the aligned start is not before the aligned end.
		for (long intervalStartTime = middleIntervalStartTime; intervalStartTime < middleIntervalEndTime ; intervalStartTime += intervalWidthMillis) {
			long intervalEndTime = Math.min(intervalStartTime + intervalWidthMillis, middleIntervalEndTime);
			intervals.add(new TimeInterval(intervalStartTime, intervalEndTime));
		}

		// The trailing partial interval is added only when endTime is past the last aligned
		// boundary.
		if (middleIntervalEndTime < endTime) {
			intervals.add(new TimeInterval(middleIntervalEndTime, endTime));
		}

		return intervals;
	}

}
