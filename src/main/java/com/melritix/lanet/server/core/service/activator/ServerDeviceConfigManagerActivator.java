/*
 * Publishes a proxy for the device configuration manager actor as an
 * OobReplicableNodeDeviceConfigManager service. doStart fetches the server actor system, looks up
 * the actor reference by its id, and builds an InvocationSender for that reference and interface.
 * The sender's proxy is registered in place of the actor itself. doStop makes only the two debug
 * calls, which do nothing.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.deviceconfig.manager.OobReplicableNodeDeviceConfigManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerDeviceConfigManagerActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    public ServerDeviceConfigManagerActivator() {
        // Depends only on the server actor system and provides the device config manager service.
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID), sids(ServerServicesSids.SERVER_DEVICE_CONFIG_MANAGER_SID));
    }

    // Debug output is disabled; the message supplier is never evaluated.
    private void logDebugMessage(final Supplier<String> message) {
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        logDebugMessage(() -> "Starting " + this.getClass().getSimpleName());

        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        // The actor is found by its fixed id in the actor system, so the registered proxy always
        // targets this one actor.
        final ActorRef serverDeviceConfigManagerActor = serverActorSystem.getService(ServerActorIds.SERVER_DEVICE_CONFIG_MANAGER_AID);
        // The proxy is built from the underlying actor system, the actor reference and the
        // interface class, and only the resulting proxy is kept for registration.
        OobReplicableNodeDeviceConfigManager nodeServiceProxy = new InvocationSender<>(serverActorSystem.getActorSystem(), serverDeviceConfigManagerActor, OobReplicableNodeDeviceConfigManager.class).getSenderProxy();
        register(nodeServiceProxy, ServerServicesSids.SERVER_DEVICE_CONFIG_MANAGER_SID);

        logDebugMessage(() -> "Started " + this.getClass().getSimpleName());
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Nothing is released between these calls; the proxy is not held in a field.
        logDebugMessage(() -> "Stopping " + this.getClass().getSimpleName());

        logDebugMessage(() -> "Stopped " + this.getClass().getSimpleName());
    }

}
