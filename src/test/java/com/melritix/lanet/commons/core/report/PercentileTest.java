/*
 * Checks that both ways of asking for the 100th percentile return the largest of unsorted values:
 * the percentile set in the constructor, and the percentile passed with a comparator. So callers
 * need not sort the input first.
 */
package com.melritix.lanet.commons.core.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class PercentileTest {

    @Test
    void hundredthPercentileOfUnsortedValuesIsTheLargest() {
        assertEquals(Integer.valueOf(5), new Percentile(100).evaluate(new Integer[] { 5, 1, 3 }));
        assertEquals(Integer.valueOf(5), new Percentile().evaluate(new Integer[] { 5, 1, 3 }, Comparator.<Integer>naturalOrder(), 100));
    }
}
