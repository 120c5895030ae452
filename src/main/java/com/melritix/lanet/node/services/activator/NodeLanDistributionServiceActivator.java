/*
 * Creates the node's LAN distribution service from the SNMP store, the hierarchy monitor model,
 * the historical device info service and the SNMP store schema version manager. It then exposes
 * the service through an InvocationActor and a service actor started under
 * NODE_LAN_DISTRIBUTION_SERVICE_AID. Registration under NODE_LAN_DISTRIBUTION_SERVICE_SID is the
 * last step of doStart, after both actors have been started. doStop shuts the service down.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.lan.NodeLanDistributionServiceImpl;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.lan.actor.AggRxLanDistributionServiceActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLanDistributionServiceActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private NodeLanDistributionServiceImpl lanDistributionService;

    public NodeLanDistributionServiceActivator() {
        // All five ids in the first list are read through get in doStart. The node actor system is
        // read only after the service has been constructed.
        super(sids(NODE_ACTOR_SYSTEM_SID, SNMP_STORE_SID, HIERARCHY_MONITOR_MODEL_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        SNMP_STORE_SCHEMA_VERSION_MANAGER_SID),
                sids(NODE_LAN_DISTRIBUTION_SERVICE_SID));
    }

    private Object startedMessage() {
        // For this class the text is "***LanDistributionService*** Started
        // NodeLanDistributionServiceActivator". Because the class is not final and the name comes
        // from getClass, a subclass would show its own name.
        return "***LanDistributionService*** Started " + getClass().getSimpleName();
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FlowStore snmpStore = get(SNMP_STORE_SID);
        HierarchyMonitorModel monitorModel = get(HIERARCHY_MONITOR_MODEL_SID);
        HistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager = get(SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);

        lanDistributionService = new NodeLanDistributionServiceImpl(snmpStore, monitorModel, historicalDeviceInfoService,
                snmpStoreSchemaVersionManager);

        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        ActorRef invoker = nodeActorSystem.startActor(
                InvocationActor.props(lanDistributionService),
                "InvocationActor.NodeLanDistributionServiceImpl");
        // The service actor receives only the invoker, which wraps the service instance built
        // above.
        Props props = AggRxLanDistributionServiceActor.props(invoker);
        nodeActorSystem.startService(NODE_LAN_DISTRIBUTION_SERVICE_AID, props);

        // Because registration comes last, startService has already been called for the actor
        // service by the time the service becomes visible in the registry.
        super.register(lanDistributionService, NODE_LAN_DISTRIBUTION_SERVICE_SID);
    }

    private Object stoppingMessage() {
        // Same pattern as the started text, with "Stopping" in place of "Started".
        return "***LanDistributionService*** Stopping " + getClass().getSimpleName();
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This depends on doStart having built the service. Unlike the stop methods around it,
        // this one does not clear the field.
        lanDistributionService.shutDown();
    }

    private Object startingMessage() {
        // Same pattern as the started text, with "Starting" in place of "Started".
        return "***LanDistributionService*** Starting " + getClass().getSimpleName();
    }

}
