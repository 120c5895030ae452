/*
 * Wraps either one float or a start-to-end pair of floats in a ValueRangeImpl and answers every
 * query by delegating to it. No other state is stored, so all range rules come from
 * ValueRangeImpl.
 */
package com.melritix.commons.lang;

public class FloatRange implements ValueRange<Float> {

    /**
     * This is the lowest finite float. Float.MIN_VALUE is the smallest positive float, not the
     * most negative one.
     */
    public static final float MIN_VALUE = -Float.MAX_VALUE;
    public static final float MAX_VALUE = Float.MAX_VALUE;

    /**
     * Final and set once in a constructor, so the range cannot be reassigned after creation.
     */
    private final ValueRangeImpl<Float> valueRange;

    public FloatRange(float value) {
        valueRange = new ValueRangeImpl<>(value);
    }

    public FloatRange(float start, float end) {
        valueRange = new ValueRangeImpl<>(start, end);
    }

    @Override
    public boolean isRange() {
        return valueRange.isRange();
    }

    @Override
    public Float getStart() {
        return valueRange.getStart();
    }

    @Override
    public Float getEnd() {
        return valueRange.getEnd();
    }

    @Override
    public Float getValue() {
        return valueRange.getValue();
    }

    @Override
    public boolean contains(Float value) {
        return valueRange.contains(value);
    }

    @Override
    public boolean contains(ValueRange<Float> otherRange) {
        return valueRange.contains(otherRange);
    }

    @Override
    public boolean overlaps(ValueRange<Float> otherRange) {
        return valueRange.overlaps(otherRange);
    }

    @Override
    public boolean isValueInRange(Float value) {
        return valueRange.isValueInRange(value);
    }

    @Override
    public int compareTo(ValueRange<Float> otherRange) {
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
        // Seed 3 times 97 gives 291 when the delegate is null; otherwise the delegate's hash is
        // added to 291.
        hash = 97 * hash + (this.valueRange != null ? this.valueRange.hashCode() : 0);
        return hash;
    }
}
