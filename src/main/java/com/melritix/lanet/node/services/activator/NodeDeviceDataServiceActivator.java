/*
 * Builds the node's device data service from the config manager, the config model cache, the
 * store, the store notifier and the historical device info service, and registers it under
 * DATASERVICE_DEVICE_SID. The service is also wrapped in an InvocationActor. An aggregated
 * receiving actor started under NODE_DATASERVICE_DEVICE_AID is then given that invoker, an
 * existing helper actor and the server-side data service actor id.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.node.services.NSPDeviceDataServiceImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServicesImpl;
import com.melritix.lanet.server.core.tech.qos.actor.AggRxDataServiceActor;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;

public class NodeDeviceDataServiceActivator extends AutoBundleActivator {

    private NSPDeviceDataServiceImpl nodeDeviceDataService;

    public NodeDeviceDataServiceActivator() {
        // The first list holds the seven SIDs read in doStart and the second the one SID it
        // registers.
        super(sids(
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.CONFIG_MODEL_CACHE_SID,
                NodeServicesSids.SNMP_STORE_SID,
                NodeServicesSids.FLOW_STORE_NOTIFIER_SID,
                NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                NodeServicesSids.SNMP_STORE_SCHEMA_VERSION_MANAGER_SID
        ),
        sids(
                NodeServicesSids.DATASERVICE_DEVICE_SID
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        ConfigModelCache configModelCache = get(NodeServicesSids.CONFIG_MODEL_CACHE_SID);
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        FlowStoreNotifier notificationManager = get(NodeServicesSids.FLOW_STORE_NOTIFIER_SID);
        NodeReplicateHistoricalDeviceInfoService historicalDeviceInfoService =
                get(NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        SnmpStoreSchemaVersionManager schemaVersionManager = get(NodeServicesSids.SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);

        // Groups the five fetched services into one QosNodeDataServices object; together with the
        // schema version manager, that is all the device data service receives.
        QosNodeDataServices services = new QosNodeDataServicesImpl(configManager,
                                                                 configModelCache,
                                                                 snmpStore, notificationManager,
                                                                 historicalDeviceInfoService);
        nodeDeviceDataService = new NSPDeviceDataServiceImpl(services, schemaVersionManager);
        // Registered before the actors start, so the same instance is both a registered service
        // and the target of the invocation actor.
        register(nodeDeviceDataService, NodeServicesSids.DATASERVICE_DEVICE_SID);

        // Starting the agg rx logic, which needs to get back data for the server specifically,
        // we provide the server related aid of the dataservice device actor to the agg actor as constructor
        // parameter
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        // This actor is looked up with getService rather than started here, so it comes from
        // whatever started it under NODE_AGG_RX_HELPER_AID.
        ActorRef aggRxHelper = nodeActorSystem.getService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeDeviceDataService), "InvocationActor.NSPDeviceDataServiceImpl");
        // The receiver gets three inputs: the helper ref, the invoker ref for local calls, and the
        // server-side data service actor id for data that must go back to the server.
        nodeActorSystem.startService(NodeActorIds.NODE_DATASERVICE_DEVICE_AID,
                                     AggRxDataServiceActor.props(aggRxHelper, invoker, ServerActorIds.SERVER_DATASERVICE_DEVICE_AID));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        nodeDeviceDataService = null;
    }
}
