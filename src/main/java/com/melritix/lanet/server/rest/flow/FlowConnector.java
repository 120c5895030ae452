package com.melritix.lanet.server.rest.flow;

/**
 * Describes a device connection for which reports will be run.
 * @param <T> the type of the wrapped connector
 */
public interface FlowConnector<T>
{
    /**
     * Returns the wrapped connection object.
     */
    T getConnector();
    /**
     * Identifier of this connection.
     */
    String getId();
}
