/*
 * Publishes a proxy for the device cache manager actor as the DeviceCacheManager service. doStart
 * takes the server actor system, looks up the actor reference by its id, and wraps it in an
 * InvocationSender whose sender proxy implements DeviceCacheManager. That proxy, not the actor, is
 * what gets registered. Stopping releases nothing.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerDeviceCacheManagerActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    public ServerDeviceCacheManagerActivator() {
        // Requires only the server actor system and provides the device cache manager service.
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.SERVER_DEVICE_CACHE_MANAGER_SID));
    }

    // Debug output is disabled; the message supplier is never evaluated.
    private void logDebugMessage(Supplier<String> message) {
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        logDebugMessage(() -> "Starting " + this.getClass().getSimpleName());

        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        ActorRef serverDeviceCacheManagerActor = serverActorSystem.getService(ServerActorIds.SERVER_DEVICE_CACHE_MANAGER_AID);
        // The proxy is built from the underlying actor system, the actor reference and the
        // interface it must implement; the sender's type parameter is inferred from
        // DeviceCacheManager.class.
        DeviceCacheManager requester = new InvocationSender<>(serverActorSystem.getActorSystem(), serverDeviceCacheManagerActor, DeviceCacheManager.class).getSenderProxy();
        register(requester, ServerServicesSids.SERVER_DEVICE_CACHE_MANAGER_SID);

        logDebugMessage(() -> "Started " + this.getClass().getSimpleName());
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The proxy is not kept in a field, so there is nothing here to close or clear.
        logDebugMessage(() -> "Stopped " + this.getClass().getSimpleName());
    }

}
