/*
 * Creates the node's forwarding table manager from six services fetched by sid, registers it, and
 * exposes it to the server through actors. On start, the manager is registered, an InvocationActor
 * wraps it, and an AggRxForwardingTableManagerActor is started as a node service linking the
 * aggregation helper, that invoker and the server-side manager id. On stop, the manager is shut
 * down and released.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.routing.actor.AggRxForwardingTableManagerActor;
import com.melritix.lanet.server.core.tech.routing.forwardingtable.ForwardingTableManagerImpl;
import com.melritix.lanet.server.node.actor.ServerActorIds;

import akka.actor.ActorRef;

/**
 * Builds the node's forwarding table manager and serves it to the server's
 * AggTxForwardingTableManagerActor through an AggRxForwardingTableManagerActor.
 */
public final class NodeForwardingTableManagerActivator extends AutoBundleActivator {

    private ForwardingTableManagerImpl forwardingTableManager;

    public NodeForwardingTableManagerActivator() {
        super(
                sids(
                        FILE_LOCATIONS_SID,
                        HIERARCHY_MONITOR_MODEL_SID,
                        CONFIG_MODEL_CACHE_SID,
                        CONNECTION_MANAGER_SID,
                        CONFIG_MANAGER_SID,
                        ALERTS_MANAGER_SID,
                        NODE_ACTOR_SYSTEM_SID
                ),
                sids(FORWARDING_TABLE_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        forwardingTableManager = new ForwardingTableManagerImpl(
                get(FILE_LOCATIONS_SID),
                get(HIERARCHY_MONITOR_MODEL_SID),
                get(CONFIG_MODEL_CACHE_SID),
                get(CONNECTION_MANAGER_SID),
                get(CONFIG_MANAGER_SID),
                get(ALERTS_MANAGER_SID));
        // The registered instance is the same one the invocation actor wraps, so calls arriving
        // from the server act on the registered manager.
        register(forwardingTableManager, FORWARDING_TABLE_MANAGER_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // Looks up a helper service that is already running; this activator does not start it.
        final ActorRef aggRxHelper = nodeActorSystem.getService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
        // The invoker runs calls on forwardingTableManager; the relay actor below receives it
        // together with the server's manager id.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(forwardingTableManager),
                "InvocationActor.ForwardingTableManagerImpl");
        nodeActorSystem.startService(NodeActorIds.NODE_FORWARDING_TABLE_MANAGER_AID,
                AggRxForwardingTableManagerActor.props(aggRxHelper, invoker, ServerActorIds.SERVER_FORWARDING_TABLE_MANAGER_AID));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Requires a prior successful doStart, since the field is only set there; clearing it
        // afterwards drops the reference to the stopped manager.
        forwardingTableManager.shutdown();
        forwardingTableManager = null;
    }
}
