/*
 * Runs an SNMP bandwidth prediction for one device interface in one direction and turns the
 * analytics result into chart resources for the REST layer. execute resolves an entity filter,
 * starts the analytics job and keeps its future in an atomic reference so that cancel, called from
 * elsewhere, can stop it by id. parseResults then indexes the returned recordsets by type, adds a
 * DeviceSerial column, fills time gaps on aggregation-bin boundaries, and parses the series and
 * table into resources. It then attaches anomaly, prediction, capacity, threshold and trend series
 * plus entity metadata to each resource. parseResults reads the same query parameters as execute,
 * so those values must still be set when it runs.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsReportingConstants;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.analytics.ReportResultRecordset;
import com.melritix.lanet.commons.analytics.ReportResultRecordsetType;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.analytics.TimeSeriesRecordsetMissingPointInserter;
import com.melritix.lanet.server.rest.DeviceUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource.SupplementalSeries;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource.SupplementalSeriesType;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;
import com.melritix.lanet.server.rest.resources.TimeZoneResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.TimeZoneResponse;
import com.melritix.lanet.server.rest.responses.reporting.DeviceMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.SiteMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.TimeMomentMetadataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the execute, parseResults and cancel hooks of AbstractTypedRestReport for a
 * ReportResult. Besides the injected services, the only mutable state is the reference to the
 * running report's future.
 */
