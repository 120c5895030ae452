/*
 * Registers an NbarPortManager that is a proxy, not a local implementation. Each interface call on
 * it is sent to the NBAR port manager actor taken from the server actor system. Nothing here holds
 * resources, so doStop is empty.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.remote.service.NbarPortManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class NbarPortManagerActivator extends AutoBundleActivator {

    public NbarPortManagerActivator() {
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
              sids(ServerServicesSids.NBAR_PORT_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        // The actor that receives the forwarded calls; the proxy built next is bound to this
        // reference.
        final ActorRef deviceDataServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_NBAR_PORT_MANAGER_AID);

        // proxy that forwards NbarPortManager calls to the actor
        final NbarPortManager requestor = new InvocationSender<>(serverActorSystem.getActorSystem(), deviceDataServiceActor, NbarPortManager.class).getSenderProxy();

        register(requestor, ServerServicesSids.NBAR_PORT_MANAGER_SID);
    }

    /**
     * No cleanup is done here; this activator stops neither the proxy nor the actor.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
