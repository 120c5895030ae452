/*
 * Turns report ID strings into report resources, which describe a report's name, group, chart
 * types, required query parameters, defaults and option lists, and turns those resources back into
 * runnable reports. getReportResource sends fixed IDs to hard-coded resource types and known
 * analytics IDs to a wrapper around the analytics factory's resource. Every other ID goes through
 * a numeric standard-report path or a UUID custom-report path. getReport then picks a report class
 * from the resource's runtime type and, for flow resources, from the chart type. Injected services
 * sit in final fields and are handed to each report built, and each resource is finished by asking
 * queryParameterOptions for default input values and options.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportParameterUtils;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownJoiner;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownManagerCore;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownManualFlexSearchStringResolver;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.analytics.AnalyticsFlexSearchExpressionAdapter;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.ReportExecutionPlatform;
import com.melritix.lanet.server.rest.parameters.converters.FlowTechnologyTypeConverter;
import com.melritix.lanet.server.rest.qos.SecurityAnalysisReport;
import com.melritix.lanet.server.rest.qos.TopAnalysisReport;
import com.melritix.lanet.server.rest.qos.TopWanApplicationsReport;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.RestReport;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportBuildingService;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportMatcher;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.resources.FlowPathAnalysisAvcReportResource;
import com.melritix.lanet.server.rest.resources.FlowPathAnalysisMedianetReportResource;
import com.melritix.lanet.server.rest.resources.FlowReportResource;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.resources.SecurityAnalysisReportResource;
import com.melritix.lanet.server.rest.resources.TopAnalysisReportResource;
import com.melritix.lanet.server.rest.resources.TopWanApplicationsReportResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.dns.DnsUtils.isDnsCapableReport;
import static com.melritix.lanet.commons.core.netflow.report.ReportGroup.ANALYTICS;
import static com.melritix.lanet.commons.core.report.ReportingConstants.ALL_DEVICES_SERIAL;
import static com.melritix.lanet.commons.core.report.ReportingConstants.ALL_WAN_DEVICES;
import static com.melritix.lanet.server.rest.parameters.ParameterUtils.createDefaultOneHourTimeRange;

/**
 * The lookup methods build new resource objects on each call rather than caching them, so two
 * calls with the same ID give separate instances built from the configuration current at that
 * moment.
 */