public class AnalyticsSnmpBandwidthPredictionReport
    extends AbstractTypedRestReport<ReportResult> {

  private static final Logger LOGGER = LogManager.getLogger();

  // Services
  private final AnalyticsReportService analyticsReportService;
  /**
   * Turns the device serial, interface name and username into the EntityFilter passed to the
   * prediction job.
   */
  private final AnalyticsReportFilterService analyticsReportFilterService;
  /**
   * Looks up the device's site name and that site's time zone for the metadata.
   */
  private final AnalyticsReportFormattingService reportFormattingService;
  private final SdfConfigManager configManager;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  /**
   * Used only to look up the service provider for the interface shown in the metadata.
   */
  private final UserDefinedEntityProperties udep;
  /**
   * Supplies the free-text interface description; an empty or blank description adds no metadata
   * entry.
   */
  private final InterfaceResourceFactory interfaceResourceFactory;
  /**
   * Maps a site name to a managed Site; names it does not know raise NoSuchObjectException, which
   * createSiteMetadata handles.
   */
  private final SitesManager sitesManager;

  // Currently running report (null if nothing is running)
  private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

  /**
   * Stores the collaborators; the ones passed to ValidationUtils.checkNull are rejected if null
   * before any field is assigned.
   */
  public AnalyticsSnmpBandwidthPredictionReport(
      AnalyticsReportService analyticsReportService,
      AnalyticsReportFilterService analyticsReportFilterService,
      AnalyticsReportFormattingService reportFormattingService,
      SdfConfigManager configManager,
      HistoricalDeviceInfoService historicalDeviceInfoService,
      UserDefinedEntityProperties udep,
      InterfaceResourceFactory interfaceResourceFactory,
      SitesManager sitesManager) {

    ValidationUtils.checkNull(analyticsReportService);
    ValidationUtils.checkNull(analyticsReportFilterService);
    ValidationUtils.checkNull(reportFormattingService);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(udep);
    ValidationUtils.checkNull(sitesManager);

    this.analyticsReportService = analyticsReportService;
    this.analyticsReportFilterService = analyticsReportFilterService;
    this.reportFormattingService = reportFormattingService;
    this.configManager = configManager;
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.udep = udep;
    this.interfaceResourceFactory = interfaceResourceFactory;
    this.sitesManager = sitesManager;
  }

  /**
   * Starts the prediction job, publishes its future for cancel, obtains the result, and clears the
   * reference again on every exit path.
   */
  @Override
  protected ReportResult execute() {

    // Get query parameters
    final Date startDate = getValue(QueryParameterType.START_DATE);
    final Date endDate = getValue(QueryParameterType.END_DATE);
    final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
    final String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
    final InterfaceDirection direction = getValue(QueryParameterType.INTERFACE_DIRECTION);
    final DirectionFilter directionFilter;
    // Only INPUT selects inbound traffic; OUTPUT, or any other value including null, falls through
    // to the outbound filter.
    if (InterfaceDirection.INPUT.equals(direction)) {
      directionFilter = DirectionFilter.newFilter(DirectionFilter.FlowDirection.INBOUND);
    } else {
      directionFilter = DirectionFilter.newFilter(DirectionFilter.FlowDirection.OUTBOUND);
    }

    try {
      // Create filter for report
      final EntityFilter entityFilter =
          this.analyticsReportFilterService.resolveFilter(
              getUsername(), deviceSerial, interfaceName, "");

      // The job is started with epoch-millisecond bounds taken directly from the request, not
      // aligned to bins. Alignment happens later in parseResults.
      FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(
          () -> this.analyticsReportService.runSnmpBandwidthPrediction(
              startDate.getTime(), endDate.getTime(), entityFilter, directionFilter));
      this.report.set(futureReportResult); // Assign current future (to allow for cancellation)
      // The result is fetched only after the future is published, so a cancel arriving while the
      // job runs can find its id.
      return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
    }
    catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException exception) {
      // Filter-resolution and conversion failures become a user-facing error carrying the original
      // message. Any other exception propagates unchanged.
      throw ReportExceptionUtils.createUserFacingException(exception.getMessage());
    }
    finally {
      // Clearing in finally means a later cancel never targets a finished or failed job. If cancel
      // already cleared the reference, setting null again has no effect.
      this.report.set(null);
    }
  }

  /**
   * Converts the analytics result into chart resources. A null result or an empty time series
   * yields an empty list.
   */
  @Override
  protected List<AggregationResultsResource> parseResults(ReportResult results) {
    if (results == null) {
      return Collections.emptyList();
    }

    final String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
    final long requestStartTimeMillis = getValue(QueryParameterType.START_DATE).getTime();
    final long requestEndTimeMillis = getValue(QueryParameterType.END_DATE).getTime();

    // Collectors.toMap throws IllegalStateException if two recordsets share a type, so the result
    // must hold at most one recordset per type.
    final Map<ReportResultRecordsetType, ReportResultRecordset> indexedResults =
        results.getResultRecordsets()
            .stream()
            .collect(Collectors.toMap(ReportResultRecordset::getType, Function.identity()));

    // All five recordset types are read further down, so the result is expected to contain each of
    // them.
    final ReportResultRecordset realDataSeries =
        indexedResults.get(ReportResultRecordsetType.TIME_SERIES);
    final ReportResultRecordset realDataTable =
        indexedResults.get(ReportResultRecordsetType.TABLE);
    final ReportResultRecordset anomalySeries =
        indexedResults.get(ReportResultRecordsetType.ANOMALIES);
    final ReportResultRecordset trendSeries =
        indexedResults.get(ReportResultRecordsetType.TREND_SERIES);
    final ReportResultRecordset analyticsMetadata =
        indexedResults.get(ReportResultRecordsetType.METADATA);

    // Check time series
    Recordset timeSeriesRecordset = realDataSeries.getRecordset();
    // Returning here also guarantees the non-empty input that getTimeSeriesRange requires.
    if (timeSeriesRecordset.isEmpty()) {
      return Collections.emptyList();
    }

    // Enrich time series recordset
    Recordset tableRecordset = realDataTable.getRecordset();
    // The serial arrives as the string column device_serial_string. Each row gets a DeviceSerial
    // object built from it, which the parser later renders with getSerialString.
    String deviceSerialField = "DeviceSerial";
    timeSeriesRecordset.addField(new FieldDef(deviceSerialField, deviceSerialField, true));
    timeSeriesRecordset.update()
        .set(deviceSerialField, "device_serial_string", DeviceSerial::new)
        .execute();

    // A series is identified by serial string, DeviceSerial and interface index. Missing points
    // are inserted per series on the timestamp field, with the bit_rate field as the value. The
    // DeviceSerial field must exist before insertion because it is one of the key fields.
    TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition =
        new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(
            Arrays.asList(
                "device_serial_string", deviceSerialField, "interface_index"
            ),
            "timestamp",
            "bit_rate"
        );

    // Determine time range of our recordset
    Pair<Long, Long> timeSeriesRange = getTimeSeriesRange(timeSeriesRecordset);

    // Fill in missing points in time series recordset, aligned to the aggregation bins
    long binDurationMillis =
        AnalyticsReportingConstants.SnmpBandwidthPredictions.AGGREGATION_BIN_SIZE_MILLIS;
    // Both ends are floored to a bin boundary by integer division. For example, with a 300,000 ms
    // bin, a timestamp of 1,000,250,000 becomes 3334 × 300,000 = 1,000,200,000. Timestamps are
    // non-negative, so this truncation rounds down.
    long normalizedTimeSeriesStartTimeMillis =
        (timeSeriesRange.getFirst() / binDurationMillis) * binDurationMillis;
    long normalizedTimeSeriesEndTimeMillis =
        (timeSeriesRange.getSecond() / binDurationMillis) * binDurationMillis;
    // The request start is floored the same way so the capacity lines begin on a bin boundary. The
    // request end is left as given.
    long normalizedRequestStartTimeMillis =
        (requestStartTimeMillis / binDurationMillis) * binDurationMillis;

    // insert returns a recordset that replaces the local one, so everything parsed below sees the
    // gap-filled points.
    timeSeriesRecordset =
        TimeSeriesRecordsetMissingPointInserter.insert(
            timeSeriesRecordset,
            seriesDefinition,
            normalizedTimeSeriesStartTimeMillis,
            normalizedTimeSeriesEndTimeMillis,
            binDurationMillis
        );

    // Enrich table recordset
    tableRecordset.addField(new FieldDef(deviceSerialField, deviceSerialField, true));
    // The table rows get the same DeviceSerial field, so the parser can read one key field from
    // both recordsets.
    tableRecordset.update()
        .set(deviceSerialField, "device_serial_string", DeviceSerial::new)
        .execute();

    // Set up parser for time series recordset
    RestReportRecordsetParser restReportRecordsetParser =
        new RestReportRecordsetParser
            .Builder("timestamp", "bit_rate", deviceSerialField, "interface_index")
            .tableChartByField("average_bit_rate")
            .addFieldDisplaySchema(
                new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(deviceSerialField)
                    .displayName("Device")
                    .stringConverter(DeviceSerial::getSerialString)
                    .build()
            )
            .addFieldDisplaySchema(
                RecordsetFieldDisplaySchema.builder("interface_index")
                    .displayName("Interface")
                    .stringConverter(value -> interfaceName)
                    .build()
            )
            .addFieldDisplaySchema(
                RecordsetFieldDisplaySchema.builder("bit_rate")
                    .displayName("Bit Rate")
                    .units("bps")
                    .build()
            )
            .addFieldDisplaySchema(
                RecordsetFieldDisplaySchema.builder("average_bit_rate")
                    .displayName("Average Bit Rate")
                    .units("bps")
                    .build()
            )
            .addFieldDisplaySchema(
                RecordsetFieldDisplaySchema.builder("peak_bit_rate")
                    .displayName("Peak Bit Rate")
                    .units("bps")
                    .build()
            )
            .addFieldDisplaySchema(
                RecordsetFieldDisplaySchema.builder("anomaly_count")
                    .displayName("Anomalies")
                    .build()
            )
            .hideField("device_serial_string")
            .order(deviceSerialField, "interface_index", "anomaly_count", "average_bit_rate")
            .build();

    // Parse the recordset into an object digestible by the front end
    DebuggingTimer timer = new DebuggingTimer();
    // Times only the parsing and series assembly. The finally block logs the elapsed time even
    // when parsing throws.
    timer.start();
    try {
      // The parser shows every interface_index value as the requested interface name and hides the
      // raw serial string. It charts the table by average_bit_rate and lists device, interface,
      // anomaly count and average rate first.
      List<AggregationResultsResource> resources =
          restReportRecordsetParser.parse(timeSeriesRecordset, tableRecordset);

      // Every anomaly row becomes one (timestamp, bit_rate) point.
      AggregationResultsResource.SupplementalSeries anomalySupplementalSeries =
          getAnomaliesSupplementalSeries(anomalySeries.getRecordset());

      // This is null when the metadata recordset is empty. Each builder below accepts null and
      // then returns a series with no data, which the filter further down removes.
      SnmpPredictionMetadata predictionMetadata =
          SnmpPredictionMetadata.parseMetadata(analyticsMetadata.getRecordset());
      AggregationResultsResource.SupplementalSeries predictionSupplementalSeries =
          getPredictionSupplementalSeries(predictionMetadata);
      // The capacity line spans from the bin-aligned request start to the request end plus the
      // forecast window, so it stays visible across the projected part of the chart.
      AggregationResultsResource.SupplementalSeries thresholdSupplementalSeries =
          getThresholdSupplementalSeries(
              predictionMetadata,
              normalizedRequestStartTimeMillis,
              requestEndTimeMillis + AnalyticsReportingConstants.SnmpBandwidthPredictions.FORECAST_WINDOW
          );
      // Spans the same range as the capacity line but uses the capacity threshold value from the
      // metadata.
      AggregationResultsResource.SupplementalSeries eightyPercentThresholdSeries =
          getCapacityThresholdSupplementalSeries(
              predictionMetadata,
              normalizedRequestStartTimeMillis,
              requestEndTimeMillis + AnalyticsReportingConstants.SnmpBandwidthPredictions.FORECAST_WINDOW
              );


      // Trend points before the request end form the current trend; the rest form the projected
      // trend.
      List<AggregationResultsResource.SupplementalSeries> trendSupplementalSeries =
          getTrendSupplementSeries(trendSeries.getRecordset(), requestEndTimeMillis);

      // The series keep the order anomalies, prediction, 80% threshold, capacity, current trend,
      // projected trend. Any series without data is dropped, so a missing metadata row removes the
      // prediction and both horizontal lines.
      List<AggregationResultsResource.SupplementalSeries> supplementalSeries =
          Stream
              .concat(
                  Stream
                      .of(anomalySupplementalSeries,
                          predictionSupplementalSeries,
                          eightyPercentThresholdSeries,
                          thresholdSupplementalSeries),
                  trendSupplementalSeries.stream()
              )
              .filter(series -> !series.getData().isEmpty())
              .collect(Collectors.toList());

      // Create metadata describing the selected entity
      List<MetaDataResponse> reportMetadata = this.createMetadata(
          getValue(QueryParameterType.DEVICE_SERIAL),
          getValue(QueryParameterType.DEVICE_INTERFACE),
          timeSeriesRange.getSecond(),
          predictionMetadata == null ? null : predictionMetadata.getPredictionTimeMillis()
      );

      // Add supplemental series and metadata to results
      for (AggregationResultsResource resource : resources) {
        // The same supplemental list and metadata list are set on every resource.
        resource.setAdditionalSeries(supplementalSeries);
        resource.setMetadata(reportMetadata);
      }

      return resources;
    }
    finally {
      timer.stop();
      LOGGER.info("Time parsing result: {}", timer.getFormattedTime());
    }
  }

  /**
   * getAndSet(null) hands the future to exactly one caller, so concurrent cancels request
   * cancellation at most once. Failures are logged and swallowed, so cancel never throws.
   */
  @Override
  protected void cancel() {
    FutureReportResult report = this.report.getAndSet(null);
    if (report != null) {
      try {
        this.analyticsReportService.cancelReport(report.getId());
      }
      catch (Exception e) {
        LOGGER.info("Error cancelling report {}", report, e);
      }
    }
  }

  @Override
  public List<ChartType> getSupportedChartTypes() {
    // Only a time-series chart is offered, matching the single time-series recordset that
    // parseResults parses.
    return Collections.singletonList(ChartType.TIME_SERIES);
  }


  @Override
  public Set<QueryParameterType<?>> getRequiredParameterTypes() {
    // Execution type, both dates, device serial, interface and direction must all be supplied;
    // execute and parseResults read every one of them except the execution type.
    return CollectionUtils.toImmutableSet(
        QueryParameterType.EXECUTION_TYPE,
        QueryParameterType.START_DATE,
        QueryParameterType.END_DATE,
        QueryParameterType.DEVICE_SERIAL,
        QueryParameterType.DEVICE_INTERFACE,
        QueryParameterType.INTERFACE_DIRECTION
    );
  }

  @Override
  public List<ParameterValidator> getRequiredValidators() {
    // The time range, the specific device serial and the interface name are each checked before
    // the report runs.
    return Arrays.asList(
        new TimeRangeValidator(),
        new SpecificDeviceSerialValidator(),
        new DeviceInterfaceValidator(this.configManager, this.historicalDeviceInfoService, false)
    );
  }

  /**
   * Builds the metadata list in a fixed order: site, time zone, service provider, device,
   * interface, interface description, latest received data, prediction date. Entries that come
   * back null (no site, blank description) are filtered out.
   */
  private List<MetaDataResponse> createMetadata(
      DeviceSerial deviceSerial, String interfaceName, long latestRecordMillis, Long predictionTimeMillis) {

    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(interfaceName);

    String serviceProvider =
        InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial, interfaceName, this.udep);
    String interfaceDescription =
        this.interfaceResourceFactory.getInterfaceDescription(deviceSerial, interfaceName);

    // The description entry is created only for a non-blank description; otherwise it stays null
    // and the filter at the end drops it.
    MetaDataResponse interfaceDescriptionResponse = null;
    if (!StringUtils.isNullOrBlankString(interfaceDescription)) {
      interfaceDescriptionResponse =
          new MetaDataResponse(
              MetadataResponseType.GENERIC.getFieldName(),
              new ReportGenericMetadataResponse(
                  "Interface Description", interfaceDescription
              )
          );
    }

    // Look up the device's site and that site's time zone
    String siteName = this.reportFormattingService.lookupSiteName(deviceSerial);
    // A null time-zone resource still produces a time-zone entry, built with the no-argument
    // TimeZoneResponse.
    TimeZoneResource timeZoneResource = this.reportFormattingService.lookupTimeZoneResource(siteName);

    // The prediction date entry is always added, even when predictionTimeMillis is null because no
    // prediction was made.
    MetaDataResponse predictionResponse =
        new MetaDataResponse(
            MetadataResponseType.MOMENT.getFieldName(),
            new TimeMomentMetadataResponse(
                "Prediction Date",
                predictionTimeMillis
            )
        );

    return Stream.of(
        this.createSiteMetadata(siteName),
        new MetaDataResponse(
            MetadataResponseType.TIME_ZONE.getFieldName(),
            timeZoneResource != null ? new TimeZoneResponse(timeZoneResource) : new TimeZoneResponse()
        ),
        new MetaDataResponse(
            MetadataResponseType.GENERIC.getFieldName(),
            new ReportGenericMetadataResponse(
                "Service Provider",
                serviceProvider
            )
        ),
        this.createDeviceMetadataResponse(deviceSerial),
        new MetaDataResponse(
            MetadataResponseType.GENERIC.getFieldName(),
            new ReportGenericMetadataResponse(
                "Interface",
                interfaceName
            )
        ),
        interfaceDescriptionResponse,
        new MetaDataResponse(
            MetadataResponseType.MOMENT.getFieldName(),
            new TimeMomentMetadataResponse(
                "Latest received data",
                latestRecordMillis
            )
        ),
        predictionResponse
    )
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Combines the serial string with the two names that DeviceUtils resolves for the device.
   */
  private MetaDataResponse createDeviceMetadataResponse(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    // The pair's first and second values are passed in that order to DeviceMetadataResponse.
    ImmutablePair<String, String> namePair = DeviceUtils.getDeviceNamesForDeviceSerial(
        this.historicalDeviceInfoService, this.configManager, deviceSerial);

    return new MetaDataResponse(
        MetadataResponseType.DEVICE.getFieldName(),
        new DeviceMetadataResponse(
            deviceSerial.toString(), namePair.getFirst(), namePair.getSecond()
        )
    );
  }

  /**
   * Returns site metadata, or null for the unspecified-site marker or a name that SitesManager
   * does not manage. In both null cases createMetadata leaves the entry out.
   */
  private MetaDataResponse createSiteMetadata(String siteName) {

    ValidationUtils.checkNull(siteName);

    try {
      // If this is the "No Site" marker, skip it
      if (SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName)) {
        return null;
      }
      else {
        Site site = this.sitesManager.getSiteByName(siteName);
        return new MetaDataResponse(
            MetadataResponseType.SITE.getFieldName(),
            new SiteMetadataResponse(site.getSiteName(), site.getId())
        );
      }
    }
    catch (NoSuchObjectException e) {
      // An unmanaged site is logged and skipped rather than failing the whole report.
      LOGGER.info("Skipping site with name {} since it is not managed", siteName);
      return null;
    }
  }

  /**
   * Copies every anomaly row into one point list for the Anomalies series. An empty recordset
   * yields an empty series that is dropped later.
   */
  private static SupplementalSeries getAnomaliesSupplementalSeries(Recordset anomalyRecordset) {
    ValidationUtils.checkNull(anomalyRecordset);

    RecordsetCursor cursor = anomalyRecordset.cursor();
    List<Pair<Long, Number>> anomalies = new ArrayList<>();

    while (cursor.hasNext()) {

      cursor.next();

      Long timestampMillis = cursor.getFieldValue("timestamp");
      // bit_rate is cast to Double, so a value of any other numeric type throws
      // ClassCastException.
      Number bitRate = (Double) cursor.getFieldValue("bit_rate");

      ImmutablePair<Long, Number> entry = ImmutablePair.makePair(timestampMillis, bitRate);

      anomalies.add(entry);
    }

    return new SupplementalSeries("Anomalies", SupplementalSeriesType.ANOMALIES, anomalies);
  }

  /**
   * Splits the trend rows at the request end into the current trend and the projected trend. An
   * empty recordset gives two empty series.
   */
  private static List<SupplementalSeries> getTrendSupplementSeries(
      Recordset trendLineRecordset, long requestEndTimeMillis) {
    ValidationUtils.checkNull(trendLineRecordset);

    if (trendLineRecordset.isEmpty()) {
      return Arrays.asList(
          new SupplementalSeries("Trend", SupplementalSeriesType.CURRENT_TREND, Collections.emptyList()),
          new SupplementalSeries("Predicted Trend", SupplementalSeriesType.PROJECTED_TREND, Collections.emptyList())
      );
    }

    RecordsetCursor cursor = trendLineRecordset.cursor();
    List<Pair<Long, Number>> currentTrend = new ArrayList<>();
    List<Pair<Long, Number>> predictedTrend = new ArrayList<>();

    while (cursor.hasNext()) {

      cursor.next();

      // Columns are read by position, so the trend recordset must hold the timestamp in column 0
      // and the Double rate in column 1.
      Long timestampMillis = cursor.getFieldValue(0);
      Number bitRate = (Double) cursor.getFieldValue(1);

      ImmutablePair<Long, Number> entry = ImmutablePair.makePair(timestampMillis, bitRate);

      // The comparison is strict. With a request end of 1,000, a point at 999 goes to Trend and a
      // point at 1,000 goes to Predicted Trend.
      if (timestampMillis < requestEndTimeMillis) {
        currentTrend.add(entry);
      } else {
        predictedTrend.add(entry);
      }
    }

    SupplementalSeries currentTrendSeries =
        new SupplementalSeries("Trend", SupplementalSeriesType.CURRENT_TREND, currentTrend);
    SupplementalSeries predictedTrendSeries =
        new SupplementalSeries("Predicted Trend", SupplementalSeriesType.PROJECTED_TREND, predictedTrend);

    return Arrays.asList(currentTrendSeries, predictedTrendSeries);
  }

  /**
   * Produces a single point at the predicted time, placed at the capacity-threshold value so it
   * sits on the threshold line. The series is empty if either the metadata or its prediction time
   * is null.
   */
  private static SupplementalSeries getPredictionSupplementalSeries(SnmpPredictionMetadata metadata) {
    List<Pair<Long, Number>> prediction;

    if (metadata == null || metadata.getPredictionTimeMillis() == null) {
      prediction = Collections.emptyList();

    } else {
      prediction = Collections.singletonList(
          ImmutablePair.makePair(metadata.getPredictionTimeMillis(), metadata.getCapacityThreshold()));
    }

    return new SupplementalSeries("Prediction", SupplementalSeriesType.PREDICTION, prediction);
  }

  /**
   * Builds a horizontal capacity line from two points. For example, a start of 0 and an end of
   * 10,000 give (0, capacity) and (9,999, capacity). Null metadata or a null capacity gives no
   * points.
   */
  private static SupplementalSeries getThresholdSupplementalSeries(
      SnmpPredictionMetadata metadata, long startTimeMillis, long endTimeMillis) {

    List<Pair<Long, Number>> thresholds;

    if (metadata == null || metadata.getCapacity() == null) {
      thresholds = Collections.emptyList();

    } else {
      thresholds = Arrays.asList(
          ImmutablePair.makePair(startTimeMillis, metadata.getCapacity()),
          ImmutablePair.makePair(endTimeMillis - 1L, metadata.getCapacity())
      );
    }

    return new SupplementalSeries("Capacity", SupplementalSeriesType.THRESHOLD, thresholds);
  }

  /**
   * Same two-point horizontal line as the capacity series, but at the capacity threshold. It is
   * empty when the metadata or the threshold is null.
   */
  private static SupplementalSeries getCapacityThresholdSupplementalSeries(
      SnmpPredictionMetadata metadata, long startTimeMillis, long endTimeMillis) {

    List<Pair<Long, Number>> thresholds;

    if (metadata == null || metadata.getCapacityThreshold() == null) {
      thresholds = Collections.emptyList();

    } else {
      thresholds = Arrays.asList(
          ImmutablePair.makePair(startTimeMillis, metadata.getCapacityThreshold()),
          ImmutablePair.makePair(endTimeMillis - 1L, metadata.getCapacityThreshold())
      );
    }

    return new SupplementalSeries("80% Threshold", SupplementalSeriesType.EIGHTY_PERCENT_THRESHOLD, thresholds);
  }

  /**
   * Returns the timestamps of the first and last rows. This is the true minimum and maximum only
   * if the rows are ordered by time. The caller guarantees a non-empty recordset; an empty one
   * throws IllegalArgumentException.
   */
  private static Pair<Long, Long> getTimeSeriesRange(final Recordset timeSeriesRecordset) {
    ValidationUtils.checkNull(timeSeriesRecordset);

    if (timeSeriesRecordset.isEmpty()) {
      throw new IllegalArgumentException("Time series record set is empty");
    }

    RecordsetCursor cursor = timeSeriesRecordset.cursor();

    cursor.next();
    long startTimeMillis = cursor.getFieldValue("timestamp");

    // The cursor is advanced to the last row so its timestamp can be read. A single row gives
    // equal start and end.
    while (cursor.hasNext()) {
      cursor.next();
    }

    long endTimeMillis = cursor.getFieldValue("timestamp");

    return ImmutablePair.makePair(startTimeMillis, endTimeMillis);
  }


  // -----------------------------------------------------------------------------------------------------------------
  // INNER CLASSES
  // -----------------------------------------------------------------------------------------------------------------

  @Immutable
  private static final class SnmpPredictionMetadata {

    /**
     * Interface capacity, used for the Capacity line. A null value removes that line.
     */
    private final Long capacity;
    /**
     * Capacity threshold, used both for the 80% Threshold line and as the height of the prediction
     * point.
     */
    private final Double capacityThreshold;
    /**
     * Predicted time in epoch milliseconds, exposed through getPredictionTimeMillis. It is null
     * when no prediction exists.
     */
    private final Long predictedBreakpointTimesMillis;

    private SnmpPredictionMetadata(
        Long capacity, Double capacityThreshold, Long predictedBreakpointTimesMillis) {

      this.capacity = capacity;
      this.capacityThreshold = capacityThreshold;
      this.predictedBreakpointTimesMillis = predictedBreakpointTimesMillis;
    }


    public Long getCapacity() {
      return this.capacity;
    }

    public Double getCapacityThreshold() {
      return this.capacityThreshold;
    }

    public Long getPredictionTimeMillis() {
      return this.predictedBreakpointTimesMillis;
    }

    /**
     * Reads only the first row of the metadata recordset. It returns null for an empty recordset,
     * and every caller treats null as having no prediction, capacity or threshold.
     */
    public static SnmpPredictionMetadata parseMetadata(Recordset metadata) {
      ValidationUtils.checkNull(metadata);

      if (metadata.isEmpty()) {
        return null;
      }

      RecordsetCursor cursor = metadata.cursor();

      cursor.next();
      // The column values are assigned to Long, Double and Long, so the recordset must hold values
      // of those types in these columns.
      Long predictionTimestampMillis = cursor.getFieldValue("prediction_timestamp");
      Double capacityThreshold = cursor.getFieldValue("interface_capacity_threshold");
      Long capacity = cursor.getFieldValue("interface_capacity");

      return new SnmpPredictionMetadata(capacity, capacityThreshold, predictionTimestampMillis);
    }
  }
}
