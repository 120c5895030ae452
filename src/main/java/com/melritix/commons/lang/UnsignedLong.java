/*
 * Stores a 64-bit pattern read as an unsigned value from 0 to 18446744073709551615. The text form
 * and the ordering use the full unsigned value. The Number views and the hash first clear the top
 * bit, keeping only the low 63 bits. Equality compares the raw bits.
 */
package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

/**
 * Object encapsulation for an Unsigned Long (64bits).
 *
 * <br><br>This class extends Number and is Comparable. Mostly useful in
 * collections.
 *
 */
@Immutable
public final class UnsignedLong extends Number implements Comparable<UnsignedLong>, UnsignedNumber {

    public static final UnsignedLong ZERO = new UnsignedLong(0);

    private final long value;

    public UnsignedLong(long value) {
        this.value = value;
    }

    private long toSignedTruncate() {
        // Example: a stored -1 (all bits set) becomes Long.MAX_VALUE, 9223372036854775807.
        return value & 0x7fff_ffff_ffff_ffffL;
    }

    /**
     * Get the unsigned value cast as a java signed long
     */
    public long getUnsignedValue() {
        return value;
    }

    @Override
    public int intValue() {
        return (int) toSignedTruncate();
    }

    @Override
    public long longValue() {
        return toSignedTruncate();
    }

    @Override
    public float floatValue() {
        return toSignedTruncate();
    }

    @Override
    public double doubleValue() {
        return toSignedTruncate();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof UnsignedLong && value == ((UnsignedLong) o).value;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the truncated value into its low 32 bits.
        return (int) (longValue() ^ (longValue() >>> 32));
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(value);
    }

    @Override
    public int compareTo(UnsignedLong o) {
        // Compares the upper halves first and then the lower halves, each shifted or masked into a
        // non-negative long, which gives unsigned order. For example, a stored -1 has an upper
        // half of 4294967295 and ranks above 1.
        int compare = Long.compare(value >>> 32, o.value >>> 32);
        if (compare == 0) {
            compare = Long.compare(value & 0xffffffffL, o.value & 0xffffffffL);
        }

        return compare;
    }

    @Override
    public long getMaxSignedValue() {
        // This equals the largest value longValue can return.
        return Long.MAX_VALUE;
    }
}
