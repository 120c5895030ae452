/*
 * Maps a CoS value on one interface and direction to the queue and threshold that carry it,
 * exposing interface, direction, queue and threshold through the queue/threshold keyed contract,
 * the same keys used by the statistics entries here.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CsqIfCosToQueueTableEntry implements QosQueueThresholdKeyed {

    private final int ifIndex;
    private final int direction;
    private final int cosValue;
    private final int queueNumber;
    private final int thresholdNumber;

    /**
     * Order is interface, direction, CoS, queue, threshold; the stats entries take threshold
     * before queue, so check the order when building both from the same indexes.
     */
    public CsqIfCosToQueueTableEntry(int ifIndex, int direction, int cosValue, int queueNumber, int thresholdNumber) {
        this.ifIndex = ifIndex;
        this.direction = direction;
        this.cosValue = cosValue;
        this.queueNumber = queueNumber;
        this.thresholdNumber = thresholdNumber;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
    }

    @Override
    public int getDirection() {
        return direction;
    }

    public int getCosValue() {
        return cosValue;
    }

    @Override
    public int getQueueNumber() {
        return queueNumber;
    }

    @Override
    public int getThresholdNumber() {
        return thresholdNumber;
    }

    @Override
    public String toString() {
        return "CsqIfCosToQueueTableEntry [ifIndex=" + ifIndex + ", direction=" + direction + ", cosValue=" + cosValue + ", queueNumber=" + queueNumber
                + ", thresholdNumber=" + thresholdNumber + "]";
    }
}
