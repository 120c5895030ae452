/*
 * Turns a numeric report id, given as a string, into either a runnable IPSLA report or a resource
 * that describes that report to clients. getReportTypeForId parses the id and looks up the
 * matching ReportType. getReport then builds a new report object of the matching class from the
 * injected services. getReportResource combines both steps: it takes the report's chart types and
 * required parameters, adds fixed defaults and per-type flags, and gets input options from the
 * options manager. getAllReportResources repeats this for every ReportType.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.resources.IpslaReportResource;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.ReportResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Responsible for generating the list of IPSLA Reports, as well as the specific special objects for each report based on its ID.
 */
public class IpslaReportFactory {

    /**
     * Group label shared by every ReportType constant.
     */
    private static final String IPSLA_GROUP_NAME = "IPSLA";

    /**
     * String keys that PARAMETER_MAP pairs with query parameter types.
     */
    public static final String DEVICE_SERIAL = "deviceSerial";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String TEST_ID = "testId";
    public static final String EXECUTION_TYPE = "executionType";
    public static final String IPSLA_TYPE = "ipslaType";
    public static final String IPSLA_STAT_AGGREGATION_TYPE = "ipslaStatAggregationType";
    public static final String IPSLA_SYSTEM_TEST = "ipslaSystemTest";
    public static final String FLEX_SEARCH = "flexSearch";

    /**
     * Maps each of the nine parameter types to its string key declared above, for example
     * START_DATE to "startTime" and IPSLA_SYSTEM_TEST_ID_PARAMETER to "ipslaSystemTest".
     */
    public static final Map<QueryParameterType<?>, String> PARAMETER_MAP = CollectionUtils.toImmutableMap(
        new ImmutablePair<>(QueryParameterType.START_DATE, START_TIME),
        new ImmutablePair<>(QueryParameterType.END_DATE, END_TIME),
        new ImmutablePair<>(QueryParameterType.DEVICE_SERIAL, DEVICE_SERIAL),
        new ImmutablePair<>(QueryParameterType.IPSLA_TEST_ID_PARAMETER, TEST_ID),
        new ImmutablePair<>(QueryParameterType.EXECUTION_TYPE, EXECUTION_TYPE),
        new ImmutablePair<>(QueryParameterType.IPSLA_TYPE_PARAMETER, IPSLA_TYPE),
        new ImmutablePair<>(QueryParameterType.IPSLA_STAT_AGGREGATION_TYPE_PARAMETER, IPSLA_STAT_AGGREGATION_TYPE),
        new ImmutablePair<>(QueryParameterType.IPSLA_SYSTEM_TEST_ID_PARAMETER, IPSLA_SYSTEM_TEST),
        new ImmutablePair<>(QueryParameterType.FLEX_SEARCH, FLEX_SEARCH)
    );

    private final IpslaReportService ipslaReportService;
    private final QueryParameterInputOptionsManager queryParameterInputOptionsManager;
    private final IpSlaSystemTestService ipSlaSystemTestService;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final FlexSearchStringDeviceResolver deviceResolver;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;

    public IpslaReportFactory(IpslaReportService ipslaReportService,
                              QueryParameterInputOptionsManager queryParameterInputOptionsManager,
                              IpSlaSystemTestService ipslaSystemTestService,
                              UserDefinedEntityProperties userDefinedEntityProperties,
                              FlexSearchStringDeviceResolver deviceResolver,
                              SdfConfigManager configManager,
                              HierarchyMonitorModel monitorModel) {
        // Each dependency is checked before it is stored; the options manager is used for
        // resources and the rest are passed to the reports that getReport builds.
        ValidationUtils.checkNull(ipslaReportService);
        ValidationUtils.checkNull(queryParameterInputOptionsManager);
        ValidationUtils.checkNull(ipslaSystemTestService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceResolver);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);

