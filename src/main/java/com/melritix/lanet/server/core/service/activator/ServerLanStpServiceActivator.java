/*
 * Creates the server LAN STP service and subscribes it as a data listener to the STP actor through
 * a typed LanStpService proxy. It then registers the service under the STP service id. The actor
 * system is the only dependency, and the actor itself is looked up rather than started here.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.lan.ServerLanStpServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerLanStpServiceActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private ServerLanStpServiceImpl serverLanStpService;

    public ServerLanStpServiceActivator() {
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.LAN_STP_SERVICE_SID));
        // The lambda is a log4j supplier, so the message string is only built when debug logging
        // is enabled.
        LOGGER.debug(() -> "***LanStpService*** Constructed " + getClass().getSimpleName());
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        LOGGER.debug(() -> "***LanStpService*** Starting " + getClass().getSimpleName());

        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        // getService only finds an actor that something else has already started under this id.
        final ActorRef serverLanStpServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_LAN_STP_SERVICE_AID);
        final LanStpService requester = new InvocationSender<>(serverActorSystem.getActorSystem(),
                serverLanStpServiceActor, LanStpService.class).getSenderProxy();

        serverLanStpService = new ServerLanStpServiceImpl();
        // The listener is added through the actor-backed proxy, so updates reach
        // serverLanStpService by way of the STP actor rather than by a direct local call.
        requester.addDataListener(serverLanStpService);

        register(serverLanStpService, ServerServicesSids.LAN_STP_SERVICE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        LOGGER.debug(() -> "***LanStpService*** Stopping " + getClass().getSimpleName());
        // Only shutdown is called here; the field keeps its reference after stop.
        serverLanStpService.shutdown();
    }
}
