/*
 * Checks UnsignedLongStringer's text conversion at the ends of the unsigned 64-bit range and on
 * bad input.
 */
package com.melritix.commons.text.stringers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedLong;

import org.junit.jupiter.api.Test;

class UnsignedLongStringerTest {

    private final UnsignedLongStringer stringer = new UnsignedLongStringer();

    @Test
    void theFullUnsignedRangeRoundTrips() throws ConversionException {
        // 2^64 − 1 has all 64 bits set, and as a signed long that bit pattern is −1.
        UnsignedLong max = stringer.fromString("18446744073709551615");
        assertEquals(-1L, max.getUnsignedValue());
        assertEquals("18446744073709551615", stringer.toString(max));
    }

    @Test
    void negativeOverflowingAndMalformedValuesAreRejected() {
        assertThrows(ConversionException.class, () -> stringer.fromString("-1"));
        // 2^64 is one more than the largest value and does not fit in 64 bits.
        assertThrows(ConversionException.class, () -> stringer.fromString("18446744073709551616"));
        // One non-digit character makes the whole value fail.
        assertThrows(ConversionException.class, () -> stringer.fromString("12a"));
    }
}
