/*
 * Builds the discovery manager from two parts. One is an InvocationSender proxy over the server
 * discovery manager actor, typed as ServerDiscoveryManager; the other is the replicating config
 * manager. The combined ServerDiscoveryManagerImpl is registered under DISCOVERY_MANAGER_SID, the
 * first of the eleven dependencies DeviceDiscoveryManagerActivator reads. No field is kept, so
 * doStop is empty.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.devicediscovery.ServerDiscoveryManager;
import com.melritix.lanet.server.core.devicediscovery.ServerDiscoveryManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class DiscoveryManagerActivator extends AutoBundleActivator {

    public DiscoveryManagerActivator() {
        super(
                sids(
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.DISCOVERY_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        // Read as ReplicateSdfConfigManager, the same type DeviceDiscoveryManagerActivator uses
        // for CONFIG_MANAGER_SID.
        final ReplicateSdfConfigManager replicateSdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        final ActorRef discoveryManagerActor = serverActorSystem.getService(ServerActorIds.SERVER_DISCOVERY_MANAGER_AID);
        final ServerDiscoveryManager requester = new InvocationSender<>(serverActorSystem.getActorSystem(), discoveryManagerActor, ServerDiscoveryManager.class).getSenderProxy();
        // The proxy is the constructor's first argument and the config manager its second. The
        // proxy is the only route to the actor fetched in this method.
        final ServerDiscoveryManagerImpl discoveryManager = new ServerDiscoveryManagerImpl(requester, replicateSdfConfigManager);

        register(discoveryManager, ServerServicesSids.DISCOVERY_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
