/*
 * Keeps a local copy of node infos replicated from an OobReplicableNodeManager and answers every
 * read from that copy, while add, address change, remove, start and stop go straight to the
 * wrapped manager. The inherited replication base feeds processState with a full snapshot and
 * processUpdate with each event. Both methods update nodeInfoMap under stateLock, and each update
 * is then re-sent to local listeners. A change made through this class therefore shows up in its
 * reads only after the matching event comes back from the wrapped manager.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

public class ReplicatedNodeManager extends AbstractOobReplicate<NodeManagerState, NodeManagerEvent> implements NodeManager {
    private final NodeManager nodeManager;
    private final Object stateLock = new Object();
    @GuardedBy("stateLock")
    private final Map<NodeId, NodeInfo> nodeInfoMap = new HashMap<>();
    /**
     * Listeners are called on the EDT executor, not on the thread that delivers replication
     * updates.
     */
    private final EventDispatcher<NodeManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(NodeManagerListener.class, SerialExecutors.EDT_EXECUTOR);

    public ReplicatedNodeManager(OobReplicableNodeManager nodeManager) {
        super(nodeManager);

        this.nodeManager = nodeManager;

        startAndWait();
    }

    @Override
    protected void processState(NodeManagerState state) {
        // A snapshot is merged into the map rather than replacing it, so an id that is missing
        // from a later snapshot keeps its old entry.
        synchronized (stateLock) {
            for (NodeInfo nodeInfo : state.getNodeInfos()) {
                nodeInfoMap.put(nodeInfo.getNodeId(), nodeInfo);
            }
        }
    }

    @Override
    protected void processUpdate(NodeManagerEvent event) {
        NodeInfo nodeInfo = event.getNodeInfo();

        synchronized (stateLock) {
            // Added, address-changed and state-changed events all replace the entry for that node
            // id. A removal deletes it, and an unknown type throws before any listener is
            // notified.
            switch (event.getType()) {

                case NODE_ADDED:
                case NODE_ADDRESS_CHANGED:
                case NODE_STATE_CHANGED:
                    nodeInfoMap.put(nodeInfo.getNodeId(), nodeInfo);
                    break;

                case NODE_REMOVED:
                    nodeInfoMap.remove(nodeInfo.getNodeId());
                    break;

                default:
                    throw new RuntimeException("unhandled event type: " + event.getType());
            }
        }

        // Dispatch happens after the map is updated and outside the lock, so a listener that
        // queries this manager sees the new state.
        eventDispatcher.getDispatchingProxy().nodeManagerEvent(event);
    }

    @Override
    public void addNodeManagerListener(NodeManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeNodeManagerListener(NodeManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        eventDispatcher.removeListener(listener);
    }

    @Override
    public NodeInfo addNode(String name, Ipv4Address address, boolean local) throws ObjectExistsException, LicenseConstraintException {
        return nodeManager.addNode(name, address, local);
    }

    @Override
    public void setNodeAddress(NodeId nodeId, Ipv4Address newAddress) throws NoSuchObjectException {
        nodeManager.setNodeAddress(nodeId, newAddress);
    }

    @Override
    public void removeNode(NodeId nodeId) throws NoSuchObjectException, IllegalStateException {
        nodeManager.removeNode(nodeId);
    }

    @Override
    public NodeId getLocalNodeId() {
        synchronized (stateLock) {
            // Linear scan that returns the first local node in HashMap order. It throws if no
            // snapshot has arrived yet or if the snapshot holds no local node.
            for (NodeInfo nodeInfo : nodeInfoMap.values()) {
                if (nodeInfo.isLocal()) {
                    return nodeInfo.getNodeId();
                }
            }

            throw new IllegalStateException("missing local node");
        }
    }

    @Override
    public List<NodeId> getNodeIds() {
        synchronized (stateLock) {
            // Returns a copy, so later replicated updates do not change a list that a caller
            // already holds. The order follows the HashMap and is not stable.
            return new ArrayList<>(nodeInfoMap.keySet());
        }
    }

    @Override
    public List<NodeInfo> getNodeInfos() {
        synchronized (stateLock) {
            return new ArrayList<>(nodeInfoMap.values());
        }
    }

    @Override
    public NodeInfo getNodeInfo(NodeId nodeId) {
        synchronized (stateLock) {
            // Returns null for an id the replicated state does not contain.
            return nodeInfoMap.get(nodeId);
        }
    }

    @Override
    public void startNode(NodeId nodeId) throws NoSuchObjectException {
        nodeManager.startNode(nodeId);
    }

    @Override
    public void stopNode(NodeId nodeId) throws NoSuchObjectException {
        nodeManager.stopNode(nodeId);
    }
}
