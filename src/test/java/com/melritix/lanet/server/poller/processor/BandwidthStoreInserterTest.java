/*
 * Sends two bandwidth events through a BandwidthStoreInserter whose store fails the first insert.
 * For each packet stored after that, the store records the unsigned 16-bit value at byte 16. The
 * checks require that the second insert stored two packets and that the first was a template set,
 * so the template whose insert failed was sent again.
 */
package com.melritix.lanet.server.poller.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Bandwidth events written to a store whose first insert fails.
 */
class BandwidthStoreInserterTest {

    @Test
    void templateIsSentAgainAfterItsInsertFailed() {
        // IPFIX set id of each stored packet, read after the 16-byte message header: 2 is a
        // template set, a data set carries its template's id.
        List<Integer> storedSetIds = new ArrayList<>();
        // A one-element array lets the lambda change the flag; the first insert throws and clears
        // it, and every later insert succeeds.
        boolean[] storeDown = {true};
        FlowStore store = (FlowStore) Proxy.newProxyInstance(FlowStore.class.getClassLoader(), new Class<?>[] {FlowStore.class},
                (proxy, method, args) -> {
                    // Any call other than insertPackets fails loudly rather than returning a
                    // default.
                    if (!method.getName().equals("insertPackets")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    if (storeDown[0]) {
                        storeDown[0] = false;
                        throw new FlowStoreException("store unavailable");
                    }
                    for (Object packet : (List<?>) args[0]) {
                        storedSetIds.add(((RawFlowPacket) packet).getPacketData().getUnsignedShort(16));
                    }
                    return null;
                });

        BandwidthStoreInserter inserter = new BandwidthStoreInserter(store);
        DeviceSerial deviceSerial = new DeviceSerial("Device");
        // The same record list is reused for both events, at times 1000 and 2000.
        List<PollerBandwidthRecord> records = Collections.singletonList(new PollerBandwidthRecord(1, 1000f, 2000f));
        inserter.pollerBandwidthEvent(new PollerBandwidthEvent(1000L, deviceSerial, records));
        inserter.pollerBandwidthEvent(new PollerBandwidthEvent(2000L, deviceSerial, records));

        // The first event's packets were refused, so both entries come from the second insert.
        assertEquals(2, storedSetIds.size());
        // The second expected value is taken from the list itself, so this pins only the leading
        // template set id 2 and, with the size check, the count.
        assertEquals(Arrays.asList(2, storedSetIds.get(1)), storedSetIds);
    }
}
