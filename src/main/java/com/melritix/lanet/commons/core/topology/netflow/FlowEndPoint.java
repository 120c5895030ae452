package com.melritix.lanet.commons.core.topology.netflow;

import java.util.Set;
import java.util.UUID;

/**
 * Represents a flow endpoint (represents either the end (i.e. source/destination device/interface) or an intermediate device along the path)
 * of a flow .
 *
 * @param <T> The type of the topology vertex that this flow end point represents, usually either a device or interface, but it could be some
 *             other kind of object.
 */
public interface FlowEndPoint<T> extends FlowSegmentEndPoint<T> {

    /**
     * Returns the topology vertex endpoints associated with this flow endpoint.
     *
     * @return the flow endpoint and the connected to endpoint.
     */
    public FlowEndPointSegmentEndPoints<T> getEndPoints();

    /**
     * @return The flow endpoint, i.e. the endpoint which matches the topology vertex associated with this object.
     *
     * NOTE: this method is for convenience and is equivalent to calling getEndPoints().getFlowEndPoint()
     */
    public FlowSegmentEndPoint<T> getThisFlowSegmentEndPoint();

    /**
     * @return The endpoint this endpoint is connected to, this is the endpoint which is not the flow endpoint.
     *
     * NOTE: this method is for convenience and is equivalent to calling getEndPoints().getConnectedToEndPoint()
     */
    public FlowSegmentEndPoint<?> getConnectedToSegmentEndPoint();

    /**
     * @return the set of IDs of the flows that terminate at this end point
     */
    public Set<UUID> getFlowIds();

    /**
     * @return the set of IDs of the flows relevant to this end point
     */
    public Set<UUID> getRelatedFlowIds();

    /**
     * Returns the tool tip text that should be displayed for this flow end point.
     * This method never returns null; instead, it returns the empty string
     * if no tool tip should be displayed.
     *
     * @return the tool tip text for this flow end point
     */
    public String getTooltipText();
}
