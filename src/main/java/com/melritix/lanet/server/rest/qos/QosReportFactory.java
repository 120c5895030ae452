/*
 * Turns numeric report ids into QoS and monitoring report objects, and into REST resource
 * descriptors that carry each report's chart types, validators, required parameters, default
 * values and input options. An id string is parsed, looked up in
 * QosRestReportType.SUPPORTED_REPORTS and mapped to its QosReportType. A switch then builds a
 * fresh RestReport wired with the injected collaborators. Building a resource creates that report
 * only to read its metadata, fills default and special-case option containers, and asks
 * QueryParameterInputOptionsManager for input defaults and options. Nothing is cached; shared
 * state is only the injected services and a static set of WAN-capable report types.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.core.alerts2.AlertRetrievalManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosManager;
import com.melritix.lanet.server.core.reporting.cache.burstable.rate.MongoBurstableRateCacheManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningThresholdManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsRetrievalManager;
import com.melritix.lanet.server.rest.lan.PortBandwidthReport;
import com.melritix.lanet.server.rest.lan.PortDropsReport;
import com.melritix.lanet.server.rest.lan.SpanningTreeStateReport;
import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.Layer2QosStatsParameterType;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.qos.comparison.ComparisonTimeRangeType;
import com.melritix.lanet.server.rest.qos.comparison.QosRestReportType;
import com.melritix.lanet.server.rest.qos.comparison.TopPercentChangedBurstableRateReport;
import com.melritix.lanet.server.rest.qos.comparison.TopPercentChangedCpuUsageReport;
import com.melritix.lanet.server.rest.qos.comparison.TopPercentChangedMemoryUsageReport;
import com.melritix.lanet.server.rest.reports.RestReport;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.QosReportResource;
import com.melritix.lanet.server.rest.resources.ReportResource;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates reports/resources and attaches parameter defaults and input options as needed.
 */
public class QosReportFactory {
    /**
     * Report types whose DEVICE_SERIAL default is ReportingConstants.ALL_WAN_DEVICES; every other
     * type defaults to ALL_DEVICES_SERIAL in createQueryParameterDefaults. The set is filled once
     * by the static block below and read only through contains.
     */
    public static final Set<QosReportType> ALL_WAN_DEVICES_CAPABLE_REPORTS;

    static {
        // Five entries: the interface bandwidth and utilization summaries, the daily bandwidth
        // summary, and the above and under utilization threshold reports. A type added here
        // changes only its default device selection, not which report class is built.
        ImmutableSetBuilder<QosReportType> allWanCapableReportsBuilder = new ImmutableSetBuilder<>();
        allWanCapableReportsBuilder.add(QosReportType.INTERFACE_BANDWIDTH_SUMMARY_REPORT);
        allWanCapableReportsBuilder.add(QosReportType.INTERFACE_UTILIZATION_SUMMARY_REPORT);
        allWanCapableReportsBuilder.add(QosReportType.INTERFACE_BANDWIDTH_DAILY_SUMMARY_REPORT);
        allWanCapableReportsBuilder.add(QosReportType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_REPORT);
        allWanCapableReportsBuilder.add(QosReportType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_REPORT);
        ALL_WAN_DEVICES_CAPABLE_REPORTS = allWanCapableReportsBuilder.freeze();
    }

    /**
     * Besides being passed to most report constructors, this supplies qosQueryEngine at
     * construction. The CUSTOM_OID_REPORT and TOP_LAYER_2_QOS_QUEUE_DROPS branches take
     * HistoricalDeviceInfoService or UserAccountManager from it rather than from the injected
     * fields of the same type.
     */
    private final RemoteServerServices remoteServerServices;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    private final SdfConfigManager sdfConfigManager;
    private final HierarchyMonitorModel hierarchyModel;
    private final GroupService groupService;
    /**
     * Not a constructor argument: it is read once from remoteServerServices.getQosQueryEngine() at
     * construction. The service provider and system availability branches call that getter again
     * instead of using this field.
     */
    private final QosQueryEngine qosQueryEngine;
    private final NFDisplayFilterServerManager displayFilterManager;
    private final WanService wanService;
    private final PortAssignmentsManager portAssignmentsManager;
    private final UserAccountManager userAccountManager;
    /**
     * Computes per-parameter option lists and default input values for a finished
     * QosReportResource; generateResource depends on it for the last step of every resource.
     */
    private final QueryParameterInputOptionsManager queryParameterOptions;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final CustomOidPollingResultsRetrievalManager customOidPollingResultsRetrievalManager;
    private final CustomOidPollingConfigurationManager customOidPollingConfigurationManager;
    private final Layer2QosManager layer2QosManager;
    private final EntityStatusManager entityStatusManager;
    private final ApicEmManagerImpl apicEmManager;
    private final ApicEmConfigManager apicEmConfigManager;
    private final SitesManager sitesManager;
    private final LanReportService lanReportService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final MongoBurstableRateCacheManager mongoBurstableRateCacheManager;
    private final FlexSearchStringDeviceResolver deviceResolver;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final WanCapacityPlanningThresholdManager thresholdManager;
    private final TimeFilterResolver timeFilterResolver;
    private final AlertRetrievalManager alertRetrievalManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    private final TimeRangeRestrictionManager timeRangeRestrictionManager;

