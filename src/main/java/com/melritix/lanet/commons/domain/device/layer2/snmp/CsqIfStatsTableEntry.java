/*
 * Holds the dropped-packet count for one interface, threshold, queue and direction through the
 * queue/threshold keyed contract; it has no timestamp, which CsqIfStatsTableEntryWithTime adds.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CsqIfStatsTableEntry implements QosQueueThresholdKeyed {

    private final int ifIndex;
    private final int thresholdNumber;
    private final int queueNumber;
    private final int direction;
    private final long dropPackets;

    /**
     * Threshold comes before queue here, the reverse of CsqIfCosToQueueTableEntry, and no value is
     * checked, so counters are stored exactly as passed.
     */
    public CsqIfStatsTableEntry(int ifIndex, int thresholdNumber, int queueNumber, int direction, long dropPackets) {
        this.ifIndex = ifIndex;
        this.thresholdNumber = thresholdNumber;
        this.queueNumber = queueNumber;
        this.direction = direction;
        this.dropPackets = dropPackets;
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
        return queueNumber;
    }

    @Override
    public int getDirection() {
        return direction;
    }

    public long getDropPackets() {
        return dropPackets;
    }

    @Override
    public String toString() {
        return "CsqIfStatsTableEntry [ifIndex=" + ifIndex + ", thresholdNumber=" + thresholdNumber + ", queueNumber=" + queueNumber + ", direction=" + direction
                + ", dropPackets=" + dropPackets + "]";
    }
}
