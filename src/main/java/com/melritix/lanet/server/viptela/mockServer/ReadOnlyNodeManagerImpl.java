/*
 * Builds a node table once from the NodeManagerImpl configuration and answers every query from
 * that frozen map. Listener registration has no effect, and the mutating methods throw
 * UnsupportedOperationException, so the table never changes after construction. Each listing call
 * returns a new list, so callers cannot reach the map through it.
 */
package com.melritix.lanet.server.viptela.mockServer;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.server.node.NodeManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Read-only node manager built from the configured nodes; all nodes are reported as started
 * and modifying operations are unsupported.
 */
public class ReadOnlyNodeManagerImpl implements NodeManager {

    /**
     * Keyed by node id and filled only in the constructor; after freeze it is the single source
     * for every getter.
     */
    private final Map<NodeId, NodeInfo> nodeMap;

    public ReadOnlyNodeManagerImpl(NodeManagerImpl.Config config) {
        // The config is checked for null before getNodeConfigs is read from it.
        ValidationUtils.checkNull(config);

        ImmutableMapBuilder<NodeId, NodeInfo> builder = new ImmutableMapBuilder<>();
        List<NodeManagerImpl.NodeConfig> nodeConfigs = config.getNodeConfigs();
        for (NodeManagerImpl.NodeConfig nodeConfig : nodeConfigs) {
            // Each node config becomes one NodeInfo with its id, name, address and local flag; the
            // state is fixed here and not read from the config.
            builder.put(nodeConfig.getNodeId(), new NodeInfo(nodeConfig.getNodeId(), nodeConfig.getName(), nodeConfig.getAddress(), nodeConfig.isLocal(), NodeState.STARTED));
        }
        nodeMap = builder.freeze();
    }

    /**
     * Both listener methods ignore their argument; since the node table never changes, there is
     * nothing to notify.
     */
    @Override
    public void addNodeManagerListener(NodeManagerListener listener) {
    }

    @Override
    public void removeNodeManagerListener(NodeManagerListener listener) {
    }

    @Override
    public NodeInfo addNode(String name, Ipv4Address address, boolean local) throws ObjectExistsException, LicenseConstraintException {
        // The checked exceptions in the signature are never thrown; every call ends in
        // UnsupportedOperationException.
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
        // Returns the first local node in the map's iteration order, so if several configs are
        // marked local, that order decides which one wins.
        for (NodeInfo node : nodeMap.values()) {
            if (node.isLocal()) {
                return node.getNodeId();
            }
        }
        // With no local node configured, this throws rather than returning null.
        throw new IllegalStateException("missing local node");
    }

    @Override
    public List<NodeId> getNodeIds() {
        // A new list is built on each call, so callers may change it without affecting the map.
        return new ArrayList<>(nodeMap.keySet());
    }

    @Override
    public List<NodeInfo> getNodeInfos() {
        return new ArrayList<>(nodeMap.values());
    }

    @Override
    public NodeInfo getNodeInfo(NodeId nodeId) {
        // Unlike the mutating methods, an unknown id raises no NoSuchObjectException here; the map
        // lookup result is returned as is.
        return nodeMap.get(nodeId);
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
