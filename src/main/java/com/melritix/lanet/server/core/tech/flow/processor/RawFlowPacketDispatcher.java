/*
 * Fans each batch of raw flow packets out to every registered listener, passing the same list
 * object to each.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RawFlowPacketDispatcher implements Consumer<List<RawFlowPacket>> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Copy-on-write iteration works on a snapshot, so listeners added or removed during dispatch
     * only affect later batches.
     */
    private final List<RawFlowPacketListener> listeners = new CopyOnWriteArrayList<>();
    
    public RawFlowPacketDispatcher() {}
    
    @Override
    public void accept(List<RawFlowPacket> packets)
    {
        for (RawFlowPacketListener listener : listeners) {
            try {
                listener.receivePackets(packets);
            }
            catch (Exception e) {
                LOGGER.error("exception in listener", e);
            }
        }
    }
    
    public void addRawFlowPacketListener(RawFlowPacketListener listener)
    {
        ValidationUtils.checkNull(listener);
        // Nothing stops the same listener being added twice; it would then receive each batch
        // twice.
        listeners.add(listener);
    }
    
    public void removeRawFlowPacketListener(RawFlowPacketListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.remove(listener);
    }
}
