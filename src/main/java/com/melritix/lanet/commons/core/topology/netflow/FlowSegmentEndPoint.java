package com.melritix.lanet.commons.core.topology.netflow;

import java.io.Serializable;

/**
 * Represents a flow segment endpoint, an endpoint of one segment of a flow's path through the network topology.
 *
 * @param <T> The type of the topology vertex that this flow segment endpoint represents, usually either a device or interface, but it could be some
 *             other kind of object.
 */
public interface FlowSegmentEndPoint<T> extends Serializable {

    /**
     * @return The topology vertex associated with this flow segment endpoint
     */
    public T getTopologyVertex();

    /**
     * @return The label for this flow segment endpoint
     */
    public String getLabel();
}
