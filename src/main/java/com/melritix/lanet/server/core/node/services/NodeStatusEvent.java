/*
 * Immutable value passed to NodeStatusChangeListener. It pairs a node's id and name with its
 * NodeStats. All three values are validated with ValidationUtils.checkAllNull on construction and
 * exposed only through getters.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.nodestore.NodeStats;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeStatusEvent {

    private final NodeId nodeId;
    private final String nodeName;
    private final NodeStats nodeStats;

    public NodeStatusEvent(NodeId nodeId, String nodeName, NodeStats nodeStats) {
        ValidationUtils.checkAllNull(nodeId, nodeName, nodeStats);

        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.nodeStats = nodeStats;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public NodeStats getNodeStats() {
        return nodeStats;
    }

}
