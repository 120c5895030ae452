/*
 * Delegates storage to an ImmutablePair made in the constructor, with the old value as the first
 * element and the new value as the second. getOldValue and getNewValue simply return getFirst and
 * getSecond.
 */
package com.melritix.commons.collection.tuple;

import java.io.Serializable;

public class OldNewValuePairImpl<T> implements OldNewValuePair<T>, Serializable {
    private final Pair<T, T> pair;

    public OldNewValuePairImpl(T oldValue, T newValue) {
        this.pair = ImmutablePair.makePair(oldValue, newValue);
    }

    @Override
    public T getFirst() {
        return this.pair.getFirst();
    }

    @Override
    public T getSecond() {
        return this.pair.getSecond();
    }

    @Override
    public T getOldValue() {
        return getFirst();
    }

    @Override
    public T getNewValue() {
        return getSecond();
    }

    public String toString() {
        return "OldNewValuePair[oldValue=" + getOldValue() + ", newValue=" + getNewValue() + "]";
    }
}
