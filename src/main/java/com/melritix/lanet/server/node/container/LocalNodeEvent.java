/*
 * Immutable value pairing a node id with the NodeState that node has just entered. Both values are
 * required, and a null for either fails construction with IllegalArgumentException. Instances are
 * delivered to LocalNodeListener implementations.
 */
package com.melritix.lanet.server.node.container;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeState;

import net.jcip.annotations.Immutable;

@Immutable
public final class LocalNodeEvent {

    private final NodeId nodeId;
    private final NodeState nodeState;

    public LocalNodeEvent(NodeId nodeId, NodeState nodeState) {
        if (nodeId == null) throw new IllegalArgumentException("nodeId is null");
        if (nodeState == null) throw new IllegalArgumentException("nodeState is null");
        this.nodeId = nodeId;
        this.nodeState = nodeState;
    }

    public NodeId getNodeId() {
        return this.nodeId;
    }

    public NodeState getNodeState() {
        return this.nodeState;
    }

}
