/*
 * Publishes a RemotePropertiesService proxy over the SERVER_REMOTE_PROPERTIES_SERVICE_AID actor
 * under REMOTE_PROPERTIES_SERVICE_SID. Unlike the proxy-only activators, it keeps the
 * InvocationSender in a field so that doStop can close it. The actor is looked up in the server
 * actor system, not started.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import static com.melritix.lanet.server.core.service.ServerServicesSids.REMOTE_PROPERTIES_SERVICE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SERVER_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_REMOTE_PROPERTIES_SERVICE_AID;

public class RemotePropertiesServiceActivator extends AutoBundleActivator {
    /**
     * Set only in doStart; doStop reads it to close the sender that produced the registered proxy.
     */
    private InvocationSender<RemotePropertiesService> invoSender;

    public RemotePropertiesServiceActivator() {
        super(sids(SERVER_ACTOR_SYSTEM_SID),
           sids(REMOTE_PROPERTIES_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
        final ActorRef remotePropertiesServiceActor = serverActorSystem.getService(SERVER_REMOTE_PROPERTIES_SERVICE_AID);
        // This local shadows the field of the same name; the next line copies it into the field.
        InvocationSender<RemotePropertiesService> invoSender = new InvocationSender<>(
                serverActorSystem.getActorSystem(), remotePropertiesServiceActor, RemotePropertiesService.class);
        // Stored before the proxy is made and registered, so the sender is already closable if a
        // later step throws.
        this.invoSender = invoSender;
        RemotePropertiesService proxy = invoSender.getSenderProxy();

        register(proxy, REMOTE_PROPERTIES_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The null check skips close when doStart never reached the assignment; the field is not
        // reset afterwards.
        if (this.invoSender != null) {
            this.invoSender.close(false);
        }
    }
}
