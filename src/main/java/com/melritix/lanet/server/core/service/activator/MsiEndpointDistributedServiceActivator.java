/*
 * Publishes MsiEndpointDistributedService as a registry service backed by the actor obtained from
 * the server actor system through getService with SERVER_MSI_DISTRIBUTED_SERVICE_AID. The actor is
 * looked up here, not started. An InvocationSender built on the actor system and that reference
 * supplies a proxy implementing the interface, and that proxy is registered under
 * MSI_DISTRIBUTED_ENDPOINT_SERVICE_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedService;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class MsiEndpointDistributedServiceActivator extends AutoBundleActivator {

    public MsiEndpointDistributedServiceActivator() {
        super(sids(SERVER_ACTOR_SYSTEM_SID), sids(MSI_DISTRIBUTED_ENDPOINT_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);

        final ActorRef msiDistributedService = serverActorSystem.getService(ServerActorIds.SERVER_MSI_DISTRIBUTED_SERVICE_AID);

        final InvocationSender<MsiEndpointDistributedService> invocationSender;
        invocationSender = new InvocationSender<>(serverActorSystem.getActorSystem(), msiDistributedService, MsiEndpointDistributedService.class);
        MsiEndpointDistributedService requestor = invocationSender.getSenderProxy();

        register(requestor, MSI_DISTRIBUTED_ENDPOINT_SERVICE_SID);
    }

    /**
     * Nothing is started or stored in doStart, so there is no actor or field for stop to release.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
