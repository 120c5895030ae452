/*
 * Adapts generic network object ids to the flow segment endpoint contract by wrapping a
 * FlowSegmentEndPointImpl and delegating the vertex, label and hash code to it.
 */
package com.melritix.lanet.commons.core.topology.netflow;

import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;

import java.io.Serializable;

/**
 * FlowSegmentEndPoint for generic network objects.
 */
public class GnoFlowSegmentEndPoint implements FlowSegmentEndPoint<GenericNetworkObjectId>, Serializable {

    private final FlowSegmentEndPoint<GenericNetworkObjectId> endPoint;

    /**
     * Both arguments go straight to FlowSegmentEndPointImpl, whose constructor runs the null
     * checks.
     */
    public GnoFlowSegmentEndPoint(GenericNetworkObjectId gnoId, String label) {
        this.endPoint = new FlowSegmentEndPointImpl<GenericNetworkObjectId>(gnoId, label);
    }

    @Override
    public GenericNetworkObjectId getTopologyVertex() {
        return this.endPoint.getTopologyVertex();
    }

    @Override
    public String getLabel() {
        return this.endPoint.getLabel();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final GnoFlowSegmentEndPoint other = (GnoFlowSegmentEndPoint)obj;
        // Only the vertex is compared, so two endpoints with different labels are equal.
        return this.getTopologyVertex().equals(other.getTopologyVertex());
    }

    @Override
    public int hashCode() {
        // The delegate hashes only the vertex, which keeps this consistent with equals.
        return this.endPoint.hashCode();
    }

    @Override
    public String toString() {
        return "GnoFlowSegmentEndPoint[" +
                "topologyVertex=" + getTopologyVertex().toString() +
                ", label=" + getLabel() +
                "]";
    }
}
