package com.melritix.commons.util;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.lang.ValueRange;

/**
 * Helper class for calculations related to min/max interval
 * ({@link MutablePair}) values.
 */
public class NumberRangeUtils {
    /**
     * No public constructor.  This class only exposes static methods.
     */
    private NumberRangeUtils() {
    }

    /**
     * Updates the cumulative {@link MutablePair min max} pair provided with the
     * {@link ValueRange} provided. If the value range is a range, both its
     * {@link ValueRange#getStart() start} and {@link ValueRange#getEnd() end} are
     * taken into account, otherwise its single {@link ValueRange#getValue() value} is.
     *
     * @param valueRange - the value range to account for; <code>null</code> values are ignored.
     * @param minMaxPair - the current cumulative minimum/maximum saved thus far.
     * @param <T> the numeric type of the values.
     * @param <V> the type of the value range.
     */
    public static <T extends Number & Comparable<T>, V extends ValueRange<T>> void assignValueRangeToMinMaxPair(V valueRange, MutablePair<T, T> minMaxPair) {
        // A null range leaves the pair untouched.
        if (valueRange == null)
            return;

        // For a range both ends are applied, start first, then end.
        if (valueRange.isRange()) {
            assignValueToMinMaxPair(valueRange.getStart(), minMaxPair);
            assignValueToMinMaxPair(valueRange.getEnd(), minMaxPair);
        } else {
            assignValueToMinMaxPair(valueRange.getValue(), minMaxPair);
        }
    }

    /**
     * Updates the cumulative {@link MutablePair min max} pair provided with the
     * numeric value provided. If the pair does not have any
     * {@link MutablePair#getFirst() min} value assigned yet, the value becomes the
     * minimum. Otherwise a lower value replaces the minimum (the former minimum becoming
     * the maximum if none was set) and a higher value replaces the
     * {@link MutablePair#getSecond() maximum} if none was set or if it is lower.
     *
     * @param value - the numeric value to account for; <code>null</code> values are ignored.
     * @param minMaxPair - the current cumulative minimum/maximum saved thus far.
     * @param <T> the numeric type of the value.
     * @throws IllegalArgumentException if the numerical type provided is not supported
     *                                  by this implementation.
     */
    public static <T extends Number> void assignValueToMinMaxPair(T value, MutablePair<T, T> minMaxPair) {
        // A null value leaves the pair untouched. The pair itself must not be null.
        if (value == null)
            return;

        // The first value sets only the minimum; the maximum stays null until a different value
        // arrives. Example: 5 gives (5,null); 3 gives (3,5); 3 again changes nothing; 8 gives
        // (3,8); 4 changes nothing.
        boolean fixMin, fixMax;

        T valueMin = minMaxPair.getFirst();
        T valueMax = minMaxPair.getSecond();

        // When no minimum is set, any stored maximum is left as it is.
        if (valueMin == null) {
            valueMin = value;
        } else if (value instanceof Byte) {
            fixMin = value.byteValue() < valueMin.byteValue();
            if (fixMin) {
                if (valueMax == null)
                    valueMax = valueMin;
                valueMin = value;
            } else if (value.byteValue() > valueMin.byteValue()) {
                fixMax = valueMax == null || (value.byteValue() > valueMax.byteValue());
                if (fixMax)
                    valueMax = value;
            }
        } else if ((value instanceof Short) ||
                (value instanceof UnsignedByte)) {
            // UnsignedByte is compared through shortValue, UnsignedShort through intValue and
            // UnsignedInteger through longValue: each uses a wider signed type.
            final int itValue = value.shortValue();
            fixMin = itValue < valueMin.shortValue();
            if (fixMin) {
                if (valueMax == null)
                    valueMax = valueMin;
                valueMin = value;
            } else if (itValue > valueMin.shortValue()) {
                fixMax = valueMax == null || (itValue > valueMax.shortValue());
                if (fixMax)
                    valueMax = value;
            }
        } else if ((value instanceof Integer) ||
                (value instanceof UnsignedShort)) {
            final int itValue = value.intValue();
            fixMin = itValue < valueMin.intValue();
            if (fixMin) {
                if (valueMax == null)
                    valueMax = valueMin;
                valueMin = value;
            } else if (itValue > valueMin.intValue()) {
                fixMax = valueMax == null || (itValue > valueMax.intValue());
                if (fixMax)
                    valueMax = value;
            }
        } else if ((value instanceof Long) ||
                (value instanceof UnsignedInteger)) {
            final long ltValue = value.longValue();
            fixMin = ltValue < valueMin.longValue();
            if (fixMin) {
                if (valueMax == null)
                    valueMax = valueMin;
                valueMin = value;
            } else if (ltValue > valueMin.longValue()) {
                fixMax = valueMax == null || (ltValue > valueMax.longValue());
                if (fixMax)
                    valueMax = value;
            }
        } else if (value instanceof Float) {
            // NaN is neither lower nor higher than anything here, so it never replaces a bound. A
            // NaN first value stays the minimum.
            fixMin = value.floatValue() < valueMin.floatValue();
            if (fixMin) {
                if (valueMax == null)
                    valueMax = valueMin;
                valueMin = value;
            } else if (value.floatValue() > valueMin.floatValue()) {
                fixMax = valueMax == null || (value.floatValue() > valueMax.floatValue());
                if (fixMax)
                    valueMax = value;
            }
        } else if (value instanceof Double) {
            fixMin = value.doubleValue() < valueMin.doubleValue();
            if (fixMin) {
                if (valueMax == null)
                    valueMax = valueMin;
                valueMin = value;
            } else if (value.doubleValue() > valueMin.doubleValue()) {
                fixMax = valueMax == null || (value.doubleValue() > valueMax.doubleValue());
                if (fixMax)
                    valueMax = value;
            }
        } else {
            // Other Number types are rejected, and the pair is left unchanged.
            throw new IllegalArgumentException(value.getClass().getSimpleName() + " is not a currently support numeric type");
        }

        // Written back every time, even when neither bound changed.
        minMaxPair.setFirst(valueMin);
        minMaxPair.setSecond(valueMax);
    }
}
