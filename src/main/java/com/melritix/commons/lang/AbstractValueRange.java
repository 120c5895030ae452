/*
 * Forwards each of its methods to the ValueRangeImpl that a subclass supplies through
 * getValueRange, so a subclass only has to hold or build that object. getValueRange is called
 * afresh on every call, and no state is kept here.
 */
package com.melritix.commons.lang;

import java.io.Serializable;

public abstract class AbstractValueRange<V extends Comparable<V>> implements ValueRange<V>, Serializable {

    /**
     * Must return a non-null ValueRangeImpl for every delegating method; only hashCode tolerates
     * null.
     */
    protected abstract ValueRangeImpl<V> getValueRange();

    @Override
    public boolean isRange() {
        return getValueRange().isRange();
    }

    @Override
    public V getStart() {
        return getValueRange().getStart();
    }

    @Override
    public V getEnd() {
        return getValueRange().getEnd();
    }

    @Override
    public V getValue() {
        return getValueRange().getValue();
    }

    @Override
    public boolean contains(V value) {
        return getValueRange().contains(value);
    }

    @Override
    public boolean contains(ValueRange<V> otherRange) {
        return getValueRange().contains(otherRange);
    }

    @Override
    public boolean overlaps(ValueRange<V> otherRange) {
        return getValueRange().overlaps(otherRange);
    }

    @Override
    public boolean isValueInRange(V value) {
        return getValueRange().isValueInRange(value);
    }

    @Override
    public int compareTo(ValueRange<V> otherRange) {
        return getValueRange().compareTo(otherRange);
    }

    @Override
    public String toString() {
        return getValueRange().toString();
    }

    @Override
    public boolean equals(Object obj) {
        return getValueRange().equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Seeds with 7 and multiplies by 79, so a null delegate contributes 0 and the result is
        // 553.
        hash = 79 * hash + (this.getValueRange() != null ? this.getValueRange().hashCode() : 0);
        return hash;
    }
}
