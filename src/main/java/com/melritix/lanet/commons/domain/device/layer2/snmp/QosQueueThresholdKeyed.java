/*
 * Exposes the interface, threshold, queue and direction numbers that key a row.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public interface QosQueueThresholdKeyed {
    public int getIfIndex();
    public int getThresholdNumber();
    public int getQueueNumber();
    public int getDirection();
}
