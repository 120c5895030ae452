/*
 * Publishes the node's QoS class data service both as a registry service and behind an actor.
 * doStart gathers nine registry services and bundles five of them into a QosNodeDataServices. It
 * builds an NSPQosClassDataServiceImpl from that bundle plus the site resolver, schema version
 * manager and settings, then registers it. It then wraps the same instance in an InvocationActor
 * and starts an AggRxDataServiceActor that joins the agg-rx helper, that invoker and the
 * server-side QoS class actor id. doStop only clears the field.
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
import com.melritix.lanet.server.core.node.services.NSPQosClassDataServiceImpl;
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

public class NodeQosClassDataServiceActivator extends AutoBundleActivator
{

    /**
     * Holds the same object that is registered and that the invocation actor wraps.
     */
    private NSPQosClassDataServiceImpl nodeDeviceDataService;

    public NodeQosClassDataServiceActivator()
    {
        // Every id in the first list is read by get in doStart; DATASERVICE_QOSCLASS_SID is the
        // one registry id this class publishes.
        super(sids(NODE_ACTOR_SYSTEM_SID, CONFIG_MANAGER_SID, CONFIG_MODEL_CACHE_SID, SNMP_STORE_SID, FLOW_STORE_NOTIFIER_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID, SNMP_STORE_SCHEMA_VERSION_MANAGER_SID, NODE_SITE_RESOLVER_SID, SERVER_TO_NODE_SETTINGS_SID),
                sids(DATASERVICE_QOSCLASS_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception
    {

        final SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        final ConfigModelCache configModelCache = get(CONFIG_MODEL_CACHE_SID);
        final FlowStore snmpStore = get(SNMP_STORE_SID);
        final FlowStoreNotifier notificationManager = get(FLOW_STORE_NOTIFIER_SID);
        final SiteResolver siteResolver = get(NODE_SITE_RESOLVER_SID);
        final NodeReplicateHistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager = get(SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);
        final ServerToNodeSettingsService serverToNodeSettingsService = get(SERVER_TO_NODE_SETTINGS_SID);

        // Only these five services go into the bundle; the site resolver, schema version manager
        // and settings are passed to the impl directly.
        final QosNodeDataServices services = new QosNodeDataServicesImpl(configManager, configModelCache,
                snmpStore, notificationManager, historicalDeviceInfoService);

        // The order here is site resolver, then schema version manager, which is the reverse of
        // the order NSPQosDataServiceImpl takes.
        nodeDeviceDataService = new NSPQosClassDataServiceImpl(services, siteResolver, snmpStoreSchemaVersionManager, serverToNodeSettingsService);

        register(nodeDeviceDataService, DATASERVICE_QOSCLASS_SID);

        // Start the invocation actor and the data service actor
        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The helper is looked up by id, not started here, so it has to come from elsewhere in the
        // node actor system.
        final ActorRef aggRxHelper = nodeActorSystem.getService(NODE_AGG_RX_HELPER_AID);
        // The invoker is built around the already registered instance, so calls arriving by actor
        // and by registry reach the same object.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeDeviceDataService), "InvocationActor.NSPQosClassDataServiceImpl");
        // The server-side QoS class id pairs this node actor with its counterpart on the server.
        nodeActorSystem.startService(NODE_DATASERVICE_QOSCLASS_AID, AggRxDataServiceActor.props(aggRxHelper, invoker, ServerActorIds.SERVER_DATASERVICE_QOSCLASS_AID));
    }

    @Override
    public void doStop(BundleContext context) throws Exception
    {
        // Only the field is cleared; the registration and the actors started in doStart are not
        // touched here.
        nodeDeviceDataService = null;
    }
}
