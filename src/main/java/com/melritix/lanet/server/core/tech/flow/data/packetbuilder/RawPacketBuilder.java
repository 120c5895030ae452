/*
 * Contract for a builder that yields RawFlowPacket objects instead of bare buffers; both factories
 * return a RawPacketBuilderImpl.
 */
package com.melritix.lanet.server.core.tech.flow.data.packetbuilder;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;

public interface RawPacketBuilder {

    void add(FlowStruct struct);

    void closeSet();

    List<RawFlowPacket> getPackets();

    void clear();

    /**
     * Builds without packet optimization, the same as the seven-argument factory with
     * optimizePackets false.
     */
    static RawPacketBuilder create(
            FlowVersion flowVersion,
            BandPath<String, ExporterId> bandPath,
            int sourcePort,
            int destPort,
            int sourceId,
            long packetTimeMillis) {
        return new RawPacketBuilderImpl(
                flowVersion,
                bandPath,
                sourcePort,
                destPort,
                sourceId,
                packetTimeMillis,
                false);
    }

    /**
     * optimizePackets is passed through to PacketBuilder.create, which picks the reordering
     * builder when it is true. bandPath, both ports and packetTimeMillis are stamped on every
     * packet the builder returns.
     */
    static RawPacketBuilder create(
            FlowVersion flowVersion,
            BandPath<String, ExporterId> bandPath,
            int sourcePort,
            int destPort,
            int sourceId,
            long packetTimeMillis,
            boolean optimizePackets) {
        return new RawPacketBuilderImpl(
                flowVersion,
                bandPath,
                sourcePort,
                destPort,
                sourceId,
                packetTimeMillis,
                optimizePackets);
    }
}
