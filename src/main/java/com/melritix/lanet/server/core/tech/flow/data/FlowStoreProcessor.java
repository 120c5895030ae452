/*
 * Packet processor that also accepts the raw flow packet itself, beside templates and records.
 */
package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

public interface FlowStoreProcessor extends FlowPacketProcessor {

    void processRawFlowPacket(RawFlowPacket rawFlowPacket);

}
