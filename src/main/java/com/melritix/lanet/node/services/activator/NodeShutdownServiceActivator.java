/*
 * Creates the node shutdown service from the node id, the node name and the advisory forwarder,
 * and registers it under SHUTDOWN_SERVICE_SID. No actor is started, and doStop leaves the instance
 * in place.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.container.NodeShutdownServiceImpl;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;

public class NodeShutdownServiceActivator extends AutoBundleActivator {
    /**
     * Assigned in doStart and not read anywhere else in this class.
     */
    private NodeShutdownServiceImpl shutdownServiceImpl;

    public NodeShutdownServiceActivator() {
        // The three required ids are exactly the three read in doStart. The one provided id is the
        // registration id.
        super(
                sids(
                        NodeServicesSids.ADVISORY_FORWARDER_SID,
                        NodeServicesSids.NODE_ID_SID,
                        NodeServicesSids.NODE_NAME_SID
                ),
                sids(
                        NodeServicesSids.SHUTDOWN_SERVICE_SID
                )
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
        // The object under NODE_NAME_SID must be a String, or this assignment throws
        // ClassCastException.
        String nodeName = get(NodeServicesSids.NODE_NAME_SID);
        AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);

        // creates and registers the shutdown service
        shutdownServiceImpl = new NodeShutdownServiceImpl(nodeId, nodeName, advisoryForwarder);
        // Registering the instance is the only way this activator exposes it.
        register(shutdownServiceImpl, NodeServicesSids.SHUTDOWN_SERVICE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
    }
}
