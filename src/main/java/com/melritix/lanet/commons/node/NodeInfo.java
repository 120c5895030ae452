/*
 * Immutable snapshot of one node: its id, name, optional IPv4 address, whether it is the local
 * node, and its lifecycle state. Changing the state goes through setState, which returns a new
 * instance, so holders of the old object still see the old state. The local flag also decides
 * which NodeState label is shown.
 */
package com.melritix.lanet.commons.node;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeInfo implements Serializable {

    private final NodeId nodeId;
    private final String name;
    private final Ipv4Address nodeAddress;  // may be null
    private final boolean local;
    private final NodeState state;

    public NodeInfo(NodeId nodeId, String name, Ipv4Address nodeAddress, boolean local, NodeState state) {
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (state == null) {
            throw new IllegalArgumentException("state is null");
        }

        this.nodeId = nodeId;
        this.name = name;
        this.nodeAddress = nodeAddress;
        this.local = local;
        this.state = state;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getName() {
        return name;
    }

    public boolean isLocal() {
        return local;
    }

    public NodeState getState() {
        return state;
    }

    public Ipv4Address getNodeAddress() {
        return nodeAddress;
    }

    /**
     * Despite the setter name, this builds a copy carrying the new state. The constructor runs its
     * checks again, so a null state throws IllegalArgumentException.
     */
    public NodeInfo setState(NodeState state) {
        return new NodeInfo(this.nodeId, this.name, this.nodeAddress, this.local, state);
    }

    public String getStateDisplayName() {
        // A local node shows labels such as "Started", while a remote node in the same state shows
        // "Connected".
        return state.getDisplayName(local);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[nodeId=" + nodeId
                + ", name=" + name
                + ", nodeAddress=" + nodeAddress
                + ", local=" + local
                + ", state=" + state
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof NodeInfo)) {
            return false;
        }

        NodeInfo nodeInfo = (NodeInfo)o;
        // Every field is compared, including state, so the same node in two states is unequal.
        // Objects.equals handles the nullable address.
        return local == nodeInfo.local
                && Objects.equals(nodeId, nodeInfo.nodeId)
                && Objects.equals(name, nodeInfo.name)
                && Objects.equals(nodeAddress, nodeInfo.nodeAddress)
                && state == nodeInfo.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, name, nodeAddress, local, state);
    }

}
