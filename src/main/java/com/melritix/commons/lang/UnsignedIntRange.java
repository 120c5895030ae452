/*
 * Limits LongRange to values from 0 to 4294967295. The arguments are checked after the super
 * constructor has built the delegate, so an out-of-bounds value throws IllegalArgumentException
 * only at that point. Equality requires exactly the same class and compares start and end.
 */
package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

/**
 * An immutable LongRange implementation to specifically handle unsigned integer
 * ranges.
 *
 */
@Immutable
public class UnsignedIntRange extends LongRange
{

    public static final long MIN_VALUE = 0L;
    /**
     * 2147483647 * 2 + 1 = 4294967295. The cast comes before the multiply, so the arithmetic is
     * done in long and does not overflow.
     */
    public static final long MAX_VALUE = (long) Integer.MAX_VALUE * 2L + 1L;

    public UnsignedIntRange(Long value) {
        super(value);
        if (value < MIN_VALUE || value > MAX_VALUE) {
            throw new IllegalArgumentException("The specified value is out of bounds for an unsigned 32-bit integer.");
        }
    }

    public UnsignedIntRange(Long start, Long end) {
        super(start, end);
        // Start is checked before end, so when both are out of bounds the message names the start.
        if (start < MIN_VALUE || start > MAX_VALUE) {
            throw new IllegalArgumentException("The start value is out of bounds for an unsigned 32-bit integer.");
        } else if (end < MIN_VALUE || end > MAX_VALUE) {
            throw new IllegalArgumentException("The end value is out of bounds for an unsigned 32-bit integer.");
        }
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) return false;
        if (!getClass().equals(obj.getClass())) return false;

        UnsignedIntRange other = (UnsignedIntRange) obj;
        return (getStart().equals(other.getStart()) && getEnd().equals(other.getEnd()));
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Mixes start and then end into seed 3 with multiplier 17; a null bound adds 0.
        hash = 17 * hash + (getStart() != null ? getStart().hashCode() : 0);
        hash = 17 * hash + (getEnd() != null ? getEnd().hashCode() : 0);
        return hash;
    }

}
