package com.melritix.commons.lang;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable holder for a long, for example a counter or running total kept as a map value. The value
 * starts as 0 unless given. Arithmetic wraps around on overflow, like long arithmetic.
 */
@NotThreadSafe
public final class MutableLong {

    private long value;

    public MutableLong() {
    }

    public MutableLong(long value) {
        this.value = value;
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }

    public void increment() {
        value++;
    }

    public void add(long delta) {
        value += delta;
    }

    /**
     * Keeps the greater of the current value and the given one.
     */
    public void max(long other) {
        value = Math.max(value, other);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
