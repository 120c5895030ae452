/*
 * Starts the node's advisory-forwarder actor and publishes it as an AdvisoryForwarder service.
 * doStart looks up the NODE_AGG_RX_HELPER_AID actor and starts AggRxAdvisoryForwarderActor under
 * NODE_ADVISORY_FORWARDER_AID, passing that helper, the server-side forwarder id and this node's
 * NodeId. It then wraps the resulting ActorRef in an AsyncInvocationSender proxy and registers
 * that proxy. If the JVM default uncaught-exception handler is the node's own handler, the proxy
 * is also handed to that handler, and doStop detaches it again.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.main.NodeUncaughtExceptionHandler;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.actor.AggRxAdvisoryForwarderActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;

public final class NodeAdvisoryForwarderActivator extends AutoBundleActivator {

    // ----------------------------------------------------------------------
    // Private Attributes
    // ----------------------------------------------------------------------

    private NodeUncaughtExceptionHandler nodeUncaughtHandler;

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    public NodeAdvisoryForwarderActivator() {
        // The first list names the services doStart reads with get, and the second names the one
        // it registers.
        super(
                sids(
                        NODE_ID_SID,
                        NODE_ACTOR_SYSTEM_SID),
                sids(
                        ADVISORY_FORWARDER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final NodeId id = get(NODE_ID_SID);
        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

        // The helper is looked up rather than started, so its actor must already be running under
        // NODE_AGG_RX_HELPER_AID.
        final ActorRef aggRxHelper = nodeActorSystem.lookupService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
        final ActorRef advisoryForwarder = nodeActorSystem.startService(NodeActorIds.NODE_ADVISORY_FORWARDER_AID,
                AggRxAdvisoryForwarderActor.props(aggRxHelper, ServerActorIds.SERVER_ADVISORY_FORWARDER_AID, id));
        // Callers get an object of type AdvisoryForwarder that is backed by the actor reference,
        // not by a direct implementation.
        final AdvisoryForwarder requestor = AsyncInvocationSender.create(advisoryForwarder, AdvisoryForwarder.class);
        register(requestor, ADVISORY_FORWARDER_SID);

        // If no default handler is installed, the value is null and fails the instanceof test
        // below. A handler of any other type is also left untouched.
        final Thread.UncaughtExceptionHandler uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (uncaughtHandler instanceof NodeUncaughtExceptionHandler) {
            // Kept in a field only so that doStop can find the same handler and clear the
            // forwarder it was given.
            nodeUncaughtHandler = (NodeUncaughtExceptionHandler) uncaughtHandler;
            nodeUncaughtHandler.setAdvisoryForwarder(requestor);
        }
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // The field stays null when doStart found no node handler, and then there is nothing to
        // detach.
        if (nodeUncaughtHandler != null) {
            // Takes the forwarder out of the handler so that the stopped service is no longer
            // referenced there.
            nodeUncaughtHandler.setAdvisoryForwarder(null);
            nodeUncaughtHandler = null;
        }
    }
}
