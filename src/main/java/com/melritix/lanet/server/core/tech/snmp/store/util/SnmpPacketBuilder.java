/*
 * Supplies synthetic SNMP packets: templates once, then one batch per polling iteration, added to
 * the caller's list.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;

public interface SnmpPacketBuilder {
    void createTemplatePackets(List<RawFlowPacket> packets);
    void createNextPackets(List<RawFlowPacket> packets);

}
