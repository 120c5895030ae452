package com.melritix.commons.lang;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UnsignedIntegerRangeTest {

    /**
     * The range from MIN_VALUE to MAX_VALUE covers every unsigned 32-bit value.
     */
    @Test
    void fullRangeContainsLargestUnsignedValue() {
        UnsignedIntegerRange range = new UnsignedIntegerRange(UnsignedIntegerRange.MIN_VALUE, UnsignedIntegerRange.MAX_VALUE);

        assertTrue(range.contains(new UnsignedInteger((int) 4294967295L)));
    }
}
