/*
 * Abstract base for node-scoped events that adds to EventObject a NodeId, stored as given with
 * null allowed and returned by getNodeId.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.lanet.commons.node.NodeId;

import java.util.EventObject;

public abstract class NodeConfigEvent extends EventObject {
    private final NodeId nodeId;

    public NodeConfigEvent(Object source, NodeId nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

}
