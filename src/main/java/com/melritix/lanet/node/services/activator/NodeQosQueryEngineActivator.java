/*
 * Builds the node's QoS query engine from eighteen required services and makes it reachable only
 * through the node actor system, not the service registry. The constructor declares the required
 * services and no provided ones. doStart fetches each service and passes all except the actor
 * system into one QosQueryEngineImpl. It then wraps the engine in an invocation actor and starts a
 * service actor that forwards to that invoker. doStop closes the engine.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.services.NodeGroupService;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.qos.QosQueryEngineImpl;
import com.melritix.lanet.server.core.qos.actor.AggRxQosQueryEngineActor;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

public final class NodeQosQueryEngineActivator extends AutoBundleActivator {

    /**
     * Set by doStart and cleared by doStop, so doStop relies on a prior doStart having assigned
     * it.
     */
    private QosQueryEngineImpl qosQueryEngine;

    public NodeQosQueryEngineActivator() {
        // The first list names every service fetched with get in doStart. The second list is
        // empty, which matches doStart registering nothing; callers reach the engine through the
        // actor started below.
        super(sids(
                NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                NodeServicesSids.SNMP_STORE_SID,
                NodeServicesSids.BANDWIDTH_STORE_SID,
                NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                NodeServicesSids.NODE_SITE_RESOLVER_SID,
                NodeServicesSids.NODE_SITES_MANAGER_SID,
                NodeServicesSids.ALERT_STORE_MANAGER_SID,
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.ALERTS_MANAGER_SID,
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                NodeServicesSids.NODE_GROUP_SERVICE_SID,
                NodeServicesSids.SNMP_STORE_SCHEMA_VERSION_MANAGER_SID,
                NodeServicesSids.PERFORMANCE_INFO_SERVICE,
                NodeServicesSids.WAN_SERVICE_SID,
                NodeServicesSids.NODE_FLEX_SEARCH_RESOLVER_SID,
                NodeServicesSids.CAPACITY_SERVICE_SID,
                NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID

        ), sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Suppresses only the deprecation warning for the historical device info service; the
        // value is still passed to the engine like the others.
        @SuppressWarnings("deprecation")
        HistoricalDeviceInfoService historicalDeviceInfoService = get(NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        // This and the bandwidth store share the FlowStore type, so only their sids tell them
        // apart. The engine constructor relies on argument order, with the snmp store first and
        // the bandwidth store second.
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        FlowStore bandwidthStore = get(NodeServicesSids.BANDWIDTH_STORE_SID);
        UserDefinedEntityProperties userTagStore = get(NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        SiteResolver siteResolver = get(NodeServicesSids.NODE_SITE_RESOLVER_SID);
        SitesManager sitesManager = get(NodeServicesSids.NODE_SITES_MANAGER_SID);
        AlertStoreManager alertStore = get(NodeServicesSids.ALERT_STORE_MANAGER_SID);
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        HierarchyMonitorModel hierarchyModel = get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        NodeGroupService groupService = get(NodeServicesSids.NODE_GROUP_SERVICE_SID);
        SnmpStoreSchemaVersionManager schemaVersionManager = get(NodeServicesSids.SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);
        LiveActionPerformanceInfoService liveActionPerformanceInfoService = get(NodeServicesSids.PERFORMANCE_INFO_SERVICE);
        WanService wanService = get(NodeServicesSids.WAN_SERVICE_SID);
        FlexSearchStringDeviceResolver flexSearchStringDeviceResolver = get(NodeServicesSids.NODE_FLEX_SEARCH_RESOLVER_SID);
        CapacityService capacityService = get(NodeServicesSids.CAPACITY_SERVICE_SID);
        ServerToNodeSettingsService serverToNodeSettingsService = get(NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID);


        // Arguments must follow the QosQueryEngineImpl constructor's order, which differs from the
        // fetch order above. For example, the flex search resolver is fetched before the capacity
        // service but passed last.
        qosQueryEngine = new QosQueryEngineImpl(snmpStore,
                bandwidthStore,
                historicalDeviceInfoService,
                alertsManager,
                userTagStore,
                siteResolver,
                sitesManager,
                configManager,
                alertStore,
                hierarchyModel,
                groupService,
                schemaVersionManager,
                liveActionPerformanceInfoService,
                wanService,
                capacityService,
                serverToNodeSettingsService,
                flexSearchStringDeviceResolver
        );

        // The invocation actor is started first because the service actor on the next line needs
        // its reference to forward calls to the engine.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(qosQueryEngine), "InvocationActor.QosQueryEngineImpl");
        // Starts the service under NODE_QOS_QUERY_ENGINE_AID so other actors can look it up by
        // that id and reach the engine through the invoker.
        nodeActorSystem.startService(NodeActorIds.NODE_QOS_QUERY_ENGINE_AID, AggRxQosQueryEngineActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) {
        // Releases the engine, and the null lets a later doStart build a fresh one.
        qosQueryEngine.close();
        qosQueryEngine = null;
    }

}
