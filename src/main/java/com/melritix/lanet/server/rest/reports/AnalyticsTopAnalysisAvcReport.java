/*
 * Runs the top analysis AVC report against the analytics service and returns its single table
 * result to the REST layer as two tables: the raw columns exactly as queried, and a formatted
 * view. execute reads the request parameters, turns them into an entity filter, an expression
 * filter and a direction filter, and starts the query. While the query runs, it keeps the pending
 * future in a shared reference that cancel uses to stop the run by id. parseResults takes the
 * ReportResult that execute produced and builds the formatted recordset: it renames columns,
 * translates codes to labels, resolves interface names, computes averages and looks up sites and
 * countries. It then describes how each column is displayed through a table parser. Filter
 * failures and missing viewable devices surface as 400 responses whose user-facing text is only
 * the first line of the underlying message.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.analytics.sqream.SqreamTableConstants;
import com.melritix.lanet.commons.core.flexentry.util.InsertionTimeMapper;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFBiflowDirection;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingUtils;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.AnalyticsFlexSearchValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance carries one report run. The three services are fixed at construction, and report
 * holds at most one pending future, so execute and cancel on the same instance coordinate only
 * through that field. The type argument ReportResult is both what execute returns and what
 * parseResults accepts.
 */
public class AnalyticsTopAnalysisAvcReport extends AbstractTypedRestReport<ReportResult> {

    /**
     * Used only by cancel, to record a failure to cancel at info level instead of propagating it.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    //Service to interact with the analytics server
    private final AnalyticsReportService analyticsReportService;

    // Service to perform entity-based filters.
    private final AnalyticsReportFilterService reportFilterService;

    // Service to format report result.
    private final AnalyticsReportFormattingService reportFormattingService;

    /**
     * Holds the future of the query started by execute from the moment it is submitted until
     * execute returns or throws, and null at all other times. cancel removes it with getAndSet, so
     * one run is cancelled at most once and any later cancel sees null and does nothing.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    // ************** CONSTANTS ************** //

    // Output field names of the formatted recordset
    private static final String TIMESTAMP_FIELD = "timestamp";
    /**
     * These constants name the formatted columns, not the raw ones: the strings inside field(...)
     * in createFormattedRecordset are raw column names, while these are the as(...) targets that
     * createParser uses for its display schemas and column order, so both places must agree.
     */
    private static final String DEVICE_SERIAL_FIELD = "device_serial";
    private static final String SOURCE_IP_ADDRESS_FIELD = "source_ip_address";
    private static final String DESTINATION_IP_ADDRESS_FIELD = "destination_ip_address";
    private static final String SOURCE_PORT_FIELD = "source_port";
    private static final String DESTINATION_PORT_FIELD = "destination_port";
    private static final String PROTOCOL_FIELD = "protocol";
    private static final String DSCP_FIELD = "dscp";
    private static final String APPLICATION_FIELD = "application";
    private static final String APPLICATION_RESOLUTION_TYPE_FIELD = "application_type";
    private static final String INPUT_INTERFACE_FIELD = "input_interface";
    private static final String OUTPUT_INTERFACE_FIELD = "output_interface";
    private static final String DIRECTION_FIELD = "direction";
    private static final String TTL_FIELD = "ttl";
    private static final String SERVER_TRANSPORT_PORT_FIELD = "server_transport_port";
    private static final String INGRESS_VRFID_FIELD = "ingress_vrfid";
    private static final String BIFLOW_DIRECTION_FIELD = "biflow_direction";
    private static final String NEW_CONNECTION_DELTA_COUNT_FIELD = "new_connection_delta_count";
    private static final String ART_RESPONSE_TIME_SUM_FIELD = "art_response_time_sum";
    private static final String ART_COUNT_RESPONSES_FIELD = "art_count_responses";
    private static final String ART_COUNT_LATE_RESPONSES_FIELD = "art_count_late_responses";
    private static final String ART_COUNT_RETRANSMISSIONS_FIELD = "art_count_retransmissions";
    private static final String ART_SERVER_RESPONSE_TIME_SUM_FIELD = "art_server_response_time_sum";
    private static final String ART_TOTAL_RESPONSE_TIME_SUM_FIELD = "art_total_response_time_sum";
    private static final String ART_LONG_LIVED_CLIENT_NETWORK_TIME_SUM_FIELD = "art_long_lived_client_network_time_sum";
    private static final String ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES_FIELD = "art_long_lived_client_network_time_num_samples";
    private static final String ART_LONG_LIVED_SERVER_NETWORK_TIME_SUM_FIELD = "art_long_lived_server_network_time_sum";
    private static final String ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES_FIELD = "art_long_lived_server_network_time_num_samples";
    private static final String ART_LONG_LIVED_NETWORK_TIME_SUM_FIELD = "art_long_lived_network_time_sum";
    private static final String ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES_FIELD = "art_long_lived_network_time_num_samples";

