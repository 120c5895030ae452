/*
 * Common contract for turning FlowStruct entries into encoded packet buffers, plus factories that
 * pick a builder for a flow version.
 */
package com.melritix.lanet.server.core.tech.flow.data.packetbuilder;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.util.List;

public interface PacketBuilder {

    void add(FlowStruct struct);

    void closeSet();

    List<ImmutableByteBuffer> getPackets();

    void clear();

    FlowVersion getFlowVersion();

    /**
     * Same as the three-argument factory with optimization turned off.
     */
    static PacketBuilder create(FlowVersion flowVersion, int sourceId) {
        return create(flowVersion, sourceId, false);
    }

    /**
     * NetFlow v9 and IPFIX each get a reordering builder or a plain one, depending on
     * optimizePackets. Any other version throws a RuntimeException.
     */
    static PacketBuilder create(FlowVersion flowVersion, int sourceId, boolean optimizePackets) {
        switch (flowVersion) {
            case NETFLOW_V9:
                return optimizePackets ? new OptimizingNF9PacketBuilder(sourceId) : new NF9PacketBuilder(sourceId);
            case IPFIX:
                return optimizePackets ? new OptimizingIpfixPacketBuilder(sourceId) : new IpfixPacketBuilder(sourceId);
            default:
                throw new RuntimeException("packet builder unavailable for flow version: " + flowVersion);
        }
    }
}
