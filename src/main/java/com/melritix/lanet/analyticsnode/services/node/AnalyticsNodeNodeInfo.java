/*
 * Immutable snapshot of a node's id, address, name and connection state; the connection manager
 * creates a new instance for each state change instead of mutating one.
 */
package com.melritix.lanet.analyticsnode.services.node;

import com.melritix.lanet.analyticsnode.AnalyticsNodeConnectionState;
import com.melritix.lanet.commons.node.NodeId;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkNull;

@Immutable
public final class AnalyticsNodeNodeInfo {

    private final NodeId nodeId;
    private final String nodeAddress;
    private final String nodeName;
    private final AnalyticsNodeConnectionState analyticsNodeConnectionState;

    public AnalyticsNodeNodeInfo(final NodeId nodeId,
                                 final String nodeAddress,
                                 final String nodeName,
                                 final AnalyticsNodeConnectionState analyticsNodeConnectionState)
    {
        checkNull(nodeId);
        checkNull(nodeAddress);
        checkNull(nodeName);
        // All four values pass through checkNull before any field is assigned.
        checkNull(analyticsNodeConnectionState);

        this.nodeId = nodeId;
        this.nodeAddress = nodeAddress;
        this.nodeName = nodeName;
        this.analyticsNodeConnectionState = analyticsNodeConnectionState;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getNodeAddress() {
        return nodeAddress;
    }

    public String getNodeName() {
        return nodeName;
    }

    public AnalyticsNodeConnectionState getAnalyticsNodeConnectionState() {
        return analyticsNodeConnectionState;
    }

    @Override
    public String toString()
    {
        // Yields, for example, "Node Information :  Node ID : <id> NodeAddress : host1 Node Name :
        // n1 Node Connection Status : " followed by the state's toString; the two adjoining
        // literals produce a double space after the first colon.
        return "Node Information : "+ " Node ID : " + nodeId + " NodeAddress : " + nodeAddress
                +" Node Name : "+ nodeName + " Node Connection Status : " + analyticsNodeConnectionState;
    }
}
