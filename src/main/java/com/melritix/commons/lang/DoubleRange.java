/*
 * Represents a single double value or a start-to-end interval of doubles by boxing the arguments
 * into a ValueRangeImpl and forwarding every query to it. No other state is held, so how start and
 * end are checked and compared is decided entirely by ValueRangeImpl.
 */
package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

@Immutable
public class DoubleRange implements ValueRange<Double> {

    /**
     * This is the most negative finite double. Double.MIN_VALUE is the smallest positive value, so
     * MAX_VALUE is negated to get the lower bound.
     */
    public static final double MIN_VALUE = -Double.MAX_VALUE;
    public static final double MAX_VALUE = Double.MAX_VALUE;

    private final ValueRangeImpl<Double> valueRange;

    /**
     * The primitive argument is autoboxed to Double before it reaches ValueRangeImpl.
     */
    public DoubleRange(double value) {
        valueRange = new ValueRangeImpl<>(value);
    }

    public DoubleRange(double start, double end) {
        valueRange = new ValueRangeImpl<>(start, end);
    }

    @Override
    public boolean isRange() {
        return valueRange.isRange();
    }

    @Override
    public Double getStart() {
        return valueRange.getStart();
    }

    @Override
    public Double getEnd() {
        return valueRange.getEnd();
    }

    @Override
    public Double getValue() {
        return valueRange.getValue();
    }

    @Override
    public boolean contains(Double value) {
        return valueRange.contains(value);
    }

    @Override
    public boolean contains(ValueRange<Double> otherRange) {
        return valueRange.contains(otherRange);
    }

    @Override
    public boolean overlaps(ValueRange<Double> otherRange) {
        return valueRange.overlaps(otherRange);
    }

    @Override
    public boolean isValueInRange(Double value) {
        return valueRange.isValueInRange(value);
    }

    @Override
    public int compareTo(ValueRange<Double> otherRange) {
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
