/*
 * Builds the catalogue of Viptela performance reports. Each ReportType carries a numeric id and a
 * BFD or cloud onRamp category, and a report id string is parsed and looked up to create the
 * matching RestReport with the managers it needs. getReportResource pairs that report with default
 * query values and sort-by choices chosen by category, then lets the input options manager work
 * out concrete defaults and options. Static tables map query parameter types to request parameter
 * names and mark the reports that default to all sites. Fields are set once in the constructor,
 * and every call builds new report and resource objects.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.rest.Viptela.CloudOnrampPerformanceTSReport;
import com.melritix.lanet.server.rest.Viptela.CloudOnrampSitePerformanceDetailsReport;
import com.melritix.lanet.server.rest.Viptela.CloudOnrampSitePerformanceReport;
import com.melritix.lanet.server.rest.Viptela.ServiceProviderPerformanceDashboardRestReport;
import com.melritix.lanet.server.rest.Viptela.ServiceProviderPerformanceReport;
import com.melritix.lanet.server.rest.Viptela.SitePairStatusReport;
import com.melritix.lanet.server.rest.Viptela.SiteToSitePerformanceDashboardRestReport;
import com.melritix.lanet.server.rest.Viptela.SiteToSitePerformanceDetailsReport;
import com.melritix.lanet.server.rest.Viptela.SiteToSitePerformanceOverTimeReport;
import com.melritix.lanet.server.rest.Viptela.SiteToSitePerformanceReport;
import com.melritix.lanet.server.rest.Viptela.SlaClassPerformanceDashboardRestReport;
import com.melritix.lanet.server.rest.Viptela.SlaClassPerformanceReport;
import com.melritix.lanet.server.rest.Viptela.TunnelSlaClassPerformanceTSReport;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.ViptelaReportResource;
import com.melritix.lanet.server.viptela.CloudOnrampManager;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViptelaReportFactory {

    /**
     * Names by which query parameters are known in requests; PARAMETER_MAP ties each
     * QueryParameterType to one of these strings.
     */
    public static final String DEVICE_SERIAL = "deviceSerial";
    public static final String INTERFACE = "interface";
    public static final String DIRECTION = "direction";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String START_TIME_COMP = "startTimeComp";
    public static final String END_TIME_COMP = "endTimeComp";
    public static final String BIN_DURATION = "binDuration";
    public static final String FLEX_SEARCH = "flexSearch";
    public static final String SITE = "site";
    public static final String SRC_SITE = "sourceSite";
    public static final String DST_SITE = "destinationSite";
    public static final String SITE_A = "site1";
    public static final String SITE_B = "site2";
    public static final String SERVICE_PROVIDER = "serviceProvider";
    public static final String SRC_SERVICE_PROVIDER = "sourceServiceProvider";
    public static final String DST_SERVICE_PROVIDER = "destinationServiceProvider";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String WAN = "wan";
    public static final String SLA_CLASS = "slaClass";
    public static final String EXCLUDE_CLASS_DEFAULTS = "excludeClassDefaults";
    public static final String MONTHLY_COMPARISON = "comparisonMonth";
    public static final String TIME_ZONE = "timeZone";
    public static final String SORT_BY = "sortBy";
    public static final String EXECUTION_TYPE = "executionType";
    public static final String VIEW = "view";
    public static final String ALERTS_TYPE = "alertsType";
    public static final String BUSINESS_HOURS = "businessHours";
    public static final String PACKET_LOSS_RATE_THRESHOLD = "packetLossRateThreshold";
    public static final String JITTER_MS_THRESHOLD = "jitterThreshold";
    public static final String DELAY_MS_THRESHOLD = "delayThreshold";
    public static final String VIOLATION_DURATION_THRESHOLD = "violationDurationThreshold";
    /**
     * Lookup from parameter type to request name, filled once in the static block below.
     */
    public static final Map<QueryParameterType<?>, String> PARAMETER_MAP;

    /**
     * Reports whose default query values include the all-sites choice for SITE; see
     * createQueryParameterDefaults.
     */
    public static final Set<ReportType> ALL_SITE_CAPABLE_REPORTS;

    static {
        ImmutableMapBuilder<QueryParameterType<?>, String> builder = new ImmutableMapBuilder<>();
        builder.put(QueryParameterType.DEVICE_SERIAL, DEVICE_SERIAL);
        builder.put(QueryParameterType.DEVICE_INTERFACE, INTERFACE);
        builder.put(QueryParameterType.INTERFACE_DIRECTION, DIRECTION);
        // Both direction types share the name "direction", so the map is many-to-one. Inverting it
        // into a name-to-type lookup would lose one of them.
        builder.put(QueryParameterType.BURSTABLE_INTERFACE_DIRECTION, DIRECTION);
        builder.put(QueryParameterType.START_DATE, START_TIME);
        builder.put(QueryParameterType.END_DATE, END_TIME);
        builder.put(QueryParameterType.START_DATE_COMP, START_TIME_COMP);
        builder.put(QueryParameterType.END_DATE_COMP, END_TIME_COMP);
        builder.put(QueryParameterType.BIN_DURATION, BIN_DURATION);
        builder.put(QueryParameterType.FLEX_SEARCH, FLEX_SEARCH);
        builder.put(QueryParameterType.SITE, SITE);
        builder.put(QueryParameterType.SERVICE_PROVIDER, SERVICE_PROVIDER);
        builder.put(QueryParameterType.SRC_SERVICE_PROVIDER, SRC_SERVICE_PROVIDER);
        builder.put(QueryParameterType.DST_SERVICE_PROVIDER, DST_SERVICE_PROVIDER);
        builder.put(QueryParameterType.SLA_CLASS, SLA_CLASS);
        builder.put(QueryParameterType.SRC_SITE, SRC_SITE);
        builder.put(QueryParameterType.DST_SITE, DST_SITE);
        builder.put(QueryParameterType.SITE_A, SITE_A);
        builder.put(QueryParameterType.SITE_B, SITE_B);
        builder.put(QueryParameterType.RESULTS_VIEW, VIEW);
        builder.put(QueryParameterType.ALERTS_TYPE, ALERTS_TYPE);
        builder.put(QueryParameterType.EXECUTION_TYPE, EXECUTION_TYPE);
        builder.put(QueryParameterType.IP_ADDRESS, IP_ADDRESS);
        builder.put(QueryParameterType.WAN_ONLY, WAN);
        builder.put(QueryParameterType.EXCLUDE_CLASS_DEFAULT, EXCLUDE_CLASS_DEFAULTS);
        builder.put(QueryParameterType.MONTHLY_COMPARISON, MONTHLY_COMPARISON);
        builder.put(QueryParameterType.TIME_ZONE, TIME_ZONE);
        builder.put(QueryParameterType.BUSINESS_HOURS, BUSINESS_HOURS);
        builder.put(QueryParameterType.TOTAL_DATA_SORT_BY, SORT_BY);
        builder.put(QueryParameterType.PACKET_LOSS_RATE_THRESHOLD, PACKET_LOSS_RATE_THRESHOLD);
        builder.put(QueryParameterType.JITTER_MS_THRESHOLD, JITTER_MS_THRESHOLD);
        builder.put(QueryParameterType.DELAY_MS_THRESHOLD, DELAY_MS_THRESHOLD);
        builder.put(QueryParameterType.VIOLATION_DURATION_THRESHOLD, VIOLATION_DURATION_THRESHOLD);
        PARAMETER_MAP = builder.freeze();
        // Three reports are marked site-capable: the two cloud onRamp detail and time-series
        // reports and the BFD over-time report.
        ImmutableSetBuilder<ReportType> allSiteCapableReportsBuilder = new ImmutableSetBuilder<>();
        allSiteCapableReportsBuilder.add(ReportType.CLOUD_ONRAMP_SITE_PERFORMANCE_DETAIL);
        allSiteCapableReportsBuilder.add(ReportType.CLOUD_ONRAMP_PERFORMANCE_TIME_SERIES);
        allSiteCapableReportsBuilder.add(ReportType.SITE_TO_SITE_PERFORMANCE_OVER_TIME);
        ALL_SITE_CAPABLE_REPORTS = allSiteCapableReportsBuilder.freeze();
    }

    /**
     * Collaborators handed to the reports built in getReport. BFD reports take viptelaBfdManager
     * and cloud onRamp reports take cloudOnrampManager.
     */
    private final ViptelaBfdManager viptelaBfdManager;
    private final CloudOnrampManager cloudOnrampManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final QueryParameterInputOptionsManager queryParameterInputOptionsManager;
    private final ViptelaSlaClassManager slaClassManager;
    private final FlexFilterEvaluator flexFilterEvaluator;

    public ViptelaReportFactory(ViptelaBfdManager viptelaBfdManager,
                                CloudOnrampManager cloudOnrampManager,
                                ViptelaSlaClassManager slaClassManager,
                                UserDefinedEntityProperties userDefinedEntityProperties,
                                SdfConfigManager sdfConfigManager,
                                HistoricalDeviceInfoService historicalDeviceInfoService,
                                GroupService groupService,
                                FlexFilterEvaluator flexFilterEvaluator,
                                QueryParameterInputOptionsManager queryParameterInputOptionsManager) {
        // Each checked argument must be non-null before any field is assigned, so a failed check
        // leaves no half-built factory.
        ValidationUtils.checkNull(viptelaBfdManager);
        ValidationUtils.checkNull(cloudOnrampManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(queryParameterInputOptionsManager);
        ValidationUtils.checkNull(slaClassManager);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(groupService);
        this.viptelaBfdManager = viptelaBfdManager;
        this.cloudOnrampManager = cloudOnrampManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.queryParameterInputOptionsManager = queryParameterInputOptionsManager;
        this.slaClassManager = slaClassManager;
        this.flexFilterEvaluator = flexFilterEvaluator;
    }

    /**
     * Returns null for an id that is not a number or not a known report, and otherwise a fully
     * populated resource.
     */
    public ViptelaReportResource getReportResource(String reportId) {
        ValidationUtils.checkNull(reportId);
        ReportType reportType = getReportType(reportId);
        RestReport report = getReport(reportId);
        // For a known type getReport either returns a report or throws, so report is null here
        // only when reportType is too.
        if (reportType == null || report == null) {
            return null;
        } else {
            // The report must list at least one chart type. For example, a report supporting [A,
            // B] gets A as its default, and A also becomes the EXECUTION_TYPE default in
            // createQueryParameterDefaults.
            ChartType chartType = report.getSupportedChartTypes().get(0);
            ParameterOptionsContainer queryParameterOptions = getOptions(reportType);
            final ViptelaReportResource resource = new ViptelaReportResource(reportType,
                    chartType,
                    report.getSupportedChartTypes(),
                    report.getRequiredParameterTypes(),
                    createQueryParameterDefaults(chartType, reportType),
                    queryParameterOptions);
            // These calls come after construction because the manager reads the resource itself,
            // its required parameters and default values. The results are then written back into
            // the same resource.
            final Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterInputOptionsManager.getOptions(resource);
            final Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = queryParameterInputOptionsManager.createDefaultInputValues(resource.getRequiredParameters(), resource.getDefaultValues(), false);
            resource.setParameterInputDefaultsAndOptions(defaultInputValues, options);
            return resource;
        }
    }

    /**
     * Builds a resource for every viewable report by turning its numeric id back into a string and
     * going through getReportResource. The three dashboard reports in HIDDEN_REPORTS are left out,
     * and since each id comes from a ReportType, no entry is null from an unknown id.
     */
    public List<ViptelaReportResource> getAllReportResources() {
        List<ViptelaReportResource> allResources = new ArrayList<>();
        for (ReportType reportType : ReportType.VIEWABLE_REPORTS.values()) {
            allResources.add(getReportResource(String.valueOf(reportType.getReportId())));
        }
        return allResources;
    }

    /**
     * Creates a new report object on every call and wires in the managers its type needs. Returns
     * null for an unparseable or unknown id. The switch has a case for all thirteen ReportType
     * constants, so the exception after it is reached only if a constant is added without a
     * matching case.
     */
    public RestReport getReport(String reportId) throws IllegalArgumentException {
        ValidationUtils.checkNull(reportId);
        ReportType reportType = getReportType(reportId);
        if (reportType == null) {
            return null;
        }
        switch (reportType) {
            case SITE_TO_SITE_PERFORMANCE:
                return new SiteToSitePerformanceReport(viptelaBfdManager);
            case SLA_CLASS_PERFORMANCE:
                return new SlaClassPerformanceReport(viptelaBfdManager);
            case SERVICE_PROVIDER_PERFORMANCE:
                return new ServiceProviderPerformanceReport(viptelaBfdManager);
            case SITE_TO_SITE_PERFORMANCE_OVER_TIME:
                return new SiteToSitePerformanceOverTimeReport(viptelaBfdManager, userDefinedEntityProperties);
            case SITE_PAIR_STATUS:
                return new SitePairStatusReport(viptelaBfdManager, flexFilterEvaluator, userDefinedEntityProperties);
            case SITE_TO_SITE_PERFORMANCE_DETAIL:
                return new SiteToSitePerformanceDetailsReport(viptelaBfdManager, userDefinedEntityProperties);
            case WAN_TUNNEL_SLA_CLASS_PERFORMANCE_TIME_SERIES:
                return new TunnelSlaClassPerformanceTSReport(viptelaBfdManager, userDefinedEntityProperties, slaClassManager);
            case SITE_TO_SITE_PERFORMANCE_DASHBOARD:
                return new SiteToSitePerformanceDashboardRestReport(viptelaBfdManager, flexFilterEvaluator, userDefinedEntityProperties);
            case SLA_CLASS_PERFORMANCE_DASHBOARD:
                return new SlaClassPerformanceDashboardRestReport(viptelaBfdManager, flexFilterEvaluator, userDefinedEntityProperties);
            case SERVICE_PROVIDER_PERFORMANCE_DASHBOARD:
                return new ServiceProviderPerformanceDashboardRestReport(viptelaBfdManager, flexFilterEvaluator, userDefinedEntityProperties);
            case CLOUD_ONRAMP_SITE_PERFORMANCE:
                return new CloudOnrampSitePerformanceReport(cloudOnrampManager, flexFilterEvaluator);
            case CLOUD_ONRAMP_SITE_PERFORMANCE_DETAIL:
                return new CloudOnrampSitePerformanceDetailsReport(cloudOnrampManager, flexFilterEvaluator, userDefinedEntityProperties);
            case CLOUD_ONRAMP_PERFORMANCE_TIME_SERIES:
                return new CloudOnrampPerformanceTSReport(cloudOnrampManager, flexFilterEvaluator, userDefinedEntityProperties);
        }
        throw new IllegalArgumentException("Unsupported report type " + reportType);
    }

    /**
     * Parses the id as a decimal integer and looks it up among all reports, hidden ones included.
     * For example, "17" gives SITE_TO_SITE_PERFORMANCE_OVER_TIME. "10" gives null because no
     * report uses id 10. "abc" and " 5" give null because Integer.parseInt throws on them.
     */
    private static ReportType getReportType(String reportId) {
        ValidationUtils.checkNull(reportId);
        try {
            final int reportIdInt = Integer.parseInt(reportId);
            return ReportType.ALL_REPORTS.get(reportIdInt);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sets each report's starting query values before the options manager works them out: the
     * chart type is the execution type, the sort order depends on the category, site-capable
     * reports default to all sites, and every report gets a violation duration threshold of 1.
     */
    private DefaultParameterValueContainer createQueryParameterDefaults(ChartType chartType, ReportType reportType) {
        DefaultParameterValueContainer container = new DefaultParameterValueContainer();
        container.putValue(QueryParameterType.EXECUTION_TYPE, chartType);
        final ReportCategory category = reportType.getCategory();
        // Each category's default equals the first sort option getOptions offers for it:
        // CLOUD_ONRAMP_VQOE_MIN for cloud onRamp and BFD_JITTER_PEAK for BFD. Any category other
        // than CLOUD_ONRAMP gets the BFD choice.
        container.putValue(QueryParameterType.TOTAL_DATA_SORT_BY, category == ReportCategory.CLOUD_ONRAMP ?
                TotalDataSortBy.CLOUD_ONRAMP_VQOE_MIN :
                TotalDataSortBy.BFD_JITTER_PEAK);
        if (ALL_SITE_CAPABLE_REPORTS.contains(reportType)) {
            // The value is a display string, not a site object. For example,
            // SITE_TO_SITE_PERFORMANCE_OVER_TIME gets it while SITE_TO_SITE_PERFORMANCE does not.
            container.putValue(QueryParameterType.SITE, "All Sites (All Devices)");
        }
        container.putValue(QueryParameterType.VIOLATION_DURATION_THRESHOLD, 1);
        return container;
    }

    /**
     * Supplies choices for sort-by only. Both categories offer round-trip delay peak and loss peak
     * and differ only in the first choice. A category with no case here would get an empty
     * container; both existing categories have one.
     */
    private ParameterOptionsContainer getOptions(ReportType reportType) {
        ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();
        final ReportCategory category = reportType.getCategory();
        switch (category) {
            case CLOUD_ONRAMP:
                parameterOptionsContainer.putValues(QueryParameterType.TOTAL_DATA_SORT_BY,
                        TotalDataSortBy.CLOUD_ONRAMP_VQOE_MIN,
                        TotalDataSortBy.BFD_ROUND_TRIP_DELAY_PEAK,
                        TotalDataSortBy.BFD_LOSS_PEAK);
                break;
            case BFD:
                parameterOptionsContainer.putValues(QueryParameterType.TOTAL_DATA_SORT_BY,
                        TotalDataSortBy.BFD_JITTER_PEAK,
                        TotalDataSortBy.BFD_ROUND_TRIP_DELAY_PEAK,
                        TotalDataSortBy.BFD_LOSS_PEAK);
                break;
        }
        return parameterOptionsContainer;
    }

    /**
     * Selects the sort-by default and options for a report. It does not choose the report class,
     * which getReport picks by type.
     */
    public enum ReportCategory {
        BFD,
        CLOUD_ONRAMP,
        ;
    }

    /**
     * Define the report IDs.
     * <p>
     * IDs must be unique.
     */
    public enum ReportType {
        /**
         * Ids need not be consecutive: 10 and 12 to 14 belong to no report here, and an id string
         * given to getReport must match one of these numbers.
         */
        SITE_TO_SITE_PERFORMANCE(1, ReportCategory.BFD, "Site to Site Performance"),
        SLA_CLASS_PERFORMANCE(2, ReportCategory.BFD, "SLA Class Performance"),
        SERVICE_PROVIDER_PERFORMANCE(3, ReportCategory.BFD, "Service Provider Performance"),
        SITE_PAIR_STATUS(4, ReportCategory.BFD, "Site Pair Status"),
        SITE_TO_SITE_PERFORMANCE_DETAIL(5, ReportCategory.BFD, "Site to Site Performance Details"),
        WAN_TUNNEL_SLA_CLASS_PERFORMANCE_TIME_SERIES(6, ReportCategory.BFD, "Tunnel SLA Class Performance"),
        SITE_TO_SITE_PERFORMANCE_DASHBOARD(7, ReportCategory.BFD, "Site to Site Performance Dashboard"),
        SLA_CLASS_PERFORMANCE_DASHBOARD(8, ReportCategory.BFD, "SLA Class Performance Dashboard"),
        SERVICE_PROVIDER_PERFORMANCE_DASHBOARD(9, ReportCategory.BFD, "Service Provider Performance Dashboard"),
        CLOUD_ONRAMP_SITE_PERFORMANCE(11, ReportCategory.CLOUD_ONRAMP, "Cloud onRamp for SaaS Performance by Site"),
        CLOUD_ONRAMP_SITE_PERFORMANCE_DETAIL(15, ReportCategory.CLOUD_ONRAMP, "Cloud onRamp for SaaS Performance Details by Site"),
        CLOUD_ONRAMP_PERFORMANCE_TIME_SERIES(16, ReportCategory.CLOUD_ONRAMP, "Cloud onRamp for SaaS Performance Time Series"),
        SITE_TO_SITE_PERFORMANCE_OVER_TIME(17, ReportCategory.BFD, "Site to Site Performance Over Time"),
        ;

        private final int reportId;
        private final ReportCategory category;
        private final String name;
        /**
         * Dashboard reports that still resolve by id but are left out of VIEWABLE_REPORTS. This
         * field must stay declared above the static block: enum statics are initialised in text
         * order after the constants, and the block reads this set while building the maps.
         * Declared below it, the set would still be null there.
         */
        private static final Set<ReportType> HIDDEN_REPORTS =
                Collections.unmodifiableSet(EnumSet.of(ReportType.SITE_TO_SITE_PERFORMANCE_DASHBOARD,
                        ReportType.SLA_CLASS_PERFORMANCE_DASHBOARD,
                        ReportType.SERVICE_PROVIDER_PERFORMANCE_DASHBOARD));

        /**
         * Private to the enum but reachable from the enclosing factory, which uses it in
         * getReportType so that hidden reports resolve too.
         */
        private static final Map<Integer, ReportType> ALL_REPORTS;
        /**
         * Subset of ALL_REPORTS without the hidden dashboards; getAllReportResources lists these.
         */
        public static final Map<Integer, ReportType> VIEWABLE_REPORTS;

        static {
            ImmutableMapBuilder<Integer, ReportType> allReportMapBuilder = new ImmutableMapBuilder<>();
            ImmutableMapBuilder<Integer, ReportType> viewableReportMapBuilder = new ImmutableMapBuilder<>();
            for (ReportType reportType : values()) {
                // A repeated id makes this static block throw, which surfaces as
                // ExceptionInInitializerError on first use of ReportType. Duplicate ids therefore
                // fail at once, rather than one report silently replacing another in the maps.
                if (allReportMapBuilder.containsKey(reportType.getReportId()) ||
                        viewableReportMapBuilder.containsKey(reportType.getReportId())) {
                    throw new IllegalArgumentException("Duplicate reportIds are not allowed and were found.");
                }
                allReportMapBuilder.put(reportType.getReportId(), reportType);
                if (!HIDDEN_REPORTS.contains(reportType)) {
                    viewableReportMapBuilder.put(reportType.getReportId(), reportType);
                }
            }
            ALL_REPORTS = allReportMapBuilder.freeze();
            VIEWABLE_REPORTS = viewableReportMapBuilder.freeze();
        }

        /**
         * The name must be non-null; getName returns it as the report's readable title.
         */
        ReportType(int reportId, ReportCategory category, String name) {
            ValidationUtils.checkNull(name);
            this.reportId = reportId;
            this.category = category;
            this.name = name;
        }

        public int getReportId() {
            return reportId;
        }

        public ReportCategory getCategory() {
            return category;
        }

        public String getName() {
            return name;
        }
    }
}
