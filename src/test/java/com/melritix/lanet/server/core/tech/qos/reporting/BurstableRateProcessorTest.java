/*
 * Feeds BurstableRateProcessor.BurstableRateAggregate three samples through aggregate32 only and
 * checks one inbound rate against the kbps the byte deltas imply. The same byte counts go in for
 * both directions.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;

import org.junit.jupiter.api.Test;

class BurstableRateProcessorTest {

    /**
     * A sample whose two time values are both the given time.
     */
    private static BytesMillisecondsStat sample(long bytes, long time) {
        return new BytesMillisecondsStat(bytes, time, time);
    }

    /** A device polled with 32-bit counters only still gets its bin rate. */
    @Test
    void binFromThirtyTwoBitCountersOnly() {
        // An aggregate for interface Gi0/1 on one device, with the constants shown and an empty
        // invalid-speed threshold setting.
        BurstableRateProcessor.BurstableRateAggregate aggregate = new BurstableRateProcessor.BurstableRateAggregate(
                new DeviceSerial("FTX1234"), "Gi0/1", 1_000_000L, 4, 60_000, 95, true, true, true,
                InvalidIfSpeedThresholdSettings.getEmptyInstance());

        // The first sample has zero bytes at 1,000,000, which is the baseline for the deltas that
        // follow.
        aggregate.aggregate32(1_000_000L, sample(0L, 1_000_000L), sample(0L, 1_000_000L));
        // 3,750,000 bytes in 30 s is 1,000 kbps in each direction.
        aggregate.aggregate32(1_030_000L, sample(3_750_000L, 1_030_000L), sample(3_750_000L, 1_030_000L));
        // The third sample adds 3,875,000 bytes over 31,000 ms. That is 3,875,000 × 8 / 31 =
        // 1,000,000 bits per second, so again 1,000 kbps.
        aggregate.aggregate32(1_061_000L, sample(7_625_000L, 1_061_000L), sample(7_625_000L, 1_061_000L));

        // Index 2 of the inbound rates from getInRates(99) must be 1000 within 0.01.
        assertEquals(1000f, aggregate.getInRates(99)[2], 0.01f);
    }
}
