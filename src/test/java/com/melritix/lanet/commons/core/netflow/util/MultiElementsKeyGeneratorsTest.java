/*
 * Checks that the priority best-match key generator, given five key elements, yields 31 distinct
 * keys.
 */
package com.melritix.lanet.commons.core.netflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MultiElementsKeyGeneratorsTest {

    @Test
    void bestMatchKeysOfFiveElementsCoverEveryWildcardCombination() {
        // Collecting into a set means a repeated key would lower the count below 31.
        Iterator<List<String>> keys = MultiElementsKeyGenerators.<String>getPriorityBestMatchKeyGenerator()
                .getKeyIterator(Arrays.asList("a", "b", "c", "d", "e"));
        Set<List<String>> seen = new HashSet<>();
        while (keys.hasNext()) {
            seen.add(keys.next());
        }

        // 2^5 - 1: every subset of wildcards except all five.
        assertEquals(31, seen.size());
    }
}
