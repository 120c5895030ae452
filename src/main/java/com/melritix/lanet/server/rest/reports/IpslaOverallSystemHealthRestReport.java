/*
 * Runs the overall system-health IPSLA report for one named system test over a time window,
 * narrowed by a flex-search expression. execute reads the start date, end date, system test name
 * and flex search from the query parameters. It turns the test name into a UUID through the system
 * test service's name map and hands a configured IpslaSystemHealthReport to the inherited execute.
 * parseResults then turns the returned items into aggregation resources limited to
 * source-to-destination metrics. The static parameter set, validators and single chart type tell
 * callers what the report accepts.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricDirection;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricType;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IpslaOverallSystemHealthRestReport extends BaseIpslaRestReport<IpslaOverallHealthResult> {

    /**
     * Only source-to-destination metrics are shown; metrics of any other direction are left out of
     * the summary rows.
     */
    private static final List<IpslaMetricType> DISPLAYED_METRICS = Arrays.stream(IpslaMetricType.values())
        .filter(metric -> metric.getDirection() == IpslaMetricDirection.SOURCE_TO_DEST)
        .collect(ImmutableCollectors.toImmutableList());

    /**
     * Holds the same source-to-destination metrics as DISPLAYED_METRICS, but as a set, and is
     * passed on as the metrics whose minimum and maximum are shown.
     */
    private static final Set<IpslaMetricType> minMaxMetricsToDisplay = Arrays.stream(IpslaMetricType.values())
        .filter(metric -> metric.getDirection() == IpslaMetricDirection.SOURCE_TO_DEST)
        .collect(ImmutableCollectors.toImmutableSet());

    /**
     * AGGREGATION is the only chart type; the factory takes the first entry of this list as the
     * report's default chart.
     */
    private static final List<ChartType> SUPPORTED_CHARTS = CollectionUtils.toImmutableList(ChartType.AGGREGATION);

    /**
     * All five parameters are required; execute reads four of them by type, while EXECUTION_TYPE
     * is not read here and is handled by the validator built with SUPPORTED_CHARTS.
     */
    private static final Set<QueryParameterType<?>> REQUIRED_PARAM_TYPES = CollectionUtils.toImmutableSet(QueryParameterType.START_DATE,
                                                                                          QueryParameterType.END_DATE,
                                                                                          QueryParameterType.EXECUTION_TYPE,
                                                                                          QueryParameterType.IPSLA_SYSTEM_TEST_ID_PARAMETER,
                                                                                          QueryParameterType.FLEX_SEARCH
    );
    /**
     * SUPPORTED_CHARTS is declared above, so it is already set when the ExecutionTypeValidator is
     * built during static initialization; moving it below this line would pass null to the
     * validator.
     */
    private static final List<ParameterValidator> REQUIRED_VALIDATORS = CollectionUtils.toImmutableList(
        new TimeRangeValidator(),
        new ExecutionTypeValidator(SUPPORTED_CHARTS),
        new FlexSearchEntityExpressionOnlyValidator()
    );

    private final IpSlaSystemTestService ipSlaSystemTestService;
    private final FlexSearchStringDeviceResolver deviceResolver;

    public IpslaOverallSystemHealthRestReport(IpslaReportService ipslaReportService,
                                              IpSlaSystemTestService ipSlaSystemTestService,
                                              FlexSearchStringDeviceResolver deviceResolver,
                                              UserDefinedEntityProperties userDefinedEntityProperties) {
        super(ipslaReportService, IpslaOverallHealthResult.class, userDefinedEntityProperties);

        ValidationUtils.checkAllNull(ipSlaSystemTestService, deviceResolver);
        this.ipSlaSystemTestService = ipSlaSystemTestService;
        this.deviceResolver = deviceResolver;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return REQUIRED_VALIDATORS;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return REQUIRED_PARAM_TYPES;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return SUPPORTED_CHARTS;
    }

    @Override
    protected IpslaOverallHealthResult execute() {
        Date startTime = getValue(QueryParameterType.START_DATE);
        Date endTime = getValue(QueryParameterType.END_DATE);
        // Despite the parameter's name, this value is matched as a test name against the keys of
        // the service's name map.
        String testName = getValue(QueryParameterType.IPSLA_SYSTEM_TEST_ID_PARAMETER);
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        // systemTestId is null when no test has exactly this name, and it is passed on to the
        // report as is.
        UUID systemTestId = getSystemTestId(testName);
        IpslaSystemHealthReport ipslaSystemHealthReport = new IpslaSystemHealthReport(systemTestId, startTime, endTime);
        // The resolver and the flex-search string are set on the report before the inherited
        // execute runs it.
        ipslaSystemHealthReport.setDeviceResolver(deviceResolver);
        ipslaSystemHealthReport.setFlexSearch(flexSearch);

        return execute(ipslaSystemHealthReport);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(IpslaOverallHealthResult results) {
        ValidationUtils.checkNull(results);
        // Each result item becomes summary rows for DISPLAYED_METRICS, with min and max values
        // shown for the metrics in minMaxMetricsToDisplay.
        return parseToSummaryDataResults(results.getItems(), DISPLAYED_METRICS, minMaxMetricsToDisplay);
    }

    /**
     * Finds the UUID for a test name by scanning every entry of the service's name-to-id map with
     * exact, case-sensitive string equality. Map keys are unique, so at most one entry can match,
     * and the result is null when none does. For example, with a map of {"Core": u1, "Edge": u2},
     * "Edge" yields u2, but "edge" yields null.
     */
    private UUID getSystemTestId(String systemName) {
        ValidationUtils.checkNull(systemName);

        UUID systemTestId = null;
        Map<String, UUID> map = ipSlaSystemTestService.getTestNameMap();
        for (Map.Entry<String, UUID> entry : map.entrySet()) {
            if (systemName.equals(entry.getKey())) {
                systemTestId = entry.getValue();
            }
        }

        return systemTestId;
    }

}
