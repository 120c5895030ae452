/*
 * Stores one entry per flow key and finds a stored key that approximately matches a new one.
 * Entries sit in a LinkedHashMap keyed by the stored key, which keeps values in first-insertion
 * order. A second index groups stored keys by five-tuple in sets ordered by insertion time, so
 * only keys inside the insertion-time window need checking. Both put and get resolve the key
 * through getMatchingKey first, so a key within the margins reads and replaces the entry of the
 * key stored earlier.
 */
package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class FlowDeduplicatorKeyEntryMap<T extends FlexDataEntry> {

    /**
     * This margin is given to the matcher and also bounds the sorted-set range search; the two
     * agree, so the range never leaves out a key the matcher would accept.
     */
    private static final long INSERTION_TIME_THRESHOLD_MILLIS = 5_000;
    private static final long DURATION_THRESHOLD_MILLIS = 1_000;

    private final Map<FlowDeduplicatorKey, T> deduplicatedEntryMap;
    private final Map<FlowFiveTuple, TreeSet<FlowDeduplicatorKey>> fiveTupleToFullKeys;
    private final FlowDeduplicatorKeyMatcher matcher;

    public FlowDeduplicatorKeyEntryMap() {
        deduplicatedEntryMap = new LinkedHashMap<>();
        fiveTupleToFullKeys = new HashMap<>();
        matcher = new FlowDeduplicatorKeyMatcher(INSERTION_TIME_THRESHOLD_MILLIS, DURATION_THRESHOLD_MILLIS);
    }

    public T get(FlowDeduplicatorKey key) {
        ValidationUtils.checkNull(key);

        FlowDeduplicatorKey matchingKey = getMatchingKey(key);
        if (matchingKey != null) {
            return deduplicatedEntryMap.get(matchingKey);
        }
        return null;
    }

    public void put(FlowDeduplicatorKey key, T entry) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(entry);

        FlowDeduplicatorKey matchingKey = getMatchingKey(key);
        if (matchingKey != null) {

            // The earlier stored key is kept, so later lookups still measure their margins from
            // the first key of the flow.
            deduplicatedEntryMap.put(matchingKey, entry);

        } else {

            FlowFiveTuple fiveTuple = key.getFiveTuple();
            TreeSet<FlowDeduplicatorKey> keysForFiveTuple = fiveTupleToFullKeys.get(fiveTuple);
            if (keysForFiveTuple == null) {
                // The comparator orders by insertion time only, so this set holds at most one key
                // per insertion time for a given five-tuple.
                keysForFiveTuple = new TreeSet<>(new KeyInsertionTimeComparator());
                fiveTupleToFullKeys.put(fiveTuple, keysForFiveTuple);
            }

            keysForFiveTuple.add(key);
            deduplicatedEntryMap.put(key, entry);
        }
    }

    public FlowDeduplicatorKey getMatchingKey(FlowDeduplicatorKey key) {
        // The exact hit is checked first; put rejects null entries, so a null here means the key
        // was never stored.
        if (deduplicatedEntryMap.get(key) != null) {
            return key;
        } else {
            FlowFiveTuple fiveTuple = key.getFiveTuple();
            TreeSet<FlowDeduplicatorKey> potentialMatchingFlowKeys = fiveTupleToFullKeys.get(fiveTuple);
            if (potentialMatchingFlowKeys != null) {
                // Because the set compares by insertion time only, contains is true when any
                // stored key of this five-tuple has the same insertion time, and ceiling returns
                // that stored key, which must still pass the duration margin.
                if (potentialMatchingFlowKeys.contains(key)
                        && matcher.match(potentialMatchingFlowKeys.ceiling(key), key)) {
                    return potentialMatchingFlowKeys.ceiling(key);
                } else {
                    FlowDeduplicatorKey lowerKey = createKeyWithDifferentInsertionTime(key, -INSERTION_TIME_THRESHOLD_MILLIS);
                    FlowDeduplicatorKey upperKey = createKeyWithDifferentInsertionTime(key, INSERTION_TIME_THRESHOLD_MILLIS);

                    // Both bounds are exclusive, which matches the matcher's strict comparison.
                    // For an insertion time of 6000 the range is 1000 to 11000 exclusive, so a
                    // stored key at 1000 is skipped and one at 4000 is tested.
                    SortedSet<FlowDeduplicatorKey> insertionTimeMatchingKeys = potentialMatchingFlowKeys.subSet(lowerKey, false, upperKey, false);
                    Iterator<FlowDeduplicatorKey> iterator = insertionTimeMatchingKeys.iterator();
                    // Keys are visited in ascending insertion time, so the earliest matching key
                    // in the window is returned, not the nearest one.
                    while (iterator.hasNext()) {
                        FlowDeduplicatorKey potentialKey = iterator.next();
                        if (matcher.match(potentialKey, key)) {
                            return potentialKey;
                        }
                    }
                }
            }
        }
        return null;
    }

    public List<T> values() {
        return new ArrayList<>(deduplicatedEntryMap.values());
    }

    public int size() {
        return deduplicatedEntryMap.size();
    }

    /**
     * Builds a probe key that only serves as a range bound, so only its insertion time matters to
     * the comparator.
     */
    private FlowDeduplicatorKey createKeyWithDifferentInsertionTime(FlowDeduplicatorKey key, long insertionOffset) {
        ValidationUtils.checkNull(key);

        return new FlowDeduplicatorKey(key.getFiveTuple(),
                key.getInsertionTimeMillis() + insertionOffset,
                key.getDurationMillis());
    }

    private class KeyInsertionTimeComparator implements Comparator<FlowDeduplicatorKey> {

        @Override
        public int compare(FlowDeduplicatorKey o1, FlowDeduplicatorKey o2) {
            return Long.compare(o1.getInsertionTimeMillis(), o2.getInsertionTimeMillis());
        }
    }

}
