/*
 * Tests how the deduplication map treats flow keys that share a five-tuple but differ slightly in
 * timing: a key close enough to a stored one resolves to that stored key instead of adding a new
 * entry. One case compares durations at equal insertion times, the other compares insertion times
 * when neither key has a duration.
 */
package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import org.junit.jupiter.api.Test;

class FlowDeduplicatorKeyEntryMapTest {

    @Test
    void keysWithTheSameInsertionTimeAndCloseDurationsAreMerged() throws Exception {
        FlowFiveTuple tuple = new FlowFiveTuple(IpAddress.parse("10.0.0.1"), IpAddress.parse("10.0.0.2"), 50000, 443, StandardIpProtocol.TCP);
        FlowDeduplicatorKey stored = new FlowDeduplicatorKey(tuple, 10_000L, 2_000L);
        // Same tuple and insertion time 10000 as the stored key; only the duration differs, by
        // 2300 - 2000 = 300.
        FlowDeduplicatorKey incoming = new FlowDeduplicatorKey(tuple, 10_000L, 2_300L);
        FlexDataEntry first = new FlexDataEntryImpl((FlexDataRecord) null);
        FlexDataEntry second = new FlexDataEntryImpl((FlexDataRecord) null);

        FlowDeduplicatorKeyEntryMap<FlexDataEntry> map = new FlowDeduplicatorKeyEntryMap<>();
        map.put(stored, first);
        // Putting the close key must update the existing entry rather than add one: the map keeps
        // the first key object, holds a single entry and returns the second value.
        map.put(incoming, second);

        assertSame(stored, map.getMatchingKey(incoming));
        assertEquals(1, map.size());
        assertSame(second, map.get(incoming));
    }

    @Test
    void keysWithoutDurationAndCloseInsertionTimesAreMerged() throws Exception {
        FlowFiveTuple tuple = new FlowFiveTuple(IpAddress.parse("10.0.0.1"), IpAddress.parse("10.0.0.2"), 50000, 443, StandardIpProtocol.TCP);
        // A null duration leaves insertion time to decide the match; the two keys are 12000 -
        // 10000 = 2000 apart.
        FlowDeduplicatorKey stored = new FlowDeduplicatorKey(tuple, 10_000L, null);
        FlowDeduplicatorKey incoming = new FlowDeduplicatorKey(tuple, 12_000L, null);

        FlowDeduplicatorKeyEntryMap<FlexDataEntry> map = new FlowDeduplicatorKeyEntryMap<>();
        map.put(stored, new FlexDataEntryImpl((FlexDataRecord) null));

        assertSame(stored, map.getMatchingKey(incoming));
    }
}
