/*
 * Stores one long or a start-to-end pair of longs in a ValueRangeImpl and forwards each query to
 * it. UnsignedIntRange reuses this delegation and adds bounds checks after this constructor has
 * run. TimeRangeToStringParser reads instances as millisecond timestamps.
 */
package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

/**
 * The LongRange class represents a range of Long.
 */
@Immutable
public class LongRange implements ValueRange<Long> {

    public static final long MIN_VALUE = Long.MIN_VALUE;
    public static final long MAX_VALUE = Long.MAX_VALUE;

    private final ValueRangeImpl<Long> valueRange;

    /**
     * Takes a primitive long, so a null Long passed here fails with NullPointerException at
     * unboxing, before the delegate is built.
     */
    public LongRange(long value) {
        valueRange = new ValueRangeImpl<Long>(value);
    }

    public LongRange(long start, long end) {
        valueRange = new ValueRangeImpl<Long>(start, end);
    }

    @Override
    public boolean isRange() {
        return valueRange.isRange();
    }

    @Override
    public Long getStart() {
        return valueRange.getStart();
    }

    @Override
    public Long getEnd() {
        return valueRange.getEnd();
    }

    @Override
    public Long getValue() {
        return valueRange.getValue();
    }

    @Override
    public boolean contains(Long value) {
        return valueRange.contains(value);
    }

    @Override
    public boolean contains(ValueRange<Long> otherRange) {
        return valueRange.contains(otherRange);
    }

    @Override
    public boolean overlaps(ValueRange<Long> otherRange) {
        return valueRange.overlaps(otherRange);
    }

    @Override
    public boolean isValueInRange(Long value) {
        return valueRange.isValueInRange(value);
    }

    @Override
    public int compareTo(ValueRange<Long> otherRange) {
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
        hash = 97 * hash + (this.valueRange != null ? this.valueRange.hashCode() : 0);
        return hash;
    }
}
