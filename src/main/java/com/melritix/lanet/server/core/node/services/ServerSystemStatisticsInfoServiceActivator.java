/*
 * Starts the system statistics info service and registers it under its service id. doStart looks
 * up the statistics actor and wraps it in an InvocationSender proxy typed as
 * NodeReplicateSystemStatisticsInfoService. It then builds the service from the node manager and
 * the node store, subscribes it to node manager events and to the proxy's node events, and
 * registers it last. doStop removes both subscriptions, shuts the service down and clears its
 * field. The fields carry the objects from doStart to doStop, so stopping depends on a prior
 * start.
 */
package com.melritix.lanet.server.core.node.services;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.nodestore.NodeReplicateSystemStatisticsInfoService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerSystemStatisticsInfoServiceActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    private ServerSystemStatisticsInfoService serverSystemStatisticsInfoService;
    private NodeManager nodeManager;
    private NodeReplicateSystemStatisticsInfoService requester;

    public ServerSystemStatisticsInfoServiceActivator() {
        // The first id list names the services fetched with get() in doStart; the second holds the
        // id under which doStart registers the service.
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID, ServerServicesSids.NODE_MANAGER_SID, ServerServicesSids.APP_PROP_NODE_STORE_SID),
                sids(ServerServicesSids.SERVER_SYSTEM_STATISTICS_INFO_SERVICE_SID));
        LOGGER.debug(() -> "***SystemStatisticsInfoService*** Constructed " + getClass().getSimpleName());
    }

    public void doStart(BundleContext context) throws Exception {
        LOGGER.debug(() -> "***SystemStatisticsInfoService*** Starting " + getClass().getSimpleName());

        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        // Kept in a field because doStop needs the same manager to remove the listener.
        nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);

        ActorRef serverSystemStatisticsInfoServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_SYSTEM_STATISTICS_INFO_SERVICE_AID);
        // Calls on requester are forwarded to the statistics actor found above, through the actor
        // system.
        requester = new InvocationSender<>(serverActorSystem.getActorSystem(),
                serverSystemStatisticsInfoServiceActor,
                NodeReplicateSystemStatisticsInfoService.class).getSenderProxy();

        // The node store is fetched inline and passed straight to the constructor; get() infers
        // its type from the parameter.
        serverSystemStatisticsInfoService = new ServerSystemStatisticsInfoService(nodeManager, get(ServerServicesSids.APP_PROP_NODE_STORE_SID));

        // Both subscriptions are made before register(), so the service is already receiving node
        // and node manager events when it becomes visible in the registry.
        nodeManager.addNodeManagerListener(serverSystemStatisticsInfoService);
        requester.addNodeListener(serverSystemStatisticsInfoService);

        // Registration comes last, after the service is built and subscribed.
        super.register(serverSystemStatisticsInfoService, ServerServicesSids.SERVER_SYSTEM_STATISTICS_INFO_SERVICE_SID);

        LOGGER.debug(() -> "***SystemStatisticsInfoService*** Started " + getClass().getSimpleName());

    }

    public void doStop(BundleContext context) throws Exception {
        LOGGER.debug(() -> "***SystemStatisticsInfoService*** Stopping " + getClass().getSimpleName());

        // The listeners are removed before shutdown so that no node event arrives during or
        // after it. This assumes doStart() has run; a second doStop() would find the service null.
        nodeManager.removeNodeManagerListener(serverSystemStatisticsInfoService);
        requester.removeNodeListener(serverSystemStatisticsInfoService);
        serverSystemStatisticsInfoService.shutdown();
        // Clearing the field drops the reference to the stopped service.
        serverSystemStatisticsInfoService = null;
    }

}
