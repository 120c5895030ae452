/*
 * Adds a listener to the node connection watcher that turns each node state change into an
 * immediate advisory sent to all users. doStart gets the advisory manager and the watcher, wraps
 * the manager in a NodeStatusListener and adds it to the watcher. doStop removes that stored
 * listener before it clears both fields. The listener builds the severity, title and message from
 * the NodeInfo it receives on each change.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.DeliveryMode;
import com.melritix.lanet.server.core.advisory.RecipientSpecs;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.ServerNodeConnectionWatcher;

/**
 * We notify the advisory manager whenever a node's state changes. This activator binds the node connection watcher
 * to the advisory manager.
 */
public final class ServerNodeConnectionAdvisoryActivator extends AutoBundleActivator {

    private ServerNodeConnectionWatcher serverNodeConnectionWatcher;
    private ServerNodeConnectionWatcher.NodeConnectionChangedListener listener;

    public ServerNodeConnectionAdvisoryActivator() {
        // The second id list is empty, so nothing is published; the activator only connects two
        // existing services.
        super(sids(ServerServicesSids.SERVER_NODE_CONNECTION_WATCHER_SID, ServerServicesSids.ADVISORY_MANAGER_SID),
                sids());
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final AdvisoryManager advisoryManager = get(ServerServicesSids.ADVISORY_MANAGER_SID);
        serverNodeConnectionWatcher = get(ServerServicesSids.SERVER_NODE_CONNECTION_WATCHER_SID);

        // The listener is kept in a field because removeListener in doStop needs the same object.
        listener = new NodeStatusListener(advisoryManager);
        serverNodeConnectionWatcher.addListener(listener);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // The listener is removed before the fields are nulled, since the removal uses both of
        // them.
        serverNodeConnectionWatcher.removeListener(listener);

        listener = null;
        serverNodeConnectionWatcher = null;
    }

    /**
     * Static and stateless apart from the manager, so each state change is handled on its own with
     * no memory of earlier states.
     */
    private static class NodeStatusListener implements ServerNodeConnectionWatcher.NodeConnectionChangedListener {
        private final AdvisoryManager advisoryManager;

        /**
         * A null manager is rejected here, at construction, instead of failing later on the first
         * advisory.
         */
        NodeStatusListener(final AdvisoryManager advisoryManager) {
            if (advisoryManager == null) {
                throw new IllegalArgumentException("advisoryManager is null");
            }
            this.advisoryManager = advisoryManager;
        }

        private static String getNotificationTitle(final NodeInfo nodeInfo) {
            if (nodeInfo == null) {
                throw new IllegalArgumentException("nodeInfo is null");
            }

            // For a node named edge-1 whose state display name is Stopped, the title is "[edge-1]
            // Stopped".
            return String.format("[%s] %s", nodeInfo.getName(), nodeInfo.getStateDisplayName());
        }

        private static String getNotificationMessage(final NodeInfo nodeInfo) {
            if (nodeInfo == null) {
                throw new IllegalArgumentException("nodeInfo is null");
            }

            // The same node gives a two-line message: "Node State Changed:" and then "[edge-1] has
            // Stopped".
            return String.format("Node State Changed:\n[%s] has %s", nodeInfo.getName(), nodeInfo.getStateDisplayName());
        }

        private static Severity getNotificationSeverity(final NodeInfo nodeInfo) {
            if (nodeInfo == null) {
                throw new IllegalArgumentException("nodeInfo is null");
            }

            // STARTED maps to INFO and FAILED to ERROR. STOPPED and any other state fall through
            // to WARNING.
            switch (nodeInfo.getState()) {
                case STARTED:
                    return Severity.INFO;

                case FAILED:
                    return Severity.ERROR;

                case STOPPED:
                    return Severity.WARNING;

                default:
                    return Severity.WARNING;
            }
        }

        @Override
        public void nodeConnectionChanged(final NodeInfo nodeInfo) {
            // Arguments are evaluated left to right, so a null nodeInfo makes
            // getNotificationSeverity throw IllegalArgumentException before getNodeId is reached.
            final AdvisoryParams params = new AdvisoryParams(DeliveryMode.IMMEDIATE, 0L,
                    getNotificationSeverity(nodeInfo),
                    getNotificationTitle(nodeInfo), getNotificationMessage(nodeInfo), null, nodeInfo.getNodeId());
            // Each state change goes to every user through RecipientSpecs.allUsers(), with no
            // filtering by node or user.
            advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());
        }
    }
}
