/*
 * Creates the node's connection setup distribution service from server settings, the config
 * manager and the alerts manager. It then exposes the service to actor messaging through an
 * InvocationActor and a service actor built on it. The service is registered last, after both
 * actors have been started.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.connection.AggRxConnectionSetupDistributionServiceActor;
import com.melritix.lanet.node.distribution.connection.NodeConnectionSetupDistributionServiceImpl;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.services.ServerSettings;

public class NodeConnectionSetupDistributionServiceActivator extends AutoBundleActivator {
    /**
     * Created in doStart; doStop calls shutDown on it.
     */
    private NodeConnectionSetupDistributionServiceImpl connectionSetupService;

    public NodeConnectionSetupDistributionServiceActivator() {
        // Four services are needed before start, and one service, the connection setup
        // distribution service, is provided.
        super(sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID, NodeServicesSids.SERVER_SETTINGS_SID, NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.ALERTS_MANAGER_SID),
                sids(NodeServicesSids.NODE_CONNECTION_SETUP_DISTRIBUTION_SERVICE_SID));
    }

    @Override public void doStart(BundleContext context) throws Exception {
        ServerSettings serverSettings = get(NodeServicesSids.SERVER_SETTINGS_SID);
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);

        // The service has to exist before the invoker actor, since the invoker props are built
        // from it.
        connectionSetupService = new NodeConnectionSetupDistributionServiceImpl(serverSettings, configManager, alertsManager);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        // The name passed to startActor labels the invoker by the implementation class it calls
        // into.
        ActorRef invoker = nodeActorSystem
                .startActor(InvocationActor.props(connectionSetupService), "InvocationActor.NodeConnectionSetupDistributionServiceImpl");
        // The service actor is given only the invoker's reference, so requests it handles reach
        // connectionSetupService through that invoker.
        Props props = AggRxConnectionSetupDistributionServiceActor.props(invoker);
        nodeActorSystem.startService(NodeActorIds.NODE_CONNECTION_SETUP_DISTRIBUTION_SERVICE_AID, props);

        // Registration comes after the actor service has started, so any step above that throws
        // leaves the service unregistered.
        super.register(connectionSetupService, NodeServicesSids.NODE_CONNECTION_SETUP_DISTRIBUTION_SERVICE_SID);
    }

    /**
     * Only shutDown is called on the service created in doStart.
     */
    @Override public void doStop(BundleContext context) throws Exception {
        connectionSetupService.shutDown();
    }
}
