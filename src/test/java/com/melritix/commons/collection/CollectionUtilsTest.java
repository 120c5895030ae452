/*
 * Exercises several CollectionUtils helpers with small hand-checked inputs. It covers overlap
 * detection across collections, top-N selection, and binary search driven by a comparison
 * function. It also checks immutable copies of a map with one key renamed or removed for their key
 * order.
 */
package com.melritix.commons.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CollectionUtilsTest {

    @Test
    void setIntersectsDetectsAnElementSharedByAnyTwoCollections() {
        // Only "b" appears in two collections, the first and the third, so the first call is true.
        List<List<String>> groups = Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c"), Arrays.asList("d", "b"));
        assertTrue(CollectionUtils.setIntersects(groups));
        // A repeat inside one collection is not a shared element.
        assertFalse(CollectionUtils.setIntersects(Arrays.asList(Arrays.asList("a", "a"), Arrays.asList("c"))));
        // The varargs form with two lists that share no element is false.
        assertFalse(CollectionUtils.setIntersects(Arrays.asList("a"), Arrays.asList("b")));
    }

    @Test
    void toTopListKeepsTheGreatestElementsGreatestFirst() {
        // From 5, 1, 9, 3, 7 the three greatest under natural order are 9, 7 and 5, listed
        // greatest first.
        assertEquals(Arrays.asList(9, 7, 5), CollectionUtils.toTopList(Arrays.asList(5, 1, 9, 3, 7), 3, Comparator.naturalOrder()));
    }

    @Test
    void binarySearchReportsInsertionPointWhenNothingMatches() {
        // A miss returns minus the insertion point minus one: 10 compares low and every other
        // element high, so the insertion point is index 1 and the result is -2.
        List<Integer> sorted = Arrays.asList(10, 20, 20, 30);
        // Matches compare as "above the key", so the search lands before the run of 20s.
        assertEquals(-2, CollectionUtils.binarySearch(sorted, (Integer value) -> value < 20 ? -1 : 1));
        // With a key, each element is mapped by the function and compared with 30; 30 sits at
        // index 3, so that index is returned.
        assertEquals(3, CollectionUtils.binarySearch(sorted, 30, (Integer value) -> value));
    }

    @Test
    void immutableMoveRenamesAKeyInPlace() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);

        // Renaming "b" to "x" keeps its slot between "a" and "c" and its value 2, while the source
        // map still holds "b" and all three entries.
        ImmutableMap<String, Integer> moved = CollectionUtils.immutableMove(map, "b", "x");

        assertEquals(Arrays.asList("a", "x", "c"), Arrays.asList(moved.keySet().toArray()));
        assertEquals(Integer.valueOf(2), moved.get("x"));
        assertEquals(3, map.size());
        assertTrue(map.containsKey("b"));
    }

    @Test
    void immutableRemoveOfAnAbsentKeyKeepsTheOrder() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("c", 1);
        map.put("b", 2);
        map.put("a", 3);

        // Removing an absent key gives back the entries in the source's insertion order c, b, a,
        // not sorted.
        ImmutableMap<String, Integer> unchanged = CollectionUtils.immutableRemove(map, "x");

        assertEquals(Arrays.asList("c", "b", "a"), Arrays.asList(unchanged.keySet().toArray()));
    }
}
