/*
 * Holds one Integer or an Integer interval inside a ValueRangeImpl and delegates each range method
 * to it, so membership, overlap and ordering all follow ValueRangeImpl. The constructors take
 * boxed Integer arguments, so a null can reach ValueRangeImpl unchanged, and what happens then is
 * decided there.
 */
package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

/**
 * The IntegerRange class represents a range of Integers.
 */
@Immutable
public class IntegerRange implements ValueRange<Integer> {

    /**
     * These span the full int range, unlike UnsignedIntRange, whose bounds run from 0 to
     * 4294967295.
     */
    public static final int MIN_VALUE = Integer.MIN_VALUE;
    public static final int MAX_VALUE = Integer.MAX_VALUE;

    private final ValueRangeImpl<Integer> valueRange;

    public IntegerRange(Integer value) {
        valueRange = new ValueRangeImpl<Integer>(value);
    }

    public IntegerRange(Integer start, Integer end) {
        valueRange = new ValueRangeImpl<Integer>(start, end);
    }

    @Override
    public boolean isRange() {
        return valueRange.isRange();
    }

    @Override
    public Integer getStart() {
        return valueRange.getStart();
    }

    @Override
    public Integer getEnd() {
        return valueRange.getEnd();
    }

    @Override
    public Integer getValue() {
        return valueRange.getValue();
    }

    @Override
    public boolean contains(Integer value) {
        return valueRange.contains(value);
    }

    @Override
    public boolean contains(ValueRange<Integer> otherRange) {
        return valueRange.contains(otherRange);
    }

    @Override
    public boolean overlaps(ValueRange<Integer> otherRange) {
        return valueRange.overlaps(otherRange);
    }

    @Override
    public boolean isValueInRange(Integer value) {
        return valueRange.isValueInRange(value);
    }

    @Override
    public int compareTo(ValueRange<Integer> otherRange) {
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
        int hash = 7;
        // With seed 7 and multiplier 79, a null delegate yields 553; otherwise the delegate's hash
        // is added to 553.
        hash = 79 * hash + (this.valueRange != null ? this.valueRange.hashCode() : 0);
        return hash;
    }
}
