/*
 * Serves the DSCP breakdown of analytics flow data over REST. It declares chart types, required
 * parameters and validators, runs the query, and turns the result into display resources. execute
 * resolves an entity filter and a flex-search expression, starts reportService.runDscp, and
 * returns the outcome via AnalyticsRestReportUtils.getUnchecked. While the query is pending, its
 * handle sits in an atomic field that cancel reads to stop the query. parseResults fills gaps in
 * the time series at 5-minute steps and feeds both recordsets to a parser with DSCP labels, a
 * null-tolerant DSCP formatter, column order and drill-down.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingUtils;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.analytics.TimeSeriesRecordsetMissingPointInserter;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.AnalyticsFlexSearchValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.parsers.AnalyticsRecordsetDrillDownCreator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * execute and cancel share state only through the report field. The two services are fixed at
 * construction.
 */
public class AnalyticsDscpReport extends AbstractTypedRestReport<ReportResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AnalyticsReportService reportService;
    private final AnalyticsReportFilterService reportFilterService;
    /**
     * Set only while execute is running a query, cleared in execute's finally block and by cancel.
     * A null value tells cancel there is nothing to stop.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    public AnalyticsDscpReport(AnalyticsReportService reportService, AnalyticsReportFilterService reportFilterService) {
        ValidationUtils.checkNull(reportService);
        ValidationUtils.checkNull(reportFilterService);
        this.reportService = reportService;
        this.reportFilterService = reportFilterService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only time-series and aggregation executions are offered. The EXECUTION_TYPE value is
        // forwarded to runDscp as the chart type.
        return Arrays.asList(ChartType.TIME_SERIES, ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // The set covers every parameter that execute or parseResults reads, including
        // FLEX_SEARCH, which execute still defaults when absent.
        return CollectionUtils.toImmutableSet(
                QueryParameterType.EXECUTION_TYPE,
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.DEVICE_SERIAL,
                QueryParameterType.DEVICE_INTERFACE,
                QueryParameterType.FLOW_DIRECTION,
                QueryParameterType.FLEX_SEARCH,
                QueryParameterType.TOTAL_DATA_SORT_BY
        );
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return Arrays.asList(
                new TimeRangeValidator(),
                new AnalyticsFlexSearchValidator()
        );
    }

    @Override
    protected ReportResult execute() {
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final ChartType chartType = getValue(QueryParameterType.EXECUTION_TYPE);
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
        final TotalDataSortBy sortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);
        final String flowDirectionString = getValue(QueryParameterType.FLOW_DIRECTION);
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        // A missing flex search is replaced by an empty string, so both filter-service calls below
        // always get non-null text.
        flexSearch = (flexSearch == null) ? "" : flexSearch;
        // Sort-by is resolved first, so an unsupported value rejects the request before any filter
        // is built.
        final String orderBy = getOrderByField(sortBy);
        final EntityFilter entityFilter;
        final Expression expression;
        // The entity filter is resolved for the current user and the given device and interface.
        // Any of the four caught exception types becomes a BAD_REQUEST, and other exceptions
        // propagate.
        try {
            entityFilter = reportFilterService.resolveFilter(getUsername(), deviceSerial, interfaceName, flexSearch);
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException exception) {
            // The helper throws by itself, so this outer throw is never reached. It still marks
            // the branch as ending abruptly, which keeps entityFilter and expression definitely
            // assigned.
            throw createUserFacingException(exception.getMessage());
        }
        // Created outside the try, so an exception from it is not turned into a user-facing error.
        final DirectionFilter directionFilter = AnalyticsReportFilterService.createDirectionFilter(flowDirectionString);
        try {
            // Dates are converted to epoch milliseconds. The runDscp call is wrapped in a lambda
            // and handed to executeSafely.
            FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() ->
                reportService.runDscp(
                    chartType, orderBy, startDate.getTime(), endDate.getTime(), entityFilter, directionFilter, expression
                )
            );
            // Stored before getUnchecked is called, so a concurrent cancel during that call can
            // reach the query id.
            report.set(futureReportResult);
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // Runs on both success and failure, so a cancel arriving after execute has finished
            // sees null.
            report.set(null);
        }
    }

    @Override
    protected void cancel() {
        // getAndSet both takes and clears the reference atomically. For one published query, at
        // most one cancel call proceeds to cancelReport.
        final FutureReportResult report = this.report.getAndSet(null);
        if (report != null) {
            try {
                reportService.cancelReport(report.getId());
            } catch (final Exception e) {
                LOGGER.info("Error cancelling report {}", report, e);
            }
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(final ReportResult results) {
        if (results == null) {
            // A null result gives an empty list and skips all parameter reads.
            return Collections.emptyList();
        }
        // Parameters are re-read because only the ReportResult is passed in. orderBy is recomputed
        // with the same mapping as in execute.
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        final TotalDataSortBy sortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);
        final String orderBy = getOrderByField(sortBy);
        final Recordset timeSeriesRecordset = results.getTimeSeriesRecordset();
        Recordset filledTimeSeriesRecordset = null;
        // With no time series, null is passed to parse along with the table recordset.
        if (timeSeriesRecordset != null) {
            filledTimeSeriesRecordset = fillTimeSeriesRecordset(timeSeriesRecordset, startDate, endDate, orderBy);
        }
        final Recordset tableRecordset = results.getTableRecordset();
        // Rows are keyed by binned_timestamp, the orderBy column is plotted, and series are split
        // by dscp. The table chart is also driven by orderBy.
        final RestReportRecordsetParser tsParser = new RestReportRecordsetParser.Builder("binned_timestamp", orderBy, "dscp")
                .tableChartByField(orderBy)
                .timeFieldConverter(time -> (Long) time + 300000L)
                .addFieldDisplaySchema(
                        new RecordsetFieldDisplaySchema.Builder("dscp")
                                .displayName("DSCP")
                                .stringConverter(nullable(AnalyticsReportFormattingUtils::formatDscp))
                                .build())
                .addFieldDisplaySchema(
                        RecordsetFieldDisplaySchema.builder("total_flows")
                                .displayName("Total Flows")
                                .build())
                .addFieldDisplaySchema(
                        RecordsetFieldDisplaySchema.builder("total_bytes")
                                .displayName("Total Bytes")
                                .units("bytes")
                                .build())
                .addFieldDisplaySchema(
                        RecordsetFieldDisplaySchema.builder("average_bps")
                                .displayName("Average Bit Rate")
                                .units("bps")
                                .build())
                .addFieldDisplaySchema(
                        RecordsetFieldDisplaySchema.builder("total_packets")
                                .displayName("Total Packets")
                                .build())
                .addFieldDisplaySchema(
                        RecordsetFieldDisplaySchema.builder("average_pps")
                                .displayName("Average Packet Rate")
                                .units("pps")
                                .build())
                .order("dscp",
                        "total_flows",
                        "total_bytes",
                        "total_packets",
                        "average_bps",
                        "average_pps")
                .drillDownCreator(
                        new AnalyticsRecordsetDrillDownCreator(
                                flexSearch,
                                Collections.singletonList("dscp")))
                .build();
        return tsParser.parse(filledTimeSeriesRecordset, tableRecordset);
    }

    /**
     * Throws instead of returning. It passes BAD_REQUEST, the full message, its first line and the
     * Swagger path to JsonRestApiException.
     */
    private static JsonRestApiException createUserFacingException(final String message) {
        ValidationUtils.checkNull(message);
        // A multi-line message is cut to its first line for the user field: "Bad token\nat offset
        // 4" gives "Bad token".
        final String userMessage = !message.contains("\n") ? message : message.split("\n")[0];
        throw new JsonRestApiException(
                Response.Status.BAD_REQUEST,
                message,
                userMessage,
                HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * Maps the sort option to a recordset column name. An IllegalArgumentException from the
     * mapping is rethrown through ReportExceptionUtils, not through the local
     * createUserFacingException.
     */
    private static String getOrderByField(TotalDataSortBy sortBy) {
        ValidationUtils.checkNull(sortBy);
        try {
            return AnalyticsRestReportUtils.getOrderByField(sortBy);
        } catch (IllegalArgumentException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }

    private static Recordset fillTimeSeriesRecordset(
            final Recordset timeSeriesRecordset,
            final Date startDate,
            final Date endDate,
            final String orderBy) {
        ValidationUtils.checkNull(timeSeriesRecordset);
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);
        ValidationUtils.checkNull(orderBy);
        // Series are identified by rank and dscp, with points at binned_timestamp and values in
        // the orderBy column. Gaps are filled from the aligned start to the end date using a
        // 300000 ms bin width.
        final TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition = new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(
                Arrays.asList("rank", "dscp"), "binned_timestamp", orderBy);
        // Start is aligned down to the 5-minute bin boundary
        return TimeSeriesRecordsetMissingPointInserter.insert(
                timeSeriesRecordset,
                seriesDefinition,
                startDate.getTime() / 300000L * 300000L,
                endDate.getTime(),
                300000L);
    }

    /**
     * Wraps a function so that a null input returns null without calling it. For example, a null
     * dscp cell yields null, while any other value goes to formatDscp.
     */
    private static <T, U> Function<T, U> nullable(final Function<T, U> function) {
        return (input) -> (input == null) ? null : function.apply(input);
    }
}
