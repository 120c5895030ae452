/*
 * Starts the server node distribution actor and publishes a typed ServerNodeDistributionService
 * proxy to it as the registered service. doStart looks up three actors that must already be
 * running: the aggregation helper, the device-to-node map and the current-nodes actor. It then
 * starts the distribution actor wired to those three and to the node-side distribution actor id.
 * Callers of the registered service therefore talk to the actor through the proxy, and no local
 * implementation object is created.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.actor.AggTxNodeDistributionServiceActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class ServerNodeDistributionServiceActivator extends AutoBundleActivator {

    public ServerNodeDistributionServiceActivator() {
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        // These three lookups use getService, so the actors must be started before this activator
        // runs.
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        final ActorRef deviceNodeMapActor = serverActorSystem.getService(ServerActorIds.SERVER_DEVICE_NODE_MAP_AID);
        final ActorRef currentNodesActor = serverActorSystem.getService(ServerActorIds.SERVER_CURRENT_NODES_AID);

        // The node-side actor id is passed as well, so the server actor has both the server-side
        // actors and a target on the nodes.
        final ActorRef service = serverActorSystem.startService(ServerActorIds.SERVER_NODE_DISTRIBUTION_SERVICE_AID,
                AggTxNodeDistributionServiceActor.props(aggTxHelper, deviceNodeMapActor, currentNodesActor,
                        NodeActorIds.NODE_DISTRIBUTION_SERVICE_AID));

        final ServerNodeDistributionService requester = new InvocationSender<>(serverActorSystem.getActorSystem(),
                service, ServerNodeDistributionService.class).getSenderProxy();

        // The proxy itself is registered, so this activator never holds the service object in a
        // field.
        register(requester, ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID);
    }

    /**
     * No field holds a reference, so doStop has nothing of its own to clear.
     */
    @Override
    public void doStop(final BundleContext context) throws Exception {
    }
}
