/*
 * Holds one UnsignedInteger or an interval of them in a ValueRangeImpl and forwards each query to
 * it. The bounds are compared through UnsignedInteger.compareTo, which orders by the unsigned
 * value widened to long. A stored -1 therefore ranks above 0 rather than below it.
 */
package com.melritix.commons.lang;

public class UnsignedIntegerRange implements ValueRange<UnsignedInteger>
{
    
    /**
     * A stored 0 is the smallest unsigned 32-bit value.
     */
    public static final UnsignedInteger MIN_VALUE = new UnsignedInteger(0);
    // Stored -1 is 4294967295, the largest unsigned 32-bit value.
    public static final UnsignedInteger MAX_VALUE = new UnsignedInteger(-1);
    private final ValueRangeImpl<UnsignedInteger> valueRange;
    
     public UnsignedIntegerRange(UnsignedInteger value) {
        valueRange = new ValueRangeImpl<UnsignedInteger>(value);
    }

    public UnsignedIntegerRange(UnsignedInteger start, UnsignedInteger end) {
        // The interval is formed from the given UnsignedInteger objects; any check of start
        // against end is left to ValueRangeImpl.
        valueRange = new ValueRangeImpl<UnsignedInteger>(start, end);
    }
    
    @Override
    public boolean isRange() {
        return valueRange.isRange();
    }

    @Override
    public UnsignedInteger getStart() {
        return valueRange.getStart();
    }

    @Override
    public UnsignedInteger getEnd() {
        return valueRange.getEnd();
    }

    @Override
    public UnsignedInteger getValue() {
        return valueRange.getValue();
    }

    @Override
    public boolean contains(UnsignedInteger value) {
        return valueRange.contains(value);
    }

    @Override
    public boolean contains(ValueRange<UnsignedInteger> otherRange) {
        return valueRange.contains(otherRange);
    }

    @Override
    public boolean overlaps(ValueRange<UnsignedInteger> otherRange) {
        return valueRange.overlaps(otherRange);
    }

    @Override
    public boolean isValueInRange(UnsignedInteger value) {
        return valueRange.isValueInRange(value);
    }

    @Override
    public int compareTo(ValueRange<UnsignedInteger> otherRange) {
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
        // Seeds with 3 and multiplies by 97, so a null delegate yields 291.
        hash = 97 * hash + (this.valueRange != null ? this.valueRange.hashCode() : 0);
        return hash;
    }
}
