/*
 * Exposes the NodeManager interface on the management console by forwarding node operations to a
 * service proxy obtained from the base class. initServiceProxy is the only place that assigns the
 * delegate, so it must run before any forwarding method; until then those calls dereference a null
 * field. Listener registration is refused with UnsupportedOperationException, so callers cannot
 * subscribe to node changes through this class. Results and checked exceptions such as
 * ObjectExistsException come straight from the proxied service, with nothing checked locally.
 */
package com.melritix.lanet.server.management.csp;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.service.ManagementRoutes;

import java.util.List;

import org.bushe.swing.event.EventService;

public class MCSPNodeManager extends ManagementClientSmartProxy implements NodeManager {
    /**
     * Delegate built by initServiceProxy for the node manager route; null until that method has
     * run.
     */
    private NodeManager nodeManager;

    public MCSPNodeManager(ConnectionController connectionController, EventService edtEventBus) {
        super(connectionController, edtEventBus);
    }

    /**
     * Both listener methods throw, so code written against NodeManager must not assume it can
     * observe node changes here.
     */
    @Override
    public void addNodeManagerListener(NodeManagerListener listener) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void removeNodeManagerListener(NodeManagerListener listener) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Name, address and local flag pass through unchanged; ObjectExistsException and
     * LicenseConstraintException are whatever the delegate throws.
     */
    @Override
    public NodeInfo addNode(String name, Ipv4Address address, boolean local) throws ObjectExistsException, LicenseConstraintException {
        return nodeManager.addNode(name, address, local);
    }

    @Override
    public void setNodeAddress(NodeId nodeId, Ipv4Address newAddress) throws NoSuchObjectException {
        nodeManager.setNodeAddress(nodeId, newAddress);
    }

    /**
     * The declared IllegalStateException likewise comes only from the delegate, since this method
     * adds no checks of its own.
     */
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

    /**
     * Binds the delegate to ManagementRoutes.NODE_MANAGER_URL; calling it again replaces the proxy
     * used by every forwarding method.
     */
    @Override
    public void initServiceProxy() throws Exception {
        nodeManager = createServiceProxy(ManagementRoutes.NODE_MANAGER_URL, NodeManager.class);
    }
}
