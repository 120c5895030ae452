/*
 * Runs the media-quality (RTP) top-analysis report and turns its result into REST aggregation
 * tables. execute reads the request's date range, device, interface, direction and flex-search
 * values, resolves them into filters, and runs the analytics query, keeping the pending result in
 * an atomic reference so cancel can stop it. parseResults then builds two tables from the returned
 * recordset: one with the columns exactly as received, and one where a RecordsetQuery renames
 * columns and resolves serials, interfaces, sites, countries and application types. createParser
 * attaches a display name, converter and column order to each formatted column. Input that cannot
 * be resolved into filters is reported as HTTP 400 with only the first line of the error shown to
 * the user.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedByte;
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

public class AnalyticsTopAnalysisMedianetReport extends AbstractTypedRestReport<ReportResult> {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Output column names of the formatted table. Each one is used as an alias in
   * createFormattedRecordset and as a key in createParser, so a rename must change both places or
   * the display schema will not match its column.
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
  private static final String SSRC_FIELD = "ssrc";
  private static final String TTL_FIELD = "ttl";
  private static final String PACKET_EXPECTED_COUNT_FIELD = "packet_expected_count";
  private static final String PACKET_LOST_COUNT_FIELD = "packet_lost_count";
  private static final String FRACTION_LOST_FIELD = "fraction_lost";
  private static final String INTERARRIVAL_JITTER_MEAN_FIELD = "interarrival_jitter_mean";
  private static final String INTERARRIVAL_JITTER_MAX_FIELD = "interarrival_jitter_max";
  private static final String TIMESTAMP_INTERVAL_FIELD = "timestamp_interval";
  private static final String SOURCE_SITE_FIELD = "source_site";
  private static final String SOURCE_COUNTRY_FIELD = "source_country";
  private static final String DESTINATION_SITE_FIELD = "destination_site";
  private static final String DESTINATION_COUNTRY_FIELD = "destination_country";

  private final AnalyticsReportService analyticsReportService;
  private final AnalyticsReportFilterService reportFilterService;
  private final AnalyticsReportFormattingService reportFormattingService;

  /**
   * Holds the query that is currently running so cancel, which may run on another thread, can find
   * it. It is non-null only between the call that starts the query and the end of execute.
   */
  private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

  public AnalyticsTopAnalysisMedianetReport(
      AnalyticsReportService analyticsReportService,
      AnalyticsReportFilterService reportFilterService,
      AnalyticsReportFormattingService reportFormattingService) {
    // All three services are used later without null checks, so they are rejected here at
    // construction.
    ValidationUtils.checkNull(analyticsReportService);
    ValidationUtils.checkNull(reportFilterService);
    ValidationUtils.checkNull(reportFormattingService);

    this.analyticsReportService = analyticsReportService;
    this.reportFilterService = reportFilterService;
    this.reportFormattingService = reportFormattingService;
  }

  @Override
  public List<ChartType> getSupportedChartTypes() {
    return Collections.singletonList(ChartType.AGGREGATION);
  }

  @Override
  public Set<QueryParameterType<?>> getRequiredParameterTypes() {
    // Every parameter read by execute is listed here; a value read in execute but missing from
    // this set would not be supplied.
    return CollectionUtils.toImmutableSet(
        QueryParameterType.EXECUTION_TYPE,
        QueryParameterType.START_DATE,
        QueryParameterType.END_DATE,
        QueryParameterType.DEVICE_SERIAL,
        QueryParameterType.DEVICE_INTERFACE,
        QueryParameterType.FLOW_DIRECTION,
        QueryParameterType.FLEX_SEARCH);
  }

  @Override
  public List<ParameterValidator> getRequiredValidators() {
    // TimeRangeValidator checks the start and end dates and AnalyticsFlexSearchValidator checks
    // the flex-search text before execute runs.
    return Arrays.asList(new TimeRangeValidator(), new AnalyticsFlexSearchValidator());
  }

  @Override
  protected ReportResult execute() {
    Date startDate = getValue(QueryParameterType.START_DATE);
    Date endDate = getValue(QueryParameterType.END_DATE);

    DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
    String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
    String flowDirectionString = getValue(QueryParameterType.FLOW_DIRECTION);
    String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
    // A missing flex search becomes the empty string, so both filter calls below always get a
    // non-null string.
    flexSearch = (flexSearch == null) ? "" : flexSearch;

    EntityFilter entityFilter;
    Expression expression;
    try {
      // The entity filter combines the caller's username, the optional device and interface, and
      // the flex search, so results are limited to what this user may see.
      entityFilter =
          reportFilterService.resolveFilter(
              getUsername(), deviceSerial, interfaceName, flexSearch);
      expression = reportFilterService.createExpressionFilter(flexSearch);

    } catch (IllegalArgumentException
        | AnalyticsReportFilterService.NoEntitiesFoundException
        | ConversionException
        | InvalidFlexExpressionException exception) {
      // Filter errors come from bad user input, so each of the four exception types becomes a 400
      // response instead of a server error.
      throw createUserFacingException(exception.getMessage());
    }

    // This call is outside the try above, so an exception it throws is not turned into a 400
    // response.
    DirectionFilter directionFilter =
        AnalyticsReportFilterService.createDirectionFilter(flowDirectionString);

    try {
      // The dates are passed as epoch milliseconds, for example 1000 ms after the epoch becomes
      // 1000L.
      FutureReportResult futureReportResult =
          AnalyticsRestReportUtils.executeSafely(
              () ->
                  analyticsReportService.runTopAnalysisMedianet(
                      startDate.getTime(),
                      endDate.getTime(),
                      entityFilter,
                      directionFilter,
                      expression));
      // The future is stored only after it has been created, so a cancel that arrives before this
      // point finds nothing to cancel.
      this.report.set(futureReportResult);

      // Blocks until the query finishes and returns its ReportResult.
      return AnalyticsRestReportUtils.getUnchecked(futureReportResult);

    } finally {
      // Clearing the reference in finally, on success or failure, means a later cancel does
      // nothing and does not cancel a finished report by its id.
      this.report.set(null);
    }
  }

  @Override
  protected void cancel() {
    // getAndSet(null) lets only one caller take the report, so two concurrent cancels, or a cancel
    // racing execute's finally, never cancel the same id twice.
    FutureReportResult report = this.report.getAndSet(null);

    if (report != null) {
      try {
        this.analyticsReportService.cancelReport(report.getId());

      } catch (Exception e) {
        // A failed cancel is only logged at info level; the exception is not rethrown.
        LOGGER.info("Error cancelling report {}", report, e);
      }
    }
  }

  @Override
  protected List<AggregationResultsResource> parseResults(ReportResult results) {
    // A null result gives an empty list, so no tables are produced.
    if (results == null) {
      return Collections.emptyList();
    }

    Recordset rawRecordset = results.getTableRecordset();
    Recordset formattedRecordset = createFormattedRecordset(rawRecordset);

    // The raw table uses every column name from the query result as a key field and adds no
    // display schemas, so values appear as received.
    RestReportTableRecordsetParser rawTableParser =
        new RestReportTableRecordsetParser.Builder()
            .keyFields(rawRecordset.getFieldNames().toArray(new String[0]))
            .tableName("\"Raw\" Query")
            .build();

    RestReportTableRecordsetParser formattedParser =
        createParser(formattedRecordset.getFieldNames());

    // Both parsers read their own recordset: the raw one reads the query result, the formatted one
    // reads the renamed and enriched copy.
    List<AggregationResultsResource> rawTables = rawTableParser.parse(rawRecordset);
    List<AggregationResultsResource> formattedTables = formattedParser.parse(formattedRecordset);

    // The raw tables come first in the returned list, followed by the formatted tables.
    return Stream.of(rawTables, formattedTables)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  private Recordset createFormattedRecordset(Recordset recordset) {
    // The null check runs before any lookup, so a ReportResult without a table recordset fails
    // here.
    ValidationUtils.checkNull(recordset);

    Set<DeviceSerial> userViewableAnalyticsSerials;
    try {
      // The user's viewable serials limit which devices' interface names can be resolved; if the
      // user has none, the request fails with a 400 response.
      userViewableAnalyticsSerials =
          this.reportFilterService.getUserViewableAnalyticsSerials(getUsername());

    } catch (AnalyticsReportFilterService.NoEntitiesFoundException e) {
      throw createUserFacingException(e.getMessage());
    }

    BiFunction<DeviceSerial, Integer, String> interfaceNameResolverFunction =
        this.reportFormattingService.createInterfaceNameResolverFunction(
            userViewableAnalyticsSerials);

    // Adapts the serial-based resolver to the recordset, where the serial is a string; a null
    // serial string reaches the resolver as a null DeviceSerial.
    BiFunction<String, Integer, String> recordsetInterfaceNameFunction =
        (deviceSerialString, interfaceIndex) ->
            interfaceNameResolverFunction.apply(toSerial(deviceSerialString), interfaceIndex);

    // The source site is looked up from both the source IP and the device serial, while the
    // destination site below uses only the IP.
    BiFunction<String, String, String> recordsetSourceSiteFunction =
        (srcIpAddress, deviceSerialString) ->
            this.reportFormattingService.lookupSourceSiteName(srcIpAddress, toSerial(deviceSerialString));

    // Input column names that feed more than one output column. For example, the serial string
    // produces the device column and is also paired with each interface index.
    final String EDGE_SOURCE_IP = "src";
    final String EDGE_DESTINATION_IP = "dest";
    final String EDGE_DEVICE_SERIAL_STRING = "device_serial_string";
    final String EDGE_APPLICATION_NAME = "application_name";

    // Each field call reads one or two input columns, optionally applies a function with the
    // declared result type, and renames the result with as(). The application type id is wrapped
    // in nullable so a null id stays null instead of being unboxed.
    Recordset formattedRecordset = RecordsetQuery.select()
        .field(TIMESTAMP_FIELD).as(TIMESTAMP_FIELD)
        .field(EDGE_DEVICE_SERIAL_STRING, (String serial) -> toSerial(serial), "DeviceSerial").as(DEVICE_SERIAL_FIELD)
        .field(EDGE_SOURCE_IP).as(SOURCE_IP_ADDRESS_FIELD)
        .field(EDGE_DESTINATION_IP).as(DESTINATION_IP_ADDRESS_FIELD)
        .field("source_transport_port").as(SOURCE_PORT_FIELD)
        .field("destination_transport_port").as(DESTINATION_PORT_FIELD)
        .field("protocol_identifier").as(PROTOCOL_FIELD)
        .field("dscp").as(DSCP_FIELD)
        .field(EDGE_APPLICATION_NAME).as(APPLICATION_FIELD)
        .field("resolved_application_type_id", nullable(AnalyticsTopAnalysisMedianetReport::translateApplicationResolutionTypeId), "string").as(APPLICATION_RESOLUTION_TYPE_FIELD)
        .field(EDGE_DEVICE_SERIAL_STRING, "ingress_interface", recordsetInterfaceNameFunction, "string").as(INPUT_INTERFACE_FIELD)
        .field(EDGE_DEVICE_SERIAL_STRING, "egress_interface", recordsetInterfaceNameFunction, "string").as(OUTPUT_INTERFACE_FIELD)
        .field("flow_direction").as(DIRECTION_FIELD)
        .field("ssrc").as(SSRC_FIELD)
        .field("ttl").as(TTL_FIELD)
        .field("packet_expected_count").as(PACKET_EXPECTED_COUNT_FIELD)
        .field("packet_lost_count").as(PACKET_LOST_COUNT_FIELD)
        .field("fraction_lost").as(FRACTION_LOST_FIELD)
        .field("interarrival_jitter_mean").as(INTERARRIVAL_JITTER_MEAN_FIELD)
        .field("interarrival_jitter_max").as(INTERARRIVAL_JITTER_MAX_FIELD)
        .field("timestamp_interval").as(TIMESTAMP_INTERVAL_FIELD)
        .field(EDGE_SOURCE_IP, EDGE_DEVICE_SERIAL_STRING, recordsetSourceSiteFunction, "string").as(SOURCE_SITE_FIELD)
        .field(EDGE_SOURCE_IP, (String sourceIpAddress) -> this.reportFormattingService.lookupCountry(sourceIpAddress), "string").as(SOURCE_COUNTRY_FIELD)
        .field(EDGE_DESTINATION_IP, (String destinationIpAddress) -> this.reportFormattingService.lookupDestinationSiteName(destinationIpAddress), "string").as(DESTINATION_SITE_FIELD)
        .field(EDGE_DESTINATION_IP, (String destinationIpAddress) -> this.reportFormattingService.lookupCountry(destinationIpAddress), "string").as(DESTINATION_COUNTRY_FIELD)
        .from(recordset)
        .execute().getResult();

    // The formatted recordset contains only the aliased columns listed above; other input columns
    // are dropped.
    return formattedRecordset;
  }

  private RestReportTableRecordsetParser createParser(List<String> keyFieldNames) {
    // The key fields come from the formatted recordset's own column names, so the formatted table
    // shows every column that createFormattedRecordset produced.
    ValidationUtils.checkNull(keyFieldNames);

    return new RestReportTableRecordsetParser.Builder()
      .keyFields(keyFieldNames.toArray(new String[0]))
      .tableName("Formatted Results")
      .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(TIMESTAMP_FIELD).displayName("Time")
        .stringConverter(epochMillis -> InsertionTimeMapper.FORMATTER.format(Instant.ofEpochMilli((Long) epochMillis))).build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DEVICE_SERIAL_FIELD).displayName("Device")
        .stringConverter(nullable(DeviceSerial::getSerialString)).build())
      .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_IP_ADDRESS_FIELD).displayName("Src IP Addr").build())
    .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_IP_ADDRESS_FIELD).displayName("Dst IP Addr").build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(SOURCE_PORT_FIELD).displayName("Src Port")
      .stringConverter(nullable(value -> new UnsignedShort((Short) value).toString())).build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DESTINATION_PORT_FIELD).displayName("Dst Port")
      .stringConverter(nullable(value -> new UnsignedShort((Short) value).toString())).build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DSCP_FIELD).displayName("DSCP")
      .stringConverter(nullable(AnalyticsReportFormattingUtils::formatDscp)).build())
    .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(APPLICATION_FIELD).displayName("Application")
      .build())
      .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(APPLICATION_RESOLUTION_TYPE_FIELD).displayName("Application Resolution Type")
        .build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(PROTOCOL_FIELD).displayName("Protocol")
      .stringConverter(nullable(value -> {
          // Protocol numbers with no StandardIpProtocol entry are shown as null instead of as the
          // raw number.
          StandardIpProtocol protocol = StandardIpProtocol.getEnumOrNullForValue((Short) value);

          if (protocol != null) {
            return protocol.getDisplayName();

          } else {
            return null;
          }
        })).build())
    .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(INPUT_INTERFACE_FIELD).displayName("In IF")
      .build())
    .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(OUTPUT_INTERFACE_FIELD).displayName("Out IF")
      .build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DIRECTION_FIELD).displayName("Direction")
      .stringConverter(nullable(value -> {
          // The direction byte is mapped through NFDataDirection; a byte that has no entry is
          // shown as null.
          NFDataDirection dataDirection = NFDataDirection.getEnumFromFlowValue((Byte) value);

          if (dataDirection != null) {
            return dataDirection.getDisplayName();

          } else {
            // Returning null here gives the same empty cell as a null input does through nullable.
            return null;
          }
        })).build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(SSRC_FIELD).displayName("RTP SSRC")
        .stringConverter(nullable(value -> new UnsignedInteger((Integer) value).toString())).build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(TTL_FIELD).displayName("IP TTL")
        .stringConverter(nullable(value -> new UnsignedByte((Byte) value).toString())).build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(PACKET_EXPECTED_COUNT_FIELD).displayName("Packet Expected Count")
        .stringConverter(nullable(value -> new UnsignedInteger((Integer) value).toString())).build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(PACKET_LOST_COUNT_FIELD).displayName("Packet Loss Count")
        .stringConverter(nullable(value -> new UnsignedInteger((Integer) value).toString())).build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(FRACTION_LOST_FIELD).displayName("Packet Loss Percentage")
        .numberConverter(nullable(value -> new UnsignedInteger((Integer) value).toSigned()/100.0)).units("%").build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(INTERARRIVAL_JITTER_MEAN_FIELD).displayName("Jitter Mean")
        .numberConverter(nullable(value -> new UnsignedInteger((Integer) value).toSigned()/1000.0)).units("ms").build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(INTERARRIVAL_JITTER_MAX_FIELD).displayName("Jitter Max")
        .numberConverter(nullable(value -> new UnsignedInteger((Integer) value).toSigned()/1000.0)).units("ms").build())
    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(TIMESTAMP_INTERVAL_FIELD).displayName("Monitor Event Error")
        .stringConverter(nullable(value -> new UnsignedLong((Long) value).toString())).build())
    .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_SITE_FIELD).type("SiteName").displayName("Src Site").build())
    .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SOURCE_COUNTRY_FIELD).displayName("Src Country").build())
    .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_SITE_FIELD).type("SiteName").displayName("Dst Site").build())
    .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(DESTINATION_COUNTRY_FIELD).displayName("Dst Country").build())
    .order(TIMESTAMP_FIELD, DEVICE_SERIAL_FIELD, SOURCE_IP_ADDRESS_FIELD, DESTINATION_IP_ADDRESS_FIELD, SOURCE_PORT_FIELD,
        DESTINATION_PORT_FIELD, PROTOCOL_FIELD, DSCP_FIELD, APPLICATION_FIELD, APPLICATION_RESOLUTION_TYPE_FIELD, INPUT_INTERFACE_FIELD, OUTPUT_INTERFACE_FIELD,
        DIRECTION_FIELD, SSRC_FIELD, TTL_FIELD, PACKET_EXPECTED_COUNT_FIELD, PACKET_LOST_COUNT_FIELD, FRACTION_LOST_FIELD, INTERARRIVAL_JITTER_MEAN_FIELD,
        INTERARRIVAL_JITTER_MAX_FIELD, TIMESTAMP_INTERVAL_FIELD, SOURCE_SITE_FIELD, SOURCE_COUNTRY_FIELD, DESTINATION_SITE_FIELD, DESTINATION_COUNTRY_FIELD)
    .build();
  }

  /**
   * Builds a 400 response that keeps the full message as detail and shows only the first line to
   * the user. For example, "bad token\nat offset 4" keeps both lines as detail and shows "bad
   * token" to the user. The exception is thrown here, so callers never receive a return value.
   */
  private static JsonRestApiException createUserFacingException(String message) {
    ValidationUtils.checkNull(message);

    // Only the first line of the message is shown to the user
    String userMessage = !message.contains("\n") ? message : message.split("\n")[0];

    throw new JsonRestApiException(
        Response.Status.BAD_REQUEST,
        message,
        userMessage,
        HttpRestApiBundleActivator.getSwaggerPath());
  }

  /**
   * Turns the resolved application type byte into its label. An id with no known type falls back
   * to its decimal text, so a byte 42 becomes "42".
   */
  private static String translateApplicationResolutionTypeId(byte typeId) {
    SqreamTableConstants.ResolvedApplicationType resolvedApplicationType =
        SqreamTableConstants.ResolvedApplicationType.fromByteOrNull(typeId);

    if (resolvedApplicationType != null) {
      return resolvedApplicationType.getLabel();
    }

    return Byte.toString(typeId);
  }

  /**
   * Wraps a converter so that a null input gives null without calling it. This lets converters
   * that cast and unbox values assume a non-null argument.
   */
  private static <T, U> Function<T, U> nullable(Function<T, U> function) {
    return input -> {
      if (input == null) {
        return null;
      }

      return function.apply(input);
    };
  }

  /**
   * Passes null through, so a row without a serial string gets a null DeviceSerial instead of
   * failing in the DeviceSerial constructor.
   */
  private static DeviceSerial toSerial(String serial) {
    return serial == null? null : new DeviceSerial(serial);
  }
}
