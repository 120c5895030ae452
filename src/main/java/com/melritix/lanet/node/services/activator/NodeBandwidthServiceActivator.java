/*
 * Wires the node's bandwidth service from eight registry services, registers it, and exposes it
 * through actors. doStart first fetches all inputs and builds and registers
 * NodeBandwidthServiceImpl. It then starts an InvocationActor around that service, and a bandwidth
 * service actor that gets the aggRx helper, that invoker and the server-side bandwidth actor id.
 * The registry and the invoker actor share one service object, which doStop closes.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.NodeBandwidthServiceImpl;
import com.melritix.lanet.server.core.tech.basic.actor.AggRxBandwidthServiceActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_BANDWIDTH_SERVICE_AID;

public final class NodeBandwidthServiceActivator extends AutoBundleActivator {

    private NodeBandwidthServiceImpl bandwidthService;

    /**
     * Every service that doStart fetches with get appears in this first list; the only output is
     * the bandwidth service.
     */
    public NodeBandwidthServiceActivator() {
        super(sids(HIERARCHY_MONITOR_MODEL_SID,
                   FLOW_STORE_NOTIFIER_SID,
                   SNMP_STORE_SID,
                   HISTORICAL_DEVICE_INFO_SERVICE_SID,
                   CONFIG_MANAGER_SID,
                   NODE_ACTOR_SYSTEM_SID,
                   SNMP_STORE_SCHEMA_VERSION_MANAGER_SID,
                   SERVER_TO_NODE_SETTINGS_SID
              ),
              sids(BANDWIDTH_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // get
        HierarchyMonitorModel monitorModel = get(HIERARCHY_MONITOR_MODEL_SID);
        FlowStoreNotifier notificationManager = get(FLOW_STORE_NOTIFIER_SID);
        // The store registered under the SNMP store id is typed as a FlowStore and passed to the
        // service as its store argument.
        FlowStore snmpStore = get(SNMP_STORE_SID);
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        HistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager = get(SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);

        // create
        ServerToNodeSettingsService serverToNodeSettingsService = get(SERVER_TO_NODE_SETTINGS_SID);
        // Constructor arguments follow the fetch order above, except the schema version manager,
        // which comes before the settings service.
        bandwidthService = new NodeBandwidthServiceImpl(
            monitorModel, notificationManager, snmpStore, configManager,
            historicalDeviceInfoService, snmpStoreSchemaVersionManager,
            serverToNodeSettingsService
        );

        register(bandwidthService, BANDWIDTH_SERVICE_SID);

        // to access aggRx
        final ActorRef aggRxHelper = nodeActorSystem.getService(NODE_AGG_RX_HELPER_AID);

        // actors
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(bandwidthService), "InvocationActor.BandwidthServiceImpl");
        // Started under the node bandwidth service id, and given the server bandwidth service
        // actor id so it can address its server-side counterpart by id.
        nodeActorSystem.startService(
            NODE_BANDWIDTH_SERVICE_AID,
            AggRxBandwidthServiceActor.props(aggRxHelper, invoker, SERVER_BANDWIDTH_SERVICE_AID)
        );
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closes the instance shared with the invoker actor; this method does not stop either
        // actor.
        bandwidthService.close();
        bandwidthService = null;
    }
}
