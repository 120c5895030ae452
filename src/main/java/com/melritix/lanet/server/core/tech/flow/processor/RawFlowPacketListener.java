/*
 * Receives whole batches of raw flow packets from a dispatcher.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;

public abstract interface RawFlowPacketListener
{
  public abstract void receivePackets(List<RawFlowPacket> paramList);
}
