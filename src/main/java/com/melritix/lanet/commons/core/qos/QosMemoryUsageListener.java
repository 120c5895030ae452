package com.melritix.lanet.commons.core.qos;

/**
 * A listener interface for clients to receive notice of QoS device memory utilization data
 * associated with a QoS query. Any client wishing
 * to receive data from a device memory utilization query must implement this interface.
 *
 */
public interface QosMemoryUsageListener extends QosListener {

   /**
     * The callback method for all clients implementing this interface. Each client who has
     * submitted a query to the QosQueryEngine to run a device memory utilization query will
     * receive a method callback when data is received by the engine.
     *
     * @param qosQueryEvent The event data for the device memory utilization that will be returned
     * to all registered listeners via this method.
     */
    void memoryUsageChanged(QosQueryEvent qosQueryEvent);
}
