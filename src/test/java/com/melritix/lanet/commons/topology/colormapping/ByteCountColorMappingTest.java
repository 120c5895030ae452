/*
 * Checks that a byte-count colour mapping compares long counts against its int range set without
 * truncating them.
 */
package com.melritix.lanet.commons.topology.colormapping;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.IntRangeSet;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ByteCountColorMappingTest {

    @Test
    void aCountBeyondTheIntRangeDoesNotMatchASmallRange() {
        IntRangeSet upTo1000 = new IntRangeSet();
        upTo1000.addRange(0, 1000);
        ByteCountColorMapping mapping = new ByteCountColorMapping(upTo1000, Color.BLUE);

        // 500 lies inside 0 to 1000, so this count matches.
        assertTrue(mapping.matches(500L));
        // 4 GiB + 500 bytes wraps to 500 when cast to int
        assertFalse(mapping.matches(4_294_967_796L));
    }
}
