package com.melritix.lanet.commons.core.qos;

/**
 * An interface for receiving notifications about changes in QoS CPU usage data.
 */
public interface QosCpuUsageListener extends QosListener {

    /**
     * This method is invoked when QoS CPU usage data changes are detected.
     *
     * @param event the event carrying the CPU usage data
     */
    void cpuUsageChanged(QosQueryEvent event);
}
