/*
 * Checks the steps that lower and raise the max-repetitions value: decrementing 7 gives 5, and
 * incrementing never passes the given maximum.
 */
package com.melritix.lanet.server.core.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GetBulkMaxRepetitionsAdjustingStrategyUtilsTest {

    @Test
    void decrementingAConfiguredSevenGoesDown() {
        assertEquals(5, GetBulkMaxRepetitionsAdjustingStrategyUtils.getNextDecrementedValue(7));
    }

    @Test
    void incrementingStopsAtTheConfiguredMaximum() {
        // From 1 with a ceiling of 3 the result is the ceiling, and from 5 with a ceiling of 8 it
        // is exactly 8.
        assertEquals(3, GetBulkMaxRepetitionsAdjustingStrategyUtils.getNextIncrementedValue(1, 3));
        assertEquals(8, GetBulkMaxRepetitionsAdjustingStrategyUtils.getNextIncrementedValue(5, 8));
    }
}
