/*
 * Immutable four-int identity used to look up threshold objects in hash maps, so equals and
 * hashCode must cover the same four fields.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.commons.domain.device.layer2.snmp.QosQueueThresholdKeyed;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 *
 * This class serves as a key for QosQueueThreshold objects. It is
 * constructed with a tuple of (ifIndex, queueNumber, thresholdNumber,
 * direction) and provides equals() and hashCode() methods.
 *
 */
@Immutable
public class QosQueueThresholdKey implements QosQueueThresholdKeyed, Serializable {

    private final int ifIndex;
    private final int queueNumber;
    private final int thresholdNumber;
    private final int direction;

    public QosQueueThresholdKey(int ifIndex, int queueNumber, int thresholdNumber, int direction) {
        this.ifIndex = ifIndex;
        this.queueNumber = queueNumber;
        this.thresholdNumber = thresholdNumber;
        this.direction = direction;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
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
    public int getDirection() {
        return direction;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier hash that folds in direction, ifIndex, queueNumber and thresholdNumber
        // in that order. For ifIndex 1, queueNumber 2, thresholdNumber 3 and direction 1, the
        // steps give 32, 993 and 30785, and finally 954338.
        final int prime = 31;
        int result = 1;
        result = prime * result + direction;
        result = prime * result + ifIndex;
        result = prime * result + queueNumber;
        result = prime * result + thresholdNumber;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires exactly the same class, so a subclass instance never equals a key, and neither
        // does a QosQueueThreshold even though it also implements QosQueueThresholdKeyed.
        if (getClass() != obj.getClass())
            return false;
        QosQueueThresholdKey other = (QosQueueThresholdKey) obj;
        if (direction != other.direction)
            return false;
        if (ifIndex != other.ifIndex)
            return false;
        if (queueNumber != other.queueNumber)
            return false;
        if (thresholdNumber != other.thresholdNumber)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "QosQueueThresholdKey [ifIndex=" + ifIndex + ", queueNumber=" + queueNumber + ", thresholdNumber=" + thresholdNumber + ", direction=" + direction + "]";
    }
}
