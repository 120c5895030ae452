package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.VSOM_REST_SERVICE_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.vsom.VsomRestService;
import com.melritix.lanet.commons.core.vsom.VsomRestServiceImpl;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.vsom.actor.AggRxVsomRestServiceActor;

import akka.actor.ActorRef;

/**
 * Serves the VSOM REST queries that the server's AggTxVsomRestServiceActor sends to this node; the
 * node talks to the VSOM servers it can reach.
 */
public final class NodeVsomRestServiceActivator extends AutoBundleActivator {

    private VsomRestService vsomRestService;

    public NodeVsomRestServiceActivator() {
        super(sids(NODE_ACTOR_SYSTEM_SID), sids(VSOM_REST_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        vsomRestService = new VsomRestServiceImpl();
        register(vsomRestService, VSOM_REST_SERVICE_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(vsomRestService),
                "InvocationActor.VsomRestServiceImpl");
        nodeActorSystem.startService(NodeActorIds.NODE_VSOM_REST_SERVICE_AID, AggRxVsomRestServiceActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The service keeps nothing between calls, so only the reference is dropped.
        vsomRestService = null;
    }
}
