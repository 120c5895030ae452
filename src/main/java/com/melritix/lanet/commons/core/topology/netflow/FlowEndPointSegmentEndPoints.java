package com.melritix.lanet.commons.core.topology.netflow;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * Represents the topology vertex endpoints of a flow endpoint.
 */
public class FlowEndPointSegmentEndPoints<T> {

    private final FlowSegmentEndPoint<T> flowEndPoint;
    private final FlowSegmentEndPoint<?> connectedToEndPoint;

    private volatile int hashCode = 0;

    /**
     * Creates a new FlowEndPointSegmentEndPoints with the specified details.
     *
     * @param flowEndPoint The flow end point
     * @param connectedToEndPoint The connected to end point, this is the endpoint which is not the flow endpoint
     */
    public FlowEndPointSegmentEndPoints(FlowSegmentEndPoint<T> flowEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint) {
        ValidationUtils.checkNull(flowEndPoint);
        ValidationUtils.checkNull(connectedToEndPoint);

        this.flowEndPoint = flowEndPoint;
        this.connectedToEndPoint = connectedToEndPoint;
    }

    /**
     * @return The flow endpoint, i.e. the endpoint which matches the topology vertex associated with this object.
     */
    public FlowSegmentEndPoint<T> getFlowEndPoint() {
        return flowEndPoint;
    }

    /**
     * @return The endpoint this endpoint is connected to, this is the endpoint which is not the flow endpoint.
     */
    public FlowSegmentEndPoint<?> getConnectedToEndPoint() {
        return connectedToEndPoint;
    }

    @Override
    public String toString() {
        return "FlowEndPointSegmentEndPoints[" +
                 "flowEndPoint=" + getFlowEndPoint() +
                 ", connectedToEndPoint=" + getConnectedToEndPoint() + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final FlowEndPointSegmentEndPoints<T> other = (FlowEndPointSegmentEndPoints<T>) obj;
        // The pair is ordered: swapping flow and connected-to endpoints gives an unequal object.
        if (!Objects.equals(this.flowEndPoint, other.flowEndPoint)) {
            return false;
        }

        if (!Objects.equals(this.connectedToEndPoint, other.connectedToEndPoint)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Lazily cached. Zero marks "not computed", and both fields are final, so a race only
        // repeats the same computation.
        if (this.hashCode == 0) {
            int hash = 7;
            // Result is 3703 + 23·h(flowEndPoint) + h(connectedToEndPoint). The two positions
            // carry different weights, in line with the ordered comparison in equals.
            hash = 23 * hash + Objects.hashCode(this.flowEndPoint);
            hash = 23 * hash + Objects.hashCode(this.connectedToEndPoint);
            this.hashCode = hash;
        }

        return this.hashCode;
    }
}
