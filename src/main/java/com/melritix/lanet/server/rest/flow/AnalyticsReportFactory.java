/*
 * Builds the catalogue of analytics reports: each ReportType constant maps to a concrete
 * RestReport built from the injected services, and to a ReportResource describing its group, chart
 * types, required parameters, defaults and selectable options. String ids are parsed as integers
 * and looked up in the enum's id map, then routed through the same ReportType overloads, so the
 * string and enum entry points return the same shapes. Listing walks the viewable report types and
 * drops those reserved for developer-edition licences when the licence lacks that feature. A new
 * report object is built on every request, and the factory holds only final references set in its
 * constructor.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.analytics.AnalyticsFlexSearchExpressionAdapter;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.AnalyticsApplicationBandwidthAnomaliesReport;
import com.melritix.lanet.server.rest.reports.AnalyticsApplicationReport;
import com.melritix.lanet.server.rest.reports.AnalyticsDscpReport;
import com.melritix.lanet.server.rest.reports.AnalyticsInsightsByApplicationReport;
import com.melritix.lanet.server.rest.reports.AnalyticsInsightsByDeviceReport;
import com.melritix.lanet.server.rest.reports.AnalyticsInsightsBySiteReport;
import com.melritix.lanet.server.rest.reports.AnalyticsLatestInsightsReport;
import com.melritix.lanet.server.rest.reports.AnalyticsNetworkDelayAnomaliesReport;
import com.melritix.lanet.server.rest.reports.AnalyticsSnmpBandwidthAnomaliesReport;
import com.melritix.lanet.server.rest.reports.AnalyticsSnmpBandwidthPredictionReport;
import com.melritix.lanet.server.rest.reports.AnalyticsTopAnalysisAvcReport;
import com.melritix.lanet.server.rest.reports.AnalyticsTopAnalysisMedianetReport;
import com.melritix.lanet.server.rest.reports.AnalyticsTopAnalysisReport;
import com.melritix.lanet.server.rest.reports.AnalyticsTopConversationsReport;
import com.melritix.lanet.server.rest.reports.RestReport;
import com.melritix.lanet.server.rest.resources.AnalyticsReportResource;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.resources.ReportResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AnalyticsReportFactory {

    /**
     * Maps query parameter types to the string names used for them; FLOW_DIRECTION and
     * INTERFACE_DIRECTION share the key "direction", so a reverse lookup by name cannot tell those
     * two apart.
     */
    public static final Map<QueryParameterType<?>, String> PARAMETER_MAP;
    /**
     * Most of these services are only handed on to report constructors in getReport; the factory
     * itself calls only queryParameterInputOptionsManager and licensePropertiesService.
     */
    private final QueryParameterInputOptionsManager queryParameterInputOptionsManager;
    private final AnalyticsReportService analyticsReportService;
    private final AnalyticsReportFilterService analyticsReportFilterService;
    private final AnalyticsReportFormattingService analyticsReportFormattingService;
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager configManager;
    private final AnalyticsFlexSearchExpressionAdapter expressionAdapter;
    private final ApplicationGroupsManager applicationGroupsManager;
    private final LicensePropertiesService licensePropertiesService;
    private final InterfaceResourceFactory interfaceResourceFactory;

    static {
        // Filled once when the class loads and frozen into an ImmutableMap before being published
        // through the public constant.
        ImmutableMapBuilder<QueryParameterType<?>, String> builder = new ImmutableMapBuilder();
        builder.put(QueryParameterType.START_DATE, "startTime");
        builder.put(QueryParameterType.END_DATE, "endTime");
        builder.put(QueryParameterType.EXECUTION_TYPE, "executionType");
        builder.put(QueryParameterType.DEVICE_SERIAL, "deviceSerial");
        builder.put(QueryParameterType.DEVICE_INTERFACE, "interface");
        builder.put(QueryParameterType.FLOW_DIRECTION, "direction");
        builder.put(QueryParameterType.INTERFACE_DIRECTION, "direction");
        builder.put(QueryParameterType.FLEX_SEARCH, "flexSearch");
        builder.put(QueryParameterType.TOTAL_DATA_SORT_BY, "sortBy");
        builder.put(QueryParameterType.TIME_ZONE, "timeZone");

        PARAMETER_MAP = builder.freeze();
    }

    public AnalyticsReportFactory(QueryParameterInputOptionsManager queryParameterInputOptionsManager,
                                  AnalyticsReportService analyticsReportService,
                                  AnalyticsReportFilterService analyticsReportFilterService,
                                  AnalyticsReportFormattingService analyticsReportFormattingService,
                                  UserDefinedEntityProperties udep,
                                  SitesManager sitesManager,
                                  HistoricalDeviceInfoService historicalDeviceInfoService,
                                  SdfConfigManager configManager,
                                  AnalyticsFlexSearchExpressionAdapter expressionAdapter,
                                  ApplicationGroupsManager applicationGroupsManager,
                                  LicensePropertiesService licensePropertiesService, InterfaceResourceFactory interfaceResourceFactory) {

        // Each dependency is validated before any field is assigned, because getReport passes
        // these references straight into report constructors.
        ValidationUtils.checkNull(queryParameterInputOptionsManager);
        ValidationUtils.checkNull(analyticsReportService);
        ValidationUtils.checkNull(analyticsReportFilterService);
        ValidationUtils.checkNull(analyticsReportFormattingService);
        ValidationUtils.checkNull(udep);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(expressionAdapter);
        ValidationUtils.checkNull(applicationGroupsManager);
        ValidationUtils.checkNull(licensePropertiesService);
        ValidationUtils.checkNull(interfaceResourceFactory);

        this.queryParameterInputOptionsManager = queryParameterInputOptionsManager;
        this.analyticsReportService = analyticsReportService;
        this.analyticsReportFilterService = analyticsReportFilterService;
        this.analyticsReportFormattingService = analyticsReportFormattingService;
        this.udep = udep;
        this.sitesManager = sitesManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
        this.expressionAdapter = expressionAdapter;
        this.applicationGroupsManager = applicationGroupsManager;
        this.licensePropertiesService = licensePropertiesService;
        this.interfaceResourceFactory = interfaceResourceFactory;
    }

    /**
     * Builds one resource per listable report type, in the order VIEWABLE_REPORTS yields them.
     */
    public List<ReportResource> getAvailableReportResources() {
        List<ReportResource> reportResources = new ArrayList<ReportResource>();
        // Read once per call rather than once per report, so every entry in a single listing sees
        // the same licence state.
        final boolean isDeveloperEdition = this.licensePropertiesService.getLicenseFeatures().isDeveloperEdition();
        for (final ReportType reportType : ReportType.VIEWABLE_REPORTS) {
            // Hidden types are skipped, and developer-only types are skipped unless the licence is
            // a developer edition. For example, with a standard licence TOP_CONVERSATIONS (id 4)
            // is dropped and DSCP (id 14) is kept. ANOMALIES_BY_SITE_TOPOLOGY is dropped under any
            // licence because it is hidden.
            if (reportType.isHiddenFromAllReports() || (ReportType.DEVELOPER_REPORTS.contains(reportType) && !isDeveloperEdition)) {
                continue;
            }
            reportResources.add(getReportResource(reportType));
        }
        return reportResources;
    }

    /**
     * Looks up a resource by its numeric id string and returns null when getReportType finds no
     * type, as for a non-numeric id. Unlike the listing, no licence or hidden-flag filter applies
     * here, so "11" still returns the hidden topology report.
     */
    public ReportResource getReportResource(String id) {
        ValidationUtils.checkEmptyString(id);
        ReportType reportType = getReportType(id);
        if (reportType != null) {
            return getReportResource(reportType);
        }
        return null;
    }

    /**
     * Assembles the full resource for one type. A new report supplies the chart types, required
     * parameters and validators, and the factory adds the group, defaults and option lists.
     */
    public ReportResource getReportResource(ReportType reportType) {
        ValidationUtils.checkNull(reportType);

        RestReport report = getReport(reportType);

        // The first supported chart type becomes both the default chart and the default execution
        // type, so this relies on the report listing at least one chart type.
        ChartType chartType = report.getSupportedChartTypes().get(0);
        DefaultParameterValueContainer defaults = createQueryParameterDefaults(chartType);
        // Option lists depend only on the type, not on the report instance.
        ParameterOptionsContainer parameterOptions = getOptions(reportType);
        // Works out from the report's required parameters and validators whether all devices and
        // all interfaces may be selected; both flags are passed into the resource.
        ReportResourceUtils.EntitySelectionOptions entitySelectionOptions = ReportResourceUtils.getEntitySelectionOptions(report.getRequiredParameterTypes(), report.getRequiredValidators());

        AnalyticsReportResource reportResource = new AnalyticsReportResource(
                reportType,
                this.getGroup(reportType),
                chartType,
                report.getSupportedChartTypes(),
                report.getRequiredParameterTypes(),
                defaults,
                parameterOptions,
                entitySelectionOptions.getAllowsAllDevices(),
                entitySelectionOptions.getAllowsAllInterfaces());
        // These calls take the constructed resource or its required parameters, so they must run
        // after the constructor; their results are then stored back into the same resource.
        Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterInputOptionsManager.getOptions(reportResource);
        Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = queryParameterInputOptionsManager.createDefaultInputValues(reportResource.getRequiredParameters(), defaults, false);

        reportResource.setParameterInputDefaultsAndOptions(defaultInputValues, options);
        return reportResource;
    }

    /**
     * Maps a type to its display group. Every current constant has a case, so the empty string is
     * returned only for a constant that has no case here.
     */
    private String getGroup(ReportType reportType) {
        ValidationUtils.checkNull(reportType);

        switch (reportType) {
            case APPLICATIONS:
            case DSCP:
            case TOP_ANALYSIS_AVC:
            case TOP_ANALYSIS_BASIC:
            case TOP_ANALYSIS_MEDIANET:
            case TOP_CONVERSATIONS:
                return "Transparent Reports";
            case NETWORK_DELAY_ANOMALIES:
            case APPLICATION_BANDWIDTH_ANOMALIES:
            case SNMP_BANDWIDTH_ANOMALIES:
                return "Anomalies";
            case ANOMALIES_BY_DEVICE:
            case ANOMALIES_BY_APPLICATION:
            case ANOMALIES_BY_SITE:
            case LATEST_INSIGHTS:
            case ANOMALIES_BY_SITE_TOPOLOGY:
                return "Insights";
            case SNMP_BANDWIDTH_PREDICTION:
                return "Predictions";
            default:
                return "";
        }
    }

    /**
     * String form of getReport. Non-numeric ids yield null instead of a report, and no licence or
     * hidden-flag filter applies.
     */
    public RestReport getReport(String id) {
        ValidationUtils.checkEmptyString(id);
        ReportType reportType = getReportType(id);
        if (reportType != null) {
            return getReport(reportType);
        }
        return null;
    }

    /**
     * Returns a new report instance on each call and wires in only the services that report's
     * constructor takes. A ReportType added without a case here makes this method throw
     * IllegalArgumentException for that type.
     */
    public RestReport getReport(final ReportType reportType) {
        ValidationUtils.checkNull(reportType);
        switch (reportType) {
            case APPLICATION_BANDWIDTH_ANOMALIES:
                return new AnalyticsApplicationBandwidthAnomaliesReport(this.analyticsReportService,
                        this.analyticsReportFilterService,
                        this.analyticsReportFormattingService,
                        this.expressionAdapter);
            case APPLICATIONS:
                return new AnalyticsApplicationReport(this.analyticsReportService, this.analyticsReportFilterService);
            case DSCP:
                return new AnalyticsDscpReport(this.analyticsReportService, this.analyticsReportFilterService);
            case NETWORK_DELAY_ANOMALIES:
                return new AnalyticsNetworkDelayAnomaliesReport(this.analyticsReportService, this.analyticsReportFilterService, this.expressionAdapter, this.analyticsReportFormattingService);
            case SNMP_BANDWIDTH_ANOMALIES:
                return new AnalyticsSnmpBandwidthAnomaliesReport(this.analyticsReportService, this.analyticsReportFilterService, this.analyticsReportFormattingService, this.configManager, this.historicalDeviceInfoService);
            case ANOMALIES_BY_DEVICE:
                return new AnalyticsInsightsByDeviceReport(this.analyticsReportService, this.analyticsReportFilterService, this.historicalDeviceInfoService, this.configManager);
            case ANOMALIES_BY_SITE:
                // ANOMALIES_BY_SITE and ANOMALIES_BY_SITE_TOPOLOGY share one report class and
                // differ only in the two boolean arguments: true and true here, false and false
                // below.
                return new AnalyticsInsightsBySiteReport(this.analyticsReportService, this.analyticsReportFilterService, this.udep, this.sitesManager, true, true);
            case ANOMALIES_BY_APPLICATION:
                return new AnalyticsInsightsByApplicationReport(this.analyticsReportService, this.analyticsReportFilterService, this.applicationGroupsManager);
            case LATEST_INSIGHTS:
                return new AnalyticsLatestInsightsReport(this.analyticsReportService, this.analyticsReportFilterService, this.udep, this.sitesManager, this.applicationGroupsManager,
                        this.historicalDeviceInfoService, this.configManager);
            case TOP_ANALYSIS_BASIC:
                return new AnalyticsTopAnalysisReport(this.analyticsReportService, this.analyticsReportFilterService, this.analyticsReportFormattingService);
            case TOP_ANALYSIS_AVC:
                return new AnalyticsTopAnalysisAvcReport(this.analyticsReportService, this.analyticsReportFilterService, this.analyticsReportFormattingService);
            case TOP_ANALYSIS_MEDIANET:
                return new AnalyticsTopAnalysisMedianetReport(this.analyticsReportService, this.analyticsReportFilterService, this.analyticsReportFormattingService);
            case TOP_CONVERSATIONS:
                return new AnalyticsTopConversationsReport(this.analyticsReportService, this.analyticsReportFilterService, this.analyticsReportFormattingService);
            case ANOMALIES_BY_SITE_TOPOLOGY:
                return new AnalyticsInsightsBySiteReport(this.analyticsReportService, this.analyticsReportFilterService, this.udep, this.sitesManager, false, false);
            case SNMP_BANDWIDTH_PREDICTION:
                return new AnalyticsSnmpBandwidthPredictionReport(this.analyticsReportService, this.analyticsReportFilterService, this.analyticsReportFormattingService, this.configManager, this.historicalDeviceInfoService, this.udep, interfaceResourceFactory, this.sitesManager );
        }
        throw new IllegalArgumentException("Unsupported report type " + reportType);
    }

    /**
     * Chooses the option lists for a type. Only APPLICATION_BANDWIDTH_ANOMALIES leaves out the
     * combined direction, so its direction choices are Inbound and Outbound alone.
     */
    private static ParameterOptionsContainer getOptions(ReportType type) {
        ValidationUtils.checkNull(type);

        if (ReportType.APPLICATION_BANDWIDTH_ANOMALIES.equals(type)) {
            return getDefaultOptions(false);
        } else {
            return getDefaultOptions(true);
        }
    }

    /**
     * Builds a new container on each call, holding one site choice, five sort-by choices in the
     * listed order, and two or three flow directions.
     */
    private static ParameterOptionsContainer getDefaultOptions(boolean includeCombinedDirection) {
        ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();
        parameterOptionsContainer.putValue(QueryParameterType.SITE, "All Sites (All Devices)");
        parameterOptionsContainer.putValues(QueryParameterType.TOTAL_DATA_SORT_BY, Arrays.asList(TotalDataSortBy.BIT_RATE, TotalDataSortBy.BYTE, TotalDataSortBy.PACKET_RATE, TotalDataSortBy.PACKET, TotalDataSortBy.FLOW));

        // The default direction "Outbound" set in createQueryParameterDefaults appears in both
        // lists, so it is a valid choice for every report type.
        List<String> directions = includeCombinedDirection ? Arrays.asList("Inbound", "Outbound", "Inbound and Outbound Combined") : Arrays.asList("Inbound", "Outbound");
        parameterOptionsContainer.putValues(QueryParameterType.FLOW_DIRECTION, directions);
        return parameterOptionsContainer;
    }

    /**
     * Parses the id as a base-10 int and looks it up in ALL_REPORTS. "05" and "+5" both parse to 5
     * and give APPLICATIONS, while " 5" or "5a" throw NumberFormatException and give null.
     */
    private static ReportType getReportType(String reportId) {
        ValidationUtils.checkEmptyString(reportId);

        try {
            int reportIdInt = Integer.parseInt(reportId);
            return ReportType.ALL_REPORTS.get(reportIdInt);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * These defaults are the same for every report type except the execution type, which follows
     * the report's first chart type. The time zone is whatever TimeZoneUtils.getSystemOffset()
     * returns at the time of the call.
     */
    private static DefaultParameterValueContainer createQueryParameterDefaults(ChartType chartType) {
        DefaultParameterValueContainer container = new DefaultParameterValueContainer();
        container.putValue(QueryParameterType.EXECUTION_TYPE, chartType);
        container.putValue(QueryParameterType.TOTAL_DATA_SORT_BY, TotalDataSortBy.BIT_RATE);
        container.putValue(QueryParameterType.FLOW_DIRECTION, "Outbound");
        container.putValue(QueryParameterType.TIME_ZONE, TimeZoneUtils.getSystemOffset());
        return container;
    }

    /**
     * Numbered report types. The numeric id is what string lookups parse, and the name is a
     * non-empty label checked in the constructor.
     */
    public static enum ReportType {
        TOP_ANALYSIS_BASIC(1, "Top Analysis - Basic"),
        TOP_ANALYSIS_AVC(2, "Top Analysis - AVC"),
        TOP_ANALYSIS_MEDIANET(3, "Top Analysis - Medianet"),
        TOP_CONVERSATIONS(4, "Top Conversations"),
        APPLICATIONS(5, "Application"),
        APPLICATION_BANDWIDTH_ANOMALIES(6, "Application Bandwidth Anomalies"),
        ANOMALIES_BY_DEVICE(7, "Anomalies by Device"),
        ANOMALIES_BY_SITE(8, "Anomalies by Site"),
        ANOMALIES_BY_APPLICATION(9, "Anomalies by Application"),
        LATEST_INSIGHTS(10, "Latest Insights"),
        /**
         * The only constant flagged hidden, so it is left out of VIEWABLE_REPORTS but is still
         * reachable by id 11.
         */
        ANOMALIES_BY_SITE_TOPOLOGY(11, "Anomalies by Site (Topology)", true),
        NETWORK_DELAY_ANOMALIES(12, "Network Delay Anomalies"),
        SNMP_BANDWIDTH_ANOMALIES(13, "SNMP Bandwidth Anomalies"),
        DSCP(14, "DSCP"),
        SNMP_BANDWIDTH_PREDICTION(15, "SNMP Bandwidth Prediction");

        /**
         * Must be unique across constants; initMap enforces this.
         */
        private final int reportId;
        private final String name;
        private final boolean isHiddenFromAllReports;

        /**
         * Every constant except ANOMALIES_BY_SITE_TOPOLOGY uses this form, which marks the type as
         * not hidden.
         */
        ReportType(int id, String name) {
            this(id, name, false);
        }

        ReportType(int id, String name, boolean isHiddenFromAllReports) {
            ValidationUtils.checkEmptyString(name);
            this.reportId = id;
            this.name = name;
            this.isHiddenFromAllReports = isHiddenFromAllReports;
        }

        public int getReportId() {
            return this.reportId;
        }

        public String getReportIdString() {
            return String.valueOf(this.reportId);
        }

        public String getName() {
            return this.name;
        }

        public boolean isHiddenFromAllReports() {
            return isHiddenFromAllReports;
        }

        /**
         * Enum constants are created before these static fields, so values() is complete when
         * initMap runs. VIEWABLE_REPORTS reads ALL_REPORTS, so it must stay declared after it.
         */
        public static final ImmutableMap<Integer, ReportType> ALL_REPORTS = initMap();
        public static final ImmutableList<ReportType> VIEWABLE_REPORTS = ALL_REPORTS.values().stream()
                .filter(reportType -> !reportType.isHiddenFromAllReports())
                .collect(ImmutableCollectors.toImmutableList());
        /**
         * Types listed only when the licence is a developer edition. ANOMALIES_BY_SITE_TOPOLOGY is
         * also in this set but is already left out of the listing because it is hidden.
         */
        public static final ImmutableSet<ReportType> DEVELOPER_REPORTS = CollectionUtils.toImmutableSet(new ReportType[]{
                TOP_ANALYSIS_BASIC,
                TOP_ANALYSIS_AVC,
                TOP_ANALYSIS_MEDIANET,
                APPLICATIONS,
                ANOMALIES_BY_SITE_TOPOLOGY,
                TOP_CONVERSATIONS,
                SNMP_BANDWIDTH_PREDICTION
        });

        /**
         * Keys each constant by its id and rejects duplicates. A repeated id therefore throws
         * during the enum's class initialisation instead of silently replacing an earlier entry.
         */
        private static ImmutableMap<Integer, ReportType> initMap() {
            ImmutableMapBuilder<Integer, ReportType> reportMapBuilder = new ImmutableMapBuilder();
            for (ReportType reportTypes : ReportType.values()) {
                if (reportMapBuilder.containsKey(reportTypes.getReportId())) {
                    throw new IllegalArgumentException("Duplicate reportIds are not allowed and were found.");
                }
                reportMapBuilder.put(reportTypes.getReportId(), reportTypes);
            }
            return reportMapBuilder.freeze();
        }

    }
}
