/*
 * Runs a top-analysis flow report for a time range, device, interface, flow direction and flex
 * search, and turns its table into two REST result tables. execute reads the query parameters,
 * builds entity, expression and direction filters through the filter service, then starts the
 * report through the analytics service and waits for it. While it waits, the pending report sits
 * in an atomic reference, so cancel can reach it. parseResults takes the returned ReportResult and
 * emits the raw recordset unchanged as one table. It also emits a formatted copy with renamed
 * columns and derived rates, interface names, sites and countries, labelled and ordered by display
 * schemas.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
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
import com.melritix.lanet.commons.core.nfstore.Algorithms;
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
 * A typed REST report whose execute produces a ReportResult and whose parseResults accepts that
 * same ReportResult. Filter problems surface to the client as BAD_REQUEST errors rather than
 * generic failures.
 */
public class AnalyticsTopAnalysisReport extends AbstractTypedRestReport<ReportResult>
{
    /**
     * Used only by cancel, to record a failed cancellation without propagating it.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These names are the output columns of the formatted recordset. The same names serve as keys
     * for the display schemas and the column order in createParser, so renaming one means changing
     * it in both places consistently.
     */
    private static final String TIMESTAMP_FIELD = "timestamp";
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
    private static final String BYTES_FIELD = "bytes";
    private static final String BIT_RATE_FIELD = "bit_rate";
    private static final String PACKETS_FIELD = "packets";
    private static final String PACKET_RATE_FIELD = "packet_rate";
    private static final String DURATION_FIELD = "duration";
    private static final String SOURCE_SITE_FIELD = "source_site";
    private static final String SOURCE_COUNTRY_FIELD = "source_country";
    private static final String DESTINATION_SITE_FIELD = "destination_site";
    private static final String DESTINATION_COUNTRY_FIELD = "destination_country";

    /**
     * Starts and cancels the top-analysis run; used by execute and cancel.
     */
    private final AnalyticsReportService analyticsReportService;
    /**
     * Resolves entity, expression and direction filters for execute, and the serials the user may
     * view for formatting.
     */
    private final AnalyticsReportFilterService reportFilterService;
    /**
     * Supplies interface-name, site and country lookups used while building the formatted
     * recordset.
     */
    private final AnalyticsReportFormattingService reportFormattingService;

    /**
     * Holds the report currently being waited on by execute, or null when none is running. cancel
     * takes it out atomically, so a report is handed to cancelReport at most once.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    public AnalyticsTopAnalysisReport(AnalyticsReportService analyticsReportService,
                                      AnalyticsReportFilterService reportFilterService,
                                      AnalyticsReportFormattingService reportFormattingService)
    {
        // All three services are checked before assignment, so the instance never holds a null
        // service.
        ValidationUtils.checkNull(analyticsReportService);
        ValidationUtils.checkNull(reportFilterService);
        ValidationUtils.checkNull(reportFormattingService);

        this.analyticsReportService = analyticsReportService;
        this.reportFilterService = reportFilterService;
        this.reportFormattingService = reportFormattingService;
    }

    /**
     * Only the aggregation chart type is offered; the output is tables, not a time series.
     */
    @Override
    public List<ChartType> getSupportedChartTypes()
    {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    /**
     * Every parameter execute reads is declared here. DEVICE_SERIAL, DEVICE_INTERFACE and
     * FLOW_DIRECTION are passed on to the filter service as read, even when null.
     */
    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes()
    {
        return CollectionUtils.toImmutableSet(
                QueryParameterType.EXECUTION_TYPE,
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.DEVICE_SERIAL,
                QueryParameterType.DEVICE_INTERFACE,
                QueryParameterType.FLOW_DIRECTION,
                QueryParameterType.FLEX_SEARCH
        );
    }

    /**
     * The time range and the flex search expression are validated by these validators before the
     * report logic uses them.
     */
    @Override
    public List<ParameterValidator> getRequiredValidators()
    {
        return Arrays.asList(
                new TimeRangeValidator(),
                new AnalyticsFlexSearchValidator()
        );
    }

    @Override
    protected ReportResult execute()
    {
        Date startDate = this.getValue(QueryParameterType.START_DATE);
        Date endDate = this.getValue(QueryParameterType.END_DATE);
        DeviceSerial deviceSerial = this.getValue(QueryParameterType.DEVICE_SERIAL);
        String interfaceName = this.getValue(QueryParameterType.DEVICE_INTERFACE);
        String flowDirectionString = this.getValue(QueryParameterType.FLOW_DIRECTION);
        String flexSearch = this.getValue(QueryParameterType.FLEX_SEARCH);
        // A missing flex search is turned into an empty string, so both resolveFilter and
        // createExpressionFilter receive a non-null search.
        flexSearch = flexSearch == null ? "" : flexSearch;

        EntityFilter entityFilter;
        Expression expression;
        try
        {
            // The entity filter combines the requesting user with the optional device, interface
            // and flex search, narrowing which entities the report covers.
            entityFilter = this.reportFilterService.resolveFilter(this.getUsername(),
                                                                  deviceSerial,
                                                                  interfaceName,
                                                                  flexSearch);
            // The same flex search is compiled separately into an expression the analytics service
            // applies to the flows themselves.
            expression = this.reportFilterService.createExpressionFilter(flexSearch);
        }
        catch (IllegalArgumentException |
                AnalyticsReportFilterService.NoEntitiesFoundException |
                ConversionException |
                InvalidFlexExpressionException exception)
        {
            // Only the four listed exception types are converted to a client-facing bad request;
            // any other exception from the filter service propagates unchanged.
            throw createUserFacingException(exception.getMessage());
        }
        // Built outside the try block, so anything thrown while parsing the direction string is
        // not turned into a bad request.
        DirectionFilter directionFilter = AnalyticsReportFilterService.createDirectionFilter(flowDirectionString);

        try
        {
            // Dates are passed as epoch milliseconds. The service call returns a handle to a
            // running report, which is then waited on below.
            FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() -> this.analyticsReportService.runTopAnalysis(startDate.getTime(),
                                                                                                                                           endDate.getTime(),
                                                                                                                                           entityFilter,
                                                                                                                                           directionFilter,
                                                                                                                                           expression));
            // The handle is published before the blocking wait, so a cancel issued during the wait
            // finds the report and can stop it by id.
            this.report.set(futureReportResult);
            // Blocks until the report completes and returns its result; a failure here still goes
            // through the finally block.
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        }
        finally
        {
            // Cleared on success and on failure alike, so a cancel arriving after execute finishes
            // finds nothing and does not cancel a completed report.
            this.report.set(null);
        }
    }

