/*
 * Checks how an NBAR id packs an engine id into the top byte above a 24-bit selector id.
 */
package com.melritix.lanet.commons.nbar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NbarUtilsTest {

    @Test
    void engineIdIsTheTopByteAboveTheSelectorId() {
        // 3 << 24 is 50331648, and adding 53 gives 50331701.
        assertEquals(50331701L, NbarUtils.getNbarIdLong(3, 53));
        assertEquals(0x0DFFFFFFL, NbarUtils.getNbarIdLong(13, 0xFFFFFF));
    }
}
