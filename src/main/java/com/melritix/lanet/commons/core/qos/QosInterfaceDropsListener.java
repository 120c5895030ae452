package com.melritix.lanet.commons.core.qos;

/**
 * A listener interface for clients to receive notice of QoS device interface drops associated
 * with a QoS query. Any client wishing
 * to receive data from a device interface drops query must implement this interface.
 *
 */
public interface QosInterfaceDropsListener extends QosListener {

   /**
     * The callback method for all clients implementing this interface. Each client who has
     * submitted a query to the QosQueryEngine to run a device interface drops query will
     * receive a method callback when data is received by the engine.
     *
     * @param qosQueryEvent The event data for the device interface drops that will be returned
     * to all registered listeners via this method.
     */
    void interfaceDropsChanged(QosQueryEvent qosQueryEvent);
}
