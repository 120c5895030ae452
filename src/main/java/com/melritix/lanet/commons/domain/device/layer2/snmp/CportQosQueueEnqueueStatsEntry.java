/*
 * Records an enqueued-packet counter for one interface, queue and threshold together with its
 * sample time, exposed through the queue/threshold keyed contract.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CportQosQueueEnqueueStatsEntry implements QosQueueThresholdKeyed {

    private final int ifIndex;
    private final int thresholdNumber;
    private final int queueId;
    private final long packetCount;
    private final long systemUpTime;

    /**
     * The queueNumber argument is kept in the queueId field, and timeInMillis becomes
     * systemUpTime.
     */
    public CportQosQueueEnqueueStatsEntry(int ifIndex, int thresholdNumber, int queueNumber, long packetCount, long timeInMillis) {
        this.ifIndex = ifIndex;
        this.thresholdNumber = thresholdNumber;
        this.queueId = queueNumber;
        this.packetCount = packetCount;
        this.systemUpTime = timeInMillis;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
    }

    @Override
    public int getThresholdNumber() {
        return thresholdNumber;
    }

    @Override
    public int getQueueNumber() {
        return queueId;
    }

    @Override
    public int getDirection() {
        // Direction is not part of this row, so this always reports 0, unlike the -1 of
        // CportQosCosDscpTableEntry; code keyed on direction puts the two types in different
        // groups.
        return 0;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public long getSystemUpTime() {
        return systemUpTime;
    }

    @Override
    public String toString() {
        return "CportQosQueueStatsEntry [ifIndex=" + ifIndex +
                ", thresholdNumber=" + thresholdNumber +
                ", queueNumber=" + queueId +
                ", packets=" + packetCount +
                "]";
    }
}
