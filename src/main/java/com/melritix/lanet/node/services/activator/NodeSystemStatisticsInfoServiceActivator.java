/*
 * Creates the node's system statistics info service and exposes it in three ways. Its inputs are
 * node identity, disk space and flow collector statistics, the hierarchy monitor model, flow
 * stores, settings and alert statistics, plus a one-minute interval and the zone ID read from
 * server-to-node settings. It is registered as a service, added as a listener on the settings
 * service, and wrapped by an InvocationActor. An aggregating service actor then receives that
 * invoker's reference. doStop removes the listener from the stored settings service and shuts the
 * service down.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.node.services.NodeSystemStatisticsInfoService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorStatsManager;
import com.melritix.lanet.server.node.actor.AggRxSystemStatisticsInfoServiceActor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeSystemStatisticsInfoServiceActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Built, registered and subscribed in doStart; doStop must remove it from the settings service
     * before calling shutdown.
     */
    private NodeSystemStatisticsInfoService nodeSystemStatisticsInfoService;

    /**
     * Held only so doStop can call removeListener on the same instance that addListener was called
     * on.
     */
    private ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * 60 * 1000 = 60000 ms, one minute, passed as the interval argument to the service
     * constructor.
     */
    private static final int INTERVAL_TIME = (60 * 1000); //millisec


    @SuppressWarnings({"unchecked"})
    public NodeSystemStatisticsInfoServiceActivator() {
        // Seventeen dependencies are listed; all but the actor system go into the service
        // constructor, and the actor system is used afterwards to start the actors.
        super(
                sids(
                        NodeServicesSids.DISK_SPACE_STATS_MANAGER_SID,
                        NodeServicesSids.NODE_ID_SID,
                        NodeServicesSids.NODE_NAME_SID,
                        NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                        NodeServicesSids.TIME_SERVICE_SID,
                        NodeServicesSids.CONFIG_MANAGER_SID,
                        NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                        NodeServicesSids.NODE_START_TIME_SID,
                        NodeServicesSids.FLOW_STORE_SID,
                        NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID,
                        NodeServicesSids.FILE_LOCATIONS_SID,
                        NodeServicesSids.FLOW_COLLECTOR_STATS_MANAGER_SID,
                        NodeServicesSids.ADVISORY_FORWARDER_SID,
                        NodeServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID,
                        NodeServicesSids.FLOW_PROCESSING_PIPELINE_SID,
                        NodeServicesSids.SERVER_SETTINGS_SID,
                        NodeServicesSids.NODE_ALERT_STATISTICS_OBSERVER
                ),
                sids(
                        NodeServicesSids.NODE_SYSTEM_STATISTICS_INFO_SERVICE_SID
                )
        );
        // Logged at debug level when the activator is constructed, before any start.
        LOGGER.debug(describeConstructed());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        LOGGER.debug(describeStarting());

        // The settings service serves twice: its current zone ID is read once for construction,
        // and the new service is added to it as a listener.
        ServerToNodeSettingsService nodeServerToNodeSettingsService = get(NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID);
        final FlowCollectorStatsManager flowCollectorStatsManager = get(NodeServicesSids.FLOW_COLLECTOR_STATS_MANAGER_SID);

        // Arguments are positional; INTERVAL_TIME and the zone ID are the only values not taken
        // from get.
        nodeSystemStatisticsInfoService = new NodeSystemStatisticsInfoService(
                get(NodeServicesSids.DISK_SPACE_STATS_MANAGER_SID),
                get(NodeServicesSids.NODE_ID_SID),
                get(NodeServicesSids.NODE_NAME_SID),
                INTERVAL_TIME,
                get(NodeServicesSids.TIME_SERVICE_SID),
                get(NodeServicesSids.CONFIG_MANAGER_SID),
                get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID),
                get(NodeServicesSids.NODE_START_TIME_SID),
                get(NodeServicesSids.FLOW_STORE_SID),
                nodeServerToNodeSettingsService.getSettings().getZoneId(),
                get(NodeServicesSids.FILE_LOCATIONS_SID),
                flowCollectorStatsManager,
                get(NodeServicesSids.ADVISORY_FORWARDER_SID),
                get(NodeServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID),
                get(NodeServicesSids.FLOW_PROCESSING_PIPELINE_SID),
                get(NodeServicesSids.SERVER_SETTINGS_SID),
                get(NodeServicesSids.NODE_ALERT_STATISTICS_OBSERVER)
        );

        // The listener is added before the service is registered.
        nodeServerToNodeSettingsService.addListener(nodeSystemStatisticsInfoService);
        // Stored only once the listener is added, so doStop always removes from the instance that
        // holds it.
        serverToNodeSettingsService = nodeServerToNodeSettingsService;

        // Logged at info level after registration but before the actors are started.
        register(nodeSystemStatisticsInfoService, NodeServicesSids.NODE_SYSTEM_STATISTICS_INFO_SERVICE_SID);

        LOGGER.info(describeStarted());

        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        // The InvocationActor wraps the service object and is started with a fixed actor name.
        ActorRef invoker = nodeActorSystem.startActor(
                InvocationActor.props(nodeSystemStatisticsInfoService),
                "InvocationActor.nodeSystemStatisticsInfoService"
        );

        //Create a RxAggregatingActor that can deal with replies from many actors
        Props props = AggRxSystemStatisticsInfoServiceActor.props(invoker);
        // The aggregating actor receives the invoker ActorRef rather than the service itself and
        // is started under the node service actor ID.
        nodeActorSystem.startService(NodeActorIds.NODE_SYSTEM_STATISTICS_INFO_SERVICE_AID, props);

    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        LOGGER.info(describeStopping());
        // The listener is removed before shutdown so the settings service no longer holds the
        // service when it is shut down.
        serverToNodeSettingsService.removeListener(nodeSystemStatisticsInfoService);
        serverToNodeSettingsService = null;
        nodeSystemStatisticsInfoService.shutdown();

        nodeSystemStatisticsInfoService = null;
    }

    /**
     * The four describe helpers share one prefix and append the runtime class's simple name, e.g.
     * "***SystemStatisticsInfoService*** Stopping NodeSystemStatisticsInfoServiceActivator".
     */
    private Object describeStopping() {
        return "***SystemStatisticsInfoService*** " + "Stopping " + this.getClass().getSimpleName();
    }

    private Object describeStarted() {
        return "***SystemStatisticsInfoService*** " + "Started " + this.getClass().getSimpleName();
    }

    private Object describeStarting() {
        return "***SystemStatisticsInfoService*** " + "Starting " + this.getClass().getSimpleName();
    }

    private Object describeConstructed() {
        return "***SystemStatisticsInfoService*** " + "Constructed " + this.getClass().getSimpleName();
    }
}
