/*
 * Immutable notice of one node change, pairing the change type with the NodeInfo snapshot it
 * concerns. The constructor throws IllegalArgumentException if either is null.
 */
package com.melritix.lanet.commons.node;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeManagerEvent implements Serializable {

    public static enum Type {
        NODE_ADDED,
        NODE_REMOVED,
        NODE_STATE_CHANGED,
        NODE_ADDRESS_CHANGED,
    };

    private final Type type;
    private final NodeInfo nodeInfo;

    public NodeManagerEvent(Type type, NodeInfo nodeInfo) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (nodeInfo == null) {
            throw new IllegalArgumentException("nodeInfo is null");
        }

        this.type = type;
        this.nodeInfo = nodeInfo;
    }

    public Type getType() {
        return type;
    }

    /**
     * Reads the id from the snapshot; since the constructor refuses a null nodeInfo, this call has
     * no null case.
     */
    public NodeId getNodeId() {
        return nodeInfo.getNodeId();
    }

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }
}
