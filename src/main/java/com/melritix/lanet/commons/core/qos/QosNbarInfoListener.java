package com.melritix.lanet.commons.core.qos;

/**
 * A listener interface for clients to receive notice of QoS traffic associated with a QoS query.
 * Any client wishing to receive data from a QoS query must implement this interface.
 *
 */
public interface QosNbarInfoListener extends QosListener {

    /**
     * The callback method for all clients implementing this interface. Each client who has
     * submitted a query to the QosQueryEngine to run a QoS inbound or outbound traffic query will
     * receive a method callback when data is received by the engine.
     *
     * @param qosQueryEvent The event data for the QoS data that will be returned to all registered
     * listeners via this method. After receiving the data in the event, the inbound and outbound
     * traffic data can be retrieved by calling {@link QosQueryEvent#getInboundData()} or
     * {@link QosQueryEvent#getOutboundData()}, depending on the type of data received.
     */
    void nbarInfoChanged(QosQueryEvent qosQueryEvent);
}
