/*
 * Runs a top-conversations analytics report for a time range, device, interface, flow direction
 * and flex search, then turns the result into REST resources. execute reads the query parameters,
 * resolves an entity filter and an expression from the flex search, checks sort and direction
 * against the supported options, and starts the report through the report service. While it waits,
 * the pending future sits in an atomic reference so that cancel can reach it. parseResults reads
 * the same parameters again, fills gaps in the time series, adds site and country columns to the
 * table, and passes both recordsets to a parser for display. Filter, sort and direction errors
 * become 400 responses.
 */
package com.melritix.lanet.server.rest.reports;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingService;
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
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsTopConversationReportSupportedOptions;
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

public class AnalyticsTopConversationsReport extends AbstractTypedRestReport<ReportResult> {
    /**
     * All three services are required and each is checked before it is stored.
     */
    public AnalyticsTopConversationsReport(final AnalyticsReportService reportService,
            final AnalyticsReportFilterService reportFilterService,
            final AnalyticsReportFormattingService reportFormattingService) {
        checkNull(reportService);
        checkNull(reportFilterService);
        checkNull(reportFormattingService);
        this.reportService = reportService;
        this.reportFilterService = reportFilterService;
        this.reportFormattingService = reportFormattingService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return supportedOptions.getSupportedChartTypes();
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // These eight parameters are the ones execute and parseResults read through getValue.
        return CollectionUtils.toImmutableSet(QueryParameterType.EXECUTION_TYPE, QueryParameterType.START_DATE,
                QueryParameterType.END_DATE, QueryParameterType.DEVICE_SERIAL, QueryParameterType.DEVICE_INTERFACE,
                QueryParameterType.FLOW_DIRECTION, QueryParameterType.FLEX_SEARCH, QueryParameterType.TOTAL_DATA_SORT_BY);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // Both validators are returned as a fresh list on each call.
        return Arrays.asList(new TimeRangeValidator(), new AnalyticsFlexSearchValidator());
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
        // A null flex search becomes the empty string, so resolveFilter and createExpressionFilter
        // always get a non-null string.
        flexSearch = flexSearch == null ? "" : flexSearch;

        // The sort is resolved first, so an unsupported sort is rejected before the filter service
        // is called.
        String orderBy = getOrderByField(sortBy);

        EntityFilter entityFilter;
        Expression expression;
        // Only these four exception types become a 400 response; any other exception from the
        // filter service propagates unchanged.
        try {
            entityFilter = reportFilterService.resolveFilter(getUsername(), deviceSerial, interfaceName, flexSearch);
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException exception) {
            // createUserFacingException throws by itself; the throw here also tells the compiler
            // that entityFilter and expression are assigned on every path that continues.
            throw createUserFacingException(exception.getMessage());
        }
        // The direction is checked only after the filters resolve, so a request with both a bad
        // filter and a bad direction reports the filter error.
        DirectionFilter directionFilter = createDirectionFilter(flowDirectionString);

        try {
            // The dates are passed as epoch milliseconds.
            FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() -> reportService.runTopConversations(chartType, orderBy,
                    startDate.getTime(),
                    endDate.getTime(),
                    entityFilter,
                    directionFilter,
                    expression));

            // The future is published before waiting on it, so cancel can read its id while the
            // result is pending.
            report.set(futureReportResult);
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // Clearing in finally means a cancel that comes after execute has returned or failed
            // finds nothing and does not touch a finished report.
            report.set(null);
        }
    }

    @Override
    protected void cancel() {
        // getAndSet takes and clears the reference in one step, so racing cancel calls, or a
        // cancel racing the finally in execute, send at most one cancelReport for a given future.
        FutureReportResult report = this.report.getAndSet(null);
        if (report != null) {
            try {
                reportService.cancelReport(report.getId());
            } catch (Exception e) {
                LOGGER.info("Error cancelling report {}", report, e);
            }
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult results) {
        // With no result there is nothing to parse, and an empty list is returned.
        if (results == null) {
            return Collections.emptyList();
        }
        // The parameters are read again because parseResults runs apart from execute; the order-by
        // field goes through the same supported-sort check.
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final TotalDataSortBy sortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String orderBy = getOrderByField(sortBy);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);

        Recordset timeSeriesRecordset = results.getTimeSeriesRecordset();

        Recordset filledTimeSeriesRecordset = null;
        // The time series is optional; without it, parse receives null in its place.
        if (timeSeriesRecordset != null) {
            filledTimeSeriesRecordset = fillTimeSeriesRecordset(timeSeriesRecordset, startDate, endDate, orderBy);
        }

        Recordset tableRecordset = results.getTableRecordset();

        // The four derived columns must exist before the update below can set them.
        tableRecordset.addField(new FieldDef(SOURCE_SITE, "string", true));
        tableRecordset.addField(new FieldDef(DESTINATION_SITE, "string", true));
        tableRecordset.addField(new FieldDef(SOURCE_COUNTRY, "string", true));
        tableRecordset.addField(new FieldDef(DESTINATION_COUNTRY, "string", true));

        // Each new column is derived per row from an existing address column. Only the source-site
        // lookup also takes the device serial.
        tableRecordset.update()
                .set(SOURCE_SITE, "source_ip_address",
                        (String srcIpAddress) -> reportFormattingService.lookupSourceSiteName(srcIpAddress, deviceSerial))
                .set(DESTINATION_SITE, "destination_ip_address",
                        (String destIpAddress) -> reportFormattingService.lookupDestinationSiteName(destIpAddress))
                .set(SOURCE_COUNTRY, "source_ip_address",
                        (String srcIpAddress) -> reportFormattingService.lookupCountry(srcIpAddress))
                .set(DESTINATION_COUNTRY, "destination_ip_address",
                        (String destIpAddress) -> reportFormattingService.lookupCountry(destIpAddress))
                .execute();

        // Converts any address object to its string form and keeps null as null.
        Function<Object, String> ipParser = ipObject -> ipObject == null ? null : ipObject.toString();
        // The table chart uses the sort field as its value. The time converter adds 300000 ms, one
        // bin width, so a bin starting at 600000 is shown at 900000; the cast requires the time
        // value to be a Long. The eleven schemas set display names, units and site types. The
        // order list places total_packets before average_bps, unlike the schema order. Drill-down
        // works on the two address fields with the original flex search.
        RestReportRecordsetParser tsParser = new RestReportRecordsetParser.Builder("binned_timestamp",
                orderBy,
                "source_ip_address",
                "destination_ip_address")
                        .tableChartByField(orderBy)
                        .timeFieldConverter(time -> ((long) time + 300000L))
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder("source_ip_address")
                                        .stringConverter(ipParser)
                                        .displayName("Src IP Addr")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder(SOURCE_SITE)
                                        .displayName("Src Site")
                                        .type("SiteName")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder("destination_ip_address")
                                        .stringConverter(ipParser)
                                        .displayName("Dst IP Addr")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder(DESTINATION_SITE)
                                        .displayName("Dst Site")
                                        .type("SiteName")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder("total_flows")
                                        .displayName("Total Flows")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder("total_bytes")
                                        .displayName("Total Bytes")
                                        .units("bytes")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder("average_bps")
                                        .displayName("Average Bit Rate")
                                        .units("bps")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder("total_packets")
                                        .displayName("Total Packets")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder("average_pps")
                                        .displayName("Average Packet Rate")
                                        .units("pps")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder(SOURCE_COUNTRY)
                                        .displayName("Src Country")
                                        .build()
                        )
                        .addFieldDisplaySchema(
                                RecordsetFieldDisplaySchema.builder(DESTINATION_COUNTRY)
                                        .displayName("Dst Country")
                                        .build()
                        )
                        .order(
                                "source_ip_address",
                                SOURCE_SITE,
                                "destination_ip_address",
                                DESTINATION_SITE,
                                "total_flows",
                                "total_bytes",
                                "total_packets",
                                "average_bps",
                                "average_pps",
                                SOURCE_COUNTRY,
                                DESTINATION_COUNTRY
                        )
                        .drillDownCreator(new AnalyticsRecordsetDrillDownCreator(
                                flexSearch,
                                Arrays.asList("source_ip_address", "destination_ip_address"))
                        )
                        .build();
        // The filled series may be null here, while the table always carries the four added
        // columns.
        return tsParser.parse(filledTimeSeriesRecordset, tableRecordset);
    }

    /**
     * Inserts missing points so that each series has a value in every 5-minute bin from start to
     * end.
     */
    private static Recordset fillTimeSeriesRecordset(final Recordset timeSeriesRecordset,
            final Date startDate,
            final Date endDate,
            final String orderBy) {
        checkNull(timeSeriesRecordset);
        checkNull(startDate);
        checkNull(endDate);
        checkNull(orderBy);

        // Each series is keyed by rank plus source and destination address, with binned_timestamp
        // as its time and the sort field as its value. For a start of 1000123 ms, integer division
        // gives 3 and the aligned start becomes 900000; the end is passed unaligned, with a step
        // of 300000 ms.
        final TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition = new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(Arrays.asList("rank", "source_ip_address", "destination_ip_address"),
                "binned_timestamp", orderBy);

        // start is aligned down to a 5-minute bin boundary
        return TimeSeriesRecordsetMissingPointInserter.insert(timeSeriesRecordset, seriesDefinition,
                startDate.getTime() / 300000L * 300000L,
                endDate.getTime(),
                300000L);
    }

    /**
     * Declared to return the exception but always throws it, which lets callers write throw
     * createUserFacingException(...) where a value or exit is needed.
     */
    private static JsonRestApiException createUserFacingException(final String message) {
        checkNull(message);
        // The client sees only the first line, while the full text is kept as the detail; for "bad
        // token\nnear x" the user message is "bad token".
        final String userMessage = !message.contains("\n") ? message : message.split("\n")[0];
        throw new JsonRestApiException(Response.Status.BAD_REQUEST,
                message,
                userMessage,
                HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * Rejects a sort that this report does not support before mapping it to a recordset field
     * name.
     */
    private String getOrderByField(final TotalDataSortBy sortBy) {
        checkNull(sortBy);
        if (!supportedOptions.getSupportedSortBy().contains(sortBy)) {
            // A sort outside the supported set fails here, using this class's own helper.
            throw createUserFacingException("Unsupported ordering field of " + sortBy);
        }

        try {
            return AnalyticsRestReportUtils.getOrderByField(sortBy);
        } catch (IllegalArgumentException e) {
            // A mapping failure is turned into a user-facing error by a different helper than the
            // one above.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }

    /**
     * The direction string must be a member of the supported set before it is turned into a
     * filter.
     */
    private DirectionFilter createDirectionFilter(final String direction) {
        checkNull(direction);
        if (!supportedOptions.getSupportedDirections().contains(direction)) {
            throw createUserFacingException("Unsupported direction parameter: " + direction);
        }
        return AnalyticsReportFilterService.createDirectionFilter(direction);
    }

    /**
     * Names of the four columns added to the table; the same names key their display schemas and
     * column order.
     */
    private static final String SOURCE_COUNTRY = "source_country";
    private static final String DESTINATION_COUNTRY = "destination_country";
    private static final String SOURCE_SITE = "source_site";
    private static final String DESTINATION_SITE = "destination_site";

    private final AnalyticsReportService reportService;
    private final AnalyticsReportFilterService reportFilterService;
    private final AnalyticsReportFormattingService reportFormattingService;
    /**
     * Holds the running report's future only between its set in execute and the clear in finally;
     * it is null at all other times.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();
    /**
     * Supplies the chart types, sort keys and directions this report accepts.
     */
    private final AnalyticsReportSupportedOptions supportedOptions = new AnalyticsTopConversationReportSupportedOptions();

    private static final Logger LOGGER = LogManager.getLogger();
}
