/*
 * Checks that IntRangeSet hashes like any other set holding the same integers.
 */
package com.melritix.commons.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IntRangeSetTest {

    @Test
    void hashCodeOfTheWholePortRangeMatchesAHashSet() {
        IntRangeSet ports = new IntRangeSet();
        ports.addRange(0, 65535);
        Set<Integer> expected = new HashSet<>();
        for (int port = 0; port <= 65535; port++) {
            expected.add(port);
        }

        // A set's hash is the sum of its elements' hashes: 0 through 65535 sum to 2147450880, just
        // under Integer.MAX_VALUE.
        assertEquals(expected.hashCode(), ports.hashCode());
    }
}
