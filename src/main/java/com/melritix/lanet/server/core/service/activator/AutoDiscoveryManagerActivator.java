/*
 * Creates the server auto-discovery manager from five registry services and publishes it under the
 * auto-discovery manager id. It then starts an AggTx actor service that wraps the same instance,
 * so actor messages reach it. The actor system is the sixth dependency and is used only to start
 * that service; it is not passed to the manager. doStop closes the manager and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.AutoSemanticEngine;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;
import com.melritix.lanet.server.core.devicediscovery.ServerAutoDiscoveryManager;
import com.melritix.lanet.server.core.devicediscovery.ServerAutoDiscoveryManagerImpl;
import com.melritix.lanet.server.core.discoverymanager.actor.AggTxAutoDiscoveryManagerActor;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class AutoDiscoveryManagerActivator extends AutoBundleActivator {

    /**
     * Typed as the interface; set in doStart, then closed and nulled in doStop.
     */
    private ServerAutoDiscoveryManager autoDiscoveryManager;

    public AutoDiscoveryManagerActivator() {
        super(sids(new Sid[]{ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.DEVICE_DISCOVERY_MANAGER_SID,
                ServerServicesSids.NOTIFICATION_SERVICE_SID,
                ServerServicesSids.NODE_MANAGER_SID,
                ServerServicesSids.AUTO_SEMANTIC_ENGINE_SID,
                ServerServicesSids.SERVER_ACTOR_SYSTEM_SID}),
                sids(new Sid[]{ServerServicesSids.AUTO_DISCOVERY_MANAGER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        DeviceDiscoveryManager deviceDiscoveryManager = get(ServerServicesSids.DEVICE_DISCOVERY_MANAGER_SID);
        NotificationService notificationService = get(ServerServicesSids.NOTIFICATION_SERVICE_SID);
        OobReplicableNodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
        AutoSemanticEngine autoSemanticEngine = get(ServerServicesSids.AUTO_SEMANTIC_ENGINE_SID);
        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        // The manager is built and registered before the actor starts, so the actor wraps an
        // instance that is already visible in the registry.
        autoDiscoveryManager = new ServerAutoDiscoveryManagerImpl(configManager,
                deviceDiscoveryManager, notificationService, nodeManager, autoSemanticEngine);
        register(autoDiscoveryManager, ServerServicesSids.AUTO_DISCOVERY_MANAGER_SID);

        // Unlike the business-hours and application-group actors, no aggregation helper or node
        // actor id is passed here; the props take only the manager.
        serverActorSystem.startService(ServerActorIds.SERVER_AUTO_DISCOVERY_MANAGER_AID,
                AggTxAutoDiscoveryManagerActor.props(autoDiscoveryManager));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        autoDiscoveryManager.close();
        autoDiscoveryManager = null;
    }
}
