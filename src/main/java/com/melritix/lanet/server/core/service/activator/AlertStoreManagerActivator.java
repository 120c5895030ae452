/*
 * Publishes an object typed as AlertStoreManager, obtained from an InvocationSender built around
 * the actor registered under SERVER_ALERT_STORE_AID. Registry users thus receive the proxy rather
 * than a local store implementation. The activator starts no actor of its own and does nothing on
 * stop.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class AlertStoreManagerActivator extends AutoBundleActivator {

    public AlertStoreManagerActivator() {
        // The actor system is the only service read, and the alert store manager id is the only
        // one registered.
        super(
                sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.ALERT_STORE_MANAGER_SID)
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        // create alert store manager requestor / proxy
        final ActorRef routingManagerServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_ALERT_STORE_AID);
        // The interface class gives the proxy the type under which it is registered as an
        // AlertStoreManager.
        final InvocationSender<AlertStoreManager> requestor = new InvocationSender<>(serverActorSystem.getActorSystem(),
                routingManagerServiceActor, AlertStoreManager.class);
        // Only the proxy is registered, and the requestor itself is not kept in a field.
        register(requestor.getSenderProxy(), ServerServicesSids.ALERT_STORE_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
    }

}
