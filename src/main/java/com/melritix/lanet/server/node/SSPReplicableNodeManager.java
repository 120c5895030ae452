/*
 * Exposes an OobReplicableNodeManager to remote client streams. Reads and mutations pass straight
 * through to the wrapped manager. At construction, one bean-invocation sender per recipient list
 * is registered on the wrapped manager, so each node event and replication update it emits is
 * forwarded to the client streams currently in the matching list. Listener methods never keep the
 * listener object. Each one derives a ClientStreamId from the current Shiro session and adds or
 * removes that id in a recipient list.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;

public class SSPReplicableNodeManager implements OobReplicableNodeManager {
    private final OobReplicableNodeManager nodeManager;
    private final ClientStreamSender.RecipientList nodeManagerListeners;
    private final ClientStreamSender.RecipientList oobStateListeners;

    public SSPReplicableNodeManager(OobReplicableNodeManager nodeManager, ClientStreamSender sender) {
        if (nodeManager == null) {
            throw new IllegalArgumentException("nodeManager is null");
        }

        if (sender == null) {
            throw new IllegalArgumentException("sender is null");
        }

        this.nodeManager = nodeManager;
        this.nodeManagerListeners = sender.createRecipientList();
        this.oobStateListeners = sender.createRecipientList();

        // Registered once, here. Until a client adds itself as a recipient, the forwarded calls
        // reach no one.
        nodeManager.addNodeManagerListener(nodeManagerListeners.getBeanInvocationSender(NodeManagerListener.class));
        nodeManager.addOobReplicableListener(oobStateListeners.getBeanInvocationSender(ReplicableListener.class));
    }

    /**
     * The session id comes from the current Shiro subject and must be a String. The stream number
     * is the size of the argument, which must be a Collection or the cast fails. Example: a
     * listener collection of 3 elements in session s maps to ClientStreamId(s, 3). It must run on
     * a thread that has a Shiro subject with a session.
     */
    private static ClientStreamId getClientStreamId(Object o) {
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamId = ((Collection) o).size();

        return new ClientStreamId(sessionId, streamId);
    }

    @Override
    public void addNodeManagerListener(NodeManagerListener listener) {
        nodeManagerListeners.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeNodeManagerListener(NodeManagerListener listener) {
        // Removal rebuilds the id the same way, so it matches only when called in the same session
        // with a collection of the same size.
        nodeManagerListeners.removeRecipient(getClientStreamId(listener));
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
        return nodeManager.getLocalNodeId();
    }

    @Override
    public List<NodeId> getNodeIds() {
        return nodeManager.getNodeIds();
    }

    @Override
    public List<NodeInfo> getNodeInfos() {
        return nodeManager.getNodeInfos();
    }

    @Override
    public NodeInfo getNodeInfo(NodeId nodeId) {
        return nodeManager.getNodeInfo(nodeId);
    }

    @Override
    public void startNode(NodeId nodeId) throws NoSuchObjectException {
        nodeManager.startNode(nodeId);
    }

    @Override
    public void stopNode(NodeId nodeId) throws NoSuchObjectException {
        nodeManager.stopNode(nodeId);
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
        oobStateListeners.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
        oobStateListeners.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public ReplicableState<NodeManagerState> getOobReplicableState() {
        // Unlike the overload below, this returns the state without subscribing the caller to
        // updates.
        return nodeManager.getOobReplicableState();
    }

    @Override
    public ReplicableState<NodeManagerState> getOobReplicableState(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
        // The recipient is added before the state is read, so no update emitted after the snapshot
        // is missed. Some updates already reflected in the snapshot may arrive again.
        oobStateListeners.addRecipient(getClientStreamId(listener));

        return nodeManager.getOobReplicableState();
    }
}
