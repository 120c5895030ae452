/*
 * Publishes the routing neighbor service actor as a plain RoutingNeighborService object. doStart
 * looks up the actor through the server actor system, wraps it in an InvocationSender proxy typed
 * to the interface, and registers that proxy. Only the actor system is needed, and doStop has
 * nothing to undo.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

/**
 * Registers a proxy that forwards RoutingNeighborService calls to the routing neighbor service actor.
 */
public final class RoutingNeighborServiceActivator extends AutoBundleActivator {

    public RoutingNeighborServiceActivator() {
        super(
            sids(
                ServerServicesSids.SERVER_ACTOR_SYSTEM_SID
            ),
            sids(
                ServerServicesSids.ROUTING_NEIGHBOR_SERVICE_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        // The actor is fetched by its id and is not started here.
        final ActorRef routingNeighborServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_ROUTING_NEIGHBOR_SERVICE_AID);

        // The proxy is built from the actor system, the actor reference and the interface class.
        // The proxy is registered, not the actor itself.
        final RoutingNeighborService requester =
            new InvocationSender<RoutingNeighborService>(
                serverActorSystem.getActorSystem(),
                routingNeighborServiceActor,
                RoutingNeighborService.class
            ).getSenderProxy();

        register(requester, ServerServicesSids.ROUTING_NEIGHBOR_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }

}