    /**
     * Only the services passed to ValidationUtils.checkNull below are rejected up front; the rest
     * are stored as given. remoteServerServices is dereferenced in the constructor body, so a null
     * one ends construction with a NullPointerException.
     */
    public QosReportFactory(RemoteServerServices remoteServerServices,
                            UserDefinedEntityProperties userDefinedEntityProperties,
                            SdfConfigManager sdfConfigManager,
                            HierarchyMonitorModel hierarchyModel,
                            ServerBusinessHoursManager serverBusinessHoursManager,
                            GroupService groupService,
                            NFDisplayFilterServerManager displayFilterManager,
                            WanService wanService,
                            CustomOidPollingResultsRetrievalManager customOidPollingResultsRetrievalManager,
                            CustomOidPollingConfigurationManager customOidPollingConfigurationManager,
                            QueryParameterInputOptionsManager queryParameterOptions,
                            Layer2QosManager layer2QosManager,
                            EntityStatusManager entityStatusManager,
                            SitesManager sitesManager,
                            LanReportService lanReportService,
                            HistoricalDeviceInfoService historicalDeviceInfoService,
                            ApicEmManagerImpl apicEmManager,
                            ApicEmConfigManager apicEmConfigManager,
                            MongoBurstableRateCacheManager mongoBurstableRateCacheManager,
                            PortAssignmentsManager portAssignmentsManager,
                            UserAccountManager userAccountManager,
                            FlexFilterEvaluator flexFilterEvaluator,
                            FlexSearchStringDeviceResolver deviceResolver,
                            WanCapacityPlanningThresholdManager thresholdManager,
                            TimeFilterResolver timeFilterResolver,
                            AlertRetrievalManager alertRetrievalManager,
                            ServerToNodeSettingsService serverToNodeSettingsService,
                            CapacityService capacityService,
                            TimeRangeRestrictionManager timeRangeRestrictionManager) {
        // These checks all run before any field is assigned, so a rejected argument stops
        // construction before any state is set.
        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(timeFilterResolver);
        ValidationUtils.checkNull(alertRetrievalManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(timeRangeRestrictionManager);

        this.remoteServerServices = remoteServerServices;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sdfConfigManager = sdfConfigManager;
        this.hierarchyModel = hierarchyModel;
        this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
        this.customOidPollingResultsRetrievalManager = customOidPollingResultsRetrievalManager;
        this.queryParameterOptions = queryParameterOptions;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.groupService = groupService;
        this.displayFilterManager = displayFilterManager;
        this.wanService = wanService;
        // Derived rather than injected, so it reflects whatever engine remoteServerServices
        // returns at the moment the factory is built.
        this.qosQueryEngine = remoteServerServices.getQosQueryEngine();
        this.layer2QosManager = layer2QosManager;
        this.entityStatusManager = entityStatusManager;
        this.sitesManager = sitesManager;
        this.lanReportService = lanReportService;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.apicEmManager = apicEmManager;
        this.apicEmConfigManager = apicEmConfigManager;
        this.mongoBurstableRateCacheManager = mongoBurstableRateCacheManager;
        this.portAssignmentsManager = portAssignmentsManager;
        this.userAccountManager = userAccountManager;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.deviceResolver = deviceResolver;
        this.thresholdManager = thresholdManager;
        this.timeFilterResolver = timeFilterResolver;
        this.alertRetrievalManager = alertRetrievalManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.capacityService = capacityService;
        this.timeRangeRestrictionManager = timeRangeRestrictionManager;
    }

    /**
     * Rebuilds the list on every call, instantiating one report per visible type; callers that
     * need it repeatedly should hold on to the result.
     */
    public List<ReportResource> getAvailableReportResources() {
        return generateAllReportResources();
    }

    /**
     * An empty id is rejected by checkEmptyString; a non-numeric or unregistered id returns null
     * rather than throwing.
     */
    public ReportResource getReportResource(String id) {
        ValidationUtils.checkEmptyString(id);
        return generateReportResource(id);
    }

    /**
     * Resolves the id in two steps, string to QosRestReportType and that to QosReportType, then
     * builds a new report. For example "abc" fails to parse inside getReportType and yields null
     * here, while a registered id whose type has no switch branch throws IllegalArgumentException
     * from the private overload.
     */
    public RestReport getReport(String id) {
        ValidationUtils.checkEmptyString(id);
        QosRestReportType reportType = getReportType(id);
        if (reportType != null) {
            return getReport(reportType.getReportType());
        }
        return null;
    }

    /**
     * Each call returns a new instance, so report objects are never shared between callers. Types
     * that appear in getReportGroup but have no case here, such as CLASS_COMPARISON or
     * NBAR_COMPARISON, fall to the default branch and throw.
     */
    private RestReport getReport(QosReportType type) {
        ValidationUtils.checkNull(type);
        switch (type) {
            case NBAR:
                return new NbarPostPolicyReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, hierarchyModel, capacityService);
            case CLASS:
                return new PrePolicyPostPolicyReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, hierarchyModel, capacityService);
            case CLASS_DROP:
                return new PrePolicyPostPolicyDropsReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, hierarchyModel, capacityService);
            case INTERFACE:
                return new InterfaceDropsReport(remoteServerServices, sdfConfigManager, hierarchyModel, userDefinedEntityProperties, capacityService);
            case INTERFACE_ERROR:
                return new InterfaceErrorsReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, hierarchyModel, capacityService);
            case TOP_N_CLASS:
                return new TopClassBandwidthsReport(remoteServerServices, timeFilterResolver);
            case TOP_N_CLASS_DROP:
                return new TopClassDropsReport(remoteServerServices, timeFilterResolver);
            case TOP_N_INTERFACE:
                return new TopInterfaceBandwidthsReport(remoteServerServices, timeFilterResolver);
            case TOP_N_INTERFACE_DROP:
                return new TopInterfaceDropsReport(remoteServerServices, timeFilterResolver);
            case TOP_N_CPU_USAGE:
                return new TopCpuUsageReport(remoteServerServices, timeFilterResolver);
            // The TOP_PERCENT_CHANGED types and their COMPARISON counterparts build the same class
            // and differ only in the ComparisonTimeRangeType: YEAR_MONTH for the plain type,
            // EXPLICIT for the comparison type. The same pairing holds for memory usage and
            // burstable rate below.
            case TOP_PERCENT_CHANGED_TOP_N_CPU_USAGE:
                return new TopPercentChangedCpuUsageReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService, ComparisonTimeRangeType.YEAR_MONTH, deviceResolver, capacityService);
            // The three EXPLICIT comparison types are also the only ones for which
            // generateResource passes false as the ignore flag to createDefaultInputValues.
            case TOP_PERCENT_CHANGED_COMPARISON_TOP_N_CPU_USAGE:
                return new TopPercentChangedCpuUsageReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService, ComparisonTimeRangeType.EXPLICIT, deviceResolver, capacityService);
            case TOP_N_MEMORY_USAGE:
                return new TopMemoryUsageReport(remoteServerServices, timeFilterResolver);
            case TOP_PERCENT_CHANGED_TOP_N_MEMORY_USAGE:
                return new TopPercentChangedMemoryUsageReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService, ComparisonTimeRangeType.YEAR_MONTH, deviceResolver, capacityService);
            case TOP_PERCENT_CHANGED_COMPARISON_TOP_N_MEMORY_USAGE:
                return new TopPercentChangedMemoryUsageReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService, ComparisonTimeRangeType.EXPLICIT, deviceResolver, capacityService);
            case TOP_N_NBAR_BW:
                return new TopApplicationBandwidthReport(remoteServerServices, timeFilterResolver);
            case DEVICE_INTERFACE_BW:
                return new InterfaceBandwidthReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, hierarchyModel, capacityService);
            case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION:
                return new InterfaceUtilizationReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, hierarchyModel, capacityService);
            case DEVICE_CPU_MEMORY_USAGE:
                return new DeviceCpuMemoryReport(remoteServerServices);
            case DEVICE_AVAILABILITY_REPORT:
                return new DeviceAvailabilityReport(remoteServerServices, timeFilterResolver);
            case INTERFACE_AVAILABILITY_REPORT:
                // The three availability reports here take the cached qosQueryEngine field and the
                // injected historicalDeviceInfoService instead of remoteServerServices.
                return new InterfaceAvailabilityReport(historicalDeviceInfoService, sdfConfigManager, userDefinedEntityProperties, qosQueryEngine, timeFilterResolver);
            case INTERFACE_AVAILABILITY_DAILY:
                return new InterfaceAvailabilityDailyDrilldownReport(historicalDeviceInfoService, sdfConfigManager, userDefinedEntityProperties, qosQueryEngine, timeFilterResolver);
            case WAN_AVAILABILITY_STORY:
                return new WanAvailabilityStoryReport(historicalDeviceInfoService, sdfConfigManager, userDefinedEntityProperties, qosQueryEngine, timeFilterResolver);
            case SITE:
                return new SiteBandwidthReport(remoteServerServices, userDefinedEntityProperties, capacityService);
            case BURSTABLE_RATE:
                return new BurstableRateReport(remoteServerServices, timeFilterResolver, alertRetrievalManager);
            case TOP_PERCENT_CHANGED_BURSTABLE_RATE:
                // Both burstable-rate comparison variants need the Mongo burstable rate cache
                // manager in addition to the services shared with the CPU and memory comparisons.
                return new TopPercentChangedBurstableRateReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService, ComparisonTimeRangeType.YEAR_MONTH, mongoBurstableRateCacheManager, deviceResolver, capacityService);
            case TOP_PERCENT_CHANGED_COMPARISON_BURSTABLE_RATE:
                return new TopPercentChangedBurstableRateReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService, ComparisonTimeRangeType.EXPLICIT, mongoBurstableRateCacheManager, deviceResolver, capacityService);
            case BURSTABLE_RATE_BY_MONTH:
                return new BurstableRateByMonthReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService, mongoBurstableRateCacheManager, deviceResolver, thresholdManager, capacityService);
            // Device history and user accounts come from remoteServerServices getters here, not
            // from the injected historicalDeviceInfoService and userAccountManager fields.
            case CUSTOM_OID_REPORT:
                return new CustomOidReport(customOidPollingConfigurationManager, customOidPollingResultsRetrievalManager, sdfConfigManager, remoteServerServices.getHistoricalDeviceInfoService(), remoteServerServices.getUserAccountManager(), deviceResolver);
            case WAN_SITE:
                return new SiteWANInterfaceUtilizationReport(remoteServerServices, timeFilterResolver);
            case SITE_ALERT:
                return new SiteAlertReport(remoteServerServices, sdfConfigManager, deviceResolver);
            case SITE_ALERT_DETAIL:
                return new SiteAlertDetailReport(remoteServerServices);
            case ALERTS:
                return new AlertsReport(remoteServerServices, sdfConfigManager, deviceResolver);
            case DEVICES:
                return new DevicesReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, hierarchyModel, capacityService, groupService, deviceResolver);
            case INTERFACES:
                return new InterfacesReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, hierarchyModel, capacityService, groupService, deviceResolver);
            case SITE_COUNT_BY_ALERT_TYPE:
                return new SiteCountByAlertTypeReport(remoteServerServices, userDefinedEntityProperties, sdfConfigManager);
            case ALERTS_UTILIZATION_BY_SITE:
                return new AlertsUtilizationBySiteReport(remoteServerServices, userDefinedEntityProperties, sdfConfigManager, entityStatusManager, sitesManager, apicEmManager, apicEmConfigManager, deviceResolver);
            case ALERTS_BY_DEVICE:
                return new AlertsByDeviceReport(remoteServerServices, userDefinedEntityProperties, sdfConfigManager);
            case ALERTS_BY_INTERFACE:
                return new AlertsByInterfaceReport(remoteServerServices, userDefinedEntityProperties, sdfConfigManager, entityStatusManager, deviceResolver);
            case DEVICE_COUNT_BY_ALERT_TYPE:
                return new DeviceCountByAlertTypeReport(remoteServerServices, userDefinedEntityProperties, sdfConfigManager);
            // This report needs the widest set of collaborators, including the display filter,
            // WAN, port assignment, user account, flex filter and time range restriction services.
            case SITE_WAN_BW_BY_APP:
                return new WanBandwidthByApplicationReport(remoteServerServices, sdfConfigManager, historicalDeviceInfoService, userDefinedEntityProperties, groupService, displayFilterManager, wanService, portAssignmentsManager, userAccountManager, flexFilterEvaluator, capacityService, timeRangeRestrictionManager);
            case DEVICE_STATUS:
                return new DeviceStatusReport(remoteServerServices, userDefinedEntityProperties, sdfConfigManager, entityStatusManager, apicEmManager, apicEmConfigManager, deviceResolver);
            case INTERFACE_STATUS:
                return new InterfaceStatusReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, hierarchyModel, capacityService, groupService, entityStatusManager, deviceResolver);
            case ALERTS_BW_BY_APP:
                return new AlertsBandwidthByApplicationReport(remoteServerServices, userDefinedEntityProperties, sdfConfigManager);
            case CLASS_DROP_ONLY:
                return new PostPolicyDropsReport(remoteServerServices, sdfConfigManager, userDefinedEntityProperties, serverBusinessHoursManager, hierarchyModel, capacityService);
            case TOP_LAYER_2_QOS_QUEUE_DROPS:
                return new TopLayer2QosQueueDropsReport(layer2QosManager, sdfConfigManager, remoteServerServices.getUserAccountManager(), historicalDeviceInfoService, userDefinedEntityProperties, groupService, deviceResolver);
            case TOP_INTERFACE_ERROR:
                return new TopInterfaceErrorReport(remoteServerServices, timeFilterResolver);
            case SITE_AVAILABILITY:
                return new SiteAvailabilityReport(remoteServerServices, timeFilterResolver);
            case SERVICE_PROVIDER_AVAILABILITY:
                // Passes the engine fetched from remoteServerServices at call time rather than the
                // qosQueryEngine field.
                return new ServiceProviderAvailabilityReport(remoteServerServices.getQosQueryEngine(), userDefinedEntityProperties, timeFilterResolver);
            case PORT_DROP_REPORT:
                return new PortDropsReport(remoteServerServices, lanReportService, historicalDeviceInfoService);
            case PORT_BANDWIDTH_REPORT:
                return new PortBandwidthReport(remoteServerServices, lanReportService, historicalDeviceInfoService);
            case SPANNING_TREE_STATE_REPORT:
                return new SpanningTreeStateReport(remoteServerServices);
            case SYSTEM_AVAILABILITY_REPORT:
                return new SystemAvailabilityReport(remoteServerServices.getQosQueryEngine(), timeFilterResolver);
            case INTERFACE_BANDWIDTH_SUMMARY_REPORT:
                return new InterfaceBandwidthSummaryReport(historicalDeviceInfoService, sdfConfigManager, qosQueryEngine, userDefinedEntityProperties, userAccountManager, timeFilterResolver, capacityService);
            case INTERFACE_UTILIZATION_SUMMARY_REPORT:
                return new InterfaceUtilizationSummaryReport(historicalDeviceInfoService, sdfConfigManager, qosQueryEngine, userDefinedEntityProperties, userAccountManager, timeFilterResolver, capacityService);
            case INTERFACE_BANDWIDTH_DAILY_SUMMARY_REPORT:
                return new InterfaceBandwidthSummaryDailyReport(historicalDeviceInfoService, sdfConfigManager, qosQueryEngine, userDefinedEntityProperties, userAccountManager, timeFilterResolver, capacityService);
            // The above and under threshold types share one class; the trailing boolean is true
            // for above and false for under. Their defaults also differ in
            // createQueryParameterDefaults: threshold 95 for above, 10 for under.
            case INTERFACE_UTILIZATION_ABOVE_THRESHOLD_REPORT:
                return new InterfaceUtilizationThresholdReport(remoteServerServices, sdfConfigManager, hierarchyModel, historicalDeviceInfoService, userAccountManager, deviceResolver, flexFilterEvaluator, userDefinedEntityProperties, wanService, capacityService, serverBusinessHoursManager, serverToNodeSettingsService, true);
            case INTERFACE_UTILIZATION_UNDER_THRESHOLD_REPORT:
                return new InterfaceUtilizationThresholdReport(remoteServerServices, sdfConfigManager, hierarchyModel, historicalDeviceInfoService, userAccountManager, deviceResolver, flexFilterEvaluator, userDefinedEntityProperties, wanService, capacityService, serverBusinessHoursManager, serverToNodeSettingsService, false);
            // Reached by any QosReportType without a case above, including types that a registered
            // QosRestReportType maps to.
            default:
                throw new IllegalArgumentException("Unsupported report type: " + type);
        }
    }

    /**
     * Walks SUPPORTED_REPORTS in the map's own iteration order, so the output order follows that
     * map. Types flagged hidden are skipped but stay reachable by id through getReportResource.
     */
    private List<ReportResource> generateAllReportResources() {
        List<ReportResource> allReports = new ArrayList<>();
        for (QosRestReportType reportType : QosRestReportType.SUPPORTED_REPORTS.values()) {
            if (!reportType.isHiddenFromAllReports()) {
                ReportResource reportResource = generateResource(reportType);
                allReports.add(reportResource);
            }
        }
        return allReports;
    }

    /**
     * Maps the QosRestReportType to the QosReportType for determining what the default options will be.
     */
    private ReportResource generateResource(QosRestReportType reportType) {
        // A null reportType fails here before its QosReportType is read.
        ValidationUtils.checkNull(reportType);
        return generateResource(reportType, reportType.getReportType());
    }

    /**
     * The QosRestReportType supplies the resource id and the threshold bin-duration choice; the
     * QosReportType drives report construction, grouping, other defaults and special-case options.
     */
    private QosReportResource generateResource(QosRestReportType reportType, QosReportType qosReportType) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(qosReportType);
        // The report is created only to read its chart types, validators and required parameters,
        // and is not kept. A type with no switch branch makes resource generation throw here.
        RestReport qosReport = getReport(qosReportType);

        // get(0) requires at least one supported chart type; an empty list would throw
        // IndexOutOfBoundsException. The chosen type also becomes the EXECUTION_TYPE default.
        ChartType chartType = qosReport.getSupportedChartTypes().get(0); //set REST's default chart type to what is the first supported chart type by the report.
        DefaultParameterValueContainer defaultValues = createQueryParameterDefaults(reportType, qosReportType, chartType);
        // Adds the site option and, for the two top-N class reports, the class data type options;
        // these are attached to the resource before queryParameterOptions is consulted.
        ParameterOptionsContainer parameterOptionsContainer = getSpecialCaseOptions(qosReportType);
        // The group comes from getReportGroup and is null for types not listed there, for example
        // WAN_AVAILABILITY_STORY or the three TOP_PERCENT_CHANGED_COMPARISON types.
        QosReportResource resource = new QosReportResource(getResourceId(reportType), qosReportType, getReportGroup(qosReportType), qosReport.getRequiredValidators(), chartType, qosReport.getSupportedChartTypes(),
                qosReport.getRequiredParameterTypes(), false, defaultValues, parameterOptionsContainer);
        // True for every type except the three explicit-range comparison reports, which get false.
        boolean ignore = qosReportType != QosReportType.TOP_PERCENT_CHANGED_COMPARISON_TOP_N_CPU_USAGE &&
                qosReportType != QosReportType.TOP_PERCENT_CHANGED_COMPARISON_TOP_N_MEMORY_USAGE &&
                qosReportType != QosReportType.TOP_PERCENT_CHANGED_COMPARISON_BURSTABLE_RATE;
        // Must run after the resource is fully constructed, since the options are computed from
        // the resource itself, including the special-case options attached above.
        Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterOptions.getOptions(resource);

        // Defaults are drawn from the report's required parameters and the container built by
        // createQueryParameterDefaults, with the ignore flag computed above.
        Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = queryParameterOptions.createDefaultInputValues(resource.getRequiredParameters(), defaultValues, ignore);
        // Stores the results on the resource, so the returned resource already carries both input
        // defaults and option lists.
        resource.setParameterInputDefaultsAndOptions(defaultInputValues, options);
        return resource;
    }

    /**
     * Maps a report type to its display group label. The switch has no default branch; any type
     * not listed falls out and gets null. SITE_WAN_BW_BY_APP and SITE sit under System, and
     * ALERTS_UTILIZATION_BY_SITE under Status, despite their names.
     */
    private String getReportGroup(QosReportType reportType) {
        ValidationUtils.checkNull(reportType);
        switch (reportType) {
            // QoS
            case CLASS:
            case CLASS_COMPARISON:
            case CLASS_DROP:
            case CLASS_DROP_ONLY:
            case NBAR:
            case NBAR_COMPARISON:
            case TOP_N_CLASS_DROP:
            case TOP_LAYER_2_QOS_QUEUE_DROPS:
            case TOP_N_CLASS: {
                return "QoS";
            }
            // Interface
            case INTERFACE:
            case INTERFACE_ERROR:
            case TOP_INTERFACE_ERROR:
            case TOP_N_INTERFACE:
            case TOP_N_INTERFACE_DROP:
            case TOP_N_NBAR_BW:
            case DEVICE_INTERFACE_BW:
            case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION:
            case INTERFACE_BANDWIDTH_SUMMARY_REPORT:
            case INTERFACE_UTILIZATION_SUMMARY_REPORT:
            case INTERFACE_BANDWIDTH_DAILY_SUMMARY_REPORT:
            case INTERFACE_UTILIZATION_ABOVE_THRESHOLD_REPORT:
            case INTERFACE_UTILIZATION_UNDER_THRESHOLD_REPORT:
            // The burstable rate types, including the comparison variants listed here, are grouped
            // with the interface reports.
            case BURSTABLE_RATE:
            case TOP_PERCENT_CHANGED_BURSTABLE_RATE:
            case BURSTABLE_RATE_BY_MONTH:
            case BURSTABLE_RATE_COMPARISON:
            case DEVICE_INTERFACE_BW_COMPARISON:
            case INTERFACES:
            case WAN_SITE:
                return "Interface";
            // System
            case TOP_N_CPU_USAGE:
            case TOP_N_MEMORY_USAGE:
            case TOP_PERCENT_CHANGED_TOP_N_CPU_USAGE:
            case TOP_PERCENT_CHANGED_TOP_N_MEMORY_USAGE:
            case DEVICE_CPU_MEMORY_USAGE:
            case DEVICES:
            case SITE_WAN_BW_BY_APP:
            case SITE: {
                return "System";
            }
            // Availability
            case DEVICE_AVAILABILITY_REPORT:
            case INTERFACE_AVAILABILITY_REPORT:
            case INTERFACE_AVAILABILITY_DAILY:
            case SITE_AVAILABILITY:
            case SERVICE_PROVIDER_AVAILABILITY:
            case SYSTEM_AVAILABILITY_REPORT: {
                return "Availability";
            }
            case CUSTOM_OID_REPORT: {
                return "Custom OID";
            }
            //Engineering Console Alerts
            case SITE_ALERT:
            case SITE_ALERT_DETAIL:
            case ALERTS:
            case SITE_COUNT_BY_ALERT_TYPE:
            case ALERTS_BY_DEVICE:
            case ALERTS_BY_INTERFACE:
            case DEVICE_COUNT_BY_ALERT_TYPE:
            case ALERTS_BW_BY_APP: {
                return "Engineering Console Alerts";
            }
            // Status
            case ALERTS_UTILIZATION_BY_SITE:
            case DEVICE_STATUS:
            case INTERFACE_STATUS: {
                return "Status";
            }
            // LAN
            case PORT_DROP_REPORT:
            case PORT_BANDWIDTH_REPORT:
            case SPANNING_TREE_STATE_REPORT: {
                return "LAN";
            }
        }
        // Reached only by types with no case label above.
        return null;
    }

    /**
     * Follows the same id resolution as getReport(String) but returns the resource descriptor;
     * unknown or non-numeric ids give null.
     */
    private ReportResource generateReportResource(String id) {
        ValidationUtils.checkEmptyString(id);
        QosRestReportType reportType = getReportType(id);
        if (reportType != null) {
            return generateResource(reportType);
        }
        return null;
    }

    /**
     * The resource id is the decimal form of the report id, so getReportType can resolve it again
     * by parsing: an id of 42 becomes "42", which parses back to 42 for the lookup.
     */
    public static String getResourceId(QosRestReportType reportType) {
        ValidationUtils.checkNull(reportType);
        return String.valueOf(reportType.getReportId());
    }

    /**
     * Integer.parseInt rejects non-numeric, blank-padded and out-of-int-range strings such as
     * "abc", " 42" or "99999999999", and each becomes null. A valid number not present in
     * SUPPORTED_REPORTS also yields null from the map lookup. A leading plus sign parses, so "+42"
     * resolves like "42".
     */
    private static QosRestReportType getReportType(String id) {
        ValidationUtils.checkEmptyString(id);
        try {
            int reportIdInt = Integer.parseInt(id);
            return QosRestReportType.SUPPORTED_REPORTS.get(reportIdInt);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Fills the same keys for every report; only device serial, bin duration, site and utilization
     * threshold depend on the report type, and execution type on the chart type. Time-based values
     * are computed from the clock at call time, so each resource carries fresh dates.
     */
    private DefaultParameterValueContainer createQueryParameterDefaults(QosRestReportType reportType, QosReportType qosReportType, ChartType chartType) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(qosReportType);
        ValidationUtils.checkNull(chartType);
        DefaultParameterValueContainer container = new DefaultParameterValueContainer();

        // The primary range comes from ParameterUtils rather than the inline arithmetic used for
        // the comparison range below.
        Pair<Date, Date> defaultTimeRange = ParameterUtils.createDefaultOneHourTimeRange();
        Date startDate = defaultTimeRange.getFirst();
        Date endDate = defaultTimeRange.getSecond();
        container.putValue(QueryParameterType.START_DATE, startDate);
        container.putValue(QueryParameterType.END_DATE, endDate);

        // The comparison window is the hour ending one hour before now, 3,600,000 ms per step. If
        // now is 10:00, the end is 09:00 and the start 08:00.
        Date endDateComp = new Date(new Date().getTime() - (60 * 60 * 1000));
        Date startDateComp = new Date(endDateComp.getTime() - (60 * 60 * 1000));
        container.putValue(QueryParameterType.START_DATE_COMP, startDateComp);
        container.putValue(QueryParameterType.END_DATE_COMP, endDateComp);

        // The relative time default is the same Date object used as END_DATE, not a separate copy.
        Date relativeDate = endDate;
        container.putValue(QueryParameterType.RELATIVE_TIME_PARAMETER, relativeDate);
        // WAN-capable types get ALL_WAN_DEVICES; for example INTERFACE_BANDWIDTH_SUMMARY_REPORT
        // does, while CLASS gets ALL_DEVICES_SERIAL.
        DeviceSerial deviceSerial = ALL_WAN_DEVICES_CAPABLE_REPORTS.contains(qosReportType) ? ReportingConstants.ALL_WAN_DEVICES : ReportingConstants.ALL_DEVICES_SERIAL;
        container.putValue(QueryParameterType.DEVICE_SERIAL, deviceSerial);
        container.putValue(QueryParameterType.DEVICE_INTERFACE, "All Interfaces");
        container.putValue(QueryParameterType.INTERFACE_DIRECTION, InterfaceDirection.OUTPUT);
        container.putValue(QueryParameterType.BURSTABLE_INTERFACE_DIRECTION, "Inbound and Outbound Combined");
        container.putValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER, InterfaceInOutSeparatedDirection.SEPARATED);
        // Only the two threshold reports default to five-minute bins; every other report gets
        // AUTO_BIN. The test compares QosRestReportType constants, unlike the QosReportType
        // comparisons elsewhere in this method.
        ManualBinDuration binDuration;
        if (reportType == QosRestReportType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_REPORT || reportType == QosRestReportType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_REPORT) {
            binDuration = ManualBinDuration.FIVE_MINUTES;
        } else {
            binDuration = ManualBinDuration.AUTO_BIN;
        }
        container.putValue(QueryParameterType.BIN_DURATION, binDuration);
        // An empty flex search string is the default for every report.
        container.putValue(QueryParameterType.FLEX_SEARCH, "");
        container.putValue(QueryParameterType.RESULTS_VIEW, AggregationResponseType.DETAILED);
        container.putValue(QueryParameterType.EXECUTION_TYPE, chartType);
        container.putValue(QueryParameterType.ALERTS_TYPE, AlertTechnology.GROUP);
        container.putValue(QueryParameterType.WAN_ONLY, false);
        container.putValue(QueryParameterType.EXCLUDE_CLASS_DEFAULT, false);
        // The SITE report defaults to the unspecified site's name; all others default to the "All
        // Sites (All Devices)" label, which getSpecialCaseOptions also offers as an option for the
        // same non-SITE reports, so the two literals must stay identical.
        if (QosReportType.SITE.equals(qosReportType)) {
            container.putValue(QueryParameterType.SITE, SiteConstants.UNSPECIFIED_SITE.getSiteName());
        } else {
            container.putValue(QueryParameterType.SITE, "All Sites (All Devices)");
        }
        container.putValue(QueryParameterType.LAYER_2_QOS_STATS_PARAMETER, Layer2QosStatsParameterType.INTERFACES_WITH_QUEUE_DROPS);
        // The system offset is read when the resource is built, not when the report runs.
        container.putValue(QueryParameterType.TIME_ZONE, TimeZoneUtils.getSystemOffset());
        // YearMonth.now() uses the system default time zone, so the default month follows the
        // server clock.
        container.putValue(QueryParameterType.MONTHLY_COMPARISON, YearMonth.now());
        container.putValue(QueryParameterType.BUSINESS_HOURS, BusinessHoursRange.NONE);
        // The VLAN index key is present with an explicit null value.
        container.putValue(QueryParameterType.VLAN_INDEX_PARAMETER, null);
        container.putValue(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER, QosClassDataType.BIT_RATE);
        // 95 for the above-threshold report and 10 for every other type, including the
        // under-threshold report.
        container.putValue(QueryParameterType.INTERFACE_UTILIZATION_THRESHOLD, qosReportType.equals(QosReportType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_REPORT) ? 95 : 10);
        // Both duration defaults are 2 for every report, whichever threshold direction applies.
        container.putValue(QueryParameterType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION, 2);
        container.putValue(QueryParameterType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION, 2);

        return container;
    }

    /**
     * Builds options that the generic option lookup does not supply. Every type except SITE gets
     * the "All Sites (All Devices)" site option, so the SITE report's container is empty.
     * TOP_N_CLASS and TOP_N_CLASS_DROP both receive the class data type list published by
     * TopClassBandwidthsReport.
     */
    private ParameterOptionsContainer getSpecialCaseOptions(QosReportType qosReportType) {
        ValidationUtils.checkNull(qosReportType);
        ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();
        if (!QosReportType.SITE.equals(qosReportType)) {
            parameterOptionsContainer.putValue(QueryParameterType.SITE, "All Sites (All Devices)");
        }
        // TOP_N_CLASS_DROP reuses TopClassBandwidthsReport's option list rather than one from its
        // own report class.
        if (QosReportType.TOP_N_CLASS.equals(qosReportType) || QosReportType.TOP_N_CLASS_DROP.equals(qosReportType)) {
            parameterOptionsContainer.putValues(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER, TopClassBandwidthsReport.CLASS_DATA_TYPE_OPTIONS);
        }
        return parameterOptionsContainer;
    }

}
