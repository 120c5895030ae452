/*
 * Serves the DSCP (differentiated services) breakdown of analytics flow data over REST. It
 * declares the supported chart types, the required query parameters and the validators. execute
 * reads the parameters and resolves an entity filter and a flex-search expression. It then starts
 * reportService.runApplications and returns the outcome through
 * AnalyticsRestReportUtils.getUnchecked, keeping the pending query in an atomic field so that
 * cancel can ask the service to stop it. parseResults fills gaps in the returned time series at
 * 5-minute steps. It then passes both recordsets to a parser set up with application column
 * labels, units, order and drill-down.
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

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance holds at most one in-flight query reference at a time, and execute and cancel
 * coordinate only through the report field.
 */
public class AnalyticsApplicationReport extends AbstractTypedRestReport<ReportResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AnalyticsReportService reportService;
    private final AnalyticsReportFilterService reportFilterService;
    /**
     * Non-null only between execute publishing a started query and execute's finally block. cancel
     * also clears it, so null means there is nothing to stop.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    public AnalyticsApplicationReport(AnalyticsReportService reportService, AnalyticsReportFilterService reportFilterService) {
        ValidationUtils.checkNull(reportService);
        ValidationUtils.checkNull(reportFilterService);
        this.reportService = reportService;
        this.reportFilterService = reportFilterService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only time-series and aggregation executions are offered. The chart type passed to
        // runApplications comes from the EXECUTION_TYPE parameter.
        return Arrays.asList(ChartType.TIME_SERIES, ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // Every parameter read by execute or parseResults appears in this set, including
        // FLEX_SEARCH, which execute still treats as possibly null.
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
        // A missing flex search becomes an empty string, so resolveFilter and
        // createExpressionFilter always receive non-null text.
        flexSearch = (flexSearch == null) ? "" : flexSearch;
        // Sort-by is resolved before any filter work, so an unsupported value fails the request
        // without calling the filter service.
        final String orderBy = getOrderByField(sortBy);
        final EntityFilter entityFilter;
        final Expression expression;
        // Both filters come from the same flex search text. Any of the four caught exception types
        // becomes a BAD_REQUEST error, and other exceptions propagate unchanged.
        try {
            entityFilter = reportFilterService.resolveFilter(getUsername(), deviceSerial, interfaceName, flexSearch);
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException exception) {
            // createUserFacingException throws by itself, so this outer throw never runs. It does
            // tell the compiler the branch ends, which keeps entityFilter and expression
            // definitely assigned below.
            throw createUserFacingException(exception.getMessage());
        }
        // Built outside the try, so an exception here is not turned into a user-facing error.
        final DirectionFilter directionFilter = AnalyticsReportFilterService.createDirectionFilter(flowDirectionString);
        try {
            // Start and end are sent as epoch milliseconds. The lambda hands the runApplications
            // call to executeSafely rather than running it directly.
            FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() ->
                reportService.runApplications(
                    chartType, orderBy, startDate.getTime(), endDate.getTime(), entityFilter, directionFilter, expression
                )
            );
            // Published before getUnchecked is called, so a cancel arriving during that call can
            // find the query id.
            report.set(futureReportResult);
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // Cleared whether execute succeeds or throws, so a cancel that comes after execute has
            // returned finds null and does nothing.
            report.set(null);
        }
    }

    @Override
    protected void cancel() {
        // getAndSet reads and clears the reference in one atomic step. For a given published
        // query, only one cancel call receives it and calls cancelReport.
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
        // A null result yields an empty list without reading any parameters.
        if (results == null) {
            return Collections.emptyList();
        }
        // Parameters are read again because only the ReportResult is passed in. orderBy is derived
        // exactly as in execute, so the plotted column matches the queried sort.
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        final TotalDataSortBy sortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);
        final String orderBy = getOrderByField(sortBy);
        final Recordset timeSeriesRecordset = results.getTimeSeriesRecordset();
        Recordset filledTimeSeriesRecordset = null;
        // A missing time series stays null and is still passed to the parser together with the
        // table recordset.
        if (timeSeriesRecordset != null) {
            filledTimeSeriesRecordset = fillTimeSeriesRecordset(timeSeriesRecordset, startDate, endDate, orderBy);
        }
        final Recordset tableRecordset = results.getTableRecordset();
        // Rows are keyed by binned_timestamp, the orderBy column is plotted, and series are
        // grouped by application. The table chart uses the same orderBy column.
        final RestReportRecordsetParser tsParser = new RestReportRecordsetParser.Builder("binned_timestamp", orderBy, "application")
                .tableChartByField(orderBy)
                .timeFieldConverter(time -> (Long) time + 300000L)
                .addFieldDisplaySchema(
                        RecordsetFieldDisplaySchema.builder("application")
                                .displayName("Application")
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
                .order("application",
                        "total_flows",
                        "total_bytes",
                        "total_packets",
                        "average_bps",
                        "average_pps")
                .drillDownCreator(
                        new AnalyticsRecordsetDrillDownCreator(
                                flexSearch,
                                Collections.singletonList("application")))
                .build();
        return tsParser.parse(filledTimeSeriesRecordset, tableRecordset);
    }

    /**
     * Throws rather than returns. The full message and its first line are both passed to
     * JsonRestApiException, together with BAD_REQUEST and the Swagger path.
     */
    private static JsonRestApiException createUserFacingException(final String message) {
        ValidationUtils.checkNull(message);
        // Only the first line reaches the user field: "Bad token\nat offset 4" gives "Bad token",
        // while a single-line message is used as is.
        final String userMessage = !message.contains("\n") ? message : message.split("\n")[0];
        throw new JsonRestApiException(
                Response.Status.BAD_REQUEST,
                message,
                userMessage,
                HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * Maps the sort option to a recordset column name. An IllegalArgumentException from the
     * mapping is rethrown through ReportExceptionUtils rather than the local helper used for
     * filter errors.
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
        // Each series is identified by its rank and application values, with points at
        // binned_timestamp and values in the orderBy column. Missing points are inserted from the
        // aligned start to the end date using a 300000 ms bin width.
        final TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition = new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(
                Arrays.asList("rank", "application"), "binned_timestamp", orderBy);
        // Start is aligned down to the 5-minute bin boundary
        return TimeSeriesRecordsetMissingPointInserter.insert(
                timeSeriesRecordset,
                seriesDefinition,
                startDate.getTime() / 300000L * 300000L,
                endDate.getTime(),
                300000L);
    }
}
