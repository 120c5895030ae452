/*
 * Carries one per-port QoS packet counter with an identifier and its sample time, and fits the
 * queue/threshold keyed contract while having no queue, threshold or direction of its own.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CportQosCosDscpTableEntry implements QosQueueThresholdKeyed {

    private final int ifIndex;
    private final long packetCount;
    private final long systemUpTime;
    private final int identifier;

    /**
     * Argument order differs from field order: identifier comes second, and timeInMillis is stored
     * as systemUpTime.
     */
    public CportQosCosDscpTableEntry(int ifIndex, int identifier, long packetCount, long timeInMillis) {
        this.ifIndex = ifIndex;
        this.identifier = identifier;
        this.packetCount = packetCount;
        this.systemUpTime = timeInMillis;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
    }

    @Override
    public int getThresholdNumber() {
        // A fixed -1 whatever the constructor got, as are queue number and direction below, so
        // code keyed on these groups every such entry under -1.
        return -1;
    }

    @Override
    public int getQueueNumber() {
        return -1;
    }

    @Override
    public int getDirection() {
        return -1;
    }

    public int getIdentifier() {
        return identifier;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public long getSystemUpTime() {
        return systemUpTime;
    }

    @Override
    public String toString() {
        return "CportQosQueueStatsEntry [ifIndex=" + ifIndex + ", packets=" + packetCount + "]";
    }
}
