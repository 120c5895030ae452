/*
 * The same dropped-packet sample as CsqIfStatsTableEntry plus the uptime at which it was read, so
 * two samples of one key can be compared against elapsed time: 500 drops at uptime 1000 and 800 at
 * 3000 mean 300 drops over 2000 units.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CsqIfStatsTableEntryWithTime implements QosQueueThresholdKeyed {

    private final int ifIndex;
    private final int thresholdNumber;
    private final int queueNumber;
    private final int direction;
    private final long dropPackets;
    private final long upTime;

    /**
     * Argument order matches CsqIfStatsTableEntry, with upTime appended last.
     */
    public CsqIfStatsTableEntryWithTime(int ifIndex, int thresholdNumber, int queueNumber, int direction, long dropPackets, long upTime) {
        this.ifIndex = ifIndex;
        this.thresholdNumber = thresholdNumber;
        this.queueNumber = queueNumber;
        this.direction = direction;
        this.dropPackets = dropPackets;
        this.upTime = upTime;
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

    public long getUpTime() {
        return upTime;
    }

    @Override
    public String toString() {
        return "CsqIfStatsTableEntryWithTime [ifIndex=" + ifIndex + ", thresholdNumber=" + thresholdNumber + ", queueNumber=" + queueNumber + ", direction="
                + direction + ", dropPackets=" + dropPackets + ", upTime=" + upTime + "]";
    }
}
