package com.melritix.commons.lang;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable holder for an int, for example a counter kept as a map value. The value starts as 0
 * unless given. Arithmetic wraps around on overflow, like int arithmetic.
 */
@NotThreadSafe
public final class MutableInteger {

    private int value;

    public MutableInteger() {
    }

    public MutableInteger(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }

    public void increment() {
        value++;
    }

    public void decrement() {
        value--;
    }

    public void add(int delta) {
        value += delta;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
