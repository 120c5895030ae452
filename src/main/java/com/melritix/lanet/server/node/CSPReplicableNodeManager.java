/*
 * Presents a remote node manager through the local OobReplicableNodeManager interface, sending
 * node add, remove, start, stop, address and query calls straight to it. Local listeners never
 * cross to the remote side: each one is wrapped in a client stream held in one of two
 * ClientStreamListenerList instances built on the shared receiver and Camel context, and only the
 * stream's token is registered remotely. Registration creates the local stream first and then
 * registers remotely, while removal unregisters remotely first and then drops the local stream.
 * This keeps the local lists and the remote registrations in step when a remote call throws.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;

import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPReplicableNodeManager implements OobReplicableNodeManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Target of every forwarded call, and the place where stream tokens are registered and
     * unregistered.
     */
    private final OobReplicableNodeManager remoteNodeManager;
    /**
     * Streams for plain node-manager listeners, kept apart from the replicable listeners so each
     * kind is looked up in its own list.
     */
    private final ClientStreamListenerList<NodeManagerListener> nodeManagerListenerList;
    private final ClientStreamListenerList<ReplicableListener<NodeManagerState, NodeManagerEvent>> oobReplicableListenerList;

    public CSPReplicableNodeManager(OobReplicableNodeManager remoteNodeManager, ClientStreamReceiver receiver, CamelContext context) {
        if (remoteNodeManager == null) {
            throw new IllegalArgumentException("remoteNodeManager is null");
        }
        if (receiver == null) {
            throw new IllegalArgumentException("receiver is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        this.remoteNodeManager = remoteNodeManager;
        this.nodeManagerListenerList = new ClientStreamListenerList<>(receiver, context, NodeManagerListener.class);
        // The class literal ReplicableListener.class can't carry type arguments, so the raw
        // constructor is used and the assignment is unchecked.
        this.oobReplicableListenerList = new ClientStreamListenerList(receiver, context, ReplicableListener.class);
    }

    @Override
    public void addNodeManagerListener(NodeManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // A null stream means no new stream was created, and the call then does nothing; in
        // getOobReplicableState(listener) the same null is treated as the listener being
        // registered already.
        ClientStreamListenerList.ListenerStream<NodeManagerListener> stream = nodeManagerListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                // The remote manager is given the stream's token rather than the local listener
                // object.
                remoteNodeManager.addNodeManagerListener(stream.getStreamToken());
            } catch (Exception e) {
                LOGGER.warn("failed to add client stream", e);
                // Undoes the local stream so the list holds no stream that the remote side doesn't
                // know about; the failure is logged and not rethrown.
                stream.remove();
            }
        }
    }

    @Override
    public void removeNodeManagerListener(NodeManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Looks up the existing stream without creating one, so removing a listener that was never
        // added does nothing.
        ClientStreamListenerList.ListenerStream<NodeManagerListener> stream = nodeManagerListenerList.getListenerStream(listener);
        if (stream != null) {
            boolean removed = false;
            try {
                remoteNodeManager.removeNodeManagerListener(stream.getStreamToken());
                removed = true;
            } catch (Exception e) {
                LOGGER.warn("failed to remove client stream", e);
            }

            // The local stream is dropped only after the remote side has accepted the removal. If
            // the remote call fails, the stream stays in the list and a later call can try again.
            if (removed) {
                stream.remove();
            }
        }
    }

    @Override
    public NodeInfo addNode(String name, Ipv4Address address, boolean local) throws ObjectExistsException, LicenseConstraintException {
        return remoteNodeManager.addNode(name, address, local);
    }

    @Override
    public void setNodeAddress(NodeId nodeId, Ipv4Address newAddress) throws NoSuchObjectException {
        remoteNodeManager.setNodeAddress(nodeId, newAddress);
    }

    @Override
    public void removeNode(NodeId nodeId) throws NoSuchObjectException, IllegalStateException {
        remoteNodeManager.removeNode(nodeId);
    }

    @Override
    public NodeId getLocalNodeId() {
        return remoteNodeManager.getLocalNodeId();
    }

    @Override
    public List<NodeId> getNodeIds() {
        return remoteNodeManager.getNodeIds();
    }

    @Override
    public List<NodeInfo> getNodeInfos() {
        return remoteNodeManager.getNodeInfos();
    }

    @Override
    public NodeInfo getNodeInfo(NodeId nodeId) {
        return remoteNodeManager.getNodeInfo(nodeId);
    }

    @Override
    public void startNode(NodeId nodeId) throws NoSuchObjectException {
        remoteNodeManager.startNode(nodeId);
    }

    @Override
    public void stopNode(NodeId nodeId) throws NoSuchObjectException {
        remoteNodeManager.stopNode(nodeId);
    }

    /**
     * Same create, register and roll back on failure sequence as addNodeManagerListener, but
     * against the replicable-listener list.
     */
    @Override
    public void addOobReplicableListener(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
        ClientStreamListenerList.ListenerStream<ReplicableListener<NodeManagerState, NodeManagerEvent>> stream = oobReplicableListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                remoteNodeManager.addOobReplicableListener(stream.getStreamToken());
            } catch (Exception e) {
                LOGGER.warn("failed to add client stream", e);
                stream.remove();
            }
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
        ClientStreamListenerList.ListenerStream<ReplicableListener<NodeManagerState, NodeManagerEvent>> stream = oobReplicableListenerList.getListenerStream(listener);
        if (stream != null) {
            boolean removed = false;
            try {
                remoteNodeManager.removeOobReplicableListener(stream.getStreamToken());
                removed = true;
            } catch (Exception e) {
                LOGGER.warn("failed to remove client stream", e);
            }

            if (removed) {
                stream.remove();
            }
        }
    }

    @Override
    public ReplicableState<NodeManagerState> getOobReplicableState() {
        // Fetches the state without registering anything.
        return remoteNodeManager.getOobReplicableState();
    }

    /**
     * Registers the listener and fetches the current state in one remote call.
     */
    @Override
    public ReplicableState<NodeManagerState> getOobReplicableState(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
        ClientStreamListenerList.ListenerStream<ReplicableListener<NodeManagerState, NodeManagerEvent>> stream = oobReplicableListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                return remoteNodeManager.getOobReplicableState(stream.getStreamToken());
            } catch (RuntimeException e) {
                stream.remove();
                throw e;
            }
        }
        // Reached only when createListenerStream returned null.
        throw new IllegalStateException("can't add the same listener twice");
    }
}
