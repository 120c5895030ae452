package com.melritix.lanet.server.core.node.services;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The activator to make the service provided to the client
 */
public class ServerHistoricalDeviceInfoServiceActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private ServerHistoricalDeviceInfoService service;
    private NodeReplicateHistoricalDeviceInfoService requester;

    public ServerHistoricalDeviceInfoServiceActivator() {
        // The first list names the services this activator gets in doStart(). The second names the
        // service it registers.
        super(
                sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID, ServerServicesSids.SERVER_TO_NODE_SETTINGS_SID),
                sids(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID));
        LOGGER.debug(() -> "***Historical Device Info*** Constructed " + getClass().getSimpleName());
    }

    /**
     * Order matters here. The service is subscribed to node replication before it is registered,
     * so that users of the registered service see it already fed with node states.
     */
    public void doStart(final BundleContext context) throws Exception {
        LOGGER.debug(() -> "***Historical Device Info*** Starting " + getClass().getSimpleName());

        //
        // Acquire the parameters for the Historical Device Info Service Actor
        //
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        //
        // Get the Akka Actor to where requests from the client to be sent
        //
        final ActorRef serverHistoricalDeviceInfoServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_HISTORICAL_DEVICE_INFO_SERVICE_AID);
        //
        // Lets connect client request handler to the Sender
        //
        requester = new InvocationSender<>(serverActorSystem.getActorSystem(),
                serverHistoricalDeviceInfoServiceActor,
                NodeReplicateHistoricalDeviceInfoService.class).getSenderProxy();
        //
        // Initialize the local service
        //
        service = new ServerHistoricalDeviceInfoService();
        //
        // Register the listener with the Replicate Historical Info Requester
        //
        requester.addNodeReplicateListener(service);
        //
        // Finally register the service in the service registry
        //
        super.register(service, ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        //
        // we have completed the start
        //
        LOGGER.debug(() -> "***Historical Device Info*** Started " + getClass().getSimpleName());
    }

    public void doStop(final BundleContext context) throws Exception {
        LOGGER.debug(() -> "***Historical Device Info*** Stopping " + getClass().getSimpleName());
        // Removes the listener, then stops replicate listener changes and lets the dispatchers sync.
        // It assumes doStart() has set the service.
        requester.removeNodeReplicateListener(service);
        service.shutdown();
    }
}
