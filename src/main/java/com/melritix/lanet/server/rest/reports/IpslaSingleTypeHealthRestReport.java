/*
 * Serves a REST report of aggregated IPSLA health for one test type over a date range. execute
 * reads the dates, device serial and test type from the query parameters and turns the
 * ALL_DEVICES_SERIAL marker into a null serial. It then passes an IpslaSingleTypeHealthReport to
 * the inherited execute(report), which yields an IpslaAggregateHealthResult. parseResults reads
 * the type parameter again to choose the metrics for the summary table and the min/max set, then
 * hands every result item to the inherited parseToSummaryDataResults. Unlike the single-test time
 * series report, it builds no chart series, only summary resources.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricDirection;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricType;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.collection.CollectionUtils.toImmutableSet;
import static com.melritix.commons.collection.ImmutableCollectors.toImmutableList;
import static com.melritix.commons.collection.ImmutableCollectors.toImmutableSet;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.DEVICE_SERIAL;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.END_DATE;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.IPSLA_TYPE_PARAMETER;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.START_DATE;

/**
 * Single IPSLA test type health report
 */
public class IpslaSingleTypeHealthRestReport extends BaseIpslaRestReport<IpslaAggregateHealthResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only the aggregation chart is offered. This list also feeds ExecutionTypeValidator, so it
     * must stay declared before REQUIRED_VALIDATORS.
     */
    private static final List<ChartType> SUPPORTED_CHARTS = toImmutableList(
            ChartType.AGGREGATION
    );

    /**
     * Unlike the time series report, no test id is required; execute reads each entry except
     * EXECUTION_TYPE.
     */
    private static final Set<QueryParameterType<?>> REQUIRED_PARAM_TYPES = toImmutableSet(
            QueryParameterType.EXECUTION_TYPE,
            QueryParameterType.START_DATE,
            QueryParameterType.END_DATE,
            QueryParameterType.DEVICE_SERIAL,
            QueryParameterType.IPSLA_TYPE_PARAMETER
    );

    private static final List<ParameterValidator> REQUIRED_VALIDATORS = toImmutableList(
            new TimeRangeValidator(),
            new ExecutionTypeValidator(SUPPORTED_CHARTS)
    );

    public IpslaSingleTypeHealthRestReport(IpslaReportService ipslaReportService,
                                           UserDefinedEntityProperties userDefinedEntityProperties) {
        super(ipslaReportService, IpslaAggregateHealthResult.class, userDefinedEntityProperties);
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return SUPPORTED_CHARTS;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return REQUIRED_PARAM_TYPES;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return REQUIRED_VALIDATORS;
    }

    @Override
    protected IpslaAggregateHealthResult execute() {
        Date startTime = getValue(START_DATE);
        Date endTime = getValue(END_DATE);
        DeviceSerial deviceSerial = getValue(DEVICE_SERIAL);
        // A serial whose string is ALL_DEVICES_SERIAL reaches the report request as null; any
        // other serial is passed through unchanged.
        if (deviceSerial.getSerialString().equals("ALL_DEVICES_SERIAL")) {
            deviceSerial = null;
        }
        IpSla.Type type = getValue(IPSLA_TYPE_PARAMETER).getType();
        IpslaSingleTypeHealthReport report = new IpslaSingleTypeHealthReport(
                deviceSerial,
                type,
                startTime,
                endTime
        );

        return execute(report);
    }

    /**
     * The type comes from the request parameter rather than from the result items, so this depends
     * on the same parameters as execute. The item list is not checked here, and all items are
     * passed on, not just the first.
     */
    @Override
    protected List<AggregationResultsResource> parseResults(IpslaAggregateHealthResult results) {
        checkNull(results);

        IpSla.Type type = getValue(IPSLA_TYPE_PARAMETER).getType();
        List<IpslaMetricType> displayMetric;
        Set<IpslaMetricType> minMaxMetricToDisplay = new HashSet<>();

        // Follows the same per-type metric choice as the time series report's table data, with
        // BASIC, VOIP and UNKNOWN also mapped to latency only.
        switch (type) {
            case VIDEO:
                displayMetric = Arrays.stream(IpslaMetricType.values())
                        .filter(metric -> metric.getDirection() == IpslaMetricDirection.SOURCE_TO_DEST)
                        .collect(toImmutableList());
                // Replaces the initial HashSet with an immutable set of the SOURCE_TO_DEST
                // metrics; nothing is added to it afterwards.
                minMaxMetricToDisplay = Arrays.stream(IpslaMetricType.values())
                        .filter(metric -> metric.getDirection() == IpslaMetricDirection.SOURCE_TO_DEST)
                        .collect(toImmutableSet());
                break;
            case JITTER:
                displayMetric = toImmutableList(IpslaMetricType.values());
                minMaxMetricToDisplay.add(IpslaMetricType.MOS_SERIES_NAME);
                break;

            // Five metrics go to the table, and the min/max set stays empty.
            case ICMP_JITTER:
                displayMetric = toImmutableList(
                        IpslaMetricType.LATENCY_SDT_SERIES_NAME,
                        IpslaMetricType.LATENCY_DST_SERIES_NAME,
                        IpslaMetricType.JITTER_SDT_SERIES_NAME,
                        IpslaMetricType.JITTER_DST_SERIES_NAME,
                        IpslaMetricType.LOSS_SERIES_NAME);
                break;

            // These types, UNKNOWN included, show only LATENCY_SDT_SERIES_NAME in both the table
            // and the min/max set.
            case HTTP:
            case FTP:
            case UDP_ECHO:
            case DNS:
            case ECHO:
            case BASIC:
            case VOIP:
            case DHCP:
            case PATH_JITTER:
            case PATH_ECHO:
            case UNKNOWN:
                displayMetric = toImmutableList(IpslaMetricType.LATENCY_SDT_SERIES_NAME);
                minMaxMetricToDisplay.add(IpslaMetricType.LATENCY_SDT_SERIES_NAME);
                break;

            // A type outside the listed cases is logged at error level and rejected with
            // IllegalArgumentException, whereas the time series report throws RuntimeException in
            // this situation.
            default:
                String message = "Unhandled IPSLA test type " + type + ".  Defaulting to latency series only for charts";
                LOGGER.error(message);
                throw new IllegalArgumentException(message);
        }
        return parseToSummaryDataResults(results.getItems(), displayMetric, minMaxMetricToDisplay);
    }
}
