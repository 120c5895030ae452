/*
 * Wraps a flow store whose insertPackets always throws, and checks that the wrapper's
 * insertPackets lets FlowStoreException out to the caller. The wrapper is closed in finally
 * whatever the outcome.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

class InsertTimestampingFlowStoreTest {

    @Test
    void insertFailureOfTheWrappedStoreReachesTheCaller() {
        // The wrapped store fails every insert (a full disk, say); every other call does nothing.
        FlowStore failingStore = (FlowStore) Proxy.newProxyInstance(FlowStore.class.getClassLoader(),
                new Class<?>[] {FlowStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("insertPackets")) {
                        throw new FlowStoreException("insert failed");
                    }
                    return null;
                });
        InsertTimestampingFlowStore store = new InsertTimestampingFlowStore(failingStore);
        // A single packet under the root path for an exporter with a four-byte id; the wrapped
        // store throws whatever the packet holds.
        RawFlowPacket packet = new RawFlowPacket(new BandPath<>(Path.root(), new ExporterId(new byte[] {10, 0, 0, 1})), 0, 0, 0L, new byte[] {0, 9});
        try {
            // null is passed as the second argument, and the wrapped store's failure must still
            // surface as FlowStoreException.
            assertThrows(FlowStoreException.class, () -> store.insertPackets(List.of(packet), null));
        } finally {
            store.close();
        }
    }
}
