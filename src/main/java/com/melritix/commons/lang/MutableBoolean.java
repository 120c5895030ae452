package com.melritix.commons.lang;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable holder for a boolean, for example to share a flag with a lambda or between objects.
 * The value starts as false unless given.
 */
@NotThreadSafe
public final class MutableBoolean {

    private boolean value;

    public MutableBoolean() {
    }

    public MutableBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
