/*
 * Starts the MIB viewer controller actor in the server actor system and publishes it to the
 * registry as a MibViewerControllerService proxy. The actor's props combine the AggTx helper
 * actor, looked up by its id, with the node-side controller actor id. An InvocationSender then
 * turns the new actor reference into the registered proxy. Unlike activators that only look up an
 * existing actor, this one starts the actor itself and stops it again in doStop.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.cbqosviewer.service.actor.AggTxMibViewerControllerServiceActor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class MibViewerControllerActivator extends AutoBundleActivator {

    /**
     * Kept from doStart so doStop can stop exactly the actor this activator started.
     */
    private ActorRef mibViewerControllerActor;

    public MibViewerControllerActivator() {
        super(sids(SERVER_ACTOR_SYSTEM_SID), sids(MIB_VIEW_CONTROLLER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);

        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        mibViewerControllerActor = serverActorSystem.startService(ServerActorIds.SERVER_MIB_VIEWER_CONTROLLER_AID, AggTxMibViewerControllerServiceActor.props(aggTxHelper, NodeActorIds.NODE_MIB_VIEWER_CONTROLLER_AID));

        final InvocationSender<MibViewerControllerService> invocationSender;
        invocationSender = new InvocationSender<>(serverActorSystem.getActorSystem(), mibViewerControllerActor, MibViewerControllerService.class);
        MibViewerControllerService service = invocationSender.getSenderProxy();

        register(service, MIB_VIEW_CONTROLLER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The actor system is fetched again with get rather than being stored in a field at start.
        final ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
        serverActorSystem.stop(mibViewerControllerActor);
        mibViewerControllerActor = null;
    }
}
