/*
 * Builds the node's LAN STP service from six registry services and registers it under
 * NODE_LAN_STP_SERVICE_SID. It then exposes the service through an InvocationActor and a service
 * actor started under NODE_LAN_STP_SERVICE_AID. Debug messages tagged "***LanStpService***" trace
 * construction, start and stop. doStop shuts the service down and clears the field, and each
 * doStart builds a fresh instance.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.lan.NodeLanStpServiceImpl;
import com.melritix.lanet.server.core.lan.actor.AggRxLanStpServiceActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NodeLanStpServiceActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private NodeLanStpServiceImpl nodeStpService;

    public NodeLanStpServiceActivator() {
        // Declares the seven services read in doStart, including the node actor system, and the
        // single id registered.
        super(sids(CONFIG_MANAGER_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID, SNMP_STORE_SID, ALERTS_MANAGER_SID, HIERARCHY_MONITOR_MODEL_SID,
                        FLOW_STORE_NOTIFIER_SID, NODE_ACTOR_SYSTEM_SID),
                sids(NODE_LAN_STP_SERVICE_SID));
        // The message is built inside a supplier, so the string concatenation runs only when debug
        // logging is enabled for this logger.
        LOGGER.debug(() -> "***LanStpService*** Constructed " + getClass().getSimpleName());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        LOGGER.debug(() -> "***LanStpService*** Starting " + getClass().getSimpleName());
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        HistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        FlowStore snmpStore = get(SNMP_STORE_SID);
        AlertsManager alertsManager = get(ALERTS_MANAGER_SID);
        HierarchyMonitorModel monitorModel = get(HIERARCHY_MONITOR_MODEL_SID);
        FlowStoreNotifier flowStoreNotificationManager = get(FLOW_STORE_NOTIFIER_SID);
        // The actor system is used only after registration, to start the two actors.
        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

        // The constructor's argument order differs from the order of the get calls. The monitor
        // model goes second and the historical device info service third, and swapping them would
        // mismatch the parameters.
        nodeStpService = new NodeLanStpServiceImpl(configManager, monitorModel, historicalDeviceInfoService, snmpStore, alertsManager,
                flowStoreNotificationManager);

        // The service is registered before the actors are started, so it is visible in the
        // registry before its actor route exists.
        super.register(nodeStpService, NODE_LAN_STP_SERVICE_SID);
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeStpService), "InvocationActor.NodeLanStpServiceImpl");

        Props props = AggRxLanStpServiceActor.props(invoker);
        // The service actor receives only the invoker, which wraps the registered instance.
        nodeActorSystem.startService(NODE_LAN_STP_SERVICE_AID, props);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        LOGGER.debug(() -> "***LanStpService*** Stopping " + getClass().getSimpleName());
        // This assumes doStart ran and set the field. Clearing it afterwards drops the reference
        // to the shut-down service.
        nodeStpService.shutdown();
        nodeStpService = null;
    }

}
