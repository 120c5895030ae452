/*
 * Adapts a PacketBuilder to the RawPacketBuilder contract. add, closeSet and clear go straight to
 * the wrapped builder. getPackets wraps each encoded buffer in a RawFlowPacket that carries the
 * band path, ports and timestamp fixed at construction.
 */
package com.melritix.lanet.server.core.tech.flow.data.packetbuilder;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * The delegate is mutable and nothing here is synchronized, so one instance must be used by one
 * thread at a time.
 */
@NotThreadSafe
class RawPacketBuilderImpl implements RawPacketBuilder {

    private final PacketBuilder builder;
    private final BandPath<String, ExporterId> bandPath;
    private final int destPort;
    private final int sourcePort;
    private final long packetTimeMillis;

    /**
     * The delegate comes from PacketBuilder.create, which throws for flow versions it does not
     * support.
     */
    public RawPacketBuilderImpl(
            FlowVersion flowVersion,
            BandPath<String, ExporterId> bandPath,
            int sourcePort,
            int destPort,
            int sourceId,
            long packetTimeMillis,
            boolean optimizePacket) {
        this(
                PacketBuilder.create(flowVersion, sourceId, optimizePacket),
                bandPath,
                sourcePort,
                destPort,
                packetTimeMillis);
    }

    /**
     * Accepts any ready-made builder. A null builder or bandPath is rejected at once, so
     * getPackets never works with a null.
     */
    public RawPacketBuilderImpl(
            PacketBuilder packetBuilder,
            BandPath<String, ExporterId> bandPath,
            int sourcePort,
            int destPort,
            long packetTimeMillis) {
        if (packetBuilder == null) {
            throw new IllegalArgumentException("packetBuilder is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        this.builder = packetBuilder;
        this.bandPath = bandPath;
        this.sourcePort = sourcePort;
        this.destPort = destPort;
        this.packetTimeMillis = packetTimeMillis;
    }

    @Override
    public void add(FlowStruct struct) {
        builder.add(struct);
    }

    @Override
    public void closeSet() {
        // What this does depends on the delegate; the optimizing NetFlow v9 builder throws
        // UnsupportedOperationException here.
        builder.closeSet();
    }

    @Override
    public List<RawFlowPacket> getPackets() {
        // Every packet returned by one call gets the same packetTimeMillis, sourcePort and
        // destPort. A builder with no packets gives an empty list.
        return builder.getPackets().stream()
                .map(packet -> new RawFlowPacket(bandPath, sourcePort, destPort, packetTimeMillis, packet))
                .collect(Collectors.toList());
    }

    @Override
    public void clear() {
        builder.clear();
    }
}
