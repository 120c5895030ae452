/*
 * Bundle activator that builds the FlowStoreMount service and places it behind an invocation
 * actor. It also starts a sync actor that reaches the service through an asynchronous proxy. The
 * constructor's first list names the services doStart reads with get, and the second names the one
 * it registers. doStop stops the two actors in the reverse of their dependency.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import akka.actor.ActorRef;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class FlowStoreMountActivator extends AutoBundleActivator {

    private FlowStoreMount flowStoreMount;

    private ActorRef invoker;

    private ActorRef syncActor;

    public FlowStoreMountActivator() {
        super(sids(new Sid[]{ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID,
                ServerServicesSids.NODE_MANAGER_SID,
                ServerServicesSids.APP_PROP_NODE_STORE_SID,
                ServerServicesSids.SERVER_ACTOR_SYSTEM_SID}),
                sids(new Sid[]{ServerServicesSids.FLOW_STORE_MOUNT_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        NodeManager nodeManager = (NodeManager) get(ServerServicesSids.NODE_MANAGER_SID);

        // Its config lives under the flowStoreMount child of the app prop node store. The
        // constructor migrates and reads that config, so it can throw PropNodeStoreException.
        flowStoreMount = new FlowStoreMountImpl(
                get(ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID),
                nodeManager,
                get(ServerServicesSids.APP_PROP_NODE_STORE_SID),
                "flowStoreMount");

        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);

        // The invoker actor runs calls on flowStoreMount. It must exist before the proxy, which is
        // a FlowStoreMount aimed at it.
        invoker = serverActorSystem.startActor(InvocationActor.props(flowStoreMount));

        FlowStoreMount proxy = AsyncInvocationSender.create(invoker, FlowStoreMount.class);

        syncActor = serverActorSystem.startActor(ServerFlowStoreMountSyncActor.props(aggTxHelper,
                NodeActorIds.NODE_DATA_MANAGEMENT_DISTRIBUTION_SERVICE_AID,
                nodeManager.getLocalNodeId(),
                proxy));

        // Registered last, after both actors are running.
        register(flowStoreMount, ServerServicesSids.FLOW_STORE_MOUNT_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        // The sync actor is stopped before the invoker that its proxy targets. Fields are nulled
        // so that a second doStop skips them.
        if (syncActor != null) {
            serverActorSystem.stop(syncActor);
            syncActor = null;
        }
        if (invoker != null) {
            serverActorSystem.stop(invoker);
            invoker = null;
        }
    }
}
