/*
 * Gives a merged cloud a place as a flow segment end point keyed by a network object id, with a
 * label kept alongside it in a wrapped FlowSegmentEndPointImpl.
 */
package com.melritix.lanet.commons.core.topology.netflow;

import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;

import java.io.Serializable;

/**
 * Merged cloud as GNO Flow Segment End Point.
 */
public class MergedCloudGnoFlowSegmentEndPoint implements FlowSegmentEndPoint<GenericNetworkObjectId>, Serializable {

    private final FlowSegmentEndPoint<GenericNetworkObjectId> endPoint;

    public MergedCloudGnoFlowSegmentEndPoint(GenericNetworkObjectId gnoId, String label) {
        endPoint = new FlowSegmentEndPointImpl<>(gnoId, label);
    }

    @Override
    public GenericNetworkObjectId getTopologyVertex() {
        return endPoint.getTopologyVertex();
    }

    @Override
    public String getLabel() {
        return endPoint.getLabel();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final MergedCloudGnoFlowSegmentEndPoint other = (MergedCloudGnoFlowSegmentEndPoint) obj;

        // Only the topology vertex decides equality, so two instances with the same id and
        // different labels are equal.
        return this.getTopologyVertex().equals(other.getTopologyVertex());
    }

    @Override
    public int hashCode() {
        return endPoint.hashCode();
    }

    @Override
    public String toString() {
        // getTopologyVertex() is dereferenced here, so building the string needs a non-null id.
        return "MergedCloudGnoFlowSegmentEndPoint[topologyVertex=" + this.getTopologyVertex().toString() + ", label=" + this.getLabel() + "]";
    }

}
