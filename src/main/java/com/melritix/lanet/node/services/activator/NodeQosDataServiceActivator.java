/*
 * Publishes the node's QoS data service both as a registry service and behind an actor, in the
 * same shape as the QoS class activator. doStart reads nine registry services, bundles five into a
 * QosNodeDataServices and builds an NSPQosDataServiceImpl from that bundle plus the schema version
 * manager, site resolver and settings. It registers the service, wraps it in an InvocationActor
 * and starts an AggRxDataServiceActor keyed to the server-side QoS data actor id. doStop only
 * clears the field.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.node.services.NSPQosDataServiceImpl;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServicesImpl;
import com.melritix.lanet.server.core.tech.qos.actor.AggRxDataServiceActor;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeQosDataServiceActivator extends AutoBundleActivator {

    /**
     * Holds the same instance that is registered and that the invocation actor wraps.
     */
    private NSPQosDataServiceImpl nodeDeviceDataService;

    public NodeQosDataServiceActivator() {
        // Every id in the first list is read by get in doStart; DATASERVICE_QOSDATA_SID is the one
        // registry id published.
        super(sids(NODE_ACTOR_SYSTEM_SID, CONFIG_MANAGER_SID, CONFIG_MODEL_CACHE_SID, SNMP_STORE_SID, FLOW_STORE_NOTIFIER_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID, SNMP_STORE_SCHEMA_VERSION_MANAGER_SID, NODE_SITE_RESOLVER_SID, SERVER_TO_NODE_SETTINGS_SID),
                sids(DATASERVICE_QOSDATA_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception
    {

        final SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        final ConfigModelCache configModelCache = get(CONFIG_MODEL_CACHE_SID);
        final FlowStore snmpStore = get(SNMP_STORE_SID);
        final FlowStoreNotifier notificationManager = get(FLOW_STORE_NOTIFIER_SID);
        final NodeReplicateHistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager = get(SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);
        final SiteResolver siteResolver = get(NODE_SITE_RESOLVER_SID);
        final ServerToNodeSettingsService serverToNodeSettingsService = get(SERVER_TO_NODE_SETTINGS_SID);

        // Five services form the shared bundle; the other three are handed to the impl directly.
        final QosNodeDataServices services = new QosNodeDataServicesImpl(configManager, configModelCache,
                snmpStore, notificationManager, historicalDeviceInfoService);

        // The order here is schema version manager, then site resolver, the reverse of
        // NSPQosClassDataServiceImpl.
        nodeDeviceDataService = new NSPQosDataServiceImpl(services, snmpStoreSchemaVersionManager, siteResolver, serverToNodeSettingsService);

        register(nodeDeviceDataService, DATASERVICE_QOSDATA_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The agg-rx helper is looked up rather than started, so it has to exist in the actor
        // system under NODE_AGG_RX_HELPER_AID.
        final ActorRef aggRxHelper = nodeActorSystem.getService(NODE_AGG_RX_HELPER_AID);
        // The invoker wraps the registered instance, so actor messages and registry callers reach
        // the same object.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeDeviceDataService), "InvocationActor.NSPQosDataServiceImpl");
        // Pairs the node actor with SERVER_DATASERVICE_QOSDATA_AID, the server-side id for QoS
        // data.
        nodeActorSystem.startService(NODE_DATASERVICE_QOSDATA_AID, AggRxDataServiceActor.props(aggRxHelper, invoker, ServerActorIds.SERVER_DATASERVICE_QOSDATA_AID));
    }

    @Override
    public void doStop(BundleContext context) throws Exception
    {
        // Only drops the reference; the registration and the started actors stay as they are.
        nodeDeviceDataService = null;
    }
}
