/*
 * Static helpers that convert between lists of numbers and lists of ValueRange objects, and print
 * range lists as text. createRangeListFromValuesList filters, deduplicates and sorts its input. It
 * then calls extractNextRangeFromList repeatedly, and each call consumes one run of consecutive
 * numbers from the front of the list. createValuesListFromRangesList goes the other way, expanding
 * each range with an increment the caller supplies. Callers also pass factories for single values
 * and start-end ranges, so one body of code serves any numeric range type.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ValueRangeTranslatorUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This class uses the static methods of this class exclusively.
	 */
	private ValueRangeTranslatorUtils() {
	}

	/**
	 * Returns a {@code String} by combining the contents of {@code List<? extends ValueRange<?>>},
	 * using the delimiter defined in {@code delimiter} to separate adjacent ranges and/or values
	 * in the returned string when printing each range or value string representation.
	 *
	 * @param valueRanges the list of ranges and/or values to derive a string from
	 * @param delimiter the delimiter to use between two adjacent ranges and/or values
	 * @return a string that combines the string representations of the ranges and values in
	 *         {@code valueRanges}
	 */
	public static String getValueRangeListString(final List<? extends ValueRange<?>> valueRanges, final String delimiter) {
		ValidationUtils.checkNull(valueRanges);
		ValidationUtils.checkNull(delimiter);
		StringBuilder result = new StringBuilder();
		Iterator<? extends ValueRange<?>> iterator = valueRanges.listIterator();
		while (iterator.hasNext()) {
			ValueRange<?> range = iterator.next();
			if (range.isRange()) {
				// A range prints as start-end and a single value on its own, so the range 1-3 and
				// the value 7 with delimiter ", " print as "1-3, 7".
				result.append(range.getStart()).append("-").append(range.getEnd());
			} else {
				result.append(range.getValue());
			}
			if (iterator.hasNext()) {
				result.append(delimiter);
			}
		}
		return result.toString();
	}

	/**
	 * Prints a translator's range list. Unlike the list overload, it rejects a null argument
	 * itself by throwing IllegalArgumentException.
	 */
	public static String getValueRangeListString(final ValueRangeTranslator<?, ? extends ValueRange<?>> translator,
			final String delimiter) {
		if (translator == null) {
			throw new IllegalArgumentException("translator is null");
		}
		if (delimiter == null) {
			throw new IllegalArgumentException("delimiter is null");
		}
		return getValueRangeListString(translator.getRangeValues(), delimiter);
	}

	/**
	 * Groups numbers into ranges of consecutive values. Nulls are skipped, and values outside
	 * minValue..maxValue are collected for a warning and dropped. Bounds are compared as long
	 * values. Empty input, or input with every value rejected, gives an empty list.
	 */
	public static <T extends Number & Comparable<T>, U extends ValueRange<T>>
			List<U> createRangeListFromValuesList(
					final Collection<T> valuesList, final T minValue, final T maxValue,
					final Function<T, U> singleValueRangeFunction, final BiFunction<T, T, U> rangeFunction) {
		ValidationUtils.checkNull(valuesList);
		ValidationUtils.checkNull(minValue);
		ValidationUtils.checkNull(maxValue);
		ValidationUtils.checkNull(singleValueRangeFunction);
		ValidationUtils.checkNull(rangeFunction);
		List<U> newRanges = new ArrayList<>();
		if (!valuesList.isEmpty()) {
			final List<T> outOfRangeValues = new ArrayList<>();
			final long minValueLong = minValue.longValue();
			final long maxValueLong = maxValue.longValue();
			// The filter records rejected values as a side effect, so outOfRangeValues is filled
			// only once the collect call runs the stream.
			List<T> sortedValuesList = valuesList.stream().filter(value -> {
				if (value != null) {
					long valueLong = value.longValue();
					if (valueLong >= minValueLong && valueLong <= maxValueLong) {
						return true;
					}
					outOfRangeValues.add(value);
				}
				return false;
			})
			.distinct()
			.sorted()
			.collect(Collectors.toList());
			if (LOGGER.isWarnEnabled() && !outOfRangeValues.isEmpty()) {
				StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
				// Index 2 of the current thread's stack is taken as the caller to name in the
				// warning; a shorter stack falls back to a placeholder.
				String classMethodName = stackTraceElements.length > 2 ? stackTraceElements[2].toString() : "[unknown method call]";
				LOGGER.warn("{}: The following values fall outside the acceptable range of values ({}-{}) "
								+ "and were not added to the value ranges: {}",
						classMethodName, minValue, maxValue, outOfRangeValues.stream().distinct().sorted()
								.map(number -> String.valueOf(number))
								.collect(Collectors.joining(", ")));
			}
			// Each extractNextRangeFromList call removes at least one value, so the loop ends when
			// the list is consumed: the values 1, 2, 3, 7, 9 give 1-3, 7 and 9.
			if (!sortedValuesList.isEmpty() && !sortedValuesList.isEmpty()) {
				do {
					newRanges.add(extractNextRangeFromList(
							sortedValuesList, singleValueRangeFunction, rangeFunction)
					);
				} while (!sortedValuesList.isEmpty());
			}
		}
		return newRanges;
	}

	/**
	 * Removes the leading run of consecutive values from the sorted list and returns it as one
	 * range. The list must be non-empty and must support removal through its iterator.
	 */
	private static <T extends Number & Comparable<T>, U extends ValueRange<T>>
			U extractNextRangeFromList(
					final List<T> sortedValuesList,
					final Function<T, U> singleValueRangeFunction,
					final BiFunction<T, T, U> rangeFunction) {
		ValidationUtils.checkEmptyCollection(sortedValuesList);
		ValidationUtils.checkNull(singleValueRangeFunction);
		ValidationUtils.checkNull(rangeFunction);
		Iterator<T> iterator = sortedValuesList.iterator();
		T startValue = iterator.next();
		iterator.remove();
		T currentValue = startValue;
		T nextValue;
		while (iterator.hasNext()) {
			nextValue = iterator.next();
			// Consecutive means the long values differ by exactly one. The first gap stops the run
			// and leaves that value in the list for the next call.
			boolean isConsecutive = (nextValue.longValue() - currentValue.longValue()) == 1L;
			if (isConsecutive) {
				currentValue = nextValue;
				iterator.remove();
			} else {
				break;
			}
		}
		// A run of a single value uses the single-value factory, so for the values 7 and 9 the
		// first call returns a single 7 and leaves 9 behind.
		if (currentValue.equals(startValue)) {
			return singleValueRangeFunction.apply(startValue);
		}
		return rangeFunction.apply(startValue, currentValue);
	}

	/**
	 * Expands ranges into a sorted list of distinct values. incrementFunction must return the next
	 * value up, or the inner loop cannot reach the range's end.
	 */
	public static <T extends ValueRange<U>, U extends Number & Comparable<U>>
			List<U> createValuesListFromRangesList(
					final Collection<T> rangesList, final Function<U, U> incrementFunction) {
		ValidationUtils.checkNull(rangesList);
		ValidationUtils.checkNull(incrementFunction);
		List<T> sortedRangesList = rangesList.stream()
				.filter(Objects::nonNull)
				.distinct()
				.sorted()
				.collect(Collectors.toList());
		// The HashSet merges values shared by overlapping ranges, so 1-5 and 3-8 give 1 to 8 once
		// each; the sort at the end restores order.
		Set<U> valueSet = new HashSet<>();
		for (T range : sortedRangesList) {
			if (range.isRange()) {
				for (U value = range.getStart(); value.compareTo(range.getEnd()) <= 0; value = incrementFunction.apply(value)) {
					valueSet.add(value);
				}
			} else {
				valueSet.add(range.getValue());
			}
		}
		List<U> valueList = new ArrayList<>(valueSet);
		Collections.sort(valueList);
		return valueList;
	}
}