    @Override
    protected void cancel()
    {
        // getAndSet(null) both reads and clears the pending report. If execute has already
        // finished or another cancel got there first, this sees null and does nothing.
        FutureReportResult report = AnalyticsTopAnalysisReport.this.report.getAndSet(null);
        if (report != null)
        {
            try
            {
                this.analyticsReportService.cancelReport(report.getId());
            }
            catch (Exception e)
            {
                // A failed cancellation is only logged and swallowed, so cancel itself never
                // throws.
                LOGGER.info("Error cancelling report {}", report, e);
            }
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult results)
    {
        // A null result yields an empty list, so neither table is produced.
        if (results == null)
        {
            return Collections.emptyList();
        }

        // The raw and formatted tables come from the same recordset, so they have the same rows.
        Recordset rawRecordset = results.getTableRecordset();
        Recordset formattedRecordset = this.createFormattedRecordset(rawRecordset);

        // The raw table uses every raw column name as a key field and adds no display schemas, so
        // values appear as stored.
        RestReportTableRecordsetParser rawTableParser = new RestReportTableRecordsetParser.Builder()
                .keyFields(rawRecordset.getFieldNames().toArray(new String[0]))
                .tableName("\"Raw\" Query")
                .build();
        // Key fields for the formatted table are taken from the formatted recordset's own column
        // names.
        RestReportTableRecordsetParser formattedParser = createParser(formattedRecordset.getFieldNames());

        List<AggregationResultsResource> rawTables = rawTableParser.parse(rawRecordset);
        List<AggregationResultsResource> formattedTables = formattedParser.parse(formattedRecordset);
        // The raw table always comes first in the returned list, followed by the formatted one.
        return Stream.of(rawTables, formattedTables)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private Recordset createFormattedRecordset(Recordset recordset)
    {
        // The incoming recordset must exist before its columns can be selected below.
        ValidationUtils.checkNull(recordset);

        final Set<DeviceSerial> userViewableAnalyticsSerials;
        try
        {
            // Formatting is limited to the devices this user may view analytics for; a user with
            // none gets a bad request instead of a formatted table.
            userViewableAnalyticsSerials = this.reportFilterService.getUserViewableAnalyticsSerials(this.getUsername());
        }
        catch (AnalyticsReportFilterService.NoEntitiesFoundException e)
        {
            throw createUserFacingException(e.getMessage());
        }

        // Interface names are resolved per device and interface index, using only the
        // user-viewable serials gathered above.
        BiFunction<DeviceSerial, Integer, String> interfaceNameResolverFunction = this.reportFormattingService.createInterfaceNameResolverFunction(userViewableAnalyticsSerials);
        // Adapts the resolver to the raw recordset, where the device is a serial string; toSerial
        // turns that string into a DeviceSerial and keeps null as null.
        BiFunction<String, Integer, String> recordsetInterfaceNameFunction = (deviceSerialString, interfaceIndex) -> interfaceNameResolverFunction.apply(toSerial(deviceSerialString), interfaceIndex);
        // The source site depends on both the source address and the reporting device, whereas the
        // destination site below is looked up from the destination address alone.
        BiFunction<String, String, String> recordsetSourceSiteFunction = (srcIpAddress, deviceSerialString) -> AnalyticsTopAnalysisReport.this.reportFormattingService.lookupSourceSiteName(srcIpAddress, toSerial(deviceSerialString));

        final String EDGE_SOURCE_IP = "src";
        final String EDGE_DESTINATION_IP = "dest";
        final String EDGE_DEVICE_SERIAL_STRING = "device_serial_string";
        // These are the raw column names reused in several derived fields of the select that
        // follows. Bit and packet rates are each computed from a count column and the duration
        // column. The input and output interface names each combine the device serial string with
        // an interface index. The application resolution type id is wrapped in nullable because
        // translateApplicationResolutionTypeId takes a primitive byte, and a null value would
        // otherwise fail on unboxing.
        final String EDGE_APPLICATION_NAME = "application_name";

        // Create a formatted recordset from the raw recordset
        @SuppressWarnings("unchecked")
        Recordset formattedRecordset = RecordsetQuery.select()
                .field(TIMESTAMP_FIELD).as(TIMESTAMP_FIELD)
                .field(EDGE_DEVICE_SERIAL_STRING, AnalyticsTopAnalysisReport::toSerial, "DeviceSerial").as(DEVICE_SERIAL_FIELD)
                .field(EDGE_SOURCE_IP).as(SOURCE_IP_ADDRESS_FIELD)
                .field(EDGE_DESTINATION_IP).as(DESTINATION_IP_ADDRESS_FIELD)
                .field("source_transport_port").as(SOURCE_PORT_FIELD)
                .field("destination_transport_port").as(DESTINATION_PORT_FIELD)
                .field("protocol_identifier").as(PROTOCOL_FIELD)
                .field("dscp").as(DSCP_FIELD)
                .field(EDGE_APPLICATION_NAME).as(APPLICATION_FIELD)
                .field("resolved_application_type_id", nullable(AnalyticsTopAnalysisReport::translateApplicationResolutionTypeId), "string").as(APPLICATION_RESOLUTION_TYPE_FIELD)
                .field(EDGE_DEVICE_SERIAL_STRING, "ingress_interface", recordsetInterfaceNameFunction, "string").as(INPUT_INTERFACE_FIELD)
                .field(EDGE_DEVICE_SERIAL_STRING, "egress_interface", recordsetInterfaceNameFunction, "string").as(OUTPUT_INTERFACE_FIELD)
                .field("flow_direction").as(DIRECTION_FIELD)
                .field("octet_delta_count")
                .as(BYTES_FIELD)
                .field("octet_delta_count", "duration", AnalyticsTopAnalysisReport::calculateBitRate, "double")
                .as(BIT_RATE_FIELD)
                .field("packet_delta_count").as(PACKETS_FIELD)
                .field("packet_delta_count", "duration", AnalyticsTopAnalysisReport::calculatePacketRate, "double")
                .as(PACKET_RATE_FIELD)
                .field("duration").as(DURATION_FIELD)
                .field(EDGE_SOURCE_IP, EDGE_DEVICE_SERIAL_STRING, recordsetSourceSiteFunction, "string").as(SOURCE_SITE_FIELD)
                .field(EDGE_SOURCE_IP, (String sourceIpAddress) -> this.reportFormattingService.lookupCountry(sourceIpAddress), "string").as(SOURCE_COUNTRY_FIELD)
                .field(EDGE_DESTINATION_IP, (String destinationIpAddress) -> AnalyticsTopAnalysisReport.this.reportFormattingService.lookupDestinationSiteName(destinationIpAddress), "string").as(DESTINATION_SITE_FIELD)
                .field(EDGE_DESTINATION_IP, (String destinationIpAddress) -> this.reportFormattingService.lookupCountry(destinationIpAddress), "string").as(DESTINATION_COUNTRY_FIELD)
                .from(recordset)
                .execute()
                .getResult();
        // The result holds only the selected, renamed columns; other raw columns appear only in
        // the raw table.
        return formattedRecordset;
    }

    private RestReportTableRecordsetParser createParser(List<String> keyFieldNames)
    {
        ValidationUtils.checkNull(keyFieldNames);

        // Builds the formatted table parser. Each schema names a formatted column, gives its
        // header, and optionally sets a converter to text, units or a type. Most converters are
        // wrapped in nullable so empty cells stay empty instead of reaching the conversion code.
        return new RestReportTableRecordsetParser.Builder()
                .keyFields(keyFieldNames.toArray(new String[0]))
                .tableName("Formatted Results")
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(TIMESTAMP_FIELD)
                        .displayName("Time")
                        .stringConverter((Long epochMillis) -> InsertionTimeMapper.FORMATTER.format(Instant.ofEpochMilli(epochMillis)))
                        .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DEVICE_SERIAL_FIELD)
                        .displayName("Device")
                        .stringConverter(nullable(DeviceSerial::getSerialString))
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_IP_ADDRESS_FIELD)
                                               .displayName("Src IP Addr")
                                               .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_IP_ADDRESS_FIELD)
                                               .displayName("Dst IP Addr")
                                               .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(SOURCE_PORT_FIELD)
                        .displayName("Src Port")
                        .stringConverter(nullable((Short v) -> new UnsignedShort(v).toString()))
                        .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DESTINATION_PORT_FIELD)
                        .displayName("Dst Port")
                        .stringConverter(nullable((Short v) -> new UnsignedShort(v).toString()))
                        .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DSCP_FIELD)
                        .displayName("DSCP")
                        .stringConverter(nullable(AnalyticsReportFormattingUtils::formatDscp))
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(APPLICATION_FIELD)
                        .displayName("Application")
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(APPLICATION_RESOLUTION_TYPE_FIELD)
                                               .displayName("Application Resolution Type")
                                               .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(PROTOCOL_FIELD)
                        .displayName("Protocol")
                        .stringConverter(nullable((Number v) ->
                                                  {
                                                      // The protocol number is matched against the
                                                      // standard IP protocols by its int value.
                                                      StandardIpProtocol protocol = StandardIpProtocol.getEnumOrNullForValue(v.intValue());
                                                      if (protocol != null)
                                                      {
                                                          return protocol.getDisplayName();
                                                      }
                                                      else
                                                      {
                                                          // An unrecognised protocol number is shown as an
                                                          // empty cell, not as the number itself.
                                                          return null;
                                                      }
                                                  }))
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(INPUT_INTERFACE_FIELD)
                                               .displayName("In IF")
                                               .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(OUTPUT_INTERFACE_FIELD)
                                               .displayName("Out IF")
                                               .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DIRECTION_FIELD)
                        .displayName("Direction")
                        .stringConverter(nullable((Byte v) ->
                                                  {
                                                      // The stored direction byte is mapped through the
                                                      // flow direction values.
                                                      NFDataDirection dataDirection = NFDataDirection.getEnumFromFlowValue(v);
                                                      if (dataDirection != null)
                                                      {
                                                          return dataDirection.getDisplayName();
                                                      }
                                                      else
                                                      {
                                                          // As with protocols, an unknown direction value
                                                          // renders as empty rather than as the raw byte.
                                                          return null;
                                                      }
                                                  }))
                        .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(BYTES_FIELD)
                        .displayName("Bytes")
                        .stringConverter(nullable((Long v) -> new UnsignedLong(v).toString()))
                        .units("bytes")
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(BIT_RATE_FIELD)
                                               .displayName("Bit Rate")
                                               .units("bps")
                                               .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(PACKETS_FIELD)
                        .displayName("Packets")
                        .stringConverter(nullable((Long v) -> new UnsignedLong(v).toString()))
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(PACKET_RATE_FIELD)
                        .displayName("Packet Rate")
                        .units("pps")
                        .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DURATION_FIELD)
                        .displayName("Duration")
                        .stringConverter(nullable((Integer v) -> new UnsignedInteger(v).toString()))
                        .units("ms")
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_SITE_FIELD)
                                               .displayName("Src Site")
                                               .type("SiteName")
                                               .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_COUNTRY_FIELD)
                        .displayName("Src Country")
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_SITE_FIELD)
                                               .displayName("Dst Site")
                                               .type("SiteName")
                                               .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_COUNTRY_FIELD)
                        .displayName("Dst Country")
                        .build())
                .order(
                        TIMESTAMP_FIELD,
                        DEVICE_SERIAL_FIELD,
                        SOURCE_IP_ADDRESS_FIELD,
                        DESTINATION_IP_ADDRESS_FIELD,
                        SOURCE_PORT_FIELD,
                        DESTINATION_PORT_FIELD,
                        PROTOCOL_FIELD,
                        DSCP_FIELD,
                        APPLICATION_FIELD,
                        APPLICATION_RESOLUTION_TYPE_FIELD,
                        INPUT_INTERFACE_FIELD,
                        OUTPUT_INTERFACE_FIELD,
                        DIRECTION_FIELD,
                        BYTES_FIELD,
                        BIT_RATE_FIELD,
                        PACKETS_FIELD,
                        PACKET_RATE_FIELD,
                        DURATION_FIELD,
                        SOURCE_SITE_FIELD,
                        SOURCE_COUNTRY_FIELD,
                        DESTINATION_SITE_FIELD,
                        DESTINATION_COUNTRY_FIELD
                )
                .build();
    }

    /**
     * Builds and throws a BAD_REQUEST JsonRestApiException. The full message is kept as the detail
     * and only its first line is shown to the user. For example, "Invalid filter\nnear token 3"
     * gives the user "Invalid filter", while the detail keeps both lines.
     */
    private static JsonRestApiException createUserFacingException(String message)
    {
        ValidationUtils.checkNull(message);

        // A message without a newline is used unchanged as the user message.
        String userMessage = !message.contains("\n") ? message : message.split("\n")[0];

        throw new JsonRestApiException(Response.Status.BAD_REQUEST,
                                       message,
                                       userMessage,
                                       HttpRestApiBundleActivator.getSwaggerPath());

    }

    /**
     * Turns a resolved application type id into its label. An id the enum does not know falls back
     * to its decimal text; for example, byte 7 with no matching type becomes "7".
     */
    private static String translateApplicationResolutionTypeId(byte typeId)
    {
        SqreamTableConstants.ResolvedApplicationType resolvedApplicationType = SqreamTableConstants.ResolvedApplicationType.fromByteOrNull(typeId);
        if (resolvedApplicationType != null)
        {
            return resolvedApplicationType.getLabel();
        }
        else
        {
            return Byte.toString(typeId);
        }
    }

    /**
     * Computes bits per second from a byte count and a duration in milliseconds, returning null if
     * either input is missing so the cell stays empty.
     */
    private static Double calculateBitRate(Long bytes, Integer durationMs)
    {
        if (bytes == null || durationMs == null)
        {
            return null;
        }
        else
        {

            if (durationMs == 0)
            {
                //if the duration of the flow was 0, make it one second
                durationMs = 1000;
            }

            // The count and duration go through the unsigned wrappers before reaching the rate
            // computation. For example, 5000 bytes with a duration of 0 is computed as 5000 bytes
            // over 1000 ms.
            return NFUtils.computeBitsPerSecond(new UnsignedLong(bytes).longValue(),
                                                new UnsignedInteger(durationMs).toSigned());
        }
    }

    /**
     * Mirrors calculateBitRate for packets, with the same null handling and the same substitution
     * of one second for a zero duration.
     */
    private static Double calculatePacketRate(Long packets, Integer durationMs)
    {
        if (packets == null || durationMs == null)
        {
            return null;
        }
        else
        {
            if (durationMs == 0)
            {
                //if the duration of the flow was 0, make it one second
                durationMs = 1000;
            }

            // For example, 12 packets with a duration of 0 is computed as 12 packets over 1000 ms.
            return Algorithms.computePacketRatePerSecond(new UnsignedLong(packets).longValue(),
                                                         new UnsignedInteger(durationMs).toSigned());
        }
    }

    /**
     * Wraps a function so that a null input returns null without calling it. It serves both the
     * recordset select and the display converters, where cells may be empty.
     */
    private static <T, U> Function<T, U> nullable(Function<T, U> function)
    {
        return input ->
        {
            if (input == null)
            {
                return null;
            }
            else
            {
                return function.apply(input);
            }
        };
    }

    private static DeviceSerial toSerial(String serial)
    {
        // Keeps null as null instead of building a DeviceSerial from it, so empty serial cells
        // pass through the lookups as null.
        return serial == null ? null : new DeviceSerial(serial);
    }
}
