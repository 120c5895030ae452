/*
 * Contract for a registry of nodes: adding, removing and readdressing them, starting and stopping
 * them, and reading their NodeInfo snapshots. Listeners registered here take NodeManagerEvent
 * objects, whose types name add, remove, state-change and address-change events.
 */
package com.melritix.lanet.commons.node;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;

import java.util.List;

public interface NodeManager {

    void addNodeManagerListener(NodeManagerListener listener);

    void removeNodeManagerListener(NodeManagerListener listener);

    /**
     * Declares ObjectExistsException and LicenseConstraintException, so callers must handle an add
     * being refused.
     */
    NodeInfo addNode(String name, Ipv4Address nodeAddress, boolean local)
            throws ObjectExistsException, LicenseConstraintException;

    void removeNode(NodeId nodeId) throws NoSuchObjectException, IllegalStateException;

    void setNodeAddress(NodeId nodeId, Ipv4Address nodeAddress) throws NoSuchObjectException;

    NodeId getLocalNodeId();

    List<NodeId> getNodeIds();

    List<NodeInfo> getNodeInfos();

    NodeInfo getNodeInfo(NodeId nodeId);

    void startNode(NodeId nodeId) throws NoSuchObjectException;

    void stopNode(NodeId nodeId) throws NoSuchObjectException;
}
