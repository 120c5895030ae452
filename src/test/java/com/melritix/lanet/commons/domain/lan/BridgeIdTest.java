/*
 * Checks that bridge ids with equal MAC addresses compare by priority, including 32768, whose top
 * bit is set in a 16-bit field.
 */
package com.melritix.lanet.commons.domain.lan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BridgeIdTest {

    @Test
    void priorityWithTheHighBitSetSortsAfterALowerPriority() {
        // 32768 is 0x8000; read as a signed 16-bit value it would be negative, yet it must still
        // sort after 4096.
        BridgeId priority32768 = new BridgeId(32768, 0x001122334455L);
        BridgeId priority4096 = new BridgeId(4096, 0x001122334455L);

        assertTrue(priority32768.compareTo(priority4096) > 0);
        assertTrue(priority4096.compareTo(priority32768) < 0);
    }
}
