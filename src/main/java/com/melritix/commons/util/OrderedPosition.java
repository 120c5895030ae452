/*
 * Represents a position as the exact binary fraction significand × 2^exponent, so new positions
 * can be made before, after or between existing ones without losing precision. The private
 * constructor puts every value in one canonical form. This lets equals and hashCode compare fields
 * directly, while compareTo aligns exponents to compare values.
 */
package com.melritix.commons.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.jcip.annotations.Immutable;

/**
 * Stores an ordered position that can be placed before, after, or between other positions.
 */
@Immutable
public final class OrderedPosition implements Comparable<OrderedPosition> {
    private static final BigInteger STEP = BigInteger.ONE;
    private static final BigDecimal TWO = BigDecimal.ONE.add(BigDecimal.ONE);

    /**
     * Odd, or zero with exponent 0, once the constructor has run.
     */
    private final BigInteger significand;
    private final int exponent;

    private OrderedPosition(BigInteger significand, int exponent) {
        if (significand == null) {
            throw new IllegalArgumentException("significand is null");
        }

        // Trailing zero bits move into the exponent, for example 12 × 2^0 becomes 3 × 2^2. Zero
        // has no set bit and always takes exponent 0.
        final int lowestSetBit = significand.getLowestSetBit();
        if (lowestSetBit > 0) {
            significand = significand.shiftRight(lowestSetBit);
            exponent += lowestSetBit;
        } else if (lowestSetBit < 0) {
            exponent = 0;
        }
        this.significand = significand;
        this.exponent = exponent;
    }

    public OrderedPosition() {
        this(BigInteger.ZERO, 0);
    }

    public OrderedPosition positionBefore() {
        // A fractional value steps down by one unit of its last binary place, e.g. 3 × 2^-2 (0.75)
        // becomes 2 × 2^-2, stored as 1 × 2^-1 (0.5). A whole value becomes an integer and drops
        // by one, e.g. 3 × 2^2 (12) gives 11.
        if (exponent < 0) {
            return new OrderedPosition(significand.subtract(STEP), exponent);
        } else {
            return new OrderedPosition(significand.shiftLeft(exponent).subtract(STEP), 0);
        }
    }

    public OrderedPosition positionAfter() {
        // Mirrors positionBefore, adding one step instead of subtracting it.
        if (exponent < 0) {
            return new OrderedPosition(significand.add(STEP), exponent);
        } else {
            return new OrderedPosition(significand.shiftLeft(exponent).add(STEP), 0);
        }
    }

    public OrderedPosition positionBetween(OrderedPosition position) {
        BigInteger value1 = significand;
        BigInteger value2 = position.significand;
        // Both significands are brought to the smaller exponent and added, and the exponent is
        // lowered by one, giving their mean: 0 and 1 give 1 × 2^-1 (0.5), and 1 and 3 give 4 ×
        // 2^-1, stored as 1 × 2^1 (2).
        final int deltaExponent = exponent - position.exponent;
        final int newExponent;
        if (deltaExponent > 0) {
            value1 = value1.shiftLeft(deltaExponent);
            newExponent = position.exponent;
        } else {
            value2 = value2.shiftLeft(-deltaExponent);
            newExponent = exponent;
        }
        final BigInteger sum = value1.add(value2);
        return new OrderedPosition(sum, newExponent - 1);
    }

    @Override
    public int compareTo(OrderedPosition position) {
        if (this == position) {
            return 0;
        } else if ((exponent == position.exponent) && significand.equals(position.significand)) {
            return 0;
        } else {
            BigInteger value1 = significand;
            BigInteger value2 = position.significand;
            // Shifting the operand with the larger exponent left puts both on the same scale
            // without losing bits.
            final int deltaExponent = exponent - position.exponent;
            if (deltaExponent > 0) {
                value1 = value1.shiftLeft(deltaExponent);
            } else {
                value2 = value2.shiftLeft(-deltaExponent);
            }
            return value1.compareTo(value2);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof OrderedPosition)) {
            return false;
        }

        OrderedPosition p = (OrderedPosition) o;
        return (exponent == p.exponent) && significand.equals(p.significand);
    }

    @Override
    public int hashCode() {
        return significand.hashCode() ^ exponent;
    }

    @Override
    public String toString() {
        BigDecimal value = new BigDecimal(significand);

        if (exponent > 0) {
            value = value.multiply(TWO.pow(exponent));
        } else if (exponent < 0) {
            // Dividing by a power of two always terminates, so BigDecimal.divide is exact; 3 ×
            // 2^-2 prints as 0.75.
            value = value.divide(TWO.pow(-exponent));
        }
        return String.valueOf(value);
    }
}
