/*
 * Builds the network topologies that the web UI shows. A fixed table, made once at construction,
 * maps each topology type to a definition. Two definitions build their nodes and edges directly
 * from site, device and interface data. The rest run a flow or SD-WAN report and turn each
 * aggregation key of its result into part of a topology. The lookup and run methods acquire a
 * shutdown synchronizer first and release it in a finally block, so they throw once it refuses.
 * getTopology registers each run under a user and ticket so cancel can reach it, runs the
 * definition synchronously through the report execution manager, and then unregisters it.
 * Report-backed producers share one report object per definition and lock on it while they set its
 * parameters and execute it.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModelFactory;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.filter.FilterElement;
import com.melritix.lanet.commons.core.filter.FilterManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.rest.Viptela.SitePairStatusReport;
import com.melritix.lanet.server.rest.Viptela.ViptelaReportHelperUtils;
import com.melritix.lanet.server.rest.flow.FieldValuesToKeep;
import com.melritix.lanet.server.rest.flow.FlowReportFactory;
import com.melritix.lanet.server.rest.flow.OtherAggregationRequest;
import com.melritix.lanet.server.rest.parameters.BusinessHoursParameter;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.ComposedFilterParameter;
import com.melritix.lanet.server.rest.parameters.DeviceInterfaceParameter;
import com.melritix.lanet.server.rest.parameters.DeviceSerialParameter;
import com.melritix.lanet.server.rest.parameters.DisplayFilterParameter;
import com.melritix.lanet.server.rest.parameters.EndDateParameter;
import com.melritix.lanet.server.rest.parameters.ExecutionTypeParameter;
import com.melritix.lanet.server.rest.parameters.FlexSearchParameter;
import com.melritix.lanet.server.rest.parameters.FlowBinDurationParameter;
import com.melritix.lanet.server.rest.parameters.FlowDirectionParameter;
import com.melritix.lanet.server.rest.parameters.FlowTypeParameter;
import com.melritix.lanet.server.rest.parameters.OtherAggregationParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.StartDateParameter;
import com.melritix.lanet.server.rest.parameters.TotalDataSortByParameter;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.RestReport;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.reports.ViptelaReportFactory;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.SiteStatusResponse;
import com.melritix.lanet.server.viptela.InvalidFilterException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every collaborator is injected and must be non-null. The report configuration manager, the
 * shutdown synchronizer and the running-reports registry are created per instance instead.
 */
public class WebUiTopologyManagerImpl implements WebUiTopologyManager {

    /**
     * An empty override set. It is passed when building interface models for the devices topology,
     * so interface subnets are derived without any per-subnet overrides.
     */
    public static final SubnetOverrideSettings EMPTY_SUBNET_OVERRIDE_SETTINGS = ImmutableSubnetOverrideSettings.emptyInstance();
    /**
     * A one-element list holding the label Other. The four site/service-provider and
     * device/interface definitions pass it to appendDefaultColorBys when they override their
     * colour-by lists.
     */
    private static final ImmutableList<String> SINGLE_OTHER_NAME = CollectionUtils.toImmutableList(new String[]{"Other"});
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The message of the IllegalStateException thrown when the shutdown synchronizer refuses an
     * acquire.
     */
    private static final String MANAGER_CLOSED = "Web UI Topology Manager is closed";

    /**
     * Created here rather than injected. getReportInfo reads flow report definitions from it to
     * get each report's Other aggregation settings. As a field initializer, it is already set when
     * the constructor body calls defineTopologies.
     */
    private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
    /**
     * Filled once by defineTopologies and only read afterwards. Each topology type maps to its
     * single definition, so every lookup is a plain map get.
     */
    private final ImmutableMap<TopologyType, TopologyDefinition> supportedTopologies;
    /**
     * Gates getAllTopologyDefinitions, getTopologyDefinition and getTopology. Each successful
     * acquire is paired with a release in a finally block, including when the body throws.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final SitesManager sitesManager;
    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager sdfConfigManager;
    private final ReportFactory reportFactory;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final EntityStatusManager entityStatusManager;
    private final FilterManager filterManager;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final ReportExecutionManager reportExecutionManager;
    /**
     * Registry of running topology requests, keyed by user and ticket, each holding the execution
     * id assigned in getTopology. It is built from the injected execution manager so that cancel
     * can stop a request by ticket.
     */
    private final RunningReportsManager runningReportsManager;

    /**
     * All null checks run before any field is stored, so a rejected argument leaves no half-built
     * instance. The order of the steps after the checks matters, as noted below.
     */
    public WebUiTopologyManagerImpl(SitesManager sitesManager, UserAccountManager userAccountManager,
            HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager sdfConfigManager,
            ReportFactory reportFactory, UserDefinedEntityProperties userDefinedEntityProperties,
            HierarchyMonitorModel hierarchyMonitorModel, EntityStatusManager entityStatusManager, FilterManager filterManager,
            FlexFilterEvaluator flexFilterEvaluator, ReportExecutionManager reportExecutionManager) {

        // Validate inputs
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(reportFactory);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(entityStatusManager);
        ValidationUtils.checkNull(filterManager);
        ValidationUtils.checkNull(flexFilterEvaluator);
        ValidationUtils.checkNull(reportExecutionManager);

        // Save dependencies
        this.sitesManager = sitesManager;
        this.userAccountManager = userAccountManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.sdfConfigManager = sdfConfigManager;
        this.reportFactory = reportFactory;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.entityStatusManager = entityStatusManager;
        this.filterManager = filterManager;
        this.reportExecutionManager = reportExecutionManager;

        // Must come after the dependencies above are saved. Each useReport call inside
        // defineTopologies calls getReportInfo straight away, and getReportInfo reads
        // reportFactory. The lambdas built there read sdfConfigManager, filterManager,
        // hierarchyMonitorModel and userDefinedEntityProperties when they later run.
        supportedTopologies = defineTopologies();
        // Built from the same execution manager that getTopology uses for performSync, so a
        // registered execution id is one that manager knows.
        runningReportsManager = new RunningReportsManager(reportExecutionManager);
        // Assigned after the table is built. That order works because only getSiteTopology reads
        // this field, and only when a request runs, never while the definitions are being built.
        this.flexFilterEvaluator = flexFilterEvaluator;
    }

