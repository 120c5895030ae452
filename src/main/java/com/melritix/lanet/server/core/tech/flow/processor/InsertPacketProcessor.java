/*
 * Pipeline stage that stores each received packet batch in the flow store, passing along the
 * exporter error handler.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;
import java.util.function.Consumer;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public final class InsertPacketProcessor implements Consumer<List<RawFlowPacket>> {
    private final FlowStore flowStore;
    private final ExporterPacketErrorHandler exporterPacketErrorHandler;

    public InsertPacketProcessor(FlowStore flowStore,
                                 ExporterPacketErrorHandler exporterPacketErrorHandler) {
        checkNull(flowStore);
        checkNull(exporterPacketErrorHandler);
        this.flowStore = flowStore;
        this.exporterPacketErrorHandler = exporterPacketErrorHandler;
    }

    /**
     * Any exception from the store, checked or not, is rethrown as a RuntimeException with an
     * empty message and the original as cause, since Consumer.accept cannot declare checked
     * exceptions.
     */
    @Override
    public void accept(List<RawFlowPacket> packets) {
        try {
            flowStore.insertPackets(packets, exporterPacketErrorHandler);
        } catch (Exception e) {
            throw new RuntimeException("", e);
        }
    }
}
