/*
 * Backs the NodeManager interface with one fixed node. Its id is a fresh random UUID for each
 * instance, and it is named "Local", has no address, is marked local and is STARTED. Every query
 * returns that node or its id. Each add, address change, remove, start or stop call throws
 * UnsupportedOperationException. Listener registration does nothing, since the node never changes
 * and no events are fired.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Node manager that only knows a single, always started local node.
 */
public class SimpleNodeManager implements NodeManager {
    private final NodeId nodeId;
    private final NodeInfo nodeInfo;

    public SimpleNodeManager() {
        nodeId = new NodeId(UUID.randomUUID());
        // The address is null, so callers that read the local node's address get null.
        nodeInfo = new NodeInfo(nodeId, "Local", null, true, NodeState.STARTED);
    }

    @Override
    public void addNodeManagerListener(NodeManagerListener listener) {
    }

    @Override
    public void removeNodeManagerListener(NodeManagerListener listener) {
    }

    @Override
    public NodeInfo addNode(String name, Ipv4Address address, boolean local) throws ObjectExistsException, LicenseConstraintException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNodeAddress(NodeId nodeId, Ipv4Address newAddress) throws NoSuchObjectException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeNode(NodeId nodeId) throws NoSuchObjectException {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodeId getLocalNodeId() {
        return nodeId;
    }

    @Override
    public List<NodeId> getNodeIds() {
        // A new fixed-size list is built on each call. Adding to it or removing from it throws.
        return Arrays.asList(nodeId);
    }

    @Override
    public List<NodeInfo> getNodeInfos() {
        return Arrays.asList(nodeInfo);
    }

    @Override
    public NodeInfo getNodeInfo(NodeId nodeId) {
        // Returns the single node for any id, including an unknown or null one, instead of null.
        return nodeInfo;
    }

    @Override
    public void startNode(NodeId nodeId) throws NoSuchObjectException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopNode(NodeId nodeId) throws NoSuchObjectException {
        throw new UnsupportedOperationException();
    }
}