    /**
     * Builds all twelve definitions. Two are fast producers implemented in this class: the site
     * topology and the devices-and-service-providers topology. The other ten are report-backed,
     * and each names the base topologies it requires. Building a report-backed producer resolves
     * its report object at this moment, so every later request for that type reuses the same
     * report instance.
     */
    private ImmutableMap<TopologyType, TopologyDefinition> defineTopologies() {
        Set<TopologyDefinition> supportedTopologies = new HashSet<>();

        // Needs no base topology. getSiteTopology makes its nodes directly from sites and, when
        // requested, site status.
        TopologyDefinition siteTopology = TopologyDefinition.builder(TopologyType.SITE)
                                                            .addFastProducer(this::getSiteTopology)
                                                            .build();

        // Edges come from the site pair status report. The transformer passes the flex search on
        // as a composed filter, extractBfdTunnelTopology maps each aggregation key to an edge, and
        // the status element of the report colours the edges. The definition sets no drilldowns
        // and no group-bys.
        TopologyDefinition sdwanPerformanceTopology = TopologyDefinition.builder(TopologyType.SDWAN_PERFORMANCE)
                                                                    .addRequiredBaseTopology(TopologyType.SITE)
                                                                    .addProducer(new ReportTopologyProducerBuilder()
                                                                            .useReport(ViptelaReportFactory.ReportType.SITE_PAIR_STATUS)
                                                                            .addParamsTransformer(this::getSitePairStatusReportParams)
                                                                            .addAggregationKeyTopologyExtractor(TopologyEdgeUtils::extractBfdTunnelTopology)
                                                                            .setEdgeColorBy(SitePairStatusReport.STATUS_INFO_ELEMENT_RESOURCE)
                                                                            .buildEdgeTopologyProducer())
                                                                    .build();

        // One of four site-to-site outbound definitions that share a shape. Each has outbound WAN
        // long-term flow parameters, site-to-site edge extraction and a Sankey edge drilldown.
        // Each groups edges by source site, destination site and one more element, and that
        // element also sets the colour. Here the third element is the application.
        TopologyDefinition siteToSiteOutboundAppTopology = TopologyDefinition.builder(TopologyType.SITE_TO_SITE_APPLICATION)
                                                                          .addRequiredBaseTopology(TopologyType.SITE)
                                                                          .addProducer(new ReportTopologyProducerBuilder()
                                                                                  .useReport(ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_APPLICATION)
                                                                                  .addParamsTransformer(this::getWanOutboundLongTermFlowReportParams)
                                                                                  .addAggregationKeyTopologyExtractor(TopologyEdgeUtils::extractSiteToSiteFlowTopology)
                                                                                  .useEdgeDrilldown(TopologyEdgeUtils::useSankeyDrilldown)
                                                                                  .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_SRC_SITE_ELEMENT_RESOURCE)
                                                                                  .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_DEST_SITE_ELEMENT_RESOURCE)
                                                                                  .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_APPLICATION_ELEMENT_RESOURCE)
                                                                                  .setEdgeColorBy(TopologyEdgeUtils.LIVEACTION_APPLICATION_ELEMENT_RESOURCE)
                                                                                  .buildEdgeTopologyProducer())
                                                                          .build();
        // Same shape as the application variant, using the outbound DSCP report, with the DSCP
        // element as the third group-by and the colour.
        TopologyDefinition siteToSiteOutboundDscpTopology = TopologyDefinition.builder(TopologyType.SITE_TO_SITE_DSCP)
                                                                               .addRequiredBaseTopology(TopologyType.SITE)
                                                                               .addProducer(new ReportTopologyProducerBuilder()
                                                                                       .useReport(ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_DSCP)
                                                                                       .addParamsTransformer(this::getWanOutboundLongTermFlowReportParams)
                                                                                       .addAggregationKeyTopologyExtractor(TopologyEdgeUtils::extractSiteToSiteFlowTopology)
                                                                                       .useEdgeDrilldown(TopologyEdgeUtils::useSankeyDrilldown)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_SRC_SITE_ELEMENT_RESOURCE)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_DEST_SITE_ELEMENT_RESOURCE)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_DSCP_ELEMENT_RESOURCE)
                                                                                       .setEdgeColorBy(TopologyEdgeUtils.LIVEACTION_DSCP_ELEMENT_RESOURCE)
                                                                                       .buildEdgeTopologyProducer())
                                                                               .build();

        // Same shape as the application variant, using the outbound VPN report, with the VXX
        // element resource as the third group-by and the colour.
        TopologyDefinition siteToSiteOutboundVpnTopology = TopologyDefinition.builder(TopologyType.SITE_TO_SITE_VPN)
                                                                               .addRequiredBaseTopology(TopologyType.SITE)
                                                                               .addProducer(new ReportTopologyProducerBuilder()
                                                                                       .useReport(ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_VPN)
                                                                                       .addParamsTransformer(this::getWanOutboundLongTermFlowReportParams)
                                                                                       .addAggregationKeyTopologyExtractor(TopologyEdgeUtils::extractSiteToSiteFlowTopology)
                                                                                       .useEdgeDrilldown(TopologyEdgeUtils::useSankeyDrilldown)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_SRC_SITE_ELEMENT_RESOURCE)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_DEST_SITE_ELEMENT_RESOURCE)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_VXX_ELEMENT_RESOURCE)
                                                                                       .setEdgeColorBy(TopologyEdgeUtils.LIVEACTION_VXX_ELEMENT_RESOURCE)
                                                                                       .buildEdgeTopologyProducer())
                                                                               .build();

        // Same shape again, using the outbound service-provider report, with the service-provider
        // element as the third group-by and the colour.
        TopologyDefinition siteToSiteOutboundServiceProviderTopology = TopologyDefinition.builder(TopologyType.SITE_TO_SITE_SERVICE_PROVIDER)
                                                                               .addRequiredBaseTopology(TopologyType.SITE)
                                                                               .addProducer(new ReportTopologyProducerBuilder()
                                                                                       .useReport(ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_SERVICE_PROVIDER)
                                                                                       .addParamsTransformer(this::getWanOutboundLongTermFlowReportParams)
                                                                                       .addAggregationKeyTopologyExtractor(TopologyEdgeUtils::extractSiteToSiteFlowTopology)
                                                                                       .useEdgeDrilldown(TopologyEdgeUtils::useSankeyDrilldown)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_SRC_SITE_ELEMENT_RESOURCE)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_DEST_SITE_ELEMENT_RESOURCE)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_SERVICE_PROVIDER_ELEMENT_RESOURCE)
                                                                                       .setEdgeColorBy(TopologyEdgeUtils.LIVEACTION_SERVICE_PROVIDER_ELEMENT_RESOURCE)
                                                                                       .buildEdgeTopologyProducer())
                                                                               .build();

        // A fast producer with no base topology. The four site/service-provider and
        // device/interface definitions below require it as a base alongside the site topology.
        TopologyDefinition devicesAndServiceProvidersTopology = TopologyDefinition.builder(TopologyType.DEVICES_AND_SERVICE_PROVIDERS)
                                                                    .addFastProducer(this::getDevicesAndServiceProvidersTopology)
                                                                    .build();

        // Requires both the site and the devices-and-service-providers bases. Its parameters cover
        // traffic in both directions. When the user has not filtered on providers, they are
        // narrowed to the providers of the sites that the Other aggregation keeps. Edges drill
        // down to site-level reports through the filter manager. Nodes get a drilldown for the
        // Other sites. The colour list is extended with the single Other label.
        TopologyDefinition siteServiceProviderAppTopology = TopologyDefinition.builder(TopologyType.SITE_SERVICE_PROVIDER_APPLICATION)
                                                               .addRequiredBaseTopology(TopologyType.SITE, TopologyType.DEVICES_AND_SERVICE_PROVIDERS)
                                                               .addProducer(new ReportTopologyProducerBuilder()
                                                                       .useReport(ReportTypeDto.BASIC_SITE_SERVICE_PROVIDER_APPLICATION)
                                                                       .addParamsTransformer(q -> getWanInAndOutLongTermFlowReportParamsWithLimitedServiceProviders(q, userDefinedEntityProperties))
                                                                       .addAggregationKeyTopologyExtractor(TopologyEdgeUtils::extractSiteAndServiceProviderFlowTopology)
                                                                       .useEdgeDrilldown((key, info) -> TopologyEdgeUtils.useSiteLevelReportsDrilldown(key, info, filterManager))
                                                                       .useNodeDrilldown(TopologyNodeUtils::createDrilldownForOtherSites)
                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_APPLICATION_ELEMENT_RESOURCE)
                                                                       .setEdgeColorBy(TopologyEdgeUtils.LIVEACTION_APPLICATION_ELEMENT_RESOURCE)
                                                                       .overrideColorBys(originalColorBys -> TopologyEdgeUtils.appendDefaultColorBys(originalColorBys, SINGLE_OTHER_NAME))
                                                                       .buildEdgeTopologyProducer())
                                                               .build();

        // Uses raw flow parameters in both directions. Keys are mapped to device, interface and
        // service-provider edges with the help of config, hierarchy and entity-property lookups,
        // and edges drill down to device-level reports. Unlike the site-level variants, it sets no
        // node drilldown.
        TopologyDefinition devicesInterfacesAppTopology = TopologyDefinition.builder(TopologyType.DEVICE_INTERFACE_APPLICATION)
                                                                       .addRequiredBaseTopology(TopologyType.SITE, TopologyType.DEVICES_AND_SERVICE_PROVIDERS)
                                                                       .addProducer(new ReportTopologyProducerBuilder()
                                                                               .useReport(ReportTypeDto.BASIC_DEVICE_INTERFACE_APPLICATION)
                                                                               .addParamsTransformer(this::getInAndOutRawFlowReportParams)
                                                                               .addAggregationKeyTopologyExtractor(k -> TopologyEdgeUtils.extractDeviceInterfaceServiceProviderFlowTopology(k, sdfConfigManager, hierarchyMonitorModel, userDefinedEntityProperties))
                                                                               .useEdgeDrilldown((key, info) -> TopologyEdgeUtils.userDeviceLevelReportsDrilldown(key, info, sdfConfigManager, filterManager))
                                                                               .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_APPLICATION_ELEMENT_RESOURCE)
                                                                               .setEdgeColorBy(TopologyEdgeUtils.LIVEACTION_APPLICATION_ELEMENT_RESOURCE)
                                                                               .overrideColorBys(originalColorBys -> TopologyEdgeUtils.appendDefaultColorBys(originalColorBys, SINGLE_OTHER_NAME))
                                                                               .buildEdgeTopologyProducer())
                                                                       .build();

        // Same as the site/service-provider application definition, but uses the DSCP report and
        // groups and colours edges by DSCP.
        TopologyDefinition siteServiceProviderDscpTopology = TopologyDefinition.builder(TopologyType.SITE_SERVICE_PROVIDER_DSCP)
                                                                               .addRequiredBaseTopology(TopologyType.SITE, TopologyType.DEVICES_AND_SERVICE_PROVIDERS)
                                                                               .addProducer(new ReportTopologyProducerBuilder()
                                                                                       .useReport(ReportTypeDto.BASIC_SITE_SERVICE_PROVIDER_DSCP)
                                                                                       .addParamsTransformer(q -> getWanInAndOutLongTermFlowReportParamsWithLimitedServiceProviders(q, userDefinedEntityProperties))
                                                                                       .addAggregationKeyTopologyExtractor(TopologyEdgeUtils::extractSiteAndServiceProviderFlowTopology)
                                                                                       .useEdgeDrilldown((key, info) -> TopologyEdgeUtils.useSiteLevelReportsDrilldown(key, info, filterManager))
                                                                                       .useNodeDrilldown(TopologyNodeUtils::createDrilldownForOtherSites)
                                                                                       .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_DSCP_ELEMENT_RESOURCE)
                                                                                       .setEdgeColorBy(TopologyEdgeUtils.LIVEACTION_DSCP_ELEMENT_RESOURCE)
                                                                                       .overrideColorBys(originalColorBys -> TopologyEdgeUtils.appendDefaultColorBys(originalColorBys, SINGLE_OTHER_NAME))
                                                                                       .buildEdgeTopologyProducer())
                                                                               .build();

        // Same as the device/interface application definition, but uses the DSCP report and groups
        // and colours edges by DSCP.
        TopologyDefinition devicesInterfacesDscpTopology = TopologyDefinition.builder(TopologyType.DEVICE_INTERFACE_DSCP)
                                                                            .addRequiredBaseTopology(TopologyType.SITE, TopologyType.DEVICES_AND_SERVICE_PROVIDERS)
                                                                            .addProducer(new ReportTopologyProducerBuilder()
                                                                                    .useReport(ReportTypeDto.BASIC_DEVICE_INTERFACE_DSCP)
                                                                                    .addParamsTransformer(this::getInAndOutRawFlowReportParams)
                                                                                    .addAggregationKeyTopologyExtractor(k -> TopologyEdgeUtils.extractDeviceInterfaceServiceProviderFlowTopology(k, sdfConfigManager, hierarchyMonitorModel, userDefinedEntityProperties))
                                                                                    .useEdgeDrilldown((key, info) -> TopologyEdgeUtils.userDeviceLevelReportsDrilldown(key, info, sdfConfigManager, filterManager))
                                                                                    .addEdgeGroupBy(TopologyEdgeUtils.LIVEACTION_DSCP_ELEMENT_RESOURCE)
                                                                                    .setEdgeColorBy(TopologyEdgeUtils.LIVEACTION_DSCP_ELEMENT_RESOURCE)
                                                                                    .overrideColorBys(originalColorBys -> TopologyEdgeUtils.appendDefaultColorBys(originalColorBys, SINGLE_OTHER_NAME))
                                                                                    .buildEdgeTopologyProducer())
                                                                            .build();

        // The only node-producing definition. It runs the cloud onramp site performance report,
        // turns each key into site nodes with extractCloudOnrampSiteTopology, and fills node
        // properties from extractNodeProperties. A node producer passes on no drilldown, group-by
        // or colour setting.
        TopologyDefinition sdwanCloudOnrampTopology = TopologyDefinition.builder(TopologyType.SDWAN_CLOUD_ONRAMP)
                                                                               .addRequiredBaseTopology(TopologyType.SITE)
                                                                               .addProducer(new ReportTopologyProducerBuilder()
                                                                                       .useReport(ViptelaReportFactory.ReportType.CLOUD_ONRAMP_SITE_PERFORMANCE)
                                                                                       .addParamsTransformer(this::getCloudOnrampSiteStatusReportParams)
                                                                                       .addAggregationKeyTopologyExtractor(TopologyNodeUtils::extractCloudOnrampSiteTopology)
                                                                                       .useNodePropertiesExtractor(TopologyNodeUtils::extractNodeProperties)
                                                                                       .buildNodeTopologyProducer())
                                                                               .build();

        // Collected into a set first, then re-keyed by each definition's own type below.
        supportedTopologies.add(siteTopology);
        supportedTopologies.add(sdwanPerformanceTopology);
        supportedTopologies.add(siteToSiteOutboundAppTopology);
        supportedTopologies.add(siteToSiteOutboundDscpTopology);
        supportedTopologies.add(siteToSiteOutboundVpnTopology);
        supportedTopologies.add(siteToSiteOutboundServiceProviderTopology);
        supportedTopologies.add(devicesAndServiceProvidersTopology);
        supportedTopologies.add(siteServiceProviderAppTopology);
        supportedTopologies.add(devicesInterfacesAppTopology);
        supportedTopologies.add(siteServiceProviderDscpTopology);
        supportedTopologies.add(devicesInterfacesDscpTopology);
        supportedTopologies.add(sdwanCloudOnrampTopology);

        ImmutableMapBuilder<TopologyType, TopologyDefinition> mapBuilder = new ImmutableMapBuilder<>();
        // Keyed by getType, so the type given to each builder decides where the definition is
        // found by getTopologyDefinition and getTopology.
        for (TopologyDefinition definition : supportedTopologies) {
            mapBuilder.put(definition.getType(), definition);
        }

        // freeze turns the builder into the immutable map stored in supportedTopologies.
        return mapBuilder.freeze();
    }

    @Override
    public Collection<TopologyDefinition> getAllTopologyDefinitions() {
        // A refused acquire throws before the try block, so no release runs for an acquire that
        // never succeeded.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try {
            // The values view is returned while the gate is still held. The finally block releases
            // the gate once the return value has been evaluated.
            return supportedTopologies.values();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public TopologyDefinition getTopologyDefinition(TopologyType topologyType) {
        // A null type is rejected before the gate is taken, so that failure needs no release.
        ValidationUtils.checkNull(topologyType);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try {
            TopologyDefinition topologyDefinition = supportedTopologies.get(topologyType);
            // A type with no definition in the table fails with IllegalArgumentException. The
            // finally block still releases the gate.
            if (topologyDefinition == null) {
                throw new IllegalArgumentException("Unsupported Topology Type: " + topologyType.name());
            }

            return topologyDefinition;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public TopologyData getTopology(TopologyType topologyType, WebUiTopologyQueryParams queryParams) throws Exception {
        // Both arguments are checked before the gate is acquired, so argument errors never touch
        // the synchronizer.
        ValidationUtils.checkNull(topologyType);
        ValidationUtils.checkNull(queryParams);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        try {
            TopologyDefinition topologyDefinition = supportedTopologies.get(topologyType);
            // Same lookup and error as getTopologyDefinition, repeated here so one acquire covers
            // both the lookup and the whole execution.
            if (topologyDefinition == null) {
                throw new IllegalArgumentException("Unsupported Topology Type: " + topologyType.name());
            }

            String ticket = queryParams.getTicket();
            // A caller-supplied ticket is how that caller can later reach this run through cancel.
            // Without one, a random ticket is generated so the run is still registered, but this
            // method does not hand it back.
            if (ticket == null) {
                ticket = runningReportsManager.generateRandomTicket();
            }
            // A fresh id for every call. It is registered before the run starts, so cancel can
            // find it while performSync blocks.
            ReportExecutionId reportExecutionId = ReportExecutionId.newId();
            LiveActionUser liveActionUser = new LiveActionUser(queryParams.getUsername());
            // Registration happens before the inner try, so if add itself throws there is nothing
            // to remove. Once add succeeds, the finally below unregisters the run whether it
            // returns, fails or is cancelled.
            runningReportsManager.add(liveActionUser, ticket, reportExecutionId);
            // performSync blocks the calling thread until the topology execution spec for this
            // definition and query has produced its data. That data is returned directly.
            try {
                // Execute the topology request synchronously
                return reportExecutionManager.performSync(ReportExecutionClassification.REST_API_TOPOLOGY,
                        new LiveActionUser(queryParams.getUsername()), reportExecutionId, new TopologyExecutionSpec
                                (topologyDefinition, queryParams));
            } catch (ReportExecutionException e) {
                // Only ReportExecutionException is logged here, and it is rethrown unchanged.
                // Other exceptions propagate without a log entry, though the finally blocks still
                // run.
                LOGGER.error("Unable to perform topology execution", e);
                throw e;
            } finally {
                // Always runs, so a ticket entry never outlives the request, even when execution
                // throws.
                runningReportsManager.remove(liveActionUser, ticket);
            }
        } finally {
            // The outer release pairs with the acquire above. It runs after the ticket is
            // unregistered.
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ReportExecutionId cancel(LiveActionUser user, String ticket) {
        // Unlike the lookup methods, cancel takes no shutdown gate. It validates its arguments and
        // then returns whatever execution id the registry reports for this user and ticket.
        ValidationUtils.checkNull(user);
        ValidationUtils.checkNull(ticket);
        return runningReportsManager.cancel(user, ticket);
    }

    /**
     * Fast producer for the site topology. It emits only nodes, one per site, with no edges and
     * with both extra lists empty. Site names resolved from the flex search narrow the result.
     * With status requested, nodes come from site status computed over the user's viewable
     * devices. Otherwise every known site becomes a node without status.
     */
    private TopologyData getSiteTopology(WebUiTopologyQueryParams queryParams) {
        ValidationUtils.checkNull(queryParams);

        Topology.Builder topologyBuilder = Topology.builder();

        String username = queryParams.getUsername();
        // An empty set means no site filter. Every check below treats empty as including all
        // sites.
        Set<String> siteNamesToFilterOn = new HashSet<>();

        // Start - get filtered site names
        ComposedFilter composedFilter = queryParams.getFlexSearch();

        // A null flex search skips name filtering entirely. This producer checks for null; the
        // devices producer does not.
        if (composedFilter != null) {
            try {
                // Adds the site names that the composed filter resolves to through the flex
                // evaluator and the user-defined entity properties.
                siteNamesToFilterOn.addAll(ViptelaReportHelperUtils.getSitesFromComposedFilter(composedFilter, flexFilterEvaluator, userDefinedEntityProperties));
            } catch (InvalidFilterException e) {
                // The invalid filter is logged only at info level. The caller gets an empty
                // topology rather than an exception.
                LOGGER.info("Invalid filter", e);
                // We want to carry on to show that there is no data that matches the filter.
                return new TopologyData(topologyBuilder.build(), CollectionUtils.emptyImmutableList(), CollectionUtils.emptyImmutableList());
            }
        }
        // End - get filtered site names

        Extractor<String, Boolean> dataCenterLookup = EntityPropertiesLookups.siteNameToDataCenter(userDefinedEntityProperties);

        // We need to return status
        if (queryParams.isStatusNeeded()) {
            // Start - get viewable site statuses
            Set<DeviceSerial> viewableDeviceSerials = new HashSet<>();
            // Without a name filter, the status query covers every device serial the user may
            // view.
            if (siteNamesToFilterOn.isEmpty()) {
                viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                        historicalDeviceInfoService,
                        sdfConfigManager,
                        username,
                        true);
            } else {
                // With a filter, the viewable devices of each named site are merged into one set,
                // so a device listed in two sites is queried once.
                for (String siteName : siteNamesToFilterOn) {
                    Set<DeviceSerial> viewableDeviceSeriesInASite = SiteHelperUtils.getViewableDevicesForSite(siteName, username, userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, sdfConfigManager);
                    viewableDeviceSerials.addAll(viewableDeviceSeriesInASite);
                }
            }

            MultipleEntityStatusResults<SiteStatusEntityId> siteStatusResults;
            // Site status is derived from the chosen device serials over the query's start and end
            // times, both in epoch milliseconds. Results come back per site entity, not per
            // device.
            siteStatusResults = entityStatusManager.query(
                    StatusEntityType.SITE,
                    viewableDeviceSerials,
                    new TimeRange(queryParams.getStartTimeMillis(), queryParams.getEndTimeMillis())
            );

            // Each result's identifier is a site id. Null ids are skipped silently. Ids the sites
            // manager cannot resolve are logged as warnings and skipped.
            for (EntityStatusResult<SiteStatusEntityId> siteStatusResult : siteStatusResults.getResults()) {
                // Start - get site for the site status entity
                String siteId = siteStatusResult.getStatusEntityId().getIdentifier();
                if (siteId != null) {
                    Site site = sitesManager.getSiteById(siteId);
                    if (site != null) {
                        // The status query was keyed by devices, not by site names. A result can
                        // therefore name a site outside the filter, so the name filter is applied
                        // again before a node is added.
                        if (!siteNamesToFilterOn.isEmpty() && !siteNamesToFilterOn.contains(site.getSiteName())) {
                            continue;
                        }

                        // The data-center flag is looked up by site name in the user-defined
                        // entity properties. It decides how createSiteNode builds the node.
                        boolean isDataCenter = dataCenterLookup.extract(site.getSiteName());
                        topologyBuilder.add(TopologyNodeUtils.createSiteNode(site, siteStatusResult, isDataCenter));
                    } else {
                        LOGGER.warn("Unable to resolve status for site with id " + siteId);
                    }
                }
                // End - get site for the site status entity
            }
        }
        // We don't need to return status
        else {
            // Without status, nodes come from every site the manager knows, narrowed only by the
            // name filter. Viewable devices play no part on this path.
            for (Site site : sitesManager.getSites()) {
                if (!siteNamesToFilterOn.isEmpty() && !siteNamesToFilterOn.contains(site.getSiteName())) {
                    continue;
                }
                boolean isDataCenter = dataCenterLookup.extract(site.getSiteName());
                // The cast selects the createSiteNode overload that takes a status response,
                // because a bare null argument would not pick one overload. null is passed for the
                // status.
                topologyBuilder.add(TopologyNodeUtils.createSiteNode(site, (SiteStatusResponse) null, isDataCenter));
            }
        }

        // Both extra lists are empty because this topology carries no report-derived data.
        return new TopologyData(topologyBuilder.build(), CollectionUtils.emptyImmutableList(), CollectionUtils.emptyImmutableList());
    }

    /**
     * Fast producer for devices and their links. Each processed device gets a node. Each layer-3
     * interface adds either a service-provider node or a subnet cloud node. Each layer-2 interface
     * linked to another processed device adds an L2 cloud node. Every extra node is joined to its
     * device by an undirected edge, and both extra lists of the result are empty.
     */
    private TopologyData getDevicesAndServiceProvidersTopology(WebUiTopologyQueryParams queryParams) {
        ValidationUtils.checkNull(queryParams);
        String username = queryParams.getUsername();
        Set<String> deviceNames = new HashSet<>();
        ComposedFilter flexSearch = queryParams.getFlexSearch();
        // Read once and reused both for the status query and for choosing the createDeviceNode
        // overload.
        boolean needStatus = queryParams.isStatusNeeded();

        // Start - get filtered viewable device serials
        if (!(flexSearch.getElements().size() == 0 || (flexSearch.getElements().size() == 1 &&
                                                       flexSearch.getElements().containsKey(FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX)))) {
            // The flex search may be empty or hold only the device element. Any other element,
            // even one next to a device element, is rejected.
            throw new IllegalArgumentException("Only device filter is allowed in flex search for this topology.");
        }

        FilterElement deviceElement = flexSearch.getElements().get(FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX);
        // When the device element is present, its values are the device names to show. Otherwise
        // deviceNames stays empty and all viewable devices are used.
        if (deviceElement != null) {
            deviceNames = deviceElement.getValues();
        }

        // Filter from device names, if provided, otherwise get all viewable
        Set<DeviceSerial> deviceSerialsToProcess = new HashSet<>();
        // No names given: process every device serial the user may view.
        if (deviceNames.isEmpty()) {
            deviceSerialsToProcess = UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                    historicalDeviceInfoService,
                    sdfConfigManager,
                    username,
                    true);
        } else {
            // Names are first resolved through the historical device store. Names it cannot
            // resolve are collected and retried below against router system names.
            List<String> deviceNamesWithoutSerial = new ArrayList<>();
            for (String deviceName : deviceNames) {
                DeviceSerial deviceSerial = historicalDeviceInfoService.getLatestDeviceSerial(deviceName);
                if (deviceSerial == null) {
                    deviceNamesWithoutSerial.add(deviceName);
                    continue;
                }
                deviceSerialsToProcess.add(deviceSerial);
            }
            if (!deviceNamesWithoutSerial.isEmpty()) {
                // This map is built only when some name failed the first lookup. If two routers
                // share a system name, the later one in the router list wins, because HashMap.put
                // overwrites.
                Map<String, DeviceSerial> systemNameToDeviceSerialMap = new HashMap<>();
                List<RouterMonitorModel> routerMonitorModels = hierarchyMonitorModel.getRouters();
                routerMonitorModels.forEach(router -> systemNameToDeviceSerialMap.put(router.getSystemName(), router.getSerial()));
                for (String deviceName : deviceNamesWithoutSerial) {
                    DeviceSerial deviceSerial = systemNameToDeviceSerialMap.get(deviceName);
                    if (deviceSerial == null) {
                        // A name found in neither source fails the whole request with
                        // NoSuchObjectException instead of being dropped.
                        throw new NoSuchObjectException("Unable to find device serial for device: " + deviceName);
                    }
                    deviceSerialsToProcess.add(deviceSerial);
                }
            }
            Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                    historicalDeviceInfoService,
                    sdfConfigManager,
                    username,
                    true);
            // Intersects the resolved devices with the viewable ones. A named device the user may
            // not view is therefore dropped without an error. For example, names resolving to
            // serials S1 and S2, with only S1 viewable, leave just S1.
            deviceSerialsToProcess.retainAll(viewableDeviceSerials);
        }
        // End - get filtered viewable device serials

        // We need to return status
        Map<DeviceSerial, EntityStatusResult<DeviceStatusEntityId>> deviceToNewStatus = new HashMap<>();
        // With status requested, one query covers every processed device and the results are
        // indexed by serial. A device with no result gets null from the map when its node is
        // built.
        if (needStatus) {
            // Start - get viewable device statuses
            MultipleEntityStatusResults<DeviceStatusEntityId> deviceStatusResults;
            deviceStatusResults = entityStatusManager.query(StatusEntityType.DEVICE,
                    deviceSerialsToProcess,
                    new TimeRange(queryParams.getStartTimeMillis(), queryParams.getEndTimeMillis())
            );
            // End - get viewable device statuses

            for (EntityStatusResult<DeviceStatusEntityId> deviceStatusResult : deviceStatusResults.getResults()) {
                DeviceSerial deviceSerial = deviceStatusResult.getStatusEntityId().getIdentifier();
                deviceToNewStatus.put(deviceSerial, deviceStatusResult);
            }
        }

        Topology.Builder topologyBuilder = Topology.builder();

        // Three lookups built from the user-defined entity properties: device to site name (with a
        // default), device to WAN flag, and device to tags. All three are reused for every device
        // node.
        Extractor<DeviceSerial, String> deviceToSiteLookup = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);
        Extractor<DeviceSerial, Boolean> deviceToWanLookup = EntityPropertiesLookups.deviceToWan(userDefinedEntityProperties);
        Extractor<DeviceSerial, Set<String>> deviceToTagsLookup = EntityPropertiesLookups.deviceToTags(userDefinedEntityProperties);

        for (DeviceSerial deviceSerial : deviceSerialsToProcess) {
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);

            // A device without both config info and settings is skipped entirely, with no node and
            // no edges. It can still be named as a neighbour, but the L2 check below also requires
            // that neighbour's info.
            if (deviceInfo != null && deviceSettings != null) {

                // May be null. The interface configuration handed to createInterfaceModels is then
                // null as well.
                RouterMonitorModel routerMonitorModel = hierarchyMonitorModel.getRouter(deviceSerial);

                // Start - Create Topology Device Node
                TopologyNode deviceNode;
                // The overload that takes a status is used only when status was requested. That
                // status itself may be null.
                if (needStatus) {
                    deviceNode = TopologyNodeUtils.createDeviceNode(deviceInfo, deviceToSiteLookup, deviceToWanLookup, deviceToTagsLookup, sitesManager, queryParams.getStartTimeMillis(), queryParams.getEndTimeMillis(), deviceToNewStatus.get(deviceSerial));
                } else {
                    deviceNode = TopologyNodeUtils.createDeviceNode(deviceInfo, deviceToSiteLookup, deviceToWanLookup, deviceToTagsLookup, sitesManager, queryParams.getStartTimeMillis(), queryParams.getEndTimeMillis());
                }
                topologyBuilder.add(deviceNode);
                // End - Create Topology Device Node

                // Start - Create Topology Cloud Node or Service Provider and Edges
                InterfaceConfiguration ifConfig = routerMonitorModel == null ? null : routerMonitorModel.getInterfaceConfiguration();
                // Interface models are built from device info, device settings and the monitor's
                // interface configuration, with empty subnet overrides and false as the last flag.
                // Each model reports a layer, an interface id, a subnet and an ifIndex.
                Set<TopologyInterfaceModel> interfaceModels = TopologyDeviceModelFactory.createInterfaceModels(deviceInfo,
                        deviceSettings,
                        ifConfig,
                        EMPTY_SUBNET_OVERRIDE_SETTINGS,
                        false);
                // Read once per device and used to name L2 clouds for this device's interfaces.
                String deviceSystemName = deviceInfo.getSystemName();
                for (TopologyInterfaceModel interfaceModel : interfaceModels) {

                    // Start - Layer3 Processing
                    if (interfaceModel.getLayer() == 3) {
                        // Start - Check for service provider
                        String interfaceName = interfaceModel.getInterfaceId().getInterfaceName();
                        // For a layer-3 interface, a service provider assigned to that device and
                        // interface name in the entity properties takes precedence over the
                        // interface's subnet.
                        String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial, interfaceName, userDefinedEntityProperties);

                        // If SP is set create node for it and only create edge between device and SP
                        if (serviceProvider != null && !serviceProvider.equals("Unknown")) {
                            // Any provider name other than null or the literal Unknown gives a
                            // provider node and an L3 edge. createServiceProvider runs again for
                            // each interface that carries a provider, even when the name repeats.
                            TopologyNode serviceProviderNode = TopologyNodeUtils.createServiceProvider(serviceProvider);
                            TopologyEdge deviceToSpConnection = new TopologyEdge(deviceNode.getId(), serviceProviderNode.getId(), TopologyEdgeType.L3, TopologyEdgeDirection.NONE);
                            topologyBuilder.add(serviceProviderNode);
                            topologyBuilder.add(deviceToSpConnection);
                        }
                        // Else create Cloud node for it + edge between device and cloud node
                        else {
                            // Otherwise a cloud node for the interface's subnet is linked instead.
                            // An interface without a subnet adds nothing.
                            Ipv4Subnet subnet = interfaceModel.getSubnet();
                            if (subnet != null) {
                                TopologyNode subnetCloudNode = TopologyNodeUtils.createSubnetCloud(subnet);
                                TopologyEdge deviceToSubnetConnection = new TopologyEdge(deviceNode.getId(), subnetCloudNode.getId(), TopologyEdgeType.L3, TopologyEdgeDirection.NONE);
                                topologyBuilder.add(subnetCloudNode);
                                topologyBuilder.add(deviceToSubnetConnection);
                            }
                        }
                        // End - Check for service provider
                    }
                    // End - Layer3 Processing

                    // Start - Layer2 Processing
                    else {
                        // Every interface whose layer is not 3 is handled as layer 2. It needs an
                        // ifIndex and a recorded connection naming both a neighbour device and a
                        // neighbour interface; otherwise nothing is added.
                        if (interfaceModel.getIfIndex() != null) {
                            InterfaceInfoConnection ifConnection = hierarchyMonitorModel.getInterfaceConnection(deviceSerial, interfaceModel.getIfIndex());
                            if (ifConnection != null) {
                                DeviceSerial connectedDeviceSerial = ifConnection.getConnectedDeviceSerial();
                                String connectedInterfaceName = ifConnection.getConnectedIfName();
                                if (connectedDeviceSerial != null && connectedInterfaceName != null) {
                                    DeviceInfo connectedDeviceInfo = sdfConfigManager.getDeviceInfo(connectedDeviceSerial);
                                    // The neighbour must also have config info. The cloud is built
                                    // from this device's system and interface names followed by
                                    // the neighbour's, in that order.
                                    if (connectedDeviceInfo != null && deviceSerialsToProcess.contains(connectedDeviceSerial)) {
                                        // Only link to L2 clouds whose connected device is also being processed.
                                        TopologyNode l2CloudNode = TopologyNodeUtils.createL2Cloud(deviceSystemName, interfaceModel.getInterfaceId().getInterfaceName(), connectedDeviceInfo.getSystemName(), connectedInterfaceName);
                                        // Only this device's edge to the cloud is added here. Any
                                        // edge from the neighbour comes from the neighbour's own
                                        // pass through this loop.
                                        TopologyEdge deviceToL2CloudConnection = new TopologyEdge(deviceNode.getId(), l2CloudNode.getId(), TopologyEdgeType.L2, TopologyEdgeDirection.NONE);
                                        topologyBuilder.add(l2CloudNode);
                                        topologyBuilder.add(deviceToL2CloudConnection);
                                    }
                                }
                            }
                        }
                    }
                    // End - Layer2 Processing
                }
                // End - Create Topology Cloud Node or Service Provider and Edges
            }
        }

        // Both extra lists are empty because this topology is not derived from a report.
        return new TopologyData(topologyBuilder.build(), CollectionUtils.emptyImmutableList(), CollectionUtils.emptyImmutableList());
    }

    /**
     * Parameter transformer for the four site-to-site outbound definitions. It adds a show element
     * keyed by the WAN syntax, with the WAN and XCON syntaxes as its values, to the caller's
     * filter. It then resolves the filter to a string and requests outbound traffic.
     */
    private QueryParametersContainer getWanOutboundLongTermFlowReportParams(WebUiTopologyQueryParams queryParams) {
        ValidationUtils.checkNull(queryParams);

        ComposedFilter flexSearch = queryParams.getFlexSearch();

        // The builder starts from the caller's filter, so the WAN element is added alongside
        // whatever the user searched for.
        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder(flexSearch);
        flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX, FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX, FlexSearchStringUtils.ENTITY_XCON_FLEX_SYNTAX);
        // Resolved through the filter manager into the string form that the flex search parameter
        // takes.
        String flexSearchString = flexSearchBuilder.build().getResolvedFlexSearchString(filterManager);

        return getWanLongTermFlowReportParams(queryParams, "outbound", flexSearchString);
    }

    /**
     * Parameter transformer for the site/service-provider definitions. It uses the same WAN show
     * element, with traffic in both directions. When the user has not filtered on providers, it
     * adds a provider filter derived from the sites that the Other aggregation keeps.
     */
    private QueryParametersContainer getWanInAndOutLongTermFlowReportParamsWithLimitedServiceProviders(WebUiTopologyQueryParams queryParams, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(queryParams);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        ComposedFilter flexSearch = queryParams.getFlexSearch();

        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder(flexSearch);
        flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX, FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX, FlexSearchStringUtils.ENTITY_XCON_FLEX_SYNTAX);

        // A service-provider element supplied by the user is left as it is. A derived one is added
        // only when none exists.
        if (flexSearch.getElements().get(FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX) == null) {
            Extractor<DeviceSerial, String> deviceToSiteNameLookup = EntityPropertiesLookups.deviceToSiteNameOrNull(userDefinedEntityProperties);
            Extractor<String, Set<String>> siteNameToServiceProvidersLookup = EntityPropertiesLookups.siteToServiceProvidersLookup(userDefinedEntityProperties, deviceToSiteNameLookup);
            Set<String> serviceProviderFilter = new HashSet<>();

            OtherAggregationRequest otherAggregationRequest = queryParams.getOtherAggregation();
            if (otherAggregationRequest != null) {
                for (FieldValuesToKeep fieldValuesToKeep : otherAggregationRequest.getFields()) {
                    // Only fields named exactly Exporter Site count. Each kept site maps to its
                    // providers through the device-to-site lookup. For example, keeping sites A
                    // and B, whose devices use providers X and Y, and Y and Z, gives the filter X,
                    // Y, Z.
                    if (fieldValuesToKeep.getField().equals("Exporter Site")) {
                        for (String site : fieldValuesToKeep.getValuesToKeep()) {
                            Set<String> serviceProviders = siteNameToServiceProvidersLookup.extract(site);
                            // A site with no known providers contributes nothing to the filter.
                            if (serviceProviders != null) {
                                serviceProviderFilter.addAll(serviceProviders);
                            }
                        }
                    }
                }
            }

            // With no Other aggregation request, no Exporter Site field, or no providers found, no
            // provider element is added.
            if (!serviceProviderFilter.isEmpty()) {
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX, serviceProviderFilter);
            }
        }
        String flexSearchString = flexSearchBuilder.build().getResolvedFlexSearchString(filterManager);

        return getWanLongTermFlowReportParams(queryParams, "both", flexSearchString);
    }

    /**
     * Fills the fixed parameter set for a long-term WAN flow report. It sets the query's start and
     * end, five-minute bins, all devices and all interfaces, no business-hours or display
     * filtering, basic flow type, sorting by bit rate and aggregation execution. It also sets the
     * given direction and flex search string. The Other aggregation request is passed on as it is
     * and may be null.
     */
    private QueryParametersContainer getWanLongTermFlowReportParams(WebUiTopologyQueryParams queryParams, String flowDirection, String flexSearchString) {
        ValidationUtils.checkNull(queryParams);
        ValidationUtils.checkNull(flowDirection);

        QueryParametersContainer parameters = new QueryParametersContainer();

        // The query holds epoch milliseconds, and the date parameters take Date objects.
        Date startDate = new Date(queryParams.getStartTimeMillis());
        Date endDate = new Date(queryParams.getEndTimeMillis());
        // The all-devices serial keeps the report from being limited to one device. Any narrowing
        // comes from the flex search string instead.
        DeviceSerialParameter deviceSerialParameter = new DeviceSerialParameter(null, ReportingConstants.ALL_DEVICES_SERIAL);
        FlowDirectionParameter flowDirectionParameter = new FlowDirectionParameter(flowDirection, null);
        OtherAggregationRequest otherAggregationRequest = queryParams.getOtherAggregation();

        parameters.put(QueryParameterType.START_DATE, new StartDateParameter(null, startDate));
        parameters.put(QueryParameterType.END_DATE, new EndDateParameter(null, endDate));
        // Fixed at five-minute bins, unlike the raw report, which uses AUTO.
        parameters.put(QueryParameterType.FLOW_BIN_DURATION, new FlowBinDurationParameter(null, FlowBinDuration.FIVE_MINUTES));
        parameters.put(QueryParameterType.FLEX_SEARCH, new FlexSearchParameter(flexSearchString, null));

        parameters.put(QueryParameterType.BUSINESS_HOURS, new BusinessHoursParameter(null, BusinessHoursRange.NONE));
        parameters.put(QueryParameterType.DEVICE_SERIAL, deviceSerialParameter);
        parameters.put(QueryParameterType.DEVICE_INTERFACE, new DeviceInterfaceParameter("All Interfaces", null));
        parameters.put(QueryParameterType.DISPLAY_FILTER, new DisplayFilterParameter("No Display Filtering", null));
        parameters.put(QueryParameterType.FLOW_TYPE, new FlowTypeParameter("basic", null));
        parameters.put(QueryParameterType.TOTAL_DATA_SORT_BY, new TotalDataSortByParameter(null, TotalDataSortBy.BIT_RATE));
        parameters.put(QueryParameterType.FLOW_DIRECTION, flowDirectionParameter);

        parameters.put(QueryParameterType.EXECUTION_TYPE, new ExecutionTypeParameter(null, ChartType.AGGREGATION));
        // Carries the caller's Other aggregation request into the report. The
        // site/service-provider transformer reads the same request to pick providers.
        parameters.put(QueryParameterType.OTHER_AGGREGATION_PARAMETER, new OtherAggregationParameter(otherAggregationRequest, null));

        return parameters;
    }

    /**
     * Parameter transformer for the device/interface definitions: raw flow parameters with traffic
     * in both directions.
     */
    private QueryParametersContainer getInAndOutRawFlowReportParams(WebUiTopologyQueryParams queryParams) {
        ValidationUtils.checkNull(queryParams);
        return getRawFlowReportParams(queryParams, "both");
    }

    /**
     * Builds the same keys as getWanLongTermFlowReportParams, except that the bin duration is
     * AUTO. The flex search is the caller's filter resolved as it is, with no WAN or provider
     * element added.
     */
    private QueryParametersContainer getRawFlowReportParams(WebUiTopologyQueryParams queryParams, String flowDirection) {
        ValidationUtils.checkNull(queryParams);
        ValidationUtils.checkNull(flowDirection);

        QueryParametersContainer parameters = new QueryParametersContainer();

        Date startDate = new Date(queryParams.getStartTimeMillis());
        Date endDate = new Date(queryParams.getEndTimeMillis());
        ComposedFilter flexSearch = queryParams.getFlexSearch();
        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder(flexSearch);
        OtherAggregationRequest otherAggregationRequest = queryParams.getOtherAggregation();
        // The filter is rebuilt without changes only so that the filter manager can resolve it to
        // a string.
        String flexSearchString = flexSearchBuilder.build().getResolvedFlexSearchString(filterManager);
        DeviceSerialParameter deviceSerialParameter = new DeviceSerialParameter(null, ReportingConstants.ALL_DEVICES_SERIAL);
        FlowDirectionParameter flowDirectionParameter = new FlowDirectionParameter(flowDirection, null);

        parameters.put(QueryParameterType.START_DATE, new StartDateParameter(null, startDate));
        parameters.put(QueryParameterType.END_DATE, new EndDateParameter(null, endDate));
        parameters.put(QueryParameterType.FLOW_BIN_DURATION, new FlowBinDurationParameter(null, FlowBinDuration.AUTO));
        parameters.put(QueryParameterType.FLEX_SEARCH, new FlexSearchParameter(flexSearchString, null));
        parameters.put(QueryParameterType.BUSINESS_HOURS, new BusinessHoursParameter(null, BusinessHoursRange.NONE));
        parameters.put(QueryParameterType.DEVICE_SERIAL, deviceSerialParameter);
        parameters.put(QueryParameterType.DEVICE_INTERFACE, new DeviceInterfaceParameter("All Interfaces", null));
        parameters.put(QueryParameterType.DISPLAY_FILTER, new DisplayFilterParameter("No Display Filtering", null));
        parameters.put(QueryParameterType.FLOW_TYPE, new FlowTypeParameter("basic", null));
        parameters.put(QueryParameterType.TOTAL_DATA_SORT_BY, new TotalDataSortByParameter(null, TotalDataSortBy.BIT_RATE));
        parameters.put(QueryParameterType.FLOW_DIRECTION, flowDirectionParameter);

        parameters.put(QueryParameterType.EXECUTION_TYPE, new ExecutionTypeParameter(null, ChartType.AGGREGATION));
        parameters.put(QueryParameterType.OTHER_AGGREGATION_PARAMETER, new OtherAggregationParameter(otherAggregationRequest, null));

        return parameters;
    }

    /**
     * Parameter transformer for the site pair status report. It sets only a composed filter, the
     * start and end dates, and a flex search parameter built from an empty string. Unlike the flow
     * transformers, it sets no bins, devices, direction or Other aggregation.
     */
    private QueryParametersContainer getSitePairStatusReportParams(WebUiTopologyQueryParams queryParams) {
        ValidationUtils.checkNull(queryParams);

        QueryParametersContainer parameters = new QueryParametersContainer();

        Date startDate = new Date(queryParams.getStartTimeMillis());
        Date endDate = new Date(queryParams.getEndTimeMillis());
        ComposedFilter flexSearch = queryParams.getFlexSearch();

        // The same filter object fills both arguments of the composed filter parameter.
        parameters.put(QueryParameterType.COMPOSED_FILTER, new ComposedFilterParameter(flexSearch, flexSearch));

        parameters.put(QueryParameterType.START_DATE, new StartDateParameter(null, startDate));
        parameters.put(QueryParameterType.END_DATE, new EndDateParameter(null, endDate));

        parameters.put(QueryParameterType.FLEX_SEARCH, new FlexSearchParameter("", null));
        return parameters;
    }

    /**
     * Builds the same three parameters as the site pair status transformer, for the cloud onramp
     * site performance report.
     */
    private QueryParametersContainer getCloudOnrampSiteStatusReportParams(WebUiTopologyQueryParams queryParams) {
        ValidationUtils.checkNull(queryParams);

        QueryParametersContainer parameters = new QueryParametersContainer();

        Date startDate = new Date(queryParams.getStartTimeMillis());
        Date endDate = new Date(queryParams.getEndTimeMillis());
        ComposedFilter flexSearch = queryParams.getFlexSearch();

        // As in the site pair transformer, the caller's filter is passed as an object rather than
        // resolved to a string.
        parameters.put(QueryParameterType.COMPOSED_FILTER, new ComposedFilterParameter(flexSearch, flexSearch));

        parameters.put(QueryParameterType.START_DATE, new StartDateParameter(null, startDate));
        parameters.put(QueryParameterType.END_DATE, new EndDateParameter(null, endDate));

        parameters.put(QueryParameterType.FLEX_SEARCH, new FlexSearchParameter("", null));
        return parameters;
    }

    /**
     * Collects the parts of a report-backed producer through chained setters, then builds either
     * an edge producer or a node producer. It is an inner class so that getReportInfo can use the
     * enclosing reportFactory and reportConfigurationManager. useReport resolves the report at
     * once and may be called only once. The transformer and the key extractor are required at
     * build time. Every other part is optional and is passed on as null when unset.
     */
    private class ReportTopologyProducerBuilder {
        /**
         * The report object to run and its Other aggregation settings. It is set once and then
         * shared by every request the built producer serves.
         */
        private Pair<RestReport, List<OtherAggregationSetting<?>>> restReportInfo;
        private Function<WebUiTopologyQueryParams, QueryParametersContainer> queryParamsToReportParamsTransformer;
        private Function<AggregationKey, Topology> keyTopologyExtractor;
        private BiFunction<AggregationKey, TopologyDrilldownInfo, TopologyDrilldown> edgeDrilldown;
        private BiFunction<TopologyNode, TopologyDrilldownInfo, TopologyDrilldown> nodeDrilldown;
        private BiFunction<AggregationResultsResource.Dataset<String, Object>, Map<String, InfoElementResource>, TopologyEdgeProperties> edgePropertiesExtractor;
        private BiFunction<AggregationResultsResource.Dataset<String, Object>, Map<String, InfoElementResource>, TopologyNodeProperties> nodePropertiesExtractor;
        private InfoElementResource colorBy;
        private UnaryOperator<ImmutableList<TopologyColorBy>> colorByOverrider;
        /**
         * Group-by elements keyed by element id. An edge producer freezes the map on each produce
         * call.
         */
        private ImmutableMapBuilder<String, InfoElementResource> groupByBuilder = new ImmutableMapBuilder<>();

        private ReportTopologyProducerBuilder useReport(ReportTypeDto reportTypeDto) {
            ValidationUtils.checkNull(reportTypeDto);
            // A second call to either useReport overload throws IllegalStateException, so the
            // report bound to a producer cannot be swapped.
            if (restReportInfo != null) {
                throw new IllegalStateException("userReport method can only be called once.");
            }
            // Resolves the report from the flow category now, while the definitions are being
            // built, not per request.
            restReportInfo = getReportInfo(reportTypeDto);
            return this;
        }

        private ReportTopologyProducerBuilder useReport(ViptelaReportFactory.ReportType reportType) {
            ValidationUtils.checkNull(reportType);
            if (restReportInfo != null) {
                throw new IllegalStateException("userReport method can only be called once.");
            }
            // Same rule as the flow overload. This report-type enum is looked up in its own
            // category and carries no Other aggregation settings.
            restReportInfo = getReportInfo(reportType);
            return this;
        }

        private ReportTopologyProducerBuilder addParamsTransformer(Function<WebUiTopologyQueryParams,
                QueryParametersContainer> queryParamsToReportParamsTransformer) {

            ValidationUtils.checkNull(queryParamsToReportParamsTransformer);
            // Required at build time. It is applied to the UI query on every produce call to get
            // report parameters. A later call replaces an earlier transformer.
            this.queryParamsToReportParamsTransformer = queryParamsToReportParamsTransformer;
            return this;
        }

        private ReportTopologyProducerBuilder addAggregationKeyTopologyExtractor(Function<AggregationKey, Topology>
                                                                                             keyTopologyExtractor) {
            ValidationUtils.checkNull(keyTopologyExtractor);
            // Required at build time. It maps one aggregation key of the report result to the
            // topology built for that key.
            this.keyTopologyExtractor = keyTopologyExtractor;
            return this;
        }

        private ReportTopologyProducerBuilder useEdgeDrilldown(BiFunction<AggregationKey, TopologyDrilldownInfo,
                TopologyDrilldown> edgeDrilldown) {
            ValidationUtils.checkNull(edgeDrilldown);
            // Optional and used only by edge producers. When it is unset, null is passed to
            // createTopologyFrom.
            this.edgeDrilldown = edgeDrilldown;
            return this;
        }

        private ReportTopologyProducerBuilder useNodeDrilldown(BiFunction<TopologyNode, TopologyDrilldownInfo,
                TopologyDrilldown> nodeDrilldown) {
            ValidationUtils.checkNull(nodeDrilldown);
            // Optional and used only by edge producers. The node variant never receives it.
            this.nodeDrilldown = nodeDrilldown;
            return this;
        }

        private ReportTopologyProducerBuilder useEdgePropertiesExtractor(BiFunction<AggregationResultsResource.Dataset<String, Object>,
                Map<String, InfoElementResource>, TopologyEdgeProperties> edgePropertiesExtractor) {

            ValidationUtils.checkNull(edgePropertiesExtractor);
            // Optional and used only by edge producers. When it is unset, null is passed on.
            this.edgePropertiesExtractor = edgePropertiesExtractor;
            return this;
        }

        private ReportTopologyProducerBuilder useNodePropertiesExtractor(BiFunction<AggregationResultsResource.Dataset<String, Object>,
                Map<String, InfoElementResource>, TopologyNodeProperties> nodePropertiesExtractor) {

            ValidationUtils.checkNull(nodePropertiesExtractor);
            // Used only by node producers. When it is unset, null reaches
            // TopologyNodeUtils.createTopologyFrom.
            this.nodePropertiesExtractor = nodePropertiesExtractor;
            return this;
        }

        private ReportTopologyProducerBuilder setEdgeColorBy(InfoElementResource colorBy) {
            ValidationUtils.checkNull(colorBy);
            // The element whose values colour the edges. It is also passed to getDrilldownInfo and
            // may be null when unset.
            this.colorBy = colorBy;
            return this;
        }

        private ReportTopologyProducerBuilder overrideColorBys(UnaryOperator<ImmutableList<TopologyColorBy>> overrider) {
            ValidationUtils.checkNull(overrider);
            // Applied by the edge topology builder to the colour-by list derived from the results.
            this.colorByOverrider = overrider;
            return this;
        }

        private ReportTopologyProducerBuilder addEdgeGroupBy(InfoElementResource groupBy) {
            ValidationUtils.checkNull(groupBy);
            // Each group-by is stored under its own id. The edge producer receives the map frozen
            // from these entries.
            this.groupByBuilder.put(groupBy.getId(), groupBy);
            return this;
        }

        /**
         * Checks the three required parts, then returns a producer that reads this builder's
         * fields each time it runs. The builder must therefore not be changed after build. cancel
         * calls cancelExecution on the shared report object, not on a per-request copy.
         */
        public TopologyProducer buildEdgeTopologyProducer() {
            ValidationUtils.checkNull(restReportInfo);
            ValidationUtils.checkNull(queryParamsToReportParamsTransformer);
            ValidationUtils.checkNull(keyTopologyExtractor);

            return new TopologyProducer() {
                @Override
                public TopologyData produce(WebUiTopologyQueryParams queryParams) {
                    // Delegates to reportTopologyProducer with the fields as they are at call
                    // time. The group-by map is frozen on every call.
                    return reportTopologyProducer(restReportInfo, queryParamsToReportParamsTransformer,
                            keyTopologyExtractor, edgeDrilldown, nodeDrilldown, edgePropertiesExtractor,
                            groupByBuilder.freeze(), colorBy, colorByOverrider, queryParams);
                }

                @Override
                public void cancel() {
                    restReportInfo.getFirst().cancelExecution();
                }
            };

        }

        /**
         * Same checks as the edge variant. It passes on only the report, the transformer, the key
         * extractor and the node-properties extractor, so drilldowns, group-bys and colours have
         * no effect.
         */
        public TopologyProducer buildNodeTopologyProducer() {
            ValidationUtils.checkNull(restReportInfo);
            ValidationUtils.checkNull(queryParamsToReportParamsTransformer);
            ValidationUtils.checkNull(keyTopologyExtractor);

            return new TopologyProducer() {
                @Override
                public TopologyData produce(WebUiTopologyQueryParams queryParams) {
                    return reportNodeTopologyProducer(restReportInfo, queryParamsToReportParamsTransformer,
                            keyTopologyExtractor, nodePropertiesExtractor, queryParams);
                }

                @Override
                public void cancel() {
                    restReportInfo.getFirst().cancelExecution();
                }
            };

        }

        /**
         * Runs the report for one query and turns its aggregation results into edge topology data.
         * Parameters are computed outside the lock. Setting them and executing the report happen
         * under a lock on the shared report. Drilldown info is then derived and combined with the
         * extractors, the group-bys and the colour settings to build the final data.
         */
        private TopologyData reportTopologyProducer(
                Pair<RestReport, List<OtherAggregationSetting<?>>> restReportInfo,
                Function<WebUiTopologyQueryParams, QueryParametersContainer> queryParamsToReportParamsTransformer,
                Function<AggregationKey, Topology> keyTopologyTransformer,
                BiFunction<AggregationKey, TopologyDrilldownInfo, TopologyDrilldown> edgeDrilldown,
                BiFunction<TopologyNode, TopologyDrilldownInfo, TopologyDrilldown> nodeDrilldown,
                BiFunction<AggregationResultsResource.Dataset<String, Object>, Map<String, InfoElementResource>, TopologyEdgeProperties> edgePropertiesExtractor,
                Map<String, InfoElementResource> groupByFieldMap,
                InfoElementResource colorBy,
                UnaryOperator<ImmutableList<TopologyColorBy>> colorByOverrider,
                WebUiTopologyQueryParams queryParams) {

            ValidationUtils.checkNull(restReportInfo);
            ValidationUtils.checkNull(queryParamsToReportParamsTransformer);
            ValidationUtils.checkNull(keyTopologyTransformer);
            ValidationUtils.checkNull(queryParams);

            RestReport restReport = restReportInfo.getFirst();
            // The Other aggregation settings are empty for reports resolved through the SD-WAN
            // report-type overload of getReportInfo.
            List<OtherAggregationSetting<?>> otherAggregationSetting = restReportInfo.getSecond();

            // Generate parameters and execute report.
            QueryParametersContainer reportParams = queryParamsToReportParamsTransformer.apply(queryParams);
            List<AggregationResultsResource> reportResult;
            // The report object is shared by every request for this topology type and takes its
            // parameters as state before executing. Setting and executing must therefore stay in
            // one synchronized block. Split apart, one thread could execute with another thread's
            // parameters.
            synchronized (restReport) {
                restReport.setQueryParameters(queryParams.getUsername(), reportParams);
                reportResult = restReport.executeAndCreateResources();
            }

            // Built after execution because it needs the results as well as the query and the
            // report parameters.
            TopologyDrilldownInfo drilldownInfo = TopologyEdgeUtils.getDrilldownInfo(queryParams, reportParams, reportResult, otherAggregationSetting, colorBy);
            return TopologyEdgeUtils.createTopologyFrom(reportResult, keyTopologyTransformer, drilldownInfo, edgeDrilldown, nodeDrilldown, edgePropertiesExtractor, groupByFieldMap, colorBy, colorByOverrider);
        }

        /**
         * Node variant of reportTopologyProducer. It does the same locked set-and-execute step,
         * then builds nodes from each aggregation key, with properties from the optional
         * extractor. It computes no drilldown info.
         */
        private TopologyData reportNodeTopologyProducer(
                Pair<RestReport, List<OtherAggregationSetting<?>>> restReportInfo,
                Function<WebUiTopologyQueryParams, QueryParametersContainer> queryParamsToReportParamsTransformer,
                Function<AggregationKey, Topology> keyTopologyTransformer,
                BiFunction<AggregationResultsResource.Dataset<String, Object>, Map<String, InfoElementResource>, TopologyNodeProperties> nodePropertiesExtractor,
                WebUiTopologyQueryParams queryParams) {

            ValidationUtils.checkNull(restReportInfo);
            ValidationUtils.checkNull(queryParamsToReportParamsTransformer);
            ValidationUtils.checkNull(keyTopologyTransformer);
            ValidationUtils.checkNull(queryParams);

            RestReport restReport = restReportInfo.getFirst();

            // Generate parameters and execute report.
            QueryParametersContainer reportParams = queryParamsToReportParamsTransformer.apply(queryParams);
            List<AggregationResultsResource> reportResult;
            // Same lock as the edge variant, for the same reason: the shared report holds its
            // parameters between the two calls.
            synchronized (restReport) {
                restReport.setQueryParameters(queryParams.getUsername(), reportParams);
                reportResult = restReport.executeAndCreateResources();
            }

            return TopologyNodeUtils.createTopologyFrom(reportResult, keyTopologyTransformer, nodePropertiesExtractor);
        }

        private Pair<RestReport, List<OtherAggregationSetting<?>>> getReportInfo(ReportTypeDto reportTypeDto) {
            // Finds the flow report resource through the standard report id for this type, then
            // creates an aggregation chart report for it.
            ReportResource reportResource = reportFactory.getResource(ReportCategory.FLOW, FlowReportFactory.getIdForStandardReport(reportTypeDto));
            // The report definition supplies the Other aggregation settings that are paired with
            // the report and later used for drilldown info.
            ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(reportTypeDto);
            return new ImmutablePair<>(reportFactory.getReport(reportResource, ChartType.AGGREGATION), reportDefinition.getOtherAggregationSettings());
        }

        private Pair<RestReport, List<OtherAggregationSetting<?>>> getReportInfo(ViptelaReportFactory.ReportType reportType) {
            // Looks up the resource by the numeric report id converted to a string. The result is
            // paired with an empty settings list, so these reports carry no Other aggregation
            // settings into drilldown info.
            ReportResource reportResource = reportFactory.getResource(ReportCategory.VIPTELA, Integer.toString(reportType.getReportId()));
            return new ImmutablePair<>(reportFactory.getReport(reportResource, ChartType.AGGREGATION), CollectionUtils.emptyImmutableList());
        }
    }
}
