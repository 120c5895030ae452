package com.melritix.commons.lang;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable holder for a double, for example a running total kept as a map value. The value starts
 * as 0.
 */
@NotThreadSafe
public final class MutableDouble {

    private double value;

    public MutableDouble() {
    }

    public double get() {
        return value;
    }

    public void add(double delta) {
        value += delta;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
