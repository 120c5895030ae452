/*
 * Runs an SNMP bandwidth anomaly analysis for one device interface in one direction and turns the
 * result into chart resources for the REST layer. execute resolves an entity filter, starts the
 * analysis through the report service and waits for it. While it waits, the running report is held
 * in a shared atomic reference so that cancel can reach it from another call. parseResults takes a
 * ReportResult like the one execute returns and indexes its recordsets by type. It tags the time
 * series and table rows with a typed device serial, fills time gaps at bin steps and parses
 * everything into AggregationResultsResource objects. Each object then gets the same threshold and
 * anomaly series and the same metadata.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsReportingUtils;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.analytics.ReportResultRecordset;
import com.melritix.lanet.commons.analytics.ReportResultRecordsetType;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.analytics.ThresholdAdjustment;
import com.melritix.lanet.server.analytics.TimeSeriesRecordsetMissingPointInserter;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.TimeZoneResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.TimeZoneResponse;
import com.melritix.lanet.server.rest.responses.reporting.NumericMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.TimeMomentMetadataResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Declares a time-series-only report that needs six query parameters and checks them with three
 * validators, all listed at the end of the class.
 */
public class AnalyticsSnmpBandwidthAnomaliesReport extends AbstractTypedRestReport<ReportResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AnalyticsReportService analyticsReportService;
    private final AnalyticsReportFilterService analyticsReportFilterService;
    private final AnalyticsReportFormattingService reportFormattingService;
    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    /**
     * Holds the report that is currently running. execute sets it after starting the report and
     * clears it in its finally block. cancel takes it with getAndSet(null), so a running report is
     * cancelled at most once even if cancel is called repeatedly.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    public AnalyticsSnmpBandwidthAnomaliesReport(AnalyticsReportService analyticsReportService,
                                                 AnalyticsReportFilterService analyticsReportFilterService,
                                                 AnalyticsReportFormattingService reportFormattingService,
                                                 SdfConfigManager configManager,
                                                 HistoricalDeviceInfoService historicalDeviceInfoService) {
        // Every dependency is passed through checkNull before it is stored. configManager and
        // historicalDeviceInfoService are used only to build the interface validator.
        ValidationUtils.checkNull(analyticsReportService);
        ValidationUtils.checkNull(analyticsReportFilterService);
        ValidationUtils.checkNull(reportFormattingService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        this.analyticsReportService = analyticsReportService;
        this.analyticsReportFilterService = analyticsReportFilterService;
        this.reportFormattingService = reportFormattingService;
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult reportResult) {
        // A null result gives an empty mutable list, while an empty time series below gives
        // Collections.emptyList(); callers should not depend on being able to modify the result.
        if (reportResult == null) {
            return new ArrayList<>();
        }

        String deviceInterfaceString = getValue(QueryParameterType.DEVICE_INTERFACE);
        // Collectors.toMap throws IllegalStateException on duplicate keys, so the result must
        // carry at most one recordset of each type. TIME_SERIES, TABLE, THRESHOLDS and ANOMALIES
        // are all dereferenced further down, so all four must be present.
        Map<ReportResultRecordsetType, ReportResultRecordset> resultRecordsetIndex =
                reportResult.getResultRecordsets().stream()
                        .collect(Collectors.toMap(ReportResultRecordset::getType, Function.identity()));

        ReportResultRecordset timeSeriesResultRecordset = resultRecordsetIndex.get(ReportResultRecordsetType.TIME_SERIES);
        ReportResultRecordset tableResultRecordset = resultRecordsetIndex.get(ReportResultRecordsetType.TABLE);
        ReportResultRecordset thresholdResultRecordset = resultRecordsetIndex.get(ReportResultRecordsetType.THRESHOLDS);
        ReportResultRecordset anomalyResultRecordset = resultRecordsetIndex.get(ReportResultRecordsetType.ANOMALIES);

        // This name is both the new column added to the time series and table recordsets and one
        // of the key fields of the missing-point series definition.
        String deviceInterfaceIndexKey = "DeviceSerial";

        // With no time-series rows there is nothing to chart, so the table, thresholds and
        // anomalies are not examined and no metadata is produced.
        if (timeSeriesResultRecordset.getRecordset().isEmpty()) {
            return Collections.emptyList();
        }

        Recordset timeSeriesRecordset = timeSeriesResultRecordset.getRecordset();
        // Adds a DeviceSerial column and fills it in each row by building a DeviceSerial from that
        // row's device_serial_string. This gives the parser and the "Device" display schema a
        // typed serial to key and format by.
        timeSeriesRecordset.addField(new FieldDef("DeviceSerial", deviceInterfaceIndexKey, true));
        timeSeriesRecordset.update()
                .set("DeviceSerial", "device_serial_string", DeviceSerial::new)
                .execute();

        // Fill missing time points in each series.
        TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition =
                new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(
                        Arrays.asList("device_serial_string", deviceInterfaceIndexKey, "interface_index"),
                        "time",
                        "bit_rate");

        // Align the requested time range to bin boundaries.
        long startTimeMillis = getValue(QueryParameterType.START_DATE).getTime();
        // Both bounds come from the request, not from the data, so bins line up with what the
        // caller asked for even when the edges have no samples.
        long endTimeMillis = getValue(QueryParameterType.END_DATE).getTime();

        // The bin width depends only on the length of the requested range, so the same range
        // always gives the same bins.
        Duration binDuration = AnalyticsReportingUtils.getBinDuration(startTimeMillis, endTimeMillis);
        // Integer division floors to a bin boundary. For example, a start of 1,000,050 ms with
        // 60,000 ms bins gives 1,000,050 / 60,000 = 16, and 16 × 60,000 = 960,000.
        long normalizedStartTimeMillis = startTimeMillis / binDuration.toMillis() * binDuration.toMillis();
        long normalizedEndTimeMillis = endTimeMillis / binDuration.toMillis() * binDuration.toMillis();

        // Gaps in each series are filled at bin-sized steps. Each series is identified by the
        // serial string, DeviceSerial and interface_index together, so points from different
        // interfaces never merge into one series.
        Recordset filledTimeSeriesRecordset = TimeSeriesRecordsetMissingPointInserter
                .insert(timeSeriesRecordset, seriesDefinition, normalizedStartTimeMillis, endTimeMillis,
                        binDuration.toMillis());

        // The table gets the same DeviceSerial column so that its rows carry the same key fields
        // the parser uses for the time series.
        Recordset tableRecordset = tableResultRecordset.getRecordset();
        tableRecordset.addField(new FieldDef("DeviceSerial", deviceInterfaceIndexKey, true));
        tableRecordset.update()
                .set("DeviceSerial", "device_serial_string", DeviceSerial::new)
                .execute();

        // time and bit_rate are the x and y values, and DeviceSerial plus interface_index are the
        // series key. The Interface converter ignores the row value and always shows the requested
        // interface string, which is only correct because the report covers a single interface.
        // The raw serial string is hidden because the DeviceSerial column already shows it.
        RestReportRecordsetParser restReportRecordsetParser = new RestReportRecordsetParser.Builder("time", "bit_rate",
                "DeviceSerial", "interface_index")
                .tableChartByField("average_bit_rate")
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(deviceInterfaceIndexKey)
                        .displayName("Device")
                        .stringConverter(DeviceSerial::getSerialString)
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("interface_index")
                        .displayName("Interface")
                        .stringConverter(value -> deviceInterfaceString)
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("bit_rate")
                        .displayName("Bit Rate")
                        .units("bps")
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("average_bit_rate")
                        .displayName("Average Bit Rate")
                        .units("bps")
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("peak_bit_rate")
                        .displayName("Peak Bit Rate")
                        .units("bps")
                        .build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("anomaly_count")
                        .displayName("Anomalies")
                        .build())
                .hideField("device_serial_string")
                .order("DeviceSerial", "interface_index", "anomaly_count", "average_bit_rate")
                .build();

        // Times only the parsing and series assembly; the analysis itself is not included.
        DebuggingTimer parsingTimer = new DebuggingTimer();
        parsingTimer.start();

        try {
            // The filled time series and the table are passed together, so the table's
            // average_bit_rate is used for the table chart named in the builder.
            List<AggregationResultsResource> results = restReportRecordsetParser.parse(filledTimeSeriesRecordset,
                    tableRecordset);

            // The threshold series is handed to ThresholdAdjustment with the normalized bounds, so
            // it lines up with the same bin-aligned range as the time series.
            AggregationResultsResource.SupplementalSeries thresholdSeries =
                    toModifiedThresholdSeries(thresholdResultRecordset,
                            normalizedStartTimeMillis,
                            normalizedEndTimeMillis);

            AggregationResultsResource.SupplementalSeries anomaliesSeries =
                    toSupplementalSeries(anomalyResultRecordset);

            // Empty supplemental series are left off the chart. Metadata below still receives the
            // full anomaly series, so an empty one yields a count of 0 and an empty latest moment.
            List<AggregationResultsResource.SupplementalSeries> supplementalSeriesList = Stream.of(thresholdSeries,
                    anomaliesSeries)
                    .filter((supplementalSeries -> !supplementalSeries.getData().isEmpty()))
                    .collect(Collectors.toList());

            // Uses the requested serial, not the table's, to look up site and time zone.
            List<MetaDataResponse> metadataResponses = createMetadata(getValue(QueryParameterType.DEVICE_SERIAL),
                    tableRecordset, anomaliesSeries);

            // Every parsed resource gets the same supplemental list and metadata instances.
            results.forEach(aggregationResultsResource -> {
                aggregationResultsResource.setAdditionalSeries(supplementalSeriesList);
                aggregationResultsResource.setMetadata(metadataResponses);
            });

            return results;
        } finally {
            // Runs in finally, so the elapsed time is logged even when parsing or series building
            // throws.
            parsingTimer.stop();

            LOGGER.info("Time parsing result: {}", parsingTimer.getFormattedTime());
        }
    }

    @Override
    protected void cancel() {
        // Taking and clearing the reference in one step means a concurrent execute finally block
        // or a second cancel sees null and does nothing.
        FutureReportResult report = this.report.getAndSet(null);

        if (report != null) {
            // Any failure while cancelling is logged at info level and not rethrown, so cancel
            // itself does not fail because of the report service.
            try {
                analyticsReportService.cancelReport(report.getId());
            } catch (Exception ex) {
                LOGGER.info("Error cancelling report {}", report, ex);
            }
        }
    }

    @Override
    protected ReportResult execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        String deviceInterface = getValue(QueryParameterType.DEVICE_INTERFACE);
        InterfaceDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION);

        // Only INPUT maps to INBOUND. Any other value, including null, maps to OUTBOUND.
        DirectionFilter directionFilter = InterfaceDirection.INPUT.equals(interfaceDirection)
                ? DirectionFilter.newFilter(DirectionFilter.FlowDirection.INBOUND)
                : DirectionFilter.newFilter(DirectionFilter.FlowDirection.OUTBOUND);

        try {
            EntityFilter entityFilter = analyticsReportFilterService.resolveFilter(getUsername(),
                    deviceSerial, deviceInterface, "");

            // The report is started through executeSafely, and its future is published to the
            // shared reference before the result is requested, so a cancel arriving while the
            // result is awaited can find the report id.
            FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() -> analyticsReportService.runSnmpBandwidthAnomalies(
                    startDate.getTime(), endDate.getTime(), entityFilter, directionFilter));

            report.set(futureReportResult);

            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException |
                ConversionException | InvalidFlexExpressionException ex) {
            // These four exception types are treated as bad input and reported with BAD_REQUEST
            // through createUserFacingException, which throws the JsonRestApiException itself. Any
            // other exception propagates unchanged.
            throw createUserFacingException(ex.getMessage());
        } finally {
            // Clearing in finally, on success or failure, stops a later cancel from targeting a
            // report that has already finished.
            report.set(null);
        }
    }

    private List<MetaDataResponse> createMetadata(DeviceSerial deviceSerial, Recordset tableRecordset,
                                                  AggregationResultsResource.SupplementalSeries anomaliesSeries) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(tableRecordset);
        ValidationUtils.checkNull(anomaliesSeries);

        // An empty table produces no metadata at all, not even site or time zone.
        if (tableRecordset.isEmpty()) {
            return Collections.emptyList();
        }

        RecordsetCursor cursor = tableRecordset.cursor();
        // Only the first table row is read. The peak and average metadata come from it, and any
        // further rows are ignored.
        cursor.next();
        Number tableBitRatePeak = (Number) cursor.getFieldValue("peak_bit_rate");
        Number tableBitRateAverage = (Number) cursor.getFieldValue("average_bit_rate");

        List<AggregationResultsResource.DataPoint<Long, Number>> anomalyResources = anomaliesSeries.getData();

        // The count is the number of anomaly data points. Filtering empty series happens elsewhere
        // and does not affect this.
        int anomalyCount = anomalyResources.size();

        Long latestDateMillis = null;
        // The last element is taken as the latest anomaly, which relies on the anomaly recordset
        // being in time order. For points at 1000, 2000 and 3000 ms, the count is 3 and the latest
        // is 3000.
        if (!anomalyResources.isEmpty()) {
            AggregationResultsResource.DataPoint<Long, Number> anomalyResourceWithLastTimestamp =
                    anomalyResources.get(anomalyResources.size() - 1);
            latestDateMillis = anomalyResourceWithLastTimestamp.getKey();
        }

        // The time zone is looked up from the site name. A null resource becomes an empty
        // TimeZoneResponse rather than leaving the entry out.
        String siteName = reportFormattingService.lookupSiteName(deviceSerial);
        TimeZoneResource timeZoneResource = reportFormattingService.lookupTimeZoneResource(siteName);

        // Always six entries in a fixed order: site, time zone, total anomalies, peak, average and
        // latest anomaly. The latest entry is an empty moment when there are no anomalies.
        return Arrays.asList(
                new MetaDataResponse(MetadataResponseType.GENERIC.getFieldName(),
                        new ReportGenericMetadataResponse("Site", siteName)),
                new MetaDataResponse(MetadataResponseType.TIME_ZONE.getFieldName(),
                        timeZoneResource != null ? new TimeZoneResponse(timeZoneResource) : new TimeZoneResponse()),
                new MetaDataResponse(MetadataResponseType.NUMERIC.getFieldName(),
                        new NumericMetadataResponse("Total Anomalies", anomalyCount)),
                new MetaDataResponse(MetadataResponseType.NUMERIC.getFieldName(),
                        new NumericMetadataResponse("Peak Bit Rate", tableBitRatePeak, "bps")),
                new MetaDataResponse(MetadataResponseType.NUMERIC.getFieldName(),
                        new NumericMetadataResponse("Average Bit Rate", tableBitRateAverage, "bps")),
                new MetaDataResponse(MetadataResponseType.MOMENT.getFieldName(),
                        latestDateMillis != null ?
                                new TimeMomentMetadataResponse("Latest Anomaly", latestDateMillis) :
                                new TimeMomentMetadataResponse())
        );
    }

    /**
     * Label and series type come from the recordset's own type. Any type other than THRESHOLDS or
     * ANOMALIES makes getLabel throw IllegalArgumentException.
     */
    private static AggregationResultsResource.SupplementalSeries toSupplementalSeries(ReportResultRecordset resultRecordset) {
        ValidationUtils.checkNull(resultRecordset);

        ReportResultRecordsetType type = resultRecordset.getType();

        String label = getLabel(type);

        AggregationResultsResource.SupplementalSeriesType seriesType = getSupplementalType(type);
        Recordset recordset = resultRecordset.getRecordset();

        List<Pair<Long, Number>> series = toSupplementalSeries(recordset);

        return new AggregationResultsResource.SupplementalSeries(label, seriesType, series);
    }

    /**
     * Same conversion as for anomalies, but only THRESHOLDS is accepted, and the points are then
     * passed through ThresholdAdjustment with the given bounds.
     */
    private static AggregationResultsResource.SupplementalSeries toModifiedThresholdSeries(ReportResultRecordset resultRecordset,
                                                                                           long startTimeMillis,
                                                                                           long endTimeMillis) {
        ValidationUtils.checkNull(resultRecordset);

        ReportResultRecordsetType type = resultRecordset.getType();

        if (!ReportResultRecordsetType.THRESHOLDS.equals(type)) {
            throw new IllegalArgumentException("Expected a threshold series");
        }

        String label = getLabel(type);

        AggregationResultsResource.SupplementalSeriesType seriesType = getSupplementalType(type);
        Recordset recordset = resultRecordset.getRecordset();

        List<Pair<Long, Number>> series = toSupplementalSeries(recordset);

        series = ThresholdAdjustment.adjustSeries(startTimeMillis, endTimeMillis, series);

        return new AggregationResultsResource.SupplementalSeries(label, seriesType, series);
    }

    /**
     * Column 0 must hold a Long timestamp and column 1 a Number; other types fail the casts with
     * ClassCastException. Rows keep recordset order, which later code relies on for the latest
     * anomaly.
     */
    private static List<Pair<Long, Number>> toSupplementalSeries(Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        List<Pair<java.lang.Long, java.lang.Number>> series = new ArrayList<>(recordset.size());
        RecordsetCursor cursor = recordset.cursor();

        while (cursor.hasNext()) {
            cursor.next();
            series.add(new ImmutablePair<>((Long) cursor.getFieldValue(0), (Number) cursor.getFieldValue(1)));
        }

        return series;
    }

    /**
     * Gives the display label for the two supplemental recordset types; anything else is rejected.
     */
    private static String getLabel(ReportResultRecordsetType type) {
        ValidationUtils.checkNull(type);

        switch (type) {
            case THRESHOLDS:
                return "Threshold";
            case ANOMALIES:
                return "Anomalies";
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    /**
     * Maps the two supplemental recordset types to chart series types and rejects every other
     * type, matching getLabel case for case.
     */
    private static AggregationResultsResource.SupplementalSeriesType getSupplementalType(ReportResultRecordsetType type) {
        ValidationUtils.checkNull(type);

        switch (type) {
            case THRESHOLDS:
                return AggregationResultsResource.SupplementalSeriesType.THRESHOLD;
            case ANOMALIES:
                return AggregationResultsResource.SupplementalSeriesType.ANOMALIES;
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    /**
     * Converts a raw flow direction byte to a label: INGRESS becomes "Inbound" and EGRESS becomes
     * "Outbound". Any other enum value throws IllegalArgumentException.
     */
    private static String getDirection(byte direction) {
        NFDataDirection dataDirection = NFDataDirection.getEnumFromFlowValue(direction);
        switch (dataDirection) {
            case INGRESS:
                return "Inbound";
            case EGRESS:
                return "Outbound";
            default:
                throw new IllegalArgumentException("Unsupported data direction: " + dataDirection);
        }
    }

    /**
     * Always throws, so the declared return type only lets callers write throw at the call site.
     * The full message goes into the exception, and only its first line is shown to the user. For
     * example, "Bad range\ndetails" shows "Bad range".
     */
    private static JsonRestApiException createUserFacingException(String message) {
        ValidationUtils.checkNull(message);

        // Only the first line of the message is shown to the user.
        String userMessage = !message.contains("\n") ? message : message.split("\n")[0];

        throw new JsonRestApiException(Response.Status.BAD_REQUEST, message, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * Only a time-series chart is offered, matching the time and bit_rate axes the parser is built
     * with.
     */
    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.TIME_SERIES);
    }

    /**
     * All six parameters must be supplied. execute reads five of them, and INTERFACE_DIRECTION
     * falls back to OUTBOUND unless it is INPUT.
     */
    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return CollectionUtils.toImmutableSet(
                QueryParameterType.EXECUTION_TYPE,
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.DEVICE_SERIAL,
                QueryParameterType.DEVICE_INTERFACE,
                QueryParameterType.INTERFACE_DIRECTION);
    }

    /**
     * The time range, a specific device serial and the device interface are validated. The
     * interface validator is the only user of the config manager and the historical device info
     * service.
     */
    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return Arrays.asList(
                new TimeRangeValidator(),
                new SpecificDeviceSerialValidator(),
                new DeviceInterfaceValidator(configManager, historicalDeviceInfoService, false)
        );
    }
}
