/*
 * Checks that TimeRange treats its end as exclusive for overlap and intersection, and that it
 * rejects an end before its start.
 */
package com.melritix.commons.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeRangeTest {

    @Test
    void rangesAreHalfOpen() {
        TimeRange range = new TimeRange(0, 500);
        assertTrue(range.overlaps(499, 600));
        // [500, 600) starts exactly at the end 500, so the two ranges share nothing.
        assertFalse(range.overlaps(500, 600));
        assertEquals(new TimeRange(100, 500), range.intersect(100, 800));
        assertThrows(IllegalArgumentException.class, () -> new TimeRange(10, 5));
    }
}
