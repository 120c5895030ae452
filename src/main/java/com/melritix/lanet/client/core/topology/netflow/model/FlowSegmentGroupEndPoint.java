/*
 * Segment end point for a collapsed topology group, using the group as the vertex and its id
 * string as the label; a null group fails with a NullPointerException when its id is read.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPointImpl;

import java.io.Serializable;

public class FlowSegmentGroupEndPoint extends FlowSegmentEndPointImpl<CollapsedTopologyGroup> implements Serializable {

    public FlowSegmentGroupEndPoint(final CollapsedTopologyGroup group) {
        super(group, group.getId().getIdString());
    }

}