    // Projected averages
    private static final String ART_SERVER_RESPONSE_TIME_AVERAGE_FIELD = "ad_average";
    /**
     * Each average is built in createFormattedRecordset from a sum column and a count column:
     * ad_average from the server response time sum and the response count, and the cnd, snd and nd
     * averages from the matching long-lived network time sum and its number of samples.
     */
    private static final String ART_CLIENT_NETWORK_TIME_AVERAGE_FIELD = "cnd_average";
    private static final String ART_SERVER_NETWORK_TIME_AVERAGE_FIELD = "snd_average";
    private static final String ART_NETWORK_TIME_AVERAGE_FIELD = "nd_average";

    // Enriched fields
    private static final String SOURCE_SITE_FIELD = "source_site";
    /**
     * These columns are absent from the raw data; they are filled per row by lookups on the source
     * or destination address through reportFormattingService.
     */
    private static final String SOURCE_COUNTRY_FIELD = "source_country";
    private static final String DESTINATION_SITE_FIELD = "destination_site";
    private static final String DESTINATION_COUNTRY_FIELD = "destination_country";

    public AnalyticsTopAnalysisAvcReport(
            AnalyticsReportService analyticsReportService,
            AnalyticsReportFilterService reportFilterService,
            AnalyticsReportFormattingService reportFormattingService) {
        // A missing service is rejected at construction, so execute, cancel and
        // createFormattedRecordset use the fields without their own null checks.
        ValidationUtils.checkNull(analyticsReportService);
        ValidationUtils.checkNull(reportFilterService);
        ValidationUtils.checkNull(reportFormattingService);
        this.analyticsReportService = analyticsReportService;
        this.reportFilterService = reportFilterService;
        this.reportFormattingService = reportFormattingService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only the aggregation chart type is offered; the data is delivered as the tables built by
        // parseResults.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // execute reads every one of these through getValue except EXECUTION_TYPE, which this
        // class does not read itself.
        return CollectionUtils.toImmutableSet(QueryParameterType.EXECUTION_TYPE,
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.DEVICE_SERIAL,
                QueryParameterType.DEVICE_INTERFACE,
                QueryParameterType.FLOW_DIRECTION,
                QueryParameterType.FLEX_SEARCH);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // Returns new validator instances on each call: one for the start/end date range and one
        // for the flex search text that execute later turns into an expression.
        return Arrays.asList(new TimeRangeValidator(), new AnalyticsFlexSearchValidator());
    }

    /**
     * Builds the three filters from the request, submits the query through executeSafely, and
     * obtains the result through getUnchecked. While that happens, the pending future is kept in
     * report so that cancel can reach the same run.
     */
    @Override
    protected ReportResult execute() {
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);

        // Optional report-spanning filters defined at the entity-level
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
        // The direction stays a plain string here; createDirectionFilter parses it further down.
        final String flowDirectionString = getValue(QueryParameterType.FLOW_DIRECTION);
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        // A missing flex search becomes an empty string, so both filter-service calls below always
        // receive non-null text.
        flexSearch = flexSearch == null ? "" : flexSearch;

        // Declared before the try so they are definitely assigned after it. Every caught exception
        // leaves through createUserFacingException, so the code after the try runs only when both
        // filters were built.
        final EntityFilter entityFilter;
        final Expression expression;
        try {
            // The caller's username is passed along with the device, interface and flex search
            // values, so the entity filter is resolved per user. The same flex text then also
            // becomes the row-level expression.
            entityFilter = reportFilterService.resolveFilter(getUsername(), deviceSerial, interfaceName, flexSearch);
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException e) {
            // Bad arguments, no matching entities, conversion errors and invalid flex expressions
            // all become a 400 response. The exception is actually thrown inside
            // createUserFacingException; the outer throw only lets the compiler see that this path
            // ends.
            throw createUserFacingException(e.getMessage());
        }

