/*
 * Builds the node's flow processing pipeline from twenty-six services fetched from the registry,
 * plus a stats manager it creates itself, and publishes both the pipeline and that stats manager.
 * The constructor declares the ids this activator consumes and the ids it provides. doStart reads
 * every consumed id with get, wires the pipeline, then registers the two services, and doStop
 * closes the pipeline. The pipeline field is the only state kept between start and stop, so doStop
 * depends on doStart having finished.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.vpn.VxxIdCollector;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.node.services.manager.NodeViptelaDpiManager;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorStatsManager;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorStatsManagerImpl;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipelineImpl;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.FlexLongTermReportStore;
import com.melritix.lanet.server.core.tech.nodedistro.flow.FlowLongTermReportConfigService;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;

public final class NodeFlowProcessingPipelineActivator extends AutoBundleActivator {

    /**
     * Assigned at the end of doStart's construction step and cleared by doStop; doStop
     * dereferences it directly, so stop is only meaningful after a successful start.
     */
    private FlowProcessingPipeline flowProcessingPipeline;

    public NodeFlowProcessingPipelineActivator() {
        // The first list holds the twenty-six ids that doStart reads with get, and the second
        // holds the two ids it registers; keep both lists in step with doStart when a dependency
        // or published service is added or removed.
        super(
            sids(CONFIG_MANAGER_SID, FLOW_STORE_SID, FLEX_LONG_TERM_REPORT_STORE_SID, ALERTS_MANAGER_SID, IP_ADDRESS_PROPERTIES_SID, FILE_LOCATIONS_SID, USER_DEFINED_ENTITY_PROPERTIES_SID,
                NODE_SITE_RESOLVER_SID, NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID, TIME_SERVICE_SID, CUSTOM_APPLICATION_RESOLVER_SID, PORT_ASSIGNMENTS_MANAGER_SID, PERFORMANCE_INFO_SERVICE,
                NODE_ID_SID, APPLICATION_GROUP_PROPERTIES_SID, COUNTRY_LOOKUP_SID, NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID, NODE_DYNAMIC_CUSTOM_APPLICATION_RESOLVER_SID, NODE_GROUP_SERVICE_SID,
                NODE_VXX_ID_COLLECTOR_SID, NODE_VIPTELA_DPI_MANAGER_SID, EXPORTER_PACKET_ERROR_HANDLER_SID, WAN_SERVICE_SID, NODE_APPLICATION_NAME_EXTRACTION_SERVICE_SID, CAPACITY_SERVICE_SID, USER_DEFINED_SAMPLE_RATIO_SID
            ),
            sids(FLOW_PROCESSING_PIPELINE_SID, FLOW_COLLECTOR_STATS_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext bundleCtx) throws Exception {
        // Each get takes its result type from the variable it is assigned to, so the id passed
        // must belong to a service of that type; a mismatch is not caught at compile time.
        NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        FlowStore rawFlowStore = get(FLOW_STORE_SID);
        FlexLongTermReportStore flexLongTermReportCache = get(FLEX_LONG_TERM_REPORT_STORE_SID);
        AlertsManager alertsManager = get(ALERTS_MANAGER_SID);
        IpAddressProperties ipAddressProperties = get(IP_ADDRESS_PROPERTIES_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(USER_DEFINED_ENTITY_PROPERTIES_SID);
        SiteResolver siteResolver = get(NODE_SITE_RESOLVER_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        FlowLongTermReportConfigService nodeFlowLongTermReportConfigService = get(NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID);
        TimeService timeService = get(TIME_SERVICE_SID);
        CustomApplicationResolver customApplicationResolver = get(CUSTOM_APPLICATION_RESOLVER_SID);
        NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver = get(NODE_DYNAMIC_CUSTOM_APPLICATION_RESOLVER_SID);
        DynamicCustomApplicationManager dynamicCustomApplicationManager = get(NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID);
        PortAssignmentsManager portAssignmentsManager = get(PORT_ASSIGNMENTS_MANAGER_SID);
        LiveActionPerformanceInfoService liveActionPerformanceInfoService = get(PERFORMANCE_INFO_SERVICE);
        KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = get(APPLICATION_GROUP_PROPERTIES_SID);
        CountryLookup countryLookup = get(COUNTRY_LOOKUP_SID);
        GroupService groupService = get(NODE_GROUP_SERVICE_SID);
        VxxIdCollector vxxIdCollector = get(NODE_VXX_ID_COLLECTOR_SID);
        NodeViptelaDpiManager viptelaDpiManager = get(NODE_VIPTELA_DPI_MANAGER_SID);
        ExporterPacketErrorHandler errorHandler = get(EXPORTER_PACKET_ERROR_HANDLER_SID);
        WanService wanService = get(WAN_SERVICE_SID);
        ApplicationNameExtractionService applicationNameExtractionService = get(NODE_APPLICATION_NAME_EXTRACTION_SERVICE_SID);
        CapacityService capacityService = get(CAPACITY_SERVICE_SID);
        UserDefinedSampleRatioService userDefinedSampleRatioService = get(USER_DEFINED_SAMPLE_RATIO_SID);
        // Unlike every other collaborator, the stats manager is created here rather than fetched,
        // so this activator owns the one instance: the same object is passed into the pipeline and
        // then registered, letting other users read the stats of this exact pipeline.
        FlowCollectorStatsManager flowCollectorStatsManager = new FlowCollectorStatsManagerImpl();

        // Arguments are positional and must follow FlowProcessingPipelineImpl's constructor
        // parameters; their order differs from the order of the get calls above, so when adding a
        // dependency, match by parameter rather than by copying the sequence of local variables.
        flowProcessingPipeline = new FlowProcessingPipelineImpl(nodeId, rawFlowStore, flexLongTermReportCache, fileLocations, configManager, alertsManager, ipAddressProperties,
            userDefinedEntityProperties, siteResolver, portAssignmentsManager, customApplicationResolver, dynamicCustomApplicationResolver, dynamicCustomApplicationManager, appGroupProperties,
            countryLookup, nodeFlowLongTermReportConfigService, timeService, liveActionPerformanceInfoService, groupService, vxxIdCollector, viptelaDpiManager, errorHandler, wanService,
            applicationNameExtractionService, flowCollectorStatsManager, capacityService, userDefinedSampleRatioService);

        // Nothing is registered until the pipeline constructor has returned, so if construction
        // throws, neither service is published; the stats manager is registered first, ahead of
        // the pipeline it was given to.
        register(flowCollectorStatsManager, FLOW_COLLECTOR_STATS_MANAGER_SID);
        register(flowProcessingPipeline, FLOW_PROCESSING_PIPELINE_SID);
    }

    @Override
    public void doStop(BundleContext bundleCtx) throws Exception {
        // Closes the pipeline built in doStart, then clears the field so this activator keeps no
        // reference to the closed instance.
        flowProcessingPipeline.close();
        flowProcessingPipeline = null;
    }

}
