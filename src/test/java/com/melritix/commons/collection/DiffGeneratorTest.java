/*
 * Checks the entries DiffGenerator produces between two lists, rendered as TYPE:element strings so
 * that a whole diff compares as one list.
 */
package com.melritix.commons.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DiffGeneratorTest {

    private static List<String> describe(List<DiffGenerator.DiffEntry<String>> diff) {
        return diff.stream().map(entry -> entry.getType() + ":" + entry.getElement()).collect(Collectors.toList());
    }

    @Test
    void removingElementsYieldsOnlyRemovals() {
        DiffGenerator<String> generator = DiffGenerator.getListDiffGenerator(Arrays.asList("a", "b", "c", "d"), Arrays.asList("a", "c"));
        // "a" and "c" keep their relative order, so only "b" and "d" are reported, in the old
        // list's order.
        assertEquals(Arrays.asList("REMOVE:b", "REMOVE:d"), describe(generator.diff()));
    }

    @Test
    void reorderingYieldsAnAddition() {
        DiffGenerator<String> generator = DiffGenerator.getListDiffGenerator(Arrays.asList("a", "b"), Arrays.asList("b", "a"));
        // Swapping two elements is reported as removing "a" and adding it again after "b", with
        // "b" left in place.
        assertEquals(Arrays.asList("REMOVE:a", "ADD:a"), describe(generator.diff()));
    }
}
