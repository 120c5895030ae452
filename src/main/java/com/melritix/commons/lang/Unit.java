/*
 * A type with exactly one value, obtained from unit(). readResolve swaps any deserialized copy
 * back to that instance, so identity equality keeps holding.
 */
package com.melritix.commons.lang;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class Unit implements Serializable {

    private static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    public static Unit unit() {
        return INSTANCE;
    }

    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        // A fixed constant is consistent with identity equality because only one instance exists.
        return 24623453;
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
