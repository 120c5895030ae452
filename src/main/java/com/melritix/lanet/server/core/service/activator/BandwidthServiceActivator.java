/*
 * Publishes the node bandwidth service as a proxy rather than a local object. doStart looks up an
 * existing bandwidth service actor and registers an InvocationSender proxy that implements
 * NodeBandwidthService over it. No state is kept, so doStop has nothing to release.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.services.NodeBandwidthService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class BandwidthServiceActivator extends AutoBundleActivator {

    public BandwidthServiceActivator() {
        super(sids(new Sid[]{ServerServicesSids.SERVER_ACTOR_SYSTEM_SID}),
                sids(new Sid[]{ServerServicesSids.BANDWIDTH_SERVICE_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        ActorRef bandwidthServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_BANDWIDTH_SERVICE_AID);
        // Method calls on the proxy become messages to bandwidthServiceActor on the given actor
        // system; the interface class tells the sender which type the proxy must implement.
        InvocationSender<NodeBandwidthService> sender = new InvocationSender<>(serverActorSystem.getActorSystem(), bandwidthServiceActor, NodeBandwidthService.class);
        NodeBandwidthService requester = sender.getSenderProxy();
        register(requester, ServerServicesSids.BANDWIDTH_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
