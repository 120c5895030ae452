/*
 * Builds a composite grouping key from an ordered list of (info element resource id, value) pairs.
 * Equality and hash code come from the whole list, so two keys match only when they hold equal
 * pairs in the same order.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AggregationKey {

    private final List<ImmutablePair<String, Object>> infoElementResourceValuePairs = new ArrayList<>();

    /**
     * Returns the live backing list, so adding to it changes this key's equality and hash code.
     */
    public List<ImmutablePair<String, Object>> getInfoElementValuePairs() {
        return infoElementResourceValuePairs;
    }

    /**
     * Add every pair before the key is used in a hash-based map, because each append changes the
     * hash code.
     */
    public void addInfoElementResourceIdValuePair(String infoElementResourceId, Object value) {
        ImmutablePair<String, Object> keyPair = new ImmutablePair<>(infoElementResourceId, value);
        infoElementResourceValuePairs.add(keyPair);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AggregationKey that = (AggregationKey) o;
        // List equality compares the pairs position by position, so keys built as (a, b) and (b,
        // a) are not equal.
        return Objects.equals(infoElementResourceValuePairs, that.infoElementResourceValuePairs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(infoElementResourceValuePairs);
    }

    @Override
    public String toString() {
        return "AggregationKey{" +
                "infoElementResourceValuePairs=" + infoElementResourceValuePairs +
                '}';
    }
}
