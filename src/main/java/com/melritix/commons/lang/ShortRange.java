/*
 * Keeps one Short or a Short interval in a ValueRangeImpl and delegates every range method to it.
 * Because it declares Serializable, serializing an instance also writes the delegate, and that
 * only succeeds if the delegate is itself serializable.
 */
package com.melritix.commons.lang;

import java.io.Serializable;

public class ShortRange implements ValueRange<Short>, Serializable {

    public static final short MIN_VALUE = Short.MIN_VALUE;
    public static final short MAX_VALUE = Short.MAX_VALUE;

    private final ValueRangeImpl<Short> valueRange;


    /**
     * The parameters are boxed Short, so callers must pass a Short or a cast such as (short) 5. An
     * int literal alone does not box to Short.
     */
    public ShortRange(Short value) {
        valueRange = new ValueRangeImpl<>(value);
    }

    public ShortRange(Short start, Short end) {
        valueRange = new ValueRangeImpl<>(start, end);
    }

    @Override
    public boolean isRange() {
        return valueRange.isRange();
    }

    @Override
    public Short getStart() {
        return valueRange.getStart();
    }

    @Override
    public Short getEnd() {
        return valueRange.getEnd();
    }

    @Override
    public Short getValue() {
        return valueRange.getValue();
    }

    @Override
    public boolean contains(Short value) {
        return valueRange.contains(value);
    }

    @Override
    public boolean contains(ValueRange<Short> otherRange) {
        return valueRange.contains(otherRange);
    }

    @Override
    public boolean overlaps(ValueRange<Short> otherRange) {
        return valueRange.overlaps(otherRange);
    }

    @Override
    public boolean isValueInRange(Short value) {
        return valueRange.isValueInRange(value);
    }

    @Override
    public int compareTo(ValueRange<Short> otherRange) {
        return valueRange.compareTo(otherRange);
    }

    @Override
    public String toString() {
        return valueRange.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return valueRange.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Seeds with 3 and multiplies by 97, so a null delegate gives 291.
        hash = 97 * hash + (valueRange != null ? valueRange.hashCode() : 0);
        return hash;
    }

}
