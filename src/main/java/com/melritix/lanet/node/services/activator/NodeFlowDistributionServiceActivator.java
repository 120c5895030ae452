/*
 * Builds the node's flow distribution service from many registry services, registers it as
 * NODE_FLOW_DISTRIBUTION_SERVICE_SID, and then exposes the same object through actors. doStart
 * fetches each dependency with get and passes them positionally to the NodeFlowDistributionService
 * constructor. It registers the result, starts an InvocationActor around it, and finally starts an
 * AggRx actor service that is handed the invocation actor's reference. The one service object is
 * shared by the registry entry and by the invocation actor. doStop does nothing.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.flow.AggRxNodeFlowDistributionServiceActor;
import com.melritix.lanet.node.distribution.flow.NodeFlowDistributionService;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.FlexLongTermReportStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManager;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import static com.melritix.lanet.node.actor.NodeActorIds.NODE_FLOW_DISTRIBUTION_SERVICE_AID;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public final class NodeFlowDistributionServiceActivator extends AutoBundleActivator {

    /**
     * Assigned only in doStart; the same instance is registered and wrapped by the invocation
     * actor.
     */
    private NodeFlowDistributionService flowDistributionService;

    /**
     * The first list names the services this activator depends on, and every get in doStart reads
     * one of them. The second list names the single service it registers.
     */
    public NodeFlowDistributionServiceActivator() {
        super(
                sids(CONNECTION_MANAGER_SID,
                        HISTORICAL_DEVICE_INFO_SERVICE_SID, PORT_ASSIGNMENTS_MANAGER_SID, FILE_LOCATIONS_SID, FLOW_STORE_SID,
                        LONG_TERM_FLOW_STORE_SID, FLEX_LONG_TERM_REPORT_STORE_SID,
                        CUSTOM_APPLICATION_RESOLVER_SID, NODE_VIPTELA_DPI_MANAGER_SID, COUNTRY_LOOKUP_SID,
                        APPLICATION_GROUP_PROPERTIES_SID, USER_DEFINED_ENTITY_PROPERTIES_SID,
                        NODE_SITE_RESOLVER_SID, CONFIG_MANAGER_SID, NODE_ID_SID, NODE_NAME_SID,
                        PERFORMANCE_INFO_SERVICE,
                        NODE_DYNAMIC_CUSTOM_APPLICATION_RESOLVER_SID,
                        NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID,
                        NODE_ACTOR_SYSTEM_SID, WAN_SERVICE_SID, NODE_FLEX_FILTER_EVALUATOR_SID, CAPACITY_SERVICE_SID,
                        USER_DEFINED_SAMPLE_RATIO_SID, LONG_TERM_STORE_SCHEMA_MANAGER_SID),
                sids(NODE_FLOW_DISTRIBUTION_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        NodeSdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        HistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        FlowStore flowStore = get(FLOW_STORE_SID);
        // Both stores have the FlowStore type and differ only by SID. Swapping them here or in the
        // constructor call still compiles but hands each role the other store.
        FlowStore longTermFlowStore = get(LONG_TERM_FLOW_STORE_SID);
        FlexLongTermReportStore flexLongTermReportStore = get(FLEX_LONG_TERM_REPORT_STORE_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(USER_DEFINED_ENTITY_PROPERTIES_SID);
        SiteResolver siteResolver = get(NODE_SITE_RESOLVER_SID);
        CountryLookup countryLookup = get(COUNTRY_LOOKUP_SID);
        CustomApplicationResolver customApplicationResolver = get(CUSTOM_APPLICATION_RESOLVER_SID);
        ViptelaDpiApplicationResolver viptelaDpiApplicationResolver = get(NODE_VIPTELA_DPI_MANAGER_SID);
        NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver = get(NODE_DYNAMIC_CUSTOM_APPLICATION_RESOLVER_SID);
        DynamicCustomApplicationManager dynamicCustomApplicationManager = get(NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID);
        PortAssignmentsManager portAssignmentsManager = get(PORT_ASSIGNMENTS_MANAGER_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        NodeId nodeId = get(NODE_ID_SID);
        // The node name comes from the registry as a plain String, alongside the NodeId.
        String nodeName = get(NODE_NAME_SID);
        final LiveActionPerformanceInfoService liveActionPerformanceInfoService = get(PERFORMANCE_INFO_SERVICE);
        // Application group definitions are fetched as a typed key-value map keyed by
        // ApplicationGroupKey.
        final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties =
                get(APPLICATION_GROUP_PROPERTIES_SID);
        WanService wanService = get(WAN_SERVICE_SID);
        FlexFilterEvaluator flexFilterEvaluator = get(NODE_FLEX_FILTER_EVALUATOR_SID);
        final CapacityService capacityService = get(CAPACITY_SERVICE_SID);
        final UserDefinedSampleRatioService userDefinedSampleRatioService = get(USER_DEFINED_SAMPLE_RATIO_SID);
        final LongTermStoreSchemaManager longTermStoreSchemaManager = get(LONG_TERM_STORE_SCHEMA_MANAGER_SID);

        // The constructor takes 23 positional arguments, every one a local fetched above. Several
        // share a type, so any change to its signature must keep this argument order in step,
        // because the compiler cannot catch a swap between same-typed arguments.
        flowDistributionService = new NodeFlowDistributionService(nodeId, nodeName, flowStore, longTermFlowStore,
                flexLongTermReportStore, configManager, historicalDeviceInfoService, portAssignmentsManager,
                userDefinedEntityProperties, siteResolver, countryLookup, appGroupProperties, customApplicationResolver,
                viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, dynamicCustomApplicationManager, fileLocations,
                liveActionPerformanceInfoService, wanService, flexFilterEvaluator, capacityService,
                userDefinedSampleRatioService, longTermStoreSchemaManager);

        // Registration happens before the actors start, so the service is already in the registry
        // by the time the actor route to it exists.
        register(flowDistributionService, NODE_FLOW_DISTRIBUTION_SERVICE_SID);

        // The invocation actor must be started first because its ActorRef is the only argument
        // given to the AggRx actor's props. It is started under a fixed name built from the
        // service's class name.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(flowDistributionService), "InvocationActor.NodeFlowDistributionService");
        // The AggRx actor is started as a service under NODE_FLOW_DISTRIBUTION_SERVICE_AID. Actors
        // therefore reach the flow distribution service through that id and the invoker, not
        // through the registry.
        nodeActorSystem.startService(NODE_FLOW_DISTRIBUTION_SERVICE_AID, AggRxNodeFlowDistributionServiceActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
