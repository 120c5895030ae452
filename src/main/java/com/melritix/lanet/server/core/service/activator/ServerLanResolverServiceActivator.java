/*
 * Builds the server-side LAN resolver service once the hierarchy monitor model and the server
 * actor system are available, and registers it under the resolver service id. doStart reads both
 * dependencies, wraps the resolver actor in a typed NodeLanResolverService proxy, and hands the
 * model and proxy to ServerLanResolverServiceImpl. doStop shuts that instance down and drops it,
 * so it expects doStart to have run first.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.lan.NodeLanResolverService;
import com.melritix.lanet.server.core.lan.ServerLanResolverService;
import com.melritix.lanet.server.core.lan.ServerLanResolverServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerLanResolverServiceActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    private ServerLanResolverService lanResolverService;

    public ServerLanResolverServiceActivator() {
        // The first id list names the services doStart reads with get, and the second names the
        // one it registers.
        super(sids(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID, ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.LAN_RESOLVER_SERVER_SERVICE_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final HierarchyMonitorModel monitorModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        // The actor is only looked up here with getService, not started with startService, so it
        // must already be running in the server actor system.
        final ActorRef serverLanResolverServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_LAN_RESOLVER_SERVICE_AID);
        // The proxy gives the implementation a NodeLanResolverService interface whose calls are
        // carried to the resolver actor.
        final NodeLanResolverService requester = new InvocationSender<>(serverActorSystem.getActorSystem(),
                serverLanResolverServiceActor, NodeLanResolverService.class).getSenderProxy();

        lanResolverService = new ServerLanResolverServiceImpl(monitorModel, requester);

        register(lanResolverService, ServerServicesSids.LAN_RESOLVER_SERVER_SERVICE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Shutdown comes before the field is cleared; calling doStop without a prior doStart would
        // hit a null field.
        lanResolverService.shutdown();
        lanResolverService = null;
    }

    private Object createStartedMessage() {
        return "***LanResolverService*** Started " + getClass().getSimpleName();
    }

    private Object createStartingMessage() {
        return "***LanResolverService*** Starting " + getClass().getSimpleName();
    }
}
