/*
 * Checks LruCacheMap eviction. Entries beyond capacity, or beyond a smaller size set by resize,
 * are dropped least recently used first. Each dropped key and value is passed to the eviction
 * callback.
 */
package com.melritix.commons.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LruCacheMapTest {

    @Test
    void putPastCapacityEvictsTheLeastRecentlyUsedEntryAndReportsIt() {
        List<ImmutablePair<String, Integer>> evicted = new ArrayList<>();
        LruCacheMap<String, Integer> cache = new LruCacheMap<>(2, pair -> evicted.add(new ImmutablePair<>(pair.getFirst(), pair.getSecond())));
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes "b" the least recently used entry.
        cache.get("a");
        cache.put("c", 3);

        // Key order after the read is "a" then "c", so keys are reported from least to most
        // recently used.
        assertEquals(Arrays.asList("a", "c"), new ArrayList<>(cache.keySet()));
        assertEquals(Arrays.asList(new ImmutablePair<>("b", 2)), evicted);
    }

    @Test
    void resizeEvictsOldestEntriesThatNoLongerFit() {
        List<String> evicted = new ArrayList<>();
        LruCacheMap<String, Integer> cache = new LruCacheMap<>(3, pair -> evicted.add(pair.getFirst()));
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);

        // Shrinking from three entries to one drops "a" and then "b", oldest first, leaving only
        // "c".
        cache.resize(1);

        assertEquals(Arrays.asList("c"), new ArrayList<>(cache.keySet()));
        assertEquals(Arrays.asList("a", "b"), evicted);
    }
}
