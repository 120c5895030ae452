/*
 * Restricts an IntegerRange to bounds within 0..65535, checking the single value or both ends
 * after the superclass constructor has run. It compares ranges only with instances of exactly the
 * same class.
 */
package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

/**
 * For representing the deeply common range of unsigned 16-bit integers (Valid range: 0..65,535).
 * <ul><li>This class uses an {@link Integer} internally to provide storage for the unsigned 16-bit integer.</li>
 * <li><i>This implementation is thread-safe.</i></li></ul>
 */
@Immutable
public class UnsignedShortRange extends IntegerRange {

    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 65535;

    public UnsignedShortRange(Integer value) {
        super(value);
        // Both bounds are inclusive: 0 and 65535 are accepted, while -1 and 65536 throw.
        if (value < MIN_VALUE || value > MAX_VALUE) {
            throw new IllegalArgumentException(String.format("The specified value %s is out of bounds for an unsigned 16-bit integer.", value));
        }
    }

    public UnsignedShortRange(Integer start, Integer end) {
        super(start, end);
        // Start and end are checked separately, so the message names which end is out of bounds.
        if (start < MIN_VALUE || start > MAX_VALUE) {
            throw new IllegalArgumentException(String.format("The start value %s is out of bounds for an unsigned 16-bit integer.", start));
        }
        if (end < MIN_VALUE || end > MAX_VALUE) {
            throw new IllegalArgumentException(String.format("The end value %s is out of bounds for an unsigned 16-bit integer.", end));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!getClass().equals(obj.getClass())) {
            return false;
        }
        final UnsignedShortRange other = (UnsignedShortRange) obj;
        return this.getStart().equals(other.getStart()) && this.getEnd().equals(other.getEnd());
    }

    @Override
    public int hashCode() {
        // Folds in start, then end; e.g. Integer bounds 5 and 7 give 17*(17*3+5)+7 = 959.
        int hash = 3;
        hash = 17 * hash + (this.getStart() != null ? this.getStart().hashCode() : 0);
        hash = 17 * hash + (this.getEnd() != null ? this.getEnd().hashCode() : 0);
        return hash;
    }
}