public class FlowReportFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name given to NFDisplayFilter.newInstance in createDefaultParams to build the default
     * display filter placed in the default parameters of each standard resource.
     */
    public static final String NO_DISPLAY_FILTER = "No Display Filtering";

    /**
     * Read once when the class is initialised and defaulting to false, so a change to the property
     * takes effect only after the class is loaded again. When true, aggregation and time-series
     * flow reports from getReport are wrapped in FlowDelegatedReport, and it is one of the three
     * conditions in allowReportExecutionPlatformOption for offering REPORT_EXECUTION_PLATFORM.
     */
    public static final boolean REPORT_TRANSPARENCY_ENABLED = ApplicationProperties.getBooleanProperty("reporting.analytics.transparency.enabled", false);

    /**
     * Seven flow report types that are served by the analytics report factory, each paired with
     * the analytics report type to build. The keys feed ID_TO_ANALYTICS_INFO, so a pair added here
     * is enough for getReportResource to recognise the flow ID and for the wrapper to carry it.
     */
    private static final Map<FlowRestReportType, AnalyticsReportFactory.ReportType> MAPPED_ANALYTICS_REPORTS = CollectionUtils.toOrderedImmutableMap(
            new ImmutablePair<>(FlowRestReportType.ANALYTICS_APPLICATION_BANDWIDTH_INSIGHTS, AnalyticsReportFactory.ReportType.APPLICATION_BANDWIDTH_ANOMALIES),
            new ImmutablePair<>(FlowRestReportType.ANALYTICS_ANOMALIES_BY_DEVICE, AnalyticsReportFactory.ReportType.ANOMALIES_BY_DEVICE),
            new ImmutablePair<>(FlowRestReportType.ANALYTICS_ANOMALIES_BY_SITE, AnalyticsReportFactory.ReportType.ANOMALIES_BY_SITE),
            new ImmutablePair<>(FlowRestReportType.ANALYTICS_ANOMALIES_BY_APPLICATION, AnalyticsReportFactory.ReportType.ANOMALIES_BY_APPLICATION),
            new ImmutablePair<>(FlowRestReportType.ANALYTICS_LATEST_INSIGHTS_BY_APPLICATION_AND_DEVICE, AnalyticsReportFactory.ReportType.LATEST_INSIGHTS),
            new ImmutablePair<>(FlowRestReportType.ANALYTICS_ANOMALIES_BY_SITE_TOPOLOGY, AnalyticsReportFactory.ReportType.ANOMALIES_BY_SITE_TOPOLOGY),
            new ImmutablePair<>(FlowRestReportType.ANALYTICS_NETWORK_DELAY_ANOMALIES, AnalyticsReportFactory.ReportType.NETWORK_DELAY_ANOMALIES)
    );

    /**
     * Indexes the map above by each flow type's report ID string, keeping both types together for
     * generateWrappedAnalyticsReportResource. Collectors.toMap throws IllegalStateException on a
     * duplicate key, so two flow types sharing an ID string would make class initialisation fail.
     */
    private static final Map<String, Pair<FlowRestReportType, AnalyticsReportFactory.ReportType>> ID_TO_ANALYTICS_INFO =
            MAPPED_ANALYTICS_REPORTS.entrySet().stream()
                    .collect(Collectors.toMap(pair -> pair.getKey().getReportIdString(), pair -> new ImmutablePair<>(pair.getKey(), pair.getValue())));

    private final RemoteServerServices remoteServerServices;
    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final NFService nfService;
    private final NFDisplayFilterServerManager displayFilterManager;
    private final WanService wanService;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Apart from the constructor, only createDrillDownManager reads this, as the IP address
     * properties given to the drill-down core.
     */
    private final IpAddressProperties replicateIpAddressProperties;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final GroupService groupService;
    private final SitesManager sitesManager;
    /**
     * Read only in getAvailableFlowReportResources, where
     * ReportConfigurationManager.shouldHideReportGroup uses it to leave report groups out of the
     * listing.
     */
    private final LicensePropertiesService licensePropertiesService;
    private final PortAssignmentsManager portAssignmentsManager;
    private final UserAccountManager userAccountManager;
    private final ApplicationGroupPropertiesImpl appGroupProperties;
    private final CustomApplicationResolver customApplicationResolver;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final ServerAlertingRegistrationManager serverAlertingRegistrationManager;
    /**
     * Supplies the input default values and option lists that finish the resources built here,
     * whether standard, custom or hard-coded.
     */
    private final QueryParameterInputOptionsManager queryParameterOptions;
    /**
     * Created per factory rather than injected; it supplies the ReportDefinition for standard
     * report types and for custom reports that are not DYNAMIC, and is also handed to the two flow
     * path analysis reports.
     */
    private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
    /**
     * Narrows a definition's flow technology options against its default technology before they
     * become FLOW_TYPE options.
     */
    private final FlowTechnologyTypeConverter technologyTypeConverter = new FlowTechnologyTypeConverter();
    private final CapacityService capacityService;
    /**
     * Used both when wrapping reports in FlowDelegatedReport and in
     * allowReportExecutionPlatformOption, where it is searched for an analytics report equivalent
     * to a flow report type.
     */
    private final AnalyticsReportBuildingService analyticsReportBuildingService;
    private final AnalyticsChannelManager analyticsChannelManager;
    private final AnalyticsFlexSearchExpressionAdapter expressionAdapter;
    /**
     * Builds the analytics-backed resources and reports that the wrapper type presents under flow
     * report IDs.
     */
    private final AnalyticsReportFactory analyticsReportFactory;
    private final TimeRangeRestrictionManager timeRangeRestrictionManager;

    /**
     * Constructor.
     *
     * @param remoteServerServices             To perform requests.
     * @param configManager                    To get dataStoreService configuration information
     * @param historicalDeviceInfoService      To get device information
     * @param nfService                        The service for flexible flow searching.
     * @param displayFilterManager             To get display filters.
     * @param wanService                       To get Wan device and interface information.
     * @param userDefinedEntityProperties      To get application object properties
     * @param replicateIpAddressProperties     To get ip address object properties
     */
    public FlowReportFactory(RemoteServerServices remoteServerServices,
                             SdfConfigManager configManager,
                             HistoricalDeviceInfoService historicalDeviceInfoService,
                             NFService nfService,
                             NFDisplayFilterServerManager displayFilterManager,
                             WanService wanService,
                             UserDefinedEntityProperties userDefinedEntityProperties,
                             IpAddressProperties replicateIpAddressProperties,
                             ServerBusinessHoursManager serverBusinessHoursManager,
                             GroupService groupService,
                             QueryParameterInputOptionsManager queryParameterOptions,
                             SitesManager sitesManager,
                             LicensePropertiesService licensePropertiesService,
                             PortAssignmentsManager portAssignmentsManager,
                             UserAccountManager userAccountManager,
                             ApplicationGroupPropertiesImpl appGroupProperties,
                             CustomApplicationResolver customApplicationResolver,
                             FlexFilterEvaluator flexFilterEvaluator,
                             CapacityService capacityService,
                             ServerAlertingRegistrationManager serverAlertingRegistrationManager,
                             AnalyticsReportBuildingService analyticsReportBuildingService,
                             AnalyticsChannelManager analyticsChannelManager,
                             AnalyticsReportFactory analyticsReportFactory,
                             TimeRangeRestrictionManager timeRangeRestrictionManager,
                             AnalyticsFlexSearchExpressionAdapter expressionAdapter
    ) {

        // Every argument goes through checkNull before any field is assigned, so the whole
        // dependency set is validated before the instance holds any of it.
        checkNull(remoteServerServices);
        checkNull(configManager);
        checkNull(historicalDeviceInfoService);
        checkNull(nfService);
        checkNull(displayFilterManager);
        checkNull(wanService);
        checkNull(userDefinedEntityProperties);
        checkNull(replicateIpAddressProperties);
        checkNull(serverBusinessHoursManager);
        checkNull(groupService);
        checkNull(queryParameterOptions);
        checkNull(sitesManager);
        checkNull(licensePropertiesService);
        checkNull(portAssignmentsManager);
        checkNull(userAccountManager);
        checkNull(appGroupProperties);
        checkNull(customApplicationResolver);
        checkNull(flexFilterEvaluator);
        checkNull(capacityService);
        checkNull(serverAlertingRegistrationManager);
        checkNull(analyticsReportBuildingService);
        checkNull(analyticsChannelManager);
        checkNull(analyticsReportFactory);
        checkNull(timeRangeRestrictionManager);
        checkNull(analyticsReportFactory);
        checkNull(expressionAdapter);

        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.nfService = nfService;
        this.displayFilterManager = displayFilterManager;
        this.wanService = wanService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.replicateIpAddressProperties = replicateIpAddressProperties;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.groupService = groupService;
        this.sitesManager = sitesManager;
        this.licensePropertiesService = licensePropertiesService;
        this.portAssignmentsManager = portAssignmentsManager;
        this.userAccountManager = userAccountManager;
        this.appGroupProperties = appGroupProperties;
        this.customApplicationResolver = customApplicationResolver;
        this.queryParameterOptions = queryParameterOptions;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.capacityService = capacityService;
        this.serverAlertingRegistrationManager = serverAlertingRegistrationManager;
        this.analyticsReportBuildingService = analyticsReportBuildingService;
        this.analyticsChannelManager = analyticsChannelManager;
        this.analyticsReportFactory = analyticsReportFactory;
        this.timeRangeRestrictionManager = timeRangeRestrictionManager;
        this.expressionAdapter = expressionAdapter;
    }

    /**
     * Resolves an ID string to a resource. The five fixed report IDs are compared first by exact
     * string equality, then the analytics index is checked, and anything else goes to
     * generateFlowReportResource, which accepts numeric standard IDs and UUID custom IDs.
     * Unresolvable IDs come back as null rather than an exception, for example a string that is
     * neither numeric nor a UUID, or a UUID that matches no saved custom report.
     */
    public ReportResource getReportResource(String id) {
        checkEmptyString(id);

        // Because the fixed IDs are tested before the analytics index, a fixed ID wins if the same
        // string appears in both.
        if (FlowRestReportType.SECURITY_ANALYSIS.getReportIdString().equals(id)) {
            return generateSecurityAnalysisReportResource();
        } else if (FlowRestReportType.TOP_ANALYSIS.getReportIdString().equals(id)) {
            return generateTopAnalysisReportResource();
        } else if (FlowRestReportType.TOP_WAN_APPLICATIONS.getReportIdString().equals(id)) {
            return generateTopWanApplicationsReportResource();
        } else if (FlowRestReportType.FLOW_PATH_ANALYSIS_AVC.getReportIdString().equals(id)) {
            return generateFlowPathAnalysisAvcReportResource();
        } else if (FlowRestReportType.FLOW_PATH_ANALYSIS_MEDIANET.getReportIdString().equals(id)) {
            return generateFlowPathAnalysisMedianetReportResource();
        } else if (ID_TO_ANALYTICS_INFO.containsKey(id)) {
            // The wrapper's ID is the flow report's ID string, while the resource it wraps carries
            // the analytics factory's own ID; getReport later unwraps it by that inner ID.
            return generateWrappedAnalyticsReportResource(id);
        } else {
            return generateFlowReportResource(id);
        }
    }

    /**
     * Get a Report using the provided parameters.  ChartType determines whether to create AGGREGATION or TIME_SERIES reports.  If the report type
     * doesn't need a ChartType (is ApplicationPerformance or ApplicationTroubleshooting for instance), chartType can be NULL.
     * If chartType is NULL for any other flow report, the report's default chart type is used.
     *
     * @param resource Content for the report.
     * @return the report, or null if no report can be created for the resource
     */
    public RestReport getReport(ReportResource resource, ChartType chartType) {
        // Branches on the resource's runtime class, so a null resource matches no instanceof test
        // and ends in the final else, which logs and returns null. FlowReportResource is handled
        // first, and within it two report types are built directly and ignore chartType.
        if (resource instanceof FlowReportResource) {
            FlowReportResource flowResource = (FlowReportResource) resource;
            // The application performance and troubleshooting reports are built with the same
            // fifteen dependencies as the aggregation and time-series reports. They never pass
            // through the private getReport, so they are not wrapped in FlowDelegatedReport even
            // when transparency is enabled. Each gets a fresh drill-down manager.
            if (flowResource.getReportTypeDto() == ReportTypeDto.APP_PERF) {
                return new ApplicationPerformanceReport(configManager,
                        historicalDeviceInfoService,
                        nfService,
                        displayFilterManager,
                        wanService,
                        userDefinedEntityProperties,
                        groupService,
                        serverBusinessHoursManager,
                        flowResource,
                        flexFilterEvaluator,
                        createDrillDownManager(),
                        portAssignmentsManager,
                        userAccountManager,
                        capacityService,
                        timeRangeRestrictionManager
                );
            }
            if (flowResource.getReportTypeDto() == ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME) {
                return new ApplicationTroubleshootingReport(configManager,
                        historicalDeviceInfoService,
                        nfService,
                        displayFilterManager,
                        wanService,
                        userDefinedEntityProperties,
                        groupService,
                        serverBusinessHoursManager,
                        flowResource,
                        flexFilterEvaluator,
                        createDrillDownManager(),
                        portAssignmentsManager,
                        userAccountManager,
                        capacityService, timeRangeRestrictionManager
                );
            }

            // A missing chart type is replaced by the resource's own default before the private
            // overload is called, because that overload requires a non-null run type.
            if (chartType == null) {
                LOGGER.warn("Unable to find a charting/execution type. Using report's default.");
                chartType = flowResource.getDefaultChartType();
            }

            // The static type FlowReportResource selects the private overload, which builds by
            // chart type and may wrap the result.
            return getReport(flowResource, chartType);
        } else if (resource instanceof WrappedAnalyticsReportResource) {
            // The analytics factory is asked for the report by the wrapped resource's ID, not by
            // the wrapper's flow ID.
            return analyticsReportFactory.getReport(((WrappedAnalyticsReportResource) resource).getResource().getId());
        } else if (resource instanceof TopAnalysisReportResource) {
            // The remaining report types need no chart type. Each is a new instance built from a
            // subset of the injected services, and the two flow path analysis reports also share
            // this factory's reportConfigurationManager.
            return new TopAnalysisReport(remoteServerServices, displayFilterManager, userAccountManager, timeRangeRestrictionManager);
        } else if (resource instanceof SecurityAnalysisReportResource) {
            return new SecurityAnalysisReport(remoteServerServices, configManager, timeRangeRestrictionManager);
        } else if (resource instanceof TopWanApplicationsReportResource) {
            return new TopWanApplicationsReport(remoteServerServices, sitesManager, userDefinedEntityProperties, capacityService);
        } else if (resource instanceof FlowPathAnalysisAvcReportResource) {
            return new FlowPathAnalysisAvcReport(remoteServerServices, reportConfigurationManager, serverAlertingRegistrationManager);
        } else if (resource instanceof FlowPathAnalysisMedianetReportResource) {
            return new FlowPathAnalysisMedianetReport(remoteServerServices, reportConfigurationManager, serverAlertingRegistrationManager);
        } else {
            // The resource is concatenated into the message, so a null resource is logged as the
            // text null.
            LOGGER.error("Unable to get report for resource " + resource);
            return null;
        }
    }

    /**
     * Returns null when the chart type matches neither builder; otherwise it returns the built
     * flow report, wrapped when REPORT_TRANSPARENCY_ENABLED holds.
     */
    private RestReport getReport(FlowReportResource resource, ChartType runType) {
        checkNull(resource);
        checkNull(runType);
        FlowReport<?> flowReport = getFlowReport(resource, runType);
        if (flowReport != null) {
            return REPORT_TRANSPARENCY_ENABLED ? createFlowDelegatedReport(flowReport) : flowReport;
        }

        return null;
    }

    private FlowReport<?> getFlowReport(FlowReportResource resource, ChartType runType) {
        checkNull(resource);
        checkNull(runType);

        // Only AGGREGATION and TIME_SERIES have builders, so any other ChartType constant leaves
        // the switch and yields null. runType is checked first because a switch on a null enum
        // throws NullPointerException.
        switch (runType) {
            case AGGREGATION:
                return createFlowAggregationReport(resource);
            case TIME_SERIES:
                return createFlowTimeSeriesReport(resource);
        }

        return null;
    }

    /**
     * The wrapper holds the built flow report together with the analytics building service and
     * channel manager of this factory.
     */
    private RestReport createFlowDelegatedReport(FlowReport<?> flowReport) {
        checkNull(flowReport);

        return new FlowDelegatedReport(flowReport, analyticsReportBuildingService, analyticsChannelManager);
    }

    /**
     * Builds a new aggregation report with the same dependency list as the time-series builder
     * below; the two differ only in the class constructed. A fresh ApiDrillDownManager is made for
     * each report, and if createDrillDownManager returns null, that null is passed on unchanged.
     */
    private FlowAggregationReport createFlowAggregationReport(FlowReportResource reportResource) {
        checkNull(reportResource);

        ApiDrillDownManager apiDrillDownManager = createDrillDownManager();

        FlowAggregationReport flowAggregationReport = new FlowAggregationReport(configManager,
                historicalDeviceInfoService,
                nfService,
                displayFilterManager,
                wanService,
                userDefinedEntityProperties,
                groupService,
                serverBusinessHoursManager,
                reportResource,
                flexFilterEvaluator,
                apiDrillDownManager,
                portAssignmentsManager,
                userAccountManager,
                capacityService,
                timeRangeRestrictionManager
        );

        return flowAggregationReport;
    }

    /**
     * Time-series counterpart of the aggregation builder, chosen when the chart type is
     * TIME_SERIES.
     */
    private FlowTimeSeriesReport createFlowTimeSeriesReport(FlowReportResource reportResource) {
        checkNull(reportResource);

        ApiDrillDownManager apiDrillDownManager = createDrillDownManager();

        FlowTimeSeriesReport flowTimeSeriesReport = new FlowTimeSeriesReport(configManager,
                historicalDeviceInfoService,
                nfService,
                displayFilterManager,
                wanService,
                userDefinedEntityProperties,
                groupService,
                serverBusinessHoursManager,
                reportResource,
                flexFilterEvaluator,
                apiDrillDownManager,
                portAssignmentsManager,
                userAccountManager,
                capacityService,
                timeRangeRestrictionManager
        );

        return flowTimeSeriesReport;
    }

    /**
     * Assembles the drill-down chain in dependency order: a manual flex-search string resolver
     * feeds the drill-down core, a joiner is built alongside, and both go into the
     * ApiDrillDownManager. The result is null when either userDefinedEntityProperties or
     * replicateIpAddressProperties is null. Nothing is cached, so each report owns its own chain.
     */
    private ApiDrillDownManager createDrillDownManager() {
        if (userDefinedEntityProperties != null && replicateIpAddressProperties != null) {
            FlexFlowDrillDownManualFlexSearchStringResolver manualStringResolver = new FlexFlowDrillDownManualFlexSearchStringResolver(appGroupProperties, flexFilterEvaluator);
            FlexFlowDrillDownManagerCore drillDownManagerCore = new FlexFlowDrillDownManagerCore(customApplicationResolver,
                    portAssignmentsManager,
                    historicalDeviceInfoService,
                    configManager,
                    userDefinedEntityProperties,
                    null,
                    replicateIpAddressProperties,
                    groupService,
                    flexFilterEvaluator,
                    manualStringResolver
            );
            FlexFlowDrillDownJoiner flexFlowDrillDownJoiner = new FlexFlowDrillDownJoiner(configManager, historicalDeviceInfoService, flexFilterEvaluator);
            return new ApiDrillDownManager(configManager, drillDownManagerCore, flexFlowDrillDownJoiner, flexFilterEvaluator);
        }

        return null;
    }

    /**
     * Normalises the ID through the converted-report table, then tries it as a standard numeric ID
     * and, failing that, as a UUID custom-report ID. For example, an ID listed in
     * CONVERTED_REPORTS is first replaced by its target type's ID string and then looked up in
     * SUPPORTED_REPORTS, while a string that is neither a supported number nor a UUID returns
     * null.
     */
    private FlowReportResource generateFlowReportResource(String stringId) {
        checkEmptyString(stringId);

        String convertedStringId = getConvertedReportIdString(stringId);
        if (isValidStandardReportId(convertedStringId)) {
            // Cannot throw NumberFormatException here, since isValidStandardReportId has already
            // parsed the same string successfully.
            int id = Integer.parseInt(convertedStringId);
            ReportTypeDto reportTypeDto = getReportTypeDtoFromId(id);
            if (reportTypeDto == null) {
                return null;
            }

            FlowReportResource resource = generateReportResourceFromReportDto(reportTypeDto);
            return resource;
        } else if (isValidCustomReportId(convertedStringId)) {
            // Custom IDs are looked up among the saved custom reports on each call, and a
            // well-formed UUID with no match returns null.
            NetFlowTimeSeriesReport customReport = getCustomReportFromId(convertedStringId);
            if (customReport == null) {
                return null;
            }

            FlowReportResource resource = generateResourceFromCustomReport(customReport);
            return resource;
        } else {
            return null;
        }
    }

    /**
     * Get a list of all available reports resources.
     *
     * @return A list of report resources.
     */
    public List<ReportResource> getAvailableReportResources() {
        // Lists the three hard-coded resources first, then the standard flow resources, then the
        // custom ones. The flow path analysis resources and the wrapped analytics resources are
        // not part of this list, although getReportResource resolves their IDs.
        List<ReportResource> allReportResources = new ArrayList<>();

        allReportResources.add(generateTopAnalysisReportResource());
        allReportResources.add(generateSecurityAnalysisReportResource());
        allReportResources.add(generateTopWanApplicationsReportResource());
        allReportResources.addAll(getAvailableFlowReportResources());

        return allReportResources;
    }

    /**
     * Maps numeric IDs listed in CONVERTED_REPORTS onto another report type's ID string. A numeric
     * ID not in the table, or any string that does not parse as an int, such as a UUID, is
     * returned as given.
     */
    private static String getConvertedReportIdString(String reportIdString) {
        checkEmptyString(reportIdString);

        try {
            int reportId = Integer.parseInt(reportIdString);
            FlowRestReportType reportType = FlowRestReportType.CONVERTED_REPORTS.get(reportId);
            if (reportType == null) {
                return reportIdString;
            } else {
                return reportType.getReportIdString();
            }
        } catch (NumberFormatException e) {
            return reportIdString;
        }
    }

    /**
     * Builds one resource per supported standard report type and skips types that produce no
     * resource or whose report group is hidden for the current license properties. It then appends
     * every custom report. When several FlowRestReportType entries share a ReportTypeDto, only the
     * first one met in SUPPORTED_REPORTS iteration order is kept, though later ones are still
     * built before being dropped.
     */
    List<FlowReportResource> getAvailableFlowReportResources() {
        List<FlowReportResource> allReports = new ArrayList<>();

        Set<ReportTypeDto> processedReportTypes = new HashSet<>();
        for (FlowRestReportType reportType : FlowRestReportType.SUPPORTED_REPORTS.values()) {
            FlowReportResource reportInfo = generateReportResourceFromReportDto(reportType.getReportTypeDto());
            // Null for TOP_ANALYSIS, for types without a report definition, and for a null DTO;
            // such types are simply left out of the listing.
            if (reportInfo == null) {
                continue;
            }

            // The group tested is the one in the resource's definition, so
            // APP_TROUBLESHOOTING_OVER_TIME is tested under AVC, the group its copied definition
            // is given.
            if (ReportConfigurationManager.shouldHideReportGroup(reportInfo.getReportDefinition().getReportGroup(), licensePropertiesService)) {
                // Don't add this report resource
                continue;
            }

            ReportTypeDto actualReportTypeDto = reportInfo.getReportTypeDto();
            if (!processedReportTypes.contains(actualReportTypeDto)) {
                allReports.add(reportInfo);
                processedReportTypes.add(actualReportTypeDto);
            }
        }

        // Add in all the custom NetFlowTimeSeriesReports
        allReports.addAll(getFlowCustomReportResources(false));

        return allReports;
    }

    /**
     * Rebuilds resources for all saved custom flow reports on each call. With dynamicReportsOnly
     * true, only reports of type DYNAMIC are kept. Reports without an ID or without a resolvable
     * definition are skipped. The builder is frozen into an immutable list, so callers cannot add
     * to it.
     */
    public ImmutableList<FlowReportResource> getFlowCustomReportResources(boolean dynamicReportsOnly) {
        ImmutableListBuilder<FlowReportResource> reportResources = new ImmutableListBuilder<>();

        Collection<NetFlowTimeSeriesReport> customReports = getCustomNetflowReports();
        for (NetFlowTimeSeriesReport customReport : customReports) {
            if (dynamicReportsOnly && !ReportTypeDto.DYNAMIC.equals(customReport.getReportType())) {
                continue;
            }

            FlowReportResource reportInfo = generateResourceFromCustomReport(customReport);
            if (reportInfo == null) {
                continue;
            }

            reportResources.add(reportInfo);
        }

        return reportResources.freeze();
    }

    /**
     * Hard-coded resources carry their own required parameters and defaults. Each of these
     * builders creates a new instance and fills in its input defaults and options before returning
     * it.
     */
    private FlowPathAnalysisAvcReportResource generateFlowPathAnalysisAvcReportResource() {
        FlowPathAnalysisAvcReportResource flowPathAnalysisAvcReportResource = new FlowPathAnalysisAvcReportResource();
        addParametersToHardcodedReportResource(flowPathAnalysisAvcReportResource);
        return flowPathAnalysisAvcReportResource;
    }

    private FlowPathAnalysisMedianetReportResource generateFlowPathAnalysisMedianetReportResource() {
        FlowPathAnalysisMedianetReportResource flowPathAnalysisMedianetReportResource = new FlowPathAnalysisMedianetReportResource();
        addParametersToHardcodedReportResource(flowPathAnalysisMedianetReportResource);
        return flowPathAnalysisMedianetReportResource;
    }

    private TopAnalysisReportResource generateTopAnalysisReportResource() {
        TopAnalysisReportResource reportResource = new TopAnalysisReportResource();
        addParametersToHardcodedReportResource(reportResource);
        return reportResource;
    }

    private SecurityAnalysisReportResource generateSecurityAnalysisReportResource() {
        SecurityAnalysisReportResource reportResource = new SecurityAnalysisReportResource();
        addParametersToHardcodedReportResource(reportResource);
        return reportResource;
    }

    private TopWanApplicationsReportResource generateTopWanApplicationsReportResource() {
        TopWanApplicationsReportResource reportResource = new TopWanApplicationsReportResource();
        addParametersToHardcodedReportResource(reportResource);
        return reportResource;
    }

    /**
     * Returns null for an ID absent from the analytics index; getReportResource calls this only
     * after confirming the key is present.
     */
    private WrappedAnalyticsReportResource generateWrappedAnalyticsReportResource(String flowId) {
        checkEmptyString(flowId);

        Pair<FlowRestReportType, AnalyticsReportFactory.ReportType> pair = ID_TO_ANALYTICS_INFO.get(flowId);
        if (pair == null) {
            return null;
        }

        return generateWrappedAnalyticsReportResource(pair.getFirst(), pair.getSecond());
    }

    /**
     * Builds the analytics resource through the analytics factory and relabels it with the flow
     * report's ID string, so callers keep addressing it by its flow ID.
     */
    private WrappedAnalyticsReportResource generateWrappedAnalyticsReportResource(FlowRestReportType flowType, AnalyticsReportFactory.ReportType analyticsType) {
        checkNull(flowType);
        checkNull(analyticsType);

        ReportResource reportResource = analyticsReportFactory.getReportResource(analyticsType);
        return new WrappedAnalyticsReportResource(flowType.getReportIdString(), reportResource);
    }

    /**
     * Populates the reportResources parameters for a report generated in an unconventional way.
     *
     * @param reportResource the ReportResource to add parameters to
     */
    private void addParametersToHardcodedReportResource(ReportResource reportResource) {
        // Both maps are computed from the resource before either is stored. Defaults come from the
        // resource's required parameters and its own default values, and options come from the
        // whole resource.
        checkNull(reportResource);

        Map<QueryParameterType<?>, ParameterValueResource> defaultValues = queryParameterOptions.createDefaultInputValues(reportResource.getRequiredParameters(), reportResource.getDefaultValues(), true);
        Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterOptions.getOptions(reportResource);
        reportResource.setParameterInputDefaultsAndOptions(defaultValues, options);
    }

    /**
     * Builds a standard resource from a report type. It returns null for a null type, for
     * TOP_ANALYSIS and when the configuration manager has no definition. The resource ID comes
     * from the first supported report entry with this DTO, is null when none exists, and is passed
     * into the resource as it is.
     */
    public FlowReportResource generateReportResourceFromReportDto(ReportTypeDto reportTypeDto) {
        if (reportTypeDto == null) {
            return null;
        }

        if (ReportTypeDto.TOP_ANALYSIS.equals(reportTypeDto)) {
            // It's better not to return a report resource instead of returning a report resource without the required information.
            return null;
        }

        // Look up the ID among the supported reports
        String resourceId = getIdForStandardReport(reportTypeDto);

        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(reportTypeDto);
        if (reportDefinition == null) {
            return null;
        }

        // The troubleshooting report is presented in the AVC group, so a new definition is built
        // with that group and the listed properties are carried over by setter. The setters act on
        // the new object only, so the definition held by reportConfigurationManager keeps its own
        // group.
        if (ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME.equals(reportTypeDto)) {
            // Copy the report definition into the AVC report group.
            ReportDefinition originalReportDefinition = reportDefinition;
            reportDefinition = new ReportDefinition(originalReportDefinition.getReportName(),
                    ReportGroup.AVC,
                    ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME,
                    originalReportDefinition.getFlowTechnologyType(),
                    originalReportDefinition.getTotalDataSortByOptions(),
                    originalReportDefinition.getDefaultTotalDataSortBy(),
                    originalReportDefinition.isAndProcessing(),
                    originalReportDefinition.useAggregationTypes()
            );

            reportDefinition.setShowTotals(originalReportDefinition.isTotalsShown());
            reportDefinition.setAggregationDefinition(originalReportDefinition.getFlexAggregationDefinition());
            reportDefinition.setFlexIntervalDataType(originalReportDefinition.getFlexIntervalDataType());
            reportDefinition.setSystemQuery(originalReportDefinition.hasSystemQuery());
            reportDefinition.setDatasetDefinitions(originalReportDefinition.getDatasetDefinitions());
            reportDefinition.setAggregatedTemplate(originalReportDefinition.getAggregatedTemplate());
            reportDefinition.setTopNDatasetCount(originalReportDefinition.getTopNDatasetCount());
            reportDefinition.setUseDataDirection(originalReportDefinition.useDataDirection());
            reportDefinition.setDefaultDataDirection(originalReportDefinition.getDefaultDataDirection());
            reportDefinition.setChartAggregationTypes(originalReportDefinition.getChartAggregationTypes());
            reportDefinition.setDisplayInfoElementIds(originalReportDefinition.getDisplayInfoElementIds());
            reportDefinition.setHideInfoElementIds(originalReportDefinition.getHideInfoElementIds());
            reportDefinition.setDisplayNames(originalReportDefinition.getDisplayNames());
            reportDefinition.setAllWanDevices(originalReportDefinition.isAllWanDevices());
        }

        String name = reportDefinition.getReportName();
        FlowTechnologyTypeDefinition defaultFlowTechnologyTypeDefinition = reportDefinition.getFlowTechnologyTypeDefinition();
        List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitionOptions = reportDefinition.getFlowTechnologyTypeOptions();
        List<TotalDataSortBy> sortByOptions = reportDefinition.getTotalDataSortByOptions();
        // The list is a fresh copy of the definition's chart aggregation types, and its first
        // entry becomes the default chart type. A definition with none would therefore make get(0)
        // throw IndexOutOfBoundsException.
        List<ChartType> supportedChartTypes = getSupportedChartTypes(reportDefinition);

        ReportGroup reportGroup = reportDefinition.getReportGroup();
        // Null when the definition has no group; standard resources get no fallback name, unlike
        // dynamic custom reports.
        String groupName = (reportGroup != null) ? reportGroup.getDisplayName() : null;
        // Default parameters come from createDefaultParams: a range from
        // createDefaultOneHourTimeRange, all devices or all WAN devices, all interfaces, no
        // display filter and an empty flex search string.
        NetFlowReportParams defaultParams = createDefaultParams(reportDefinition);
        // The first supported chart type is used as the default.
        ChartType chartType = supportedChartTypes.get(0);

        DefaultParameterValueContainer defaultValues = createQueryParameterOutputDefaults(reportDefinition, defaultParams, chartType);
        // Technology options are narrowed by the converter against the default technology before
        // becoming FLOW_TYPE choices, while sort-by choices are taken as defined.
        ParameterOptionsContainer parameterOptionsContainer = createQueryParameterOptions(technologyTypeConverter.obtainDesiredOptions(flowTechnologyTypeDefinitionOptions, defaultFlowTechnologyTypeDefinition), sortByOptions);

        // getRequiredParameterTypes returns a new LinkedHashSet on each call, so adding
        // REPORT_EXECUTION_PLATFORM here changes only this resource's set and places it last in
        // verification order.
        Set<QueryParameterType<?>> requiredParameterTypes = getRequiredParameterTypes(reportDefinition);
        if (allowReportExecutionPlatformOption(reportTypeDto)) {
            requiredParameterTypes.add(QueryParameterType.REPORT_EXECUTION_PLATFORM);
        }

        // Standard resources pass false where custom resources pass true in the same position, and
        // they use the computed first chart type rather than a stored one.
        FlowReportResource resource = new FlowReportResource(
                resourceId,
                name,
                groupName, reportDefinition.getReportType(),
                reportDefinition,
                defaultParams,
                chartType,
                supportedChartTypes,
                requiredParameterTypes,
                false,
                defaultValues,
                parameterOptionsContainer);
        // The resource must exist first because getOptions takes the whole resource; the two
        // computed maps are then stored back into it.
        Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterOptions.getOptions(resource);
        Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = queryParameterOptions.createDefaultInputValues(resource.getRequiredParameters(), defaultValues, true);
        resource.setParameterInputDefaultsAndOptions(defaultInputValues, options);
        return resource;
    }

    /**
     * Builds the default NetFlowReportParams for a definition. The direction defaults to the
     * combined-direction text unless the definition names a default DataDirection, in which case
     * that value's display string is used. The device selector is ALL_WAN_DEVICES when the
     * definition is marked all-WAN and ALL_DEVICES_SERIAL otherwise, and every other argument is
     * the same in both branches.
     */
    public static NetFlowReportParams createDefaultParams(ReportDefinition reportDefinition) {
        checkNull(reportDefinition);

        // Start and end dates are taken from one call, so they always belong to the same window.
        Pair<Date, Date> defaultTimeRange = createDefaultOneHourTimeRange();
        String defaultDirection = "Inbound and Outbound Combined";
        DataDirection defaultDataDirection = reportDefinition.getDefaultDataDirection();
        if (defaultDataDirection != null) {
            defaultDirection = defaultDataDirection.getDisplayString();
        }

        NetFlowReportParams defaultValues;
        if (reportDefinition.isAllWanDevices()) {
            defaultValues = new NetFlowReportParams(ALL_WAN_DEVICES,
                    "All Interfaces",
                    null,
                    defaultDirection,
                    NFDisplayFilter.newInstance(NO_DISPLAY_FILTER), // finds all
                    defaultTimeRange.getFirst(),
                    defaultTimeRange.getSecond(),
                    "");  // flex search string
        } else {
            defaultValues = new NetFlowReportParams(ALL_DEVICES_SERIAL,
                    "All Interfaces",
                    null,
                    defaultDirection,
                    NFDisplayFilter.newInstance(NO_DISPLAY_FILTER), // finds all
                    defaultTimeRange.getFirst(),
                    defaultTimeRange.getSecond(),
                    "");  // flex search string
        }

        defaultValues.setFlowTechType(reportDefinition.getFlowTechnologyType());
        // Requires the definition to have a default sort-by, since its display string is read
        // directly and stored as the data type to display.
        defaultValues.setDataTypeToDisplay(reportDefinition.getDefaultTotalDataSortBy().getDisplayString());

        return defaultValues;
    }

    /**
     * Converts a {@link NetFlowTimeSeriesReport} to a {@link FlowReportResource}.
     *
     * @param customReport the Report to generate the resource from
     * @return a FlowReportResource object, or null if it has no ID or no report definition
     */
    private FlowReportResource generateResourceFromCustomReport(NetFlowTimeSeriesReport customReport) {
        checkNull(customReport);

        String resourceId = customReport.getId();
        if (resourceId == null) {
            return null;
        }

        String name = customReport.getName();
        ReportTypeDto reportType = customReport.getReportType();
        NetFlowReportParams reportParams = customReport.getNetFlowReportParams();
        // Set default date for report params
        Pair<Date, Date> defaultTimeRange = createDefaultOneHourTimeRange();
        // The saved start and end dates are replaced by a fresh window on the params object before
        // it becomes the resource's defaults, so a custom resource opens on a current range
        // whatever dates were saved.
        reportParams.setStartDate(defaultTimeRange.getFirst());
        reportParams.setEndDate(defaultTimeRange.getSecond());

        FlowTechnologyTypeDefinition defaultFlowTechnologyTypeDefinition;
        List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitionOptions;

        List<TotalDataSortBy> sortByOptions;
        String chartTypeStoredValue;
        ChartType defaultChartType;
        ChartType adjustedChartType;

        ReportDefinition reportDefinition;
        // DYNAMIC reports carry their own definition, while other custom reports use the
        // configuration manager's definition for their type.
        if (ReportTypeDto.DYNAMIC.equals(reportType)) {
            reportDefinition = customReport.getReportDefinition();
        } else {
            reportDefinition = reportConfigurationManager.getReportDefinition(reportType);
        }

        // These lists are created before the null check below. When no definition is found, a
        // warning naming the report is logged and null is returned, which the callers treat as a
        // report to skip.
        List<ChartType> supportedChartTypes = new ArrayList<>();
        Set<QueryParameterType<?>> requiredParameters = new HashSet<>();

        if (reportDefinition == null) {
            LOGGER.warn(String.format("ReportDefinition was not found for '%s'", name));
            return null;
        }

        sortByOptions = reportDefinition.getTotalDataSortByOptions();
        defaultFlowTechnologyTypeDefinition = reportDefinition.getFlowTechnologyTypeDefinition();
        flowTechnologyTypeDefinitionOptions = reportDefinition.getFlowTechnologyTypeOptions();
        supportedChartTypes.addAll(getSupportedChartTypes(reportDefinition));

        // Unlike standard resources, custom resources never have REPORT_EXECUTION_PLATFORM added
        // to their required parameters.
        requiredParameters.addAll(getRequiredParameterTypes(reportDefinition));

        // now grab stored value
        chartTypeStoredValue = reportParams.getChartType();
        // The stored chart type string is parsed to a ChartType. When
        // getAdjustedReportChartTypeOrNull returns a value, that value replaces the stored type
        // and the change is logged; a null result keeps the stored type.
        defaultChartType = ChartType.getChartType(chartTypeStoredValue);
        adjustedChartType = ReportParameterUtils.getAdjustedReportChartTypeOrNull(supportedChartTypes, defaultChartType);
        if (adjustedChartType != null) {
            LOGGER.warn("Default chart type for custom report \"{}\" adjusted from {} to {}", name, defaultChartType, adjustedChartType);
            defaultChartType = adjustedChartType;
        }

        ReportGroup reportGroup = reportDefinition.getReportGroup();
        // The group falls back to the literal Dynamic for DYNAMIC reports whose definition has no
        // group, and to null for any other type without one.
        String groupName = (reportGroup != null) ? reportGroup.getDisplayName() : (ReportTypeDto.DYNAMIC.equals(reportType) ? "Dynamic" : null);
        // Defaults are taken from the saved params, so stored direction, devices, flex search and
        // display filter carry through, with definition values filling in only a missing sort-by
        // or flow technology.
        DefaultParameterValueContainer defaultValues = createQueryParameterOutputDefaults(reportDefinition, reportParams, defaultChartType);
        ParameterOptionsContainer parameterOptionsContainer = createQueryParameterOptions(technologyTypeConverter.obtainDesiredOptions(flowTechnologyTypeDefinitionOptions, defaultFlowTechnologyTypeDefinition), sortByOptions);

        FlowReportResource resource = new FlowReportResource(
                resourceId,
                name,
                groupName,
                reportType,
                reportDefinition,
                reportParams,
                defaultChartType,
                supportedChartTypes,
                requiredParameters,
                true,
                defaultValues,
                parameterOptionsContainer);
        Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterOptions.getOptions(resource);
        Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = queryParameterOptions.createDefaultInputValues(resource.getRequiredParameters(), defaultValues, true);
        resource.setParameterInputDefaultsAndOptions(defaultInputValues, options);
        return resource;
    }

    /**
     * Reads every custom report from configManager and keeps only the NetFlowTimeSeriesReport
     * instances, in the order returned. setIsCannedReportFlag(false) is applied to every report
     * returned, including the ones not kept. With a null configManager, the list is empty.
     */
    private List<NetFlowTimeSeriesReport> getCustomNetflowReports() {
        List<NetFlowTimeSeriesReport> netflowReports = new ArrayList<>();

        if (configManager != null) {
            Collection<CustomReport> reports = configManager.getCustomReports();
            for (CustomReport report : reports) {
                if (report instanceof NetFlowTimeSeriesReport) {
                    netflowReports.add((NetFlowTimeSeriesReport) report);
                }
                report.setIsCannedReportFlag(false);
            }
        }

        return netflowReports;
    }

    /**
     * Get a list of supported chart types for a specific report, taken from its chart aggregation types.
     *
     * @param reportDefinition the definition of the report requested
     * @return a list of supported chart types for this report
     */
    private List<ChartType> getSupportedChartTypes(ReportDefinition reportDefinition) {
        // Copies into a new list so callers can add to it without touching the definition. Order
        // is kept, which matters because the first entry serves as the default chart type.
        checkNull(reportDefinition);

        List<ChartType> chartTypes = new ArrayList<>();
        chartTypes.addAll(reportDefinition.getChartAggregationTypes());
        return chartTypes;
    }

    /**
     * Returns a set of required parameters.
     * <p>
     * NOTE: This should always return a set that's backed by an ordered collection like LinkedHashSet.<br />
     * Having an ordered set ensures that parameter verification is consistent.<br />
     * For instance, verifying a start date parameter is done before verifying any other parameters.
     *
     * @param reportDefinition the ReportDefinition of the requested report
     * @return a set of required parameters.
     */
    public static Set<QueryParameterType<?>> getRequiredParameterTypes(ReportDefinition reportDefinition) {
        // Ten entries are always present, in this order: start date, end date, device serial,
        // device interface, display filter, flow type, execution type, flex search, business hours
        // and flow bin duration. Up to four more are slotted in. For example, a basic
        // device-interface-application report that uses data direction, has two sort-by options
        // and has DNS-capable info elements gets all four, fourteen in total.
        checkNull(reportDefinition);

        ReportTypeDto reportTypeDto = reportDefinition.getReportType();

        Set<QueryParameterType<?>> parameters = new LinkedHashSet<>();

        parameters.add(QueryParameterType.START_DATE);
        parameters.add(QueryParameterType.END_DATE);
        parameters.add(QueryParameterType.DEVICE_SERIAL);
        parameters.add(QueryParameterType.DEVICE_INTERFACE);

        // These four basic report types also require an extra aggregation parameter, placed right
        // after the device interface.
        if (ReportTypeDto.BASIC_SITE_SERVICE_PROVIDER_APPLICATION.equals(reportTypeDto) ||
                ReportTypeDto.BASIC_SITE_SERVICE_PROVIDER_DSCP.equals(reportTypeDto) ||
                ReportTypeDto.BASIC_DEVICE_INTERFACE_APPLICATION.equals(reportTypeDto) ||
                ReportTypeDto.BASIC_DEVICE_INTERFACE_DSCP.equals(reportTypeDto)) {
            parameters.add(QueryParameterType.OTHER_AGGREGATION_PARAMETER);
        }
        parameters.add(QueryParameterType.DISPLAY_FILTER);

        if (reportDefinition.useDataDirection()) {
            parameters.add(QueryParameterType.FLOW_DIRECTION);
        }
        parameters.add(QueryParameterType.FLOW_TYPE);
        parameters.add(QueryParameterType.EXECUTION_TYPE);

        // Sort-by is required only when there is a choice: two or more options add
        // TOTAL_DATA_SORT_BY, while a single option stays fixed at its default. The options list
        // must be non-null.
        if (reportDefinition.getTotalDataSortByOptions().size() > 1) {
            parameters.add(QueryParameterType.TOTAL_DATA_SORT_BY);
        }

        parameters.add(QueryParameterType.FLEX_SEARCH);
        parameters.add(QueryParameterType.BUSINESS_HOURS);
        parameters.add(QueryParameterType.FLOW_BIN_DURATION);

        // DNS waiting is required only for reports whose displayed info elements pass
        // isDnsCapableReport; createQueryParameterOutputDefaults supplies its false default under
        // the same test.
        if (isDnsCapableReport(reportDefinition.getDisplayInfoElementIds())) {
            parameters.add(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION);
        }
        return parameters;
    }

    /**
     * True only for an int that is a key of SUPPORTED_REPORTS; non-numeric strings such as UUIDs
     * fail the parse and give false.
     */
    private static boolean isValidStandardReportId(String id) {
        try {
            int idValue = Integer.parseInt(id);
            return FlowRestReportType.SUPPORTED_REPORTS.containsKey(idValue);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Scans SUPPORTED_REPORTS and returns, as a string, the numeric ID of the first entry with
     * this DTO, or null if there is none. When several entries share the DTO, the map's iteration
     * order decides which one wins.
     */
    public static String getIdForStandardReport(ReportTypeDto reportType) {
        checkNull(reportType);
        return FlowRestReportType.SUPPORTED_REPORTS.values().stream()
                .filter(flowRestReportType -> reportType.equals(flowRestReportType.getReportTypeDto()))
                .findFirst()
                .map(flowRestReportType -> String.valueOf(flowRestReportType.getReportId()))
                .orElse(null);
    }

    /**
     * Null when the ID is not a supported report ID.
     */
    private static ReportTypeDto getReportTypeDtoFromId(int id) {
        FlowRestReportType flowRestReportType = FlowRestReportType.SUPPORTED_REPORTS.get(id);
        return (flowRestReportType == null ? null : flowRestReportType.getReportTypeDto());
    }

    /**
     * Any string that UUID.fromString accepts counts as a custom ID, and any exception it throws
     * means the string is not one.
     */
    private boolean isValidCustomReportId(String id) {
        checkEmptyString(id);
        try {
            UUID.fromString(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-checks the UUID shape, then scans all custom flow reports for an exact, case-sensitive ID
     * match and returns the first or null. Each call reads the custom reports afresh from
     * configManager.
     */
    private NetFlowTimeSeriesReport getCustomReportFromId(String id) {
        checkEmptyString(id);
        if (isValidCustomReportId(id)) {
            List<NetFlowTimeSeriesReport> customReports = getCustomNetflowReports();
            Optional<NetFlowTimeSeriesReport> first = customReports.stream().filter(item -> id.equals(item.getId())).findFirst();
            return first.orElse(null);
        }

        return null;
    }

    /**
     * Builds the default value for each query parameter, some taken from the params and some
     * fixed. Sort-by and flow technology fall back to the definition when the params have none.
     * Fixed defaults are detailed results, WAN-only and exclude-class-default false, no business
     * hours, and automatic bin duration and execution platform. Values are stored even for
     * parameters the resource does not require.
     */
    private DefaultParameterValueContainer createQueryParameterOutputDefaults(
            ReportDefinition reportDefinition,
            NetFlowReportParams defaultParams,
            ChartType chartType
    ) {
        checkNull(reportDefinition);
        checkNull(defaultParams);

        DefaultParameterValueContainer container = new DefaultParameterValueContainer();
        container.putValue(QueryParameterType.START_DATE, defaultParams.getStartDate());
        container.putValue(QueryParameterType.END_DATE, defaultParams.getEndDate());
        container.putValue(QueryParameterType.DEVICE_SERIAL, defaultParams.getDeviceSerial());
        container.putValue(QueryParameterType.DEVICE_INTERFACE, defaultParams.getDeviceInterface());
        container.putValue(QueryParameterType.FLOW_DIRECTION, defaultParams.getDirection());

        // NOTE: if there's not a stored value, use the report definition's sort by as the default.
        TotalDataSortBy defaultSortBy = (defaultParams.getDataTypeToDisplay() != null ? defaultParams.getDataTypeToDisplay() : reportDefinition.getDefaultTotalDataSortBy());
        container.putValue(QueryParameterType.TOTAL_DATA_SORT_BY, defaultSortBy);

        // default flow tech converted to the FlowTechnologyType...and if there wasn't a stored one, use the default one
        // from the ReportDefinition
        FlowTechnologyType defaultFlowTechType = defaultParams.getFlowTechType() != null ? defaultParams.getFlowTechType() : reportDefinition.getFlowTechnologyType();
        container.putValue(QueryParameterType.FLOW_TYPE, defaultFlowTechType);
        container.putValue(QueryParameterType.FLEX_SEARCH, defaultParams.getFlexSearchString());
        container.putValue(QueryParameterType.RESULTS_VIEW, AggregationResponseType.DETAILED);
        // The execution type default is the chart type passed in, so a resource's default chart
        // type and default execution type agree.
        container.putValue(QueryParameterType.EXECUTION_TYPE, chartType);
        container.putValue(QueryParameterType.WAN_ONLY, false);
        container.putValue(QueryParameterType.EXCLUDE_CLASS_DEFAULT, false);
        container.putValue(QueryParameterType.DISPLAY_FILTER, defaultParams.getDisplayFilter());
        container.putValue(QueryParameterType.BUSINESS_HOURS, BusinessHoursRange.NONE);
        container.putValue(QueryParameterType.FLOW_BIN_DURATION, FlowBinDuration.AUTO);
        container.putValue(QueryParameterType.REPORT_EXECUTION_PLATFORM, ReportExecutionPlatform.AUTO);

        // Set default DNS behaviour only if the report is DNS-capable
        if (isDnsCapableReport(reportDefinition.getDisplayInfoElementIds())) {
            container.putValue(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION, false);
        }
        // The time zone default is the system offset at the moment the resource is built, not when
        // the report runs.
        container.putValue(QueryParameterType.TIME_ZONE, TimeZoneUtils.getSystemOffset());
        return container;
    }

    /**
     * Each technology option's FlowTechnologyType and each sort-by option is added in list order
     * under its parameter type. Both lists must be non-null.
     */
    private ParameterOptionsContainer createQueryParameterOptions(
            List<FlowTechnologyTypeDefinition> technologyTypeOptions,
            List<TotalDataSortBy> sortByOptions
    ) {
        checkNull(technologyTypeOptions);
        checkNull(sortByOptions);

        ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();

        for (FlowTechnologyTypeDefinition technologyTypeOption : technologyTypeOptions) {
            parameterOptionsContainer.putValue(QueryParameterType.FLOW_TYPE, technologyTypeOption.getTechnologyType());
        }

        for (TotalDataSortBy sortByOption : sortByOptions) {
            parameterOptionsContainer.putValue(QueryParameterType.TOTAL_DATA_SORT_BY, sortByOption);
        }

        return parameterOptionsContainer;
    }

    /**
     * All three conditions must hold: an equivalent analytics report exists for this type,
     * transparency is enabled and an analytics channel is configured. The matcher and channel
     * lookups run on every call, even when transparency is disabled, because they are evaluated
     * before the combined test.
     */
    private boolean allowReportExecutionPlatformOption(ReportTypeDto reportType) {
        checkNull(reportType);

        boolean hasEquivalentAnalyticsReport = AnalyticsReportMatcher.getEquivalentReport(reportType, analyticsReportBuildingService) != null;
        boolean analyticsServerConfigured = analyticsChannelManager.getManagedChannel() != null;

        return hasEquivalentAnalyticsReport && REPORT_TRANSPARENCY_ENABLED && analyticsServerConfigured;
    }

    /**
     * Presents a resource from the analytics factory under a flow report ID. The ID, category,
     * group and saved flag are fixed by the wrapper as the flow ID, FLOW, the ANALYTICS group name
     * and false. Every other call, the setter included, goes straight to the wrapped resource.
     */
    private static class WrappedAnalyticsReportResource implements ReportResource {
        private final String id;
        private final ReportResource resource;

        public WrappedAnalyticsReportResource(String id, ReportResource resource) {
            checkEmptyString(id);
            checkNull(resource);

            this.id = id;
            this.resource = resource;
        }

        @Override
        public ReportCategory getReportCategory() {
            // Fixed to FLOW regardless of the wrapped resource's own category.
            return ReportCategory.FLOW;
        }

        @Override
        public String getId() {
            // The flow ID given at construction, not the wrapped resource's ID; getReport uses
            // getResource().getId() to reach the analytics side.
            return id;
        }

        @Override
        public String getReportBase() {
            return resource.getReportBase();
        }

        @Override
        public String getName() {
            return resource.getName();
        }

        @Override
        public String getGroup() {
            // Always the ANALYTICS group's display name, whatever group the wrapped resource
            // reports.
            return ANALYTICS.getDisplayName();
        }

        @Override
        public ChartType getDefaultChartType() {
            return resource.getDefaultChartType();
        }

        @Override
        public List<ChartType> getSupportedChartTypes() {
            return resource.getSupportedChartTypes();
        }

        @Override
        public Set<QueryParameterType<?>> getRequiredParameters() {
            return resource.getRequiredParameters();
        }

        @Override
        public boolean isSavedReport() {
            return false;
        }

        @Override
        public DefaultParameterValueContainer getDefaultValues() {
            return resource.getDefaultValues();
        }

        @Override
        public ParameterOptionsContainer getReportSpecificOptions() {
            return resource.getReportSpecificOptions();
        }

        @Override
        public Boolean allowsAllDevices() {
            return resource.allowsAllDevices();
        }

        @Override
        public Boolean allowsAllInterfaces() {
            return resource.allowsAllInterfaces();
        }

        @Override
        public void setParameterInputDefaultsAndOptions(Map<QueryParameterType<?>, ParameterValueResource> defaultValues, Map<QueryParameterType<?>, List<ParameterValueResource>> options) {
            // Write-through: defaults and options computed for the wrapper are stored on the
            // wrapped resource, and the getters below read them back from there.
            resource.setParameterInputDefaultsAndOptions(defaultValues, options);
        }

        @Override
        public Map<QueryParameterType<?>, ParameterValueResource> getDefaultParameters() {
            return resource.getDefaultParameters();
        }

        @Override
        public Map<QueryParameterType<?>, List<ParameterValueResource>> getParameterOptions() {
            return resource.getParameterOptions();
        }

        @Override
        public Boolean allowsAllWanDevices() {
            return resource.allowsAllWanDevices();
        }

        /**
         * Lets getReport reach the wrapped resource and its analytics ID.
         */
        public ReportResource getResource() {
            return resource;
        }
    }
}
