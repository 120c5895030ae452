/*
 * Immutable value holding a flow packet's source and destination ports with its payload. The
 * constructor rejects ports outside 0 to 65535 and a null payload, and equality and hashing cover
 * all three fields.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;

import net.jcip.annotations.Immutable;

@Immutable
public final class FlowMessage {

  private final int sourcePort;
  private final int destPort;
  private final ImmutableByteBuffer packetData;

  public FlowMessage(int sourcePort, int destPort, ImmutableByteBuffer packetData) {
    // Masking off the low 16 bits leaves nonzero bits for any value outside 0 to 65535: 65536
    // leaves 0x10000, and -1 leaves its sign bits.
    if ((sourcePort & ~0xFFFF) != 0) {
      throw new IllegalArgumentException("sourcePort out of range: " + sourcePort);
    }
    if ((destPort & ~0xFFFF) != 0) {
      throw new IllegalArgumentException("destPort out of range: " + destPort);
    }
    if (packetData == null) {
      throw new IllegalArgumentException("packetData is null");
    }
    this.sourcePort = sourcePort;
    this.destPort = destPort;
    this.packetData = packetData;
  }

  public int getSourcePort() {
    return sourcePort;
  }

  public int getDestPort() {
    return destPort;
  }

  public ImmutableByteBuffer getPacketData() {
    return packetData;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FlowMessage)) { return false; }
    FlowMessage fm = (FlowMessage) o;
    return sourcePort == fm.sourcePort &&
            destPort == fm.destPort &&
            packetData.equals(fm.packetData);
  }

  @Override
  public int hashCode() {
    // With XOR, equal ports cancel, so ports 80 and 80 contribute 0, and swapped ports give the
    // same hash.
    return sourcePort ^ destPort ^ packetData.hashCode();
  }

  @Override
  public String toString() {
    return "FlowMessage[sourcePort=" + sourcePort + ",destPort=" + destPort + ",packetData=" + packetData + "]";
  }

}
