package com.melritix.lanet.commons.poller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataUtilTest {

    @Test
    void wrappedCounterDeltaCountsTheFullCounterRange() {
        assertEquals(11L, DataUtil.getDelta32WithWrap(5L, 4294967290L));
        // sysUpTime in ms wraps after 2^32 ticks of 10 ms: 42949672950 -> 0 is one tick.
        assertEquals(10L, DataUtil.getIfTimeDelta32(0L, 42949672950L));
    }
}