        // This call sits outside the try above, so anything it throws is not translated into a
        // user-facing 400 and propagates unchanged.
        final DirectionFilter directionFilter = AnalyticsReportFilterService.createDirectionFilter(flowDirectionString);

        try {
            // The query is handed to executeSafely as a lambda. Both dates are converted to epoch
            // milliseconds through getTime before reaching runTopAnalysisAvc.
            final FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() ->
                    analyticsReportService.runTopAnalysisAvc(startDate.getTime(),
                            endDate.getTime(),
                            entityFilter,
                            directionFilter,
                            expression));
            // The future is published before the result is fetched, so a cancel arriving while
            // getUnchecked is still waiting can find the report id.
            report.set(futureReportResult);
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // The field is cleared on every exit, normal or exceptional, so a cancel after the run
            // has nothing to act on. If executeSafely itself threw, nothing was set and this is a
            // no-op.
            report.set(null);
        }
    }

    @Override
    protected void cancel() {
        // getAndSet reads and clears the field in one step. Two concurrent cancels, or a cancel
        // racing the finally block of execute, therefore cannot both act on the same future.
        final FutureReportResult report = this.report.getAndSet(null);
        // Null means no run is in flight: execute has not submitted yet, has already finished, or
        // another cancel took the future first.
        if (report == null) {
            return;
        }

        try {
            // Cancellation goes by the future's id. Any Exception from the service is logged
            // together with the future and swallowed, so a failed cancel does not surface to the
            // caller.
            analyticsReportService.cancelReport(report.getId());
        } catch (Exception e) {
            LOGGER.info("Error cancelling report {}", report, e);
        }
    }

    /**
     * Returns the raw table followed by the formatted table. A null result yields an empty list
     * instead of failing.
     */
    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult results) {
        if (results == null) {
            return Collections.emptyList();
        }
        // The single table recordset of the result feeds both outputs: it is shown unchanged, and
        // it is also the input of the formatting query.
        Recordset rawRecordset = results.getTableRecordset();
        Recordset formattedRecordset = createFormattedRecordset(rawRecordset);

        // The raw table uses every raw column name as a key field and declares no display schemas,
        // so its columns carry their query names.
        RestReportTableRecordsetParser rawTableParser = new RestReportTableRecordsetParser.Builder()
                .keyFields(rawRecordset.getFieldNames().toArray(new String[0]))
                .tableName("\"Raw\" Query")
                .build();
        // Key fields for the formatted table come from the formatted recordset's own field names,
        // so they follow whatever columns createFormattedRecordset produced.
        RestReportTableRecordsetParser formattedParser = createParser(formattedRecordset.getFieldNames());

        List<AggregationResultsResource> rawTables = rawTableParser.parse(rawRecordset);
        List<AggregationResultsResource> formattedTables = formattedParser.parse(formattedRecordset);

        // Concatenation order decides the response order: raw tables first, then formatted ones.
        return Stream.of(rawTables, formattedTables)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds the raw recordset with a select query. Each field(...) names one or two input
     * columns, plus an optional converter and the output type name, and as(...) gives the output
     * column name. The per-user lookups are prepared once before the query, so each row only
     * applies the prepared functions.
     */
    private Recordset createFormattedRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        final Set<DeviceSerial> userViewableAnalyticsSerials;
        try {
            // Interface names are resolved only against devices this user may view. A user with
            // none gets a 400 before any row is formatted.
            userViewableAnalyticsSerials = reportFilterService.getUserViewableAnalyticsSerials(getUsername());
        } catch (AnalyticsReportFilterService.NoEntitiesFoundException e) {
            throw createUserFacingException(e.getMessage());
        }
        final BiFunction<DeviceSerial, Integer, String> interfaceNameResolverFunction =
                reportFormattingService.createInterfaceNameResolverFunction(userViewableAnalyticsSerials);

        // The recordset holds device serials as strings, so this adapter converts them before
        // calling the resolver. toSerial keeps a null serial null instead of constructing a
        // DeviceSerial from it.
        final BiFunction<String, Integer, String> recordsetInterfaceNameFunction = (deviceSerialString, interfaceIndex) ->
                interfaceNameResolverFunction.apply(toSerial(deviceSerialString), interfaceIndex);

        // Source sites are looked up with both the source address and the device serial.
        // Destination sites further down use the address alone.
        final BiFunction<String, String, String> recordsetSourceSiteFunction = (srcIpAddress, deviceSerialString) ->
                reportFormattingService.lookupSourceSiteName(srcIpAddress, toSerial(deviceSerialString));

        // Combines a sum column and a count column into one average. A null in either column gives
        // a null cell. Otherwise both ints are wrapped in UnsignedInteger, and their toSigned
        // values are passed to getAverage, so the raw int is never divided as a plain signed
        // number.
        final BiFunction<Integer, Integer, Double> calculateAverageFunction = (sum, numSamples) -> {
            if(sum == null || numSamples == null) {
                return null;
            }
            return getAverage(
                    new UnsignedInteger(sum).toSigned(),
                    new UnsignedInteger(numSamples).toSigned());
        };

        // Raw column names that several output fields read, kept as locals so every use refers to
        // the same name.
        final String EDGE_SOURCE_IP = "src";
        final String EDGE_DESTINATION_IP = "dest";
        final String EDGE_DEVICE_SERIAL_STRING = "device_serial_string";
        final String EDGE_APPLICATION_NAME = "application_name";

        // Columns without a converter are only renamed. The two byte translations are wrapped in
        // nullable because the wrapped methods take a primitive byte, and unboxing a null cell
        // would otherwise throw. Two-column fields pass both cells, in the order written, to the
        // BiFunction.
        final Recordset formattedRecordset = RecordsetQuery.select()
                // General fields
                .field(TIMESTAMP_FIELD).as(TIMESTAMP_FIELD)
                .field(EDGE_DEVICE_SERIAL_STRING, AnalyticsTopAnalysisAvcReport::toSerial, "DeviceSerial").as(DEVICE_SERIAL_FIELD)
                .field(EDGE_SOURCE_IP).as(SOURCE_IP_ADDRESS_FIELD)
                .field(EDGE_DESTINATION_IP).as(DESTINATION_IP_ADDRESS_FIELD)
                .field("source_transport_port").as(SOURCE_PORT_FIELD)
                .field("destination_transport_port").as(DESTINATION_PORT_FIELD)
                .field("protocol_identifier").as(PROTOCOL_FIELD)
                .field("dscp").as(DSCP_FIELD)
                .field(EDGE_APPLICATION_NAME).as(APPLICATION_FIELD)
                .field("resolved_application_type_id", nullable(AnalyticsTopAnalysisAvcReport::translateApplicationResolutionTypeId), "string").as(APPLICATION_RESOLUTION_TYPE_FIELD)
                .field(EDGE_DEVICE_SERIAL_STRING, "ingress_interface", recordsetInterfaceNameFunction, "string").as(INPUT_INTERFACE_FIELD)
                .field(EDGE_DEVICE_SERIAL_STRING, "egress_interface", recordsetInterfaceNameFunction, "string").as(OUTPUT_INTERFACE_FIELD)
                .field("flow_direction").as(DIRECTION_FIELD)
                .field("ttl").as(TTL_FIELD)
                .field("server_transport_port").as(SERVER_TRANSPORT_PORT_FIELD)
                .field("ingress_vrfid").as(INGRESS_VRFID_FIELD)
                .field("biflow_direction", nullable(AnalyticsTopAnalysisAvcReport::translateBiflowDirection), "string").as(BIFLOW_DIRECTION_FIELD)
                // AVC fields
                .field("new_connection_delta_count").as(NEW_CONNECTION_DELTA_COUNT_FIELD)
                .field("art_response_time_sum").as(ART_RESPONSE_TIME_SUM_FIELD)
                .field("art_count_responses").as(ART_COUNT_RESPONSES_FIELD)
                .field("art_count_late_responses").as(ART_COUNT_LATE_RESPONSES_FIELD)
                .field("art_count_retransmissions").as(ART_COUNT_RETRANSMISSIONS_FIELD)
                .field("art_server_response_time_sum").as(ART_SERVER_RESPONSE_TIME_SUM_FIELD)
                .field("art_total_response_time_sum").as(ART_TOTAL_RESPONSE_TIME_SUM_FIELD)
                .field("art_long_lived_client_network_time_sum").as(ART_LONG_LIVED_CLIENT_NETWORK_TIME_SUM_FIELD)
                .field("art_long_lived_client_network_time_num_samples").as(ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES_FIELD)
                .field("art_long_lived_server_network_time_sum").as(ART_LONG_LIVED_SERVER_NETWORK_TIME_SUM_FIELD)
                .field("art_long_lived_server_network_time_num_samples").as(ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES_FIELD)
                .field("art_long_lived_network_time_sum").as(ART_LONG_LIVED_NETWORK_TIME_SUM_FIELD)
                .field("art_long_lived_network_time_num_samples").as(ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES_FIELD)
                // Averages
                .field("art_server_response_time_sum", "art_count_responses", calculateAverageFunction, "double").as(ART_SERVER_RESPONSE_TIME_AVERAGE_FIELD)
                .field("art_long_lived_client_network_time_sum", "art_long_lived_client_network_time_num_samples", calculateAverageFunction, "double").as(ART_CLIENT_NETWORK_TIME_AVERAGE_FIELD)
                .field("art_long_lived_server_network_time_sum", "art_long_lived_server_network_time_num_samples", calculateAverageFunction, "double").as(ART_SERVER_NETWORK_TIME_AVERAGE_FIELD)
                .field("art_long_lived_network_time_sum", "art_long_lived_network_time_num_samples", calculateAverageFunction, "double").as(ART_NETWORK_TIME_AVERAGE_FIELD)
                // Sites and Countries
                .field(EDGE_SOURCE_IP, EDGE_DEVICE_SERIAL_STRING, recordsetSourceSiteFunction, "string").as(SOURCE_SITE_FIELD)
                .field(EDGE_SOURCE_IP, reportFormattingService::lookupCountry, "string").as(SOURCE_COUNTRY_FIELD)
                .field(EDGE_DESTINATION_IP, reportFormattingService::lookupDestinationSiteName, "string").as(DESTINATION_SITE_FIELD)
                .field(EDGE_DESTINATION_IP, reportFormattingService::lookupCountry, "string").as(DESTINATION_COUNTRY_FIELD)
                .from(recordset).execute()
                .getResult();
        return formattedRecordset;
    }

    /**
     * Builds the display description for the formatted table. The key fields are all formatted
     * columns. Each schema gives a column its display name and, where the stored type needs it, a
     * converter to text. order(...) lists the columns in the same sequence the select produces
     * them, whatever order the schemas were added in.
     */
    private RestReportTableRecordsetParser createParser(List<String> keyFieldNames) {
        ValidationUtils.checkNull(keyFieldNames);
        // Ports, TTL, VRF and counters arrive as signed Java short, byte and int values, so their
        // converters render them through UnsignedShort, UnsignedByte and UnsignedInteger. The
        // timestamp is epoch milliseconds formatted with InsertionTimeMapper.FORMATTER. The four
        // averages have no converter and carry the unit ms. The two site columns are marked with
        // the SiteName type.
        return new RestReportTableRecordsetParser.Builder()
                .keyFields(keyFieldNames.toArray(new String[0]))
                .tableName("Formatted Results")
                // General fields
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(TIMESTAMP_FIELD)
                        .displayName("Time")
                        .stringConverter((Long epochMillis) -> InsertionTimeMapper.FORMATTER.format(Instant.ofEpochMilli(epochMillis)))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DEVICE_SERIAL_FIELD)
                        .displayName("Device")
                        .stringConverter(nullable(DeviceSerial::getSerialString))
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_IP_ADDRESS_FIELD)
                        .displayName("Src IP Addr")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_IP_ADDRESS_FIELD)
                        .displayName("Dst IP Addr")
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(SOURCE_PORT_FIELD)
                        .displayName("Src Port")
                        .stringConverter(nullable((Short value) -> new UnsignedShort(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DESTINATION_PORT_FIELD)
                        .displayName("Dst Port")
                        .stringConverter(nullable((Short value) -> new UnsignedShort(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DSCP_FIELD)
                        .displayName("DSCP")
                        .stringConverter(nullable(AnalyticsReportFormattingUtils::formatDscp))
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(APPLICATION_FIELD)
                        .displayName("Application")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(APPLICATION_RESOLUTION_TYPE_FIELD)
                        .displayName("Application Resolution Type")
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(PROTOCOL_FIELD)
                        .displayName("Protocol")
                        .stringConverter(nullable((Number value) -> {
                            // The cell may be any Number and is looked up by its intValue, so a
                            // Byte and an Integer holding the same value map to the same protocol.
                            final StandardIpProtocol protocol = StandardIpProtocol.getEnumOrNullForValue(value.intValue());
                            if(protocol != null) {
                                return protocol.getDisplayName();
                            }
                            // Unlike the biflow and application type translations, an unknown
                            // protocol number yields null rather than the number itself.
                            return null;
                        }))
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(INPUT_INTERFACE_FIELD)
                        .displayName("In IF")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(OUTPUT_INTERFACE_FIELD)
                        .displayName("Out IF")
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DIRECTION_FIELD)
                        .displayName("Direction")
                        .stringConverter(nullable((Byte value) -> {
                            // The direction byte is matched through NFDataDirection, and an
                            // unmatched value also yields null.
                            final NFDataDirection dataDirection = NFDataDirection.getEnumFromFlowValue(value);
                            if(dataDirection != null) {
                                return dataDirection.getDisplayName();
                            }
                            return null;
                        }))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(TTL_FIELD)
                        .displayName("IP TTL")
                        .stringConverter(nullable((Byte value) -> new UnsignedByte(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(SERVER_TRANSPORT_PORT_FIELD)
                        .displayName("Server Port")
                        .stringConverter(nullable((Short value) -> new UnsignedShort(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(INGRESS_VRFID_FIELD)
                        .displayName("Routing VRF Input")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(BIFLOW_DIRECTION_FIELD)
                        .displayName("Biflow Direction")
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(NEW_CONNECTION_DELTA_COUNT_FIELD)
                        .displayName("New Connections")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_RESPONSE_TIME_SUM_FIELD)
                        .displayName("RT Sum")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_COUNT_RESPONSES_FIELD)
                        .displayName("Responses")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_COUNT_LATE_RESPONSES_FIELD)
                        .displayName("Late Responses")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_COUNT_RETRANSMISSIONS_FIELD)
                        .displayName("Retransmissions")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_SERVER_RESPONSE_TIME_SUM_FIELD)
                        .displayName("AD Sum")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_TOTAL_RESPONSE_TIME_SUM_FIELD)
                        .displayName("TD Sum")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_LONG_LIVED_CLIENT_NETWORK_TIME_SUM_FIELD)
                        .displayName("CND Sum")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES_FIELD)
                        .displayName("CND Num-Samples")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_LONG_LIVED_SERVER_NETWORK_TIME_SUM_FIELD)
                        .displayName("SND Sum")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES_FIELD)
                        .displayName("SND Num-Samples")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_LONG_LIVED_NETWORK_TIME_SUM_FIELD)
                        .displayName("ND Sum")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES_FIELD)
                        .displayName("ND Num-Samples")
                        .stringConverter(nullable((Integer value) -> new UnsignedInteger(value).toString()))
                        .build()
                )
                // Averages
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(ART_SERVER_RESPONSE_TIME_AVERAGE_FIELD)
                        .displayName("AD Avg")
                        .units("ms")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(ART_CLIENT_NETWORK_TIME_AVERAGE_FIELD)
                        .displayName("CND Avg")
                        .units("ms")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(ART_SERVER_NETWORK_TIME_AVERAGE_FIELD)
                        .displayName("SND Avg")
                        .units("ms")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(ART_NETWORK_TIME_AVERAGE_FIELD)
                        .displayName("ND Avg")
                        .units("ms")
                        .build()
                )
                // End Averages
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_SITE_FIELD)
                        .displayName("Src Site")
                        .type("SiteName")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_COUNTRY_FIELD)
                        .displayName("Src Country")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_SITE_FIELD)
                        .displayName("Dst Site")
                        .type("SiteName")
                        .build()
                )
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_COUNTRY_FIELD)
                        .displayName("Dst Country")
                        .build()
                )
                .order(TIMESTAMP_FIELD, DEVICE_SERIAL_FIELD, SOURCE_IP_ADDRESS_FIELD, DESTINATION_IP_ADDRESS_FIELD,
                        SOURCE_PORT_FIELD, DESTINATION_PORT_FIELD, PROTOCOL_FIELD, DSCP_FIELD, APPLICATION_FIELD,
                        APPLICATION_RESOLUTION_TYPE_FIELD, INPUT_INTERFACE_FIELD, OUTPUT_INTERFACE_FIELD, DIRECTION_FIELD,
                        TTL_FIELD, SERVER_TRANSPORT_PORT_FIELD, INGRESS_VRFID_FIELD, BIFLOW_DIRECTION_FIELD,
                        NEW_CONNECTION_DELTA_COUNT_FIELD, ART_RESPONSE_TIME_SUM_FIELD, ART_COUNT_RESPONSES_FIELD, ART_COUNT_LATE_RESPONSES_FIELD,
                        ART_COUNT_RETRANSMISSIONS_FIELD, ART_SERVER_RESPONSE_TIME_SUM_FIELD, ART_TOTAL_RESPONSE_TIME_SUM_FIELD, ART_LONG_LIVED_CLIENT_NETWORK_TIME_SUM_FIELD,
                        ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES_FIELD, ART_LONG_LIVED_SERVER_NETWORK_TIME_SUM_FIELD, ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES_FIELD,
                        ART_LONG_LIVED_NETWORK_TIME_SUM_FIELD, ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES_FIELD, ART_SERVER_RESPONSE_TIME_AVERAGE_FIELD,
                        ART_CLIENT_NETWORK_TIME_AVERAGE_FIELD, ART_SERVER_NETWORK_TIME_AVERAGE_FIELD, ART_NETWORK_TIME_AVERAGE_FIELD,
                        SOURCE_SITE_FIELD, SOURCE_COUNTRY_FIELD, DESTINATION_SITE_FIELD, DESTINATION_COUNTRY_FIELD)
                .build();
    }


    /*****************************************
     * HELPERS
     ****************************************/
    private static JsonRestApiException createUserFacingException(String message) {
        // Always throws a 400 JsonRestApiException and never returns normally. The return type
        // exists only so callers can write throw createUserFacingException(...) and end the path
        // for the compiler.
        ValidationUtils.checkNull(message);
        // Only the first line is shown to the user
        final String userMessage = !message.contains("\n") ? message : message.split("\n")[0];
        // For a message such as "Unknown field\nat token 3", the user-facing text is "Unknown
        // field". The full message is passed alongside it, together with the API docs path. A
        // message without a newline is used unchanged for both.
        throw new JsonRestApiException(Response.Status.BAD_REQUEST,
                message,
                userMessage,
                HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * Maps the stored type id to its label. An id with no matching ResolvedApplicationType is
     * shown as its decimal value, for example 7 becomes "7", so unknown ids stay visible rather
     * than blank.
     */
    private static String translateApplicationResolutionTypeId(byte typeId) {
        final SqreamTableConstants.ResolvedApplicationType resolvedApplicationType = SqreamTableConstants.ResolvedApplicationType.fromByteOrNull(typeId);
        if(resolvedApplicationType != null) {
            return resolvedApplicationType.getLabel();
        }

        return Byte.toString(typeId);
    }

    private static String translateBiflowDirection(byte value) {
        final FFBiflowDirection.BiflowDirection biflowDirection = FFBiflowDirection.BiflowDirection.getBiflowDirectionByValue(value);
        // Same fallback as the application type: an unknown value is widened to int and printed,
        // so a byte of -1 gives "-1".
        return biflowDirection == null ? Integer.toString(value) : biflowDirection.getDisplayName();
    }

    /**
     * Divides the sum by the count returned from NFUtils.adjustAvcCount, not by the raw count. For
     * example, a sum of 300 with an adjusted count of 4 gives 75.0.
     */
    private static Double getAverage(Long sum, Long count) {
        // The null checks repeat those in calculateAverageFunction, so the helper can also be
        // called directly with null values.
        if(sum == null || count == null) {
            return null;
        }

        count = NFUtils.adjustAvcCount(sum, count);
        // An adjusted count of zero returns 0 instead of the NaN or infinity that double division
        // by zero produces. The int literal is promoted to double in the conditional, so the boxed
        // result is 0.0.
        return count == 0 ? 0 : (double) sum / (double) count;
    }

    /**
     * Returns a function that protects against a function that would otherwise throw a {@link NullPointerException}.
     * No exception handling is performed.
     *
     * @param function a function to map null inputs to null outputs
     * @param <T> input type
     * @param <U> output type
     * @return a function that protects against a function that would otherwise throw a {@link NullPointerException} for null inputs.
     */
    private static <T, U> Function<T, U> nullable(Function<T, U> function) {
        // The input is checked on every call, and the wrapped function runs only for non-null
        // values. A null returned by the wrapped function is passed on unchanged, so callers
        // cannot tell a null cell from a value the converter mapped to null.
        return input -> {
            if(input == null) {
                return null;
            }
            return function.apply(input);
        };
    }

    private static DeviceSerial toSerial(String serial) {
        // Used for the device column in the select and by both adapter lambdas. A null cell stays
        // null instead of being wrapped.
        return serial == null ? null : new DeviceSerial(serial);
    }
}
