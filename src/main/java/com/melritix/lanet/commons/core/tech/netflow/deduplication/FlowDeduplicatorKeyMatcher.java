/*
 * Decides whether two deduplication keys describe the same flow. They match when they are equal,
 * or when they share a five-tuple and both their insertion times and their durations lie within
 * the margins given at construction. FlowDeduplicatorKeyEntryMap builds this matcher with the same
 * insertion-time margin it uses for its range search.
 */
package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class FlowDeduplicatorKeyMatcher {

    private final long insertionTimeThresholdMillis;
    private final long durationThresholdMillis;

    public FlowDeduplicatorKeyMatcher(long insertionTimeThresholdMillis, long durationThresholdMillis) {
        this.insertionTimeThresholdMillis = insertionTimeThresholdMillis;
        this.durationThresholdMillis = durationThresholdMillis;
    }

    public boolean match(FlowDeduplicatorKey key1, FlowDeduplicatorKey key2) {
        // A null key never matches, which lets callers pass a ceiling lookup result straight in.
        if (key1 == null || key2 == null) {
            return false;
        }

        return key1.equals(key2) || (key1.getFiveTuple().equals(key2.getFiveTuple()) &&
                insertionTimeWithinMargin(key1, key2) &&
                durationTimeWithinMargin(key1, key2));
    }

    private boolean insertionTimeWithinMargin(FlowDeduplicatorKey key1, FlowDeduplicatorKey key2) {
        ValidationUtils.checkNull(key1);
        ValidationUtils.checkNull(key2);

        return insertionTimeWithinMargin(key1.getInsertionTimeMillis(), key2.getInsertionTimeMillis());
    }

    private boolean insertionTimeWithinMargin(long insertionTime1, long insertionTime2) {
        // The comparison is strict: with a 5000 ms margin, 10000 and 14999 match but 10000 and
        // 15000 do not.
        return Math.abs(insertionTime1 - insertionTime2) < insertionTimeThresholdMillis;
    }

    private boolean durationTimeWithinMargin(FlowDeduplicatorKey key1, FlowDeduplicatorKey key2) {
        ValidationUtils.checkNull(key1);
        ValidationUtils.checkNull(key2);

        return durationTimeWithinMargin(key1.getDurationMillis(), key2.getDurationMillis());
    }

    private boolean durationTimeWithinMargin(Long durationTime1, Long durationTime2) {
        // Two missing durations count as matching.
        if (durationTime1 == null && durationTime2 == null) {
            return true;
        }

        // A missing duration never matches a known one.
        if ((durationTime1 == null && durationTime2 != null) ||
                (durationTime1 != null && durationTime2 == null)) {
            return false;
        }

        // With a 1000 ms margin, 2000 and 2999 match while 2000 and 3000 do not.
        return Math.abs(durationTime1 - durationTime2) < durationThresholdMillis;
    }

}
