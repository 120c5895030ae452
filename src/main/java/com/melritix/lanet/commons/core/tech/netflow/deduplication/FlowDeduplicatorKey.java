/*
 * Immutable lookup key for deduplication that combines a flow's five-tuple with the entry's
 * insertion time and the flow's duration in milliseconds. Exact equality and hashing use all three
 * fields. FlowDeduplicatorKeyEntryMap and FlowDeduplicatorKeyMatcher also compare keys by
 * five-tuple with margins on the two times.
 */
package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class FlowDeduplicatorKey {

    private final FlowFiveTuple fiveTuple;
    private final long insertionTimeMillis;
    /**
     * Null when the entry has no usable duration; FlowDeduplicatorKeyMatcher treats two null
     * durations as matching and a null against a value as not matching.
     */
    private final Long durationMillis;

    public FlowDeduplicatorKey(FlowFiveTuple fiveTuple, long insertionTimeMillis, Long durationMillis) {
        ValidationUtils.checkNull(fiveTuple);

        this.fiveTuple = fiveTuple;
        this.insertionTimeMillis = insertionTimeMillis;
        this.durationMillis = durationMillis;
    }

    public FlowFiveTuple getFiveTuple() {
        return fiveTuple;
    }

    public long getInsertionTimeMillis() {
        return insertionTimeMillis;
    }

    public Long getDurationMillis() {
        return durationMillis;
    }

    @Override
    public String toString() {
        return "FlowDeduplicatorKey [fiveTuple=" + fiveTuple + ", insertionTimeMillis=" + insertionTimeMillis +
                ", durationMillis=" + durationMillis + "]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(fiveTuple, insertionTimeMillis, durationMillis);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        FlowDeduplicatorKey other = (FlowDeduplicatorKey) obj;
        // Compares all fields exactly, so a key that differs by even one millisecond is unequal
        // here even when the matcher would accept it.
        return Objects.equals(fiveTuple, other.fiveTuple) &&
                Objects.equals(insertionTimeMillis, other.insertionTimeMillis) &&
                Objects.equals(durationMillis, other.durationMillis);
    }
}
