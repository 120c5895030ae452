/*
 * Immutable, serializable record of a node's connection change: node id and name, a message and
 * the new state. Message and state are null-checked at construction, while id and name may be
 * null.
 */
package com.melritix.lanet.node.console;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeConnectionEvent implements Serializable {

    private final NodeId nodeId;
    private final String nodeName;
    private final String message;
    private final NodeConnectionState state;

    public NodeConnectionEvent(NodeId nodeId, String nodeName, String message, NodeConnectionState state) {
        ValidationUtils.checkNull(message);
        ValidationUtils.checkNull(state);
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.message = message;
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the same field as getState, so either accessor may be used.
     */
    public NodeConnectionState getConnectionState() {
        return state;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public NodeConnectionState getState() {
        return state;
    }
}
