/*
 * Resolves report ids, received as numeric strings, to a ReportType, then to a runnable RestReport
 * and a TestReportResource that describes it. getReport checks MAPPED_ANALYTICS_REPORTS first and
 * delegates those types to AnalyticsReportFactory, while it builds the two test reports itself.
 * getReportResource combines a report's chart types and required parameters with fixed defaults
 * and option lists. It then lets QueryParameterInputOptionsManager derive the input options and
 * default input values. getAllReportResources lists every ReportType, but only when the license
 * reports the developer edition. PARAMETER_MAP publishes the request key for each query parameter
 * type.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.analytics.AnalyticsFlexSearchExpressionAdapter;
import com.melritix.lanet.server.rest.flow.AnalyticsReportFactory;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.resources.TestReportResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TestingReportFactory {

    /**
     * Request keys, which PARAMETER_MAP below pairs with their query parameter types.
     */
    public static final String START_DATE = "startTime";
    public static final String END_DATE = "endTime";
    public static final String EXECUTION_TYPE = "executionType";
    public static final String DEVICE_SERIAL = "deviceSerial";
    public static final String DEVICE_INTERFACE = "interface";
    public static final String FLEX_SEARCH = "flexSearch";
    public static final String DIRECTION = "direction";
    public static final String SORT_BY = "sortBy";
    public static final String EXECUTION_DELAY = "executionDelaySeconds";
    public static final String ROW_COUNT = "rowCount";
    public static final String CANCELLATION_DELAY = "cancellationDelaySeconds";

    /**
     * maps from querying parameter to request key
     */
    public static final Map<QueryParameterType<?>, String> PARAMETER_MAP;

    static {
        // FLOW_DIRECTION and INTERFACE_DIRECTION both map to the "direction" key. One request key
        // can therefore stand for more than one parameter type, and the map cannot simply be
        // inverted.
        ImmutableMapBuilder<QueryParameterType<?>, String> builder = new ImmutableMapBuilder<>();
        //Required global report parameters:
        builder.put(QueryParameterType.START_DATE, START_DATE);
        builder.put(QueryParameterType.END_DATE, END_DATE);
        builder.put(QueryParameterType.EXECUTION_TYPE, EXECUTION_TYPE);
        //Resource parameters:
        builder.put(QueryParameterType.DEVICE_SERIAL, DEVICE_SERIAL);
        builder.put(QueryParameterType.DEVICE_INTERFACE, DEVICE_INTERFACE);
        builder.put(QueryParameterType.FLOW_DIRECTION, DIRECTION);
        builder.put(QueryParameterType.INTERFACE_DIRECTION, DIRECTION);
        builder.put(QueryParameterType.FLEX_SEARCH, FLEX_SEARCH);
        builder.put(QueryParameterType.TOTAL_DATA_SORT_BY, SORT_BY);

        //Test parameters:
        builder.put(QueryParameterType.TEST_EXECUTION_DELAY_PARAMETER, EXECUTION_DELAY);
        builder.put(QueryParameterType.TEST_ROW_COUNT_PARAMETER, ROW_COUNT);
        builder.put(QueryParameterType.TEST_CANCELLATION_DELAY_PARAMETER, CANCELLATION_DELAY);

        PARAMETER_MAP = builder.freeze();
    }

    /**
     * Twelve of the fourteen ReportType constants are served by AnalyticsReportFactory through
     * this map. The other two, SCALING_TEST_REPORT and THRESHOLD_TEST_REPORT, are built in
     * getReport. Membership here also gives a type the "Analytics" group in getReportResource.
     */
    private static final Map<ReportType, AnalyticsReportFactory.ReportType> MAPPED_ANALYTICS_REPORTS = CollectionUtils.toImmutableMap(
            new ImmutablePair<>(ReportType.ANALYTICS_TOP_ANALYSIS_REPORT, AnalyticsReportFactory.ReportType.TOP_ANALYSIS_BASIC),
            new ImmutablePair<>(ReportType.ANALYTICS_TOP_ANALYSIS_AVC_REPORT, AnalyticsReportFactory.ReportType.TOP_ANALYSIS_AVC),
            new ImmutablePair<>(ReportType.ANALYTICS_TOP_ANALYSIS_MEDIANET_REPORT, AnalyticsReportFactory.ReportType.TOP_ANALYSIS_MEDIANET),
            new ImmutablePair<>(ReportType.ANALYTICS_TOP_CONVERSATIONS_REPORT, AnalyticsReportFactory.ReportType.TOP_CONVERSATIONS),
            new ImmutablePair<>(ReportType.ANALYTICS_APPLICATIONS_REPORT, AnalyticsReportFactory.ReportType.APPLICATIONS),
            new ImmutablePair<>(ReportType.ANALYTICS_APPLICATION_VOLUME_THRESHOLD_REPORT, AnalyticsReportFactory.ReportType.APPLICATION_BANDWIDTH_ANOMALIES),
            new ImmutablePair<>(ReportType.INSIGHTS_BY_DEVICE, AnalyticsReportFactory.ReportType.ANOMALIES_BY_DEVICE),
            new ImmutablePair<>(ReportType.INSIGHTS_BY_SITE, AnalyticsReportFactory.ReportType.ANOMALIES_BY_SITE),
            new ImmutablePair<>(ReportType.INSIGHTS_BY_APPLICATION, AnalyticsReportFactory.ReportType.ANOMALIES_BY_APPLICATION),
            new ImmutablePair<>(ReportType.INSIGHTS_BY_SITE_AND_APPLICATION, AnalyticsReportFactory.ReportType.LATEST_INSIGHTS),
            new ImmutablePair<>(ReportType.NETWORK_DELAY_ANOMALIES, AnalyticsReportFactory.ReportType.NETWORK_DELAY_ANOMALIES),
            new ImmutablePair<>(ReportType.SNMP_BANDWIDTH_ANOMALIES, AnalyticsReportFactory.ReportType.SNMP_BANDWIDTH_ANOMALIES));

    private final LicensePropertiesService licensePropertiesService;
    private final QueryParameterInputOptionsManager queryParameterInputOptionsManager;
    private final AnalyticsReportFactory analyticsReportFactory;
    private final AnalyticsFlexSearchExpressionAdapter expressionAdapter;

    public TestingReportFactory(LicensePropertiesService licensePropertiesService,
                                QueryParameterInputOptionsManager queryParameterInputOptionsManager,
                                AnalyticsReportFactory analyticsReportFactory,
                                AnalyticsFlexSearchExpressionAdapter expressionAdapter) {
        // licensePropertiesService, the options manager and analyticsReportFactory are passed to
        // checkNull before being stored, but expressionAdapter is stored without that call.
        ValidationUtils.checkNull(licensePropertiesService);
        ValidationUtils.checkNull(queryParameterInputOptionsManager);
        ValidationUtils.checkNull(analyticsReportFactory);
        this.licensePropertiesService = licensePropertiesService;
        this.queryParameterInputOptionsManager = queryParameterInputOptionsManager;
        this.analyticsReportFactory = analyticsReportFactory;
        this.expressionAdapter = expressionAdapter;
    }

    /**
     * Returns null when the id is not numeric or matches no ReportType. The id is resolved twice:
     * once here and again inside getReport.
     */
    public ReportResource getReportResource(String reportId) {
        ValidationUtils.checkNull(reportId);

        ReportType reportType = getReportType(reportId);
        RestReport report = getReport(reportId);

        if (reportType != null && report != null) {
            // The first supported chart type becomes the default; TestThresholdReport lists only
            // TIME_SERIES, so its resource defaults to that.
            ChartType chartType = report.getSupportedChartTypes().get(0);
            // The defaults depend on the chart type because it is stored as the EXECUTION_TYPE
            // default.
            DefaultParameterValueContainer defaults = createQueryParameterDefaults(chartType);
            // Types backed by the analytics factory are grouped as "Analytics", while the two test
            // reports get an empty group.
            String group = MAPPED_ANALYTICS_REPORTS.containsKey(reportType) ? "Analytics" : "";

            TestReportResource reportResource = new TestReportResource(
                    String.valueOf(reportType.getReportId()),
                    reportType.name(),
                    reportType.getName(),
                    group,
                    chartType,
                    report.getSupportedChartTypes(),
                    report.getRequiredParameterTypes(),
                    defaults,
                    getOptions());

            // Options and default inputs are derived from the finished resource and the same
            // defaults container, then written back onto the resource, so the resource must be
            // fully built first.
            Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterInputOptionsManager.getOptions(reportResource);
            Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = queryParameterInputOptionsManager.createDefaultInputValues(reportResource.getRequiredParameters(), defaults, false);
            reportResource.setParameterInputDefaultsAndOptions(defaultInputValues, options);
            return reportResource;

        }
        return null;
    }

    /**
     * Builds fixed option lists: one site choice, five sort orders and three flow directions, with
     * a new container on every call.
     */
    private ParameterOptionsContainer getOptions() {
        ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();
        parameterOptionsContainer.putValue(QueryParameterType.SITE, "All Sites (All Devices)");
        parameterOptionsContainer.putValues(QueryParameterType.TOTAL_DATA_SORT_BY, Arrays.asList(TotalDataSortBy.BIT_RATE, TotalDataSortBy.BYTE, TotalDataSortBy.PACKET_RATE, TotalDataSortBy.PACKET, TotalDataSortBy.FLOW));
        parameterOptionsContainer.putValues(QueryParameterType.FLOW_DIRECTION, Arrays.asList("Inbound", "Outbound", "Inbound and Outbound Combined"));

        return parameterOptionsContainer;
    }

    /**
     * used to get all reports; only available in the developer edition
     */
    public List<ReportResource> getAllReportResources() {
        // The list stays empty outside the developer edition.
        List<ReportResource> alertReportResources = new ArrayList<>();
        if (licensePropertiesService.getLicenseFeatures().isDeveloperEdition()) {
            // Each id is turned back into a string and then resolved again by getReportResource.
            for (ReportType reportType : TestingReportFactory.ReportType.ALL_REPORTS.values()) {
                alertReportResources.add(getReportResource(String.valueOf(reportType.reportId)));
            }
        }
        return alertReportResources;
    }

    /**
     * Returns null for a non-numeric or unknown id. Analytics types come from
     * analyticsReportFactory, while the test reports are created anew on every call.
     */
    public RestReport getReport(String id) {
        ValidationUtils.checkNull(id);
        ReportType reportType = getReportType(id);
        if (reportType != null) {

            AnalyticsReportFactory.ReportType analyticsReportType = MAPPED_ANALYTICS_REPORTS.get(reportType);
            if (analyticsReportType != null) {
                return analyticsReportFactory.getReport(analyticsReportType);
            }

            switch (reportType) {
                case SCALING_TEST_REPORT:
                    return new TestDataReport();
                case THRESHOLD_TEST_REPORT:
                    return new TestThresholdReport();
                default:
                    // Reached only by a ReportType that is neither in MAPPED_ANALYTICS_REPORTS nor
                    // listed in this switch. Every current constant is covered, so any new
                    // constant needs an entry in one or the other.
                    throw new IllegalArgumentException("Unsupported report type " + reportType);
            }
        }
        return null;
    }

    /**
     * Parses the id as a decimal int: "3" gives THRESHOLD_TEST_REPORT, "abc" gives null through
     * the caught NumberFormatException, and an unknown number such as "99" finds no entry.
     */
    private static ReportType getReportType(String reportId) {
        ValidationUtils.checkNull(reportId);
        try {
            int reportIdInt = Integer.parseInt(reportId);
            return ReportType.ALL_REPORTS.get(reportIdInt);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Sets the defaults for each resource: the execution type equal to the given chart type, sort
     * by bytes and outbound direction. For the test parameters, it sets no execution or
     * cancellation delay and a row count of 1000.
     */
    private static DefaultParameterValueContainer createQueryParameterDefaults(ChartType chartType) {
        DefaultParameterValueContainer container = new DefaultParameterValueContainer();

        container.putValue(QueryParameterType.EXECUTION_TYPE, chartType);
        container.putValue(QueryParameterType.TOTAL_DATA_SORT_BY, TotalDataSortBy.BYTE);
        container.putValue(QueryParameterType.FLOW_DIRECTION, "Outbound");
        container.putValue(QueryParameterType.TEST_EXECUTION_DELAY_PARAMETER, 0);
        container.putValue(QueryParameterType.TEST_ROW_COUNT_PARAMETER, 1000);
        container.putValue(QueryParameterType.TEST_CANCELLATION_DELAY_PARAMETER, 0);

        return container;
    }

    /**
     * Each constant has a numeric id, which serves as the external report id, and a display name.
     * getReportResource sends name(), getName() and the id as separate values.
     */
    public enum ReportType {
        SCALING_TEST_REPORT(1, "Scaling Test Report"),
        ANALYTICS_TOP_CONVERSATIONS_REPORT(2, "Top Conversations (Analytics)"),
        THRESHOLD_TEST_REPORT(3, "Threshold Test Report"),
        ANALYTICS_TOP_ANALYSIS_REPORT(4, "Top Analysis - Basic (Analytics)"),
        ANALYTICS_APPLICATION_VOLUME_THRESHOLD_REPORT(5, "Application Thresholding (Analytics)"),
        ANALYTICS_APPLICATIONS_REPORT(6, "Application (Analytics)"),
        INSIGHTS_BY_DEVICE(7, "Insights by Device (Analytics)"),
        INSIGHTS_BY_SITE(8, "Insights by Site (Analytics)"),
        INSIGHTS_BY_APPLICATION(9, "Insights by Application (Analytics)"),
        ANALYTICS_TOP_ANALYSIS_AVC_REPORT(10, "Top Analysis - AVC (Analytics)"),
        ANALYTICS_TOP_ANALYSIS_MEDIANET_REPORT(11, "Top Analysis - Medianet (Analytics)"),
        INSIGHTS_BY_SITE_AND_APPLICATION(12, "Latest Insights (Analytics)"),
        NETWORK_DELAY_ANOMALIES(13, "Network Delay Anomalies (Analytics)"),
        SNMP_BANDWIDTH_ANOMALIES(14, "SNMP Bandwidth Anomalies (Analytics)");

        private final int reportId;
        private final String name;

        /**
         * Static fields of an enum are initialized after its constants, so values() inside initMap
         * already sees all fourteen.
         */
        public static final Map<Integer, ReportType> ALL_REPORTS = initMap();

        ReportType(int reportId, String name) {
            ValidationUtils.checkNull(name);
            this.reportId = reportId;
            this.name = name;
        }

        public int getReportId() {
            return reportId;
        }

        public String getName() {
            return name;
        }

        private static ImmutableMap<Integer, TestingReportFactory.ReportType> initMap() {
            ImmutableMapBuilder<Integer, TestingReportFactory.ReportType> reportMapBuilder = new ImmutableMapBuilder<>();
            for (TestingReportFactory.ReportType reportTypes : TestingReportFactory.ReportType.values()) {
                // Ids must be unique. A duplicate throws during class initialization, which
                // surfaces as ExceptionInInitializerError on the first use of ReportType.
                if (!reportMapBuilder.containsKey(reportTypes.getReportId())) {
                    reportMapBuilder.put(reportTypes.getReportId(), reportTypes);
                } else {
                    throw new IllegalArgumentException("Duplicate reportIds are not allowed and were found.");
                }
            }
            return reportMapBuilder.freeze();
        }
    }
}
