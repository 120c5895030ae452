/*
 * Counters for received packets, receive-buffer drops and received records, where each add method
 * returns the updated total.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

public interface FlowCollectorStatsManager {

    long getReceivedPacketCount();

    long getDroppedPacketCount();

    long getReceiveBufferDroppedPacketCount();

    long getReceivedRecordCount();

    long addReceivedPacketCount(long value);

    long addReceiveBufferDroppedPacketCount(long value);

    long addReceivedRecordCount(long value);

}