        this.ipslaReportService = ipslaReportService;
        this.queryParameterInputOptionsManager = queryParameterInputOptionsManager;
        this.ipSlaSystemTestService = ipslaSystemTestService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.deviceResolver = deviceResolver;
        this.configManager = configManager;
        this.monitorModel = monitorModel;
    }

    /**
     * Creates an Ipsla Report Resource, or returns null if the ID does not match a report.
     */
    public ReportResource getReportResource(String reportId) {
        // reportId is parsed here and again inside getReport, so an unknown or non-numeric id
        // leaves both results null.
        ReportType reportType = getReportTypeForId(reportId);
        BaseIpslaRestReport<?> restReport = getReport(reportId);

        // An unknown id returns null rather than throwing; for example "9" or "abc" both end here.
        if (reportType == null || restReport == null) {
            return null;
        }

        // The first supported chart type becomes the default, so each report must list at least
        // one type, or get(0) throws; for the overall system health report this is AGGREGATION.
        ChartType defaultChartType = restReport.getSupportedChartTypes().get(0);
        ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();
        // The execution-type choices offered are exactly the report's supported chart types.
        parameterOptionsContainer.putValues(QueryParameterType.EXECUTION_TYPE, restReport.getSupportedChartTypes());
        DefaultParameterValueContainer defaultParameterContainer = createDefaultParameterValueContainer(defaultChartType);
        // The three flags compare enum names, which matches comparing the constants:
        // allow-all-devices is true only for SINGLE_TYPE_HEALTH, allow-all-IPSLA-types only for
        // TEST_STATUS, and dynamic IPSLA types only for SINGLE_TEST_TIME_SERIES. Every other type
        // gets false for all three.
        boolean alloAllDevices = reportType.name().equals(ReportType.SINGLE_TYPE_HEALTH.name());
        boolean allowAllIpslaTypes = reportType.name().equals(ReportType.TEST_STATUS.name());
        boolean isDynamicIpslaTypes = reportType.name().equals(ReportType.SINGLE_TEST_TIME_SERIES.name());

        // The resource id is the numeric report id as a string, for example "4" for
        // OVERALL_SYSTEM_HEALTH, and its name is the enum constant's name.
        IpslaReportResource resource = new IpslaReportResource(String.valueOf(reportType.getReportId()),reportType.name(),
                                                               reportType.getDisplayName(),
                                                               reportType.getGroup(), defaultChartType,
                                                               restReport.getSupportedChartTypes(),
                                                               restReport.getRequiredParameterTypes(),
                                                               defaultParameterContainer,
                                                               parameterOptionsContainer,
                                                               alloAllDevices,
                                                               allowAllIpslaTypes,
                                                               isDynamicIpslaTypes);
        // Options are computed from the finished resource, so the resource must be built first;
        // defaults are then created for the resource's required parameters from the container
        // built above.
        Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterInputOptionsManager.getOptions(resource);
        Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = queryParameterInputOptionsManager.createDefaultInputValues(resource.getRequiredParameters(), defaultParameterContainer, false);
        resource.setParameterInputDefaultsAndOptions(defaultInputValues, options);

        return resource;
    }

    /**
     * @return a new DefaultParameterValueContainer with default values for execution type, device serial, system test and stat aggregation type filled in.
     */
    private DefaultParameterValueContainer createDefaultParameterValueContainer(ChartType defaultChartType) {
        // Every report type gets the same defaults, whether or not it requires these parameters;
        // only the chart default comes from the caller.
        DefaultParameterValueContainer defaultParameterContainer = new DefaultParameterValueContainer();
        defaultParameterContainer.putValue(QueryParameterType.EXECUTION_TYPE, defaultChartType);

        // The device and the system test default to their all-items values, and statistic
        // aggregation defaults to "Latest".
        defaultParameterContainer.putValue(QueryParameterType.DEVICE_SERIAL, ReportingConstants.ALL_DEVICES_SERIAL);
        defaultParameterContainer.putValue(QueryParameterType.IPSLA_SYSTEM_TEST_ID_PARAMETER, "All System Tests");
        defaultParameterContainer.putValue(QueryParameterType.IPSLA_STAT_AGGREGATION_TYPE_PARAMETER, "Latest");

        return defaultParameterContainer;
    }

    /**
     * Builds one resource per ReportType, in declaration order, by passing each numeric id back
     * through getReportResource. Each of the five constants has a case in getReport, so the list
     * has five entries and none of them is null.
     */
    public List<ReportResource> getAllReportResources() {
        List<ReportResource> allReportResources = new ArrayList<>();
        for (ReportType reportType : ReportType.values()) {
            allReportResources.add(getReportResource(String.valueOf(reportType.getReportId())));
        }
        return allReportResources;
    }

    /**
     * Creates the correct {@link BaseIpslaRestReport} given the String representation of a {@link ReportType}'s ID
     *
     * @param reportId the ID of the ReportType useful to lookup a ReportType
     */
    public BaseIpslaRestReport<? extends IpslaReportResult> getReport(String reportId) {
        ReportType reportType = getReportTypeForId(reportId);
        // A null, non-numeric or unmatched id returns null before the switch is reached.
        if (reportType == null) return null;
        // Each call returns a new report built with only the dependencies it takes; for example,
        // "4" yields an IpslaOverallSystemHealthRestReport holding the system test service and the
        // device resolver.
        switch (reportType) {
            case SINGLE_TEST_TIME_SERIES:
                return new IpslaSingleTestTimeSeriesRestReport(ipslaReportService, userDefinedEntityProperties);
            case OVERALL_HEALTH:
                return new IpslaOverallHealthRestReport(ipslaReportService, deviceResolver, userDefinedEntityProperties);
            case SINGLE_TYPE_HEALTH:
                return new IpslaSingleTypeHealthRestReport(ipslaReportService, userDefinedEntityProperties);
            case OVERALL_SYSTEM_HEALTH:
                return new IpslaOverallSystemHealthRestReport(ipslaReportService, ipSlaSystemTestService, deviceResolver, userDefinedEntityProperties);
            case TEST_STATUS:
                return new IpslaTestStatusRestReport(ipslaReportService, deviceResolver, userDefinedEntityProperties, configManager, monitorModel);
            default:
                // Reached only if a ReportType constant is added without a matching case here.
                throw new IllegalArgumentException("Unhandled report type encountered " + reportType.name());
        }
    }

    /**
     * Converts the String representation of a report ID back into a ReportType; null if it is missing or not a number.
     */
    private static ReportType getReportTypeForId(String reportId) {
        int reportIdInt;
        try {
            // Only plain decimal integers parse; " 4" with a space or "4.0" throws
            // NumberFormatException and yields null, and a null id is caught as well.
            reportIdInt = Integer.parseInt(reportId);
        } catch (NumberFormatException | NullPointerException ignored) {
            return null;
        }

        // A number that parses but matches no constant, such as 7, also gives null.
        return ReportType.getReportTypeForId(reportIdInt);
    }

    /**
     * Each constant carries a numeric id that serves as the report's public id, a display name,
     * and the IPSLA group.
     */
    public enum ReportType {

        SINGLE_TEST_TIME_SERIES(1, "Single Test Time Series", IPSLA_GROUP_NAME),
        OVERALL_HEALTH(2, "Overall Health", IPSLA_GROUP_NAME),
        SINGLE_TYPE_HEALTH(3, "Single Type Health", IPSLA_GROUP_NAME),
        OVERALL_SYSTEM_HEALTH(4, "Overall System Health", IPSLA_GROUP_NAME),
        TEST_STATUS(5, "Test Status", IPSLA_GROUP_NAME);

        /**
         * Ids must be distinct so that the lookup map sends each id to exactly one type.
         */
        private final int reportId;
        private final String displayName;
        private final String group;

        ReportType(final int reportId, final String name, final String group) {
            ValidationUtils.checkAllNull(reportId, name, group);

            this.reportId = reportId;
            this.displayName = name;
            this.group = group;
        }

        public int getReportId() {
            return reportId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getGroup() {
            return group;
        }

        /**
         * Filled once by the static block below; every lookup by id goes through it.
         */
        private static final Map<Integer, ReportType> REPORT_ID_TO_TYPE_MAP;

        static {
            // Enum constants are created before the enum's other static members, so values()
            // already holds all five constants here; the constructor runs earlier and cannot use
            // this map.
            ReportType[] allReportTypes = ReportType.values();
            ImmutableMapBuilder<Integer, ReportType> mapBuilder = new ImmutableMapBuilder<>();
            for (ReportType reportType : allReportTypes) {
                mapBuilder.put(reportType.getReportId(), reportType);
            }
            REPORT_ID_TO_TYPE_MAP = mapBuilder.freeze();
        }

        public static ReportType getReportTypeForId(final int id) {
            // The int is boxed to an Integer key, and an id with no matching constant returns
            // null.
            return REPORT_ID_TO_TYPE_MAP.get(id);
        }

    }

}
