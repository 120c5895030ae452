/*
 * Accepts received packets, blocking when full, and can be closed.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.lanet.server.core.tech.flow.collector.Packet;

public abstract interface ReceivedPacketProcessor
{
  public abstract void receivePacketBlockIfFull(Packet paramPacket);
  
  public abstract void close();
}
