/*
 * Serves a REST report that charts the time series of one IPSLA test on one device over a date
 * range. execute reads the start and end dates, device serial, test id and test type from the
 * query parameters. It wraps them in an IpslaSingleTestTimeSeriesReport and hands that to the
 * inherited execute(report), which yields an IpslaTimeSeriesResult. parseResults takes the first
 * item of that result and, by its test type, turns groups of metric series into chart resources,
 * one call to createAggregationResultResourcesForSeries per value label. It then appends the
 * summary resources built by the inherited parseToSummaryDataResults.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricDirection;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricType;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTimeSeriesRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.DEVICE_SERIAL;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.END_DATE;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.IPSLA_TEST_ID_PARAMETER;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.IPSLA_TYPE_PARAMETER;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.START_DATE;

/**
 * Single IPSLA test time series report
 */
public class IpslaSingleTestTimeSeriesRestReport extends BaseIpslaRestReport<IpslaTimeSeriesResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only the time series chart is offered. ExecutionTypeValidator below also receives this list,
     * so it must stay declared before REQUIRED_VALIDATORS; a forward reference in a static
     * initializer does not compile.
     */
    private static final List<ChartType> SUPPORTED_CHARTS = toImmutableList(
            ChartType.TIME_SERIES
    );

    /**
     * execute reads each entry here except EXECUTION_TYPE through getValue.
     */
    private static final Set<QueryParameterType<?>> REQUIRED_PARAM_TYPES = toImmutableSet(
            QueryParameterType.EXECUTION_TYPE,
            QueryParameterType.START_DATE,
            QueryParameterType.END_DATE,
            QueryParameterType.DEVICE_SERIAL,
            QueryParameterType.IPSLA_TEST_ID_PARAMETER,
            QueryParameterType.IPSLA_TYPE_PARAMETER
    );

    private static final List<ParameterValidator> REQUIRED_VALIDATORS = toImmutableList(
            new TimeRangeValidator(),
            new ExecutionTypeValidator(SUPPORTED_CHARTS)
    );

    /**
     * Each label becomes the display name of the Value column in the chart resources for one
     * metric group, so groups that share the same recordset layout are told apart by this name.
     */
    private static final String LATENCY_Y_AXIS_LABEL = "Latency";
    private static final String JITTER_Y_AXIS_LABEL = "Jitter";
    private static final String LOSS_Y_AXIS_LABEL = "Loss";
    private static final String MOS_Y_AXIS_LABEL = "MOS";

    public IpslaSingleTestTimeSeriesRestReport(IpslaReportService ipslaReportService,
                                               UserDefinedEntityProperties userDefinedEntityProperties) {
        super(ipslaReportService, IpslaTimeSeriesResult.class, userDefinedEntityProperties);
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

    /**
     * Builds the report request from five query parameters and delegates to the inherited
     * execute(report). The type parameter is unwrapped with getType, so the request carries an
     * IpSla.Type rather than the parameter object.
     */
    @Override
    protected IpslaTimeSeriesResult execute() {
        Date startTime = getValue(START_DATE);
        Date endTime = getValue(END_DATE);
        DeviceSerial deviceSerial = getValue(DEVICE_SERIAL);
        String testId = getValue(IPSLA_TEST_ID_PARAMETER);
        IpSla.Type type = getValue(IPSLA_TYPE_PARAMETER).getType();
        IpslaSingleTestTimeSeriesReport report = new IpslaSingleTestTimeSeriesReport(
                deviceSerial,
                testId,
                type,
                startTime,
                endTime
        );
        return execute(report);
    }

    /**
     * Chart resources are added first and the summary resources last, so the returned list holds
     * the groups in the order each case adds them, followed by the table data. Only the first
     * result item is used, even if the result holds more.
     */
    @Override
    protected List<AggregationResultsResource> parseResults(IpslaTimeSeriesResult results) {
        checkNull(results);

        // A null or empty item list is rejected here, before get(0) could fail on it; a list of
        // one or more items passes.
        if (results.getItems() == null || results.getItems().size() < 1) {
            throw new IllegalArgumentException("Results doesn't contain expected item.");
        }

        // Only index 0 is read; any further items in the result are ignored by this report.
        IpslaTimeSeriesItem timeSeriesItem = results.getItems().get(0);
        List<AggregationResultsResource> aggregationResultsResources = new ArrayList<>();

        List<IpslaMetricType> displayMetric;
        // Starts as a mutable empty set so the JITTER and latency-only cases can add to it. The
        // VIDEO case replaces it with an immutable set, and the ICMP_JITTER case leaves it empty.
        Set<IpslaMetricType> minMaxMetricToDisplay = new HashSet<>();

        // Each case picks which metric series to chart, one group per value label, plus the
        // metrics for the summary table (displayMetric) and the set passed as
        // minMaxMetricToDisplay. Every case that reaches break assigns displayMetric, and the
        // default throws, so displayMetric is definitely assigned at the summary call.
        switch (timeSeriesItem.getType()) {
            // Video tests chart latency, jitter and loss, each as a group holding both directions,
            // which makes three groups in all.
            case VIDEO:
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.LATENCY_SDT_SERIES_NAME,
                                IpslaMetricType.LATENCY_DST_SERIES_NAME
                        ),
                        LATENCY_Y_AXIS_LABEL
                ));
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.JITTER_SDT_SERIES_NAME,
                                IpslaMetricType.JITTER_DST_SERIES_NAME
                        ),
                        JITTER_Y_AXIS_LABEL
                ));
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.LOSS_SDT_SERIES_NAME,
                                IpslaMetricType.LOSS_DST_SERIES_NAME
                        ),
                        LOSS_Y_AXIS_LABEL
                ));

                // Setting values for TABLE data
                displayMetric = Arrays.stream(IpslaMetricType.values())
                        .filter(metric -> metric.getDirection() == IpslaMetricDirection.SOURCE_TO_DEST)
                        .collect(toImmutableList());
                // Uses the same SOURCE_TO_DEST filter as displayMetric but collects into a set,
                // replacing the initial HashSet with an immutable one; nothing is added to it
                // afterwards in this case.
                minMaxMetricToDisplay = Arrays.stream(IpslaMetricType.values())
                        .filter(metric -> metric.getDirection() == IpslaMetricDirection.SOURCE_TO_DEST)
                        .collect(toImmutableSet());
                break;

            // Jitter tests chart the same three two-direction groups as video, plus a fourth group
            // for MOS. Their table shows every metric type, while MOS is the only entry added to
            // the min/max set.
            case JITTER:
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.LATENCY_SDT_SERIES_NAME,
                                IpslaMetricType.LATENCY_DST_SERIES_NAME
                        ),
                        LATENCY_Y_AXIS_LABEL
                ));
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.JITTER_SDT_SERIES_NAME,
                                IpslaMetricType.JITTER_DST_SERIES_NAME
                        ),
                        JITTER_Y_AXIS_LABEL
                ));
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.LOSS_SDT_SERIES_NAME,
                                IpslaMetricType.LOSS_DST_SERIES_NAME
                        ),
                        LOSS_Y_AXIS_LABEL
                ));
                // MOS is a single series with no direction pair, so this group produces rows for
                // one metric name only.
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.MOS_SERIES_NAME
                        ),
                        MOS_Y_AXIS_LABEL
                ));

                // Setting values for TABLE data
                displayMetric = toImmutableList(IpslaMetricType.values());
                minMaxMetricToDisplay.add(IpslaMetricType.MOS_SERIES_NAME);
                break;

            // ICMP jitter charts latency and jitter in both directions, but loss as the single
            // LOSS_SERIES_NAME series. The table lists those five metrics, and nothing is added to
            // minMaxMetricToDisplay.
            case ICMP_JITTER:
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.LATENCY_SDT_SERIES_NAME,
                                IpslaMetricType.LATENCY_DST_SERIES_NAME
                        ),
                        LATENCY_Y_AXIS_LABEL
                ));
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.JITTER_SDT_SERIES_NAME,
                                IpslaMetricType.JITTER_DST_SERIES_NAME
                        ),
                        JITTER_Y_AXIS_LABEL
                ));
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(
                                IpslaMetricType.LOSS_SERIES_NAME
                        ),
                        LOSS_Y_AXIS_LABEL
                ));

                // Setting values for TABLE data
                displayMetric = toImmutableList(
                        IpslaMetricType.LATENCY_SDT_SERIES_NAME,
                        IpslaMetricType.LATENCY_DST_SERIES_NAME,
                        IpslaMetricType.JITTER_SDT_SERIES_NAME,
                        IpslaMetricType.JITTER_DST_SERIES_NAME,
                        IpslaMetricType.LOSS_SERIES_NAME);
                break;

            // These test types chart a single latency group with both directions. The table and
            // the min/max set take only LATENCY_SDT_SERIES_NAME.
            case HTTP:
            case FTP:
            case UDP_ECHO:
            case DNS:
            case ECHO:
            case DHCP:
            case PATH_JITTER:
            case PATH_ECHO:
                aggregationResultsResources.addAll(createAggregationResultResourcesForSeries(
                        timeSeriesItem,
                        toImmutableSet(IpslaMetricType.LATENCY_SDT_SERIES_NAME, IpslaMetricType.LATENCY_DST_SERIES_NAME),
                        LATENCY_Y_AXIS_LABEL
                ));

                // Setting values for TABLE data
                displayMetric = toImmutableList(IpslaMetricType.LATENCY_SDT_SERIES_NAME);
                minMaxMetricToDisplay.add(IpslaMetricType.LATENCY_SDT_SERIES_NAME);
                break;

            // A type not listed in the cases above logs the message at error level and throws, so
            // no resources are returned for it.
            default:
                String message = "Unhandled IPSLA test type " + timeSeriesItem.getType().name() +
                        ".  Defaulting to latency series only for charts";
                LOGGER.error(message);
                throw new RuntimeException(message);
        }
        // The single item is wrapped in a one-element list because parseToSummaryDataResults takes
        // a list of items; the type health report makes the same call with all of its items.
        aggregationResultsResources.addAll(parseToSummaryDataResults(Collections.singletonList(timeSeriesItem), displayMetric, minMaxMetricToDisplay));

        return aggregationResultsResources;
    }

    /**
     * Turns the selected series of one test item into chart resources that share one value label.
     * Each point of each metric becomes one recordset row holding the serial, epoch milliseconds,
     * full test name, metric display name and value. The parser reads EpochTimeMillis as the time
     * field and Value as the value field, keyed by MetricName. For example, two metrics with 3
     * points each give 6 rows carrying two distinct MetricName values.
     */
    private static List<AggregationResultsResource> createAggregationResultResourcesForSeries(IpslaTimeSeriesItem timeSeriesItem,
                                                                                              Set<IpslaMetricType> metricsToDisplay,
                                                                                              String yAxisLabel) {

        checkAllNull(timeSeriesItem, metricsToDisplay, yAxisLabel);

        // setFieldValues below passes its values in this same field order, so adding, removing or
        // reordering a field must be matched there.
        Recordset timeSeriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        timeSeriesRecordset.addField(new FieldDef("DeviceSerial", "DeviceSerial"));
        timeSeriesRecordset.addField(new FieldDef("EpochTimeMillis", "long", true));
        timeSeriesRecordset.addField(new FieldDef("TestName", "string"));
        timeSeriesRecordset.addField(new FieldDef("MetricName", "string"));
        timeSeriesRecordset.addField(new FieldDef("Value", "float", true));

        // One appender writes every row of this recordset.
        RecordWriter timeSeriesWriter = timeSeriesRecordset.createAppender();

        // The full test name comes from the base report's extractFullTestName, is computed once,
        // and is repeated on every row.
        String testName = extractFullTestName(timeSeriesItem);

        // Row order across metrics follows the iteration order of the set passed in; within one
        // metric, rows follow the order returned by getSeriesByName.
        for (IpslaMetricType metricType : metricsToDisplay) {
            String metricName = metricType.getDisplayName();
            for (IpslaTimeSeriesPoint point : timeSeriesItem.getSeriesByName(metricType)) {
                timeSeriesWriter.setFieldValues(
                        timeSeriesItem.getSerial(),
                        point.getDate().getTime(), // millis
                        testName,
                        metricName,
                        point.getValue()
                );
                // commit runs once per point, after its values are set, so each point ends up as
                // its own row.
                timeSeriesWriter.commit();
            }
        }

        // Shows the serial column under the name Device and renders each DeviceSerial through
        // getSerialString.
        RecordsetFieldDisplaySchema<DeviceSerial> deviceSerialSchema = new RecordsetFieldDisplaySchema.Builder<DeviceSerial>("DeviceSerial")
                .displayName("Device")
                .stringConverter(DeviceSerial::getSerialString)
                .build();

        // Gives the Value column the group's label, which is all that differs between the groups
        // built by this method.
        RecordsetFieldDisplaySchema<Object> valueSchema = new RecordsetFieldDisplaySchema.Builder<>("Value")
                .displayName(yAxisLabel)
                .build();

        // EpochTimeMillis and Value name the time and value fields. MetricName is the key field,
        // so the metric display name identifies each row's series.
        RestReportTimeSeriesRecordsetParser parser = new RestReportTimeSeriesRecordsetParser.Builder("EpochTimeMillis", "Value")
                .keyFields("MetricName")
                .addFieldDisplaySchema(deviceSerialSchema)
                .addFieldDisplaySchema(valueSchema)
                .build();

        // The parser's output is returned unchanged, and parseResults appends it to the combined
        // list.
        return parser.parse(timeSeriesRecordset);
    }
}
