/*
 * Runs an application bandwidth threshold report for a single device and turns its result into
 * time-series chart resources with threshold and anomaly overlays and summary metadata. execute
 * reads the request parameters, builds device, direction and flex-search filters, and starts the
 * report through analyticsReportService. It parks the running future in an AtomicReference so that
 * cancel, which may run on another thread, can stop it. parseResults splits the result recordsets
 * by type and adds a DeviceSerial column. It then fills gaps in the time series, parses everything
 * into resources, and attaches the supplemental series and metadata. parseResults reads
 * START_DATE, END_DATE and DEVICE_SERIAL again through getValue, so those values must still be
 * available after execute.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsReportingUtils;
import com.melritix.lanet.commons.analytics.DeviceAndInterfacesFilter;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.analytics.ReportResultRecordset;
import com.melritix.lanet.commons.analytics.ReportResultRecordsetType;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.analytics.AnalyticsFlexSearchExpressionAdapter;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.analytics.ThresholdAdjustment;
import com.melritix.lanet.server.analytics.TimeSeriesRecordsetMissingPointInserter;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.AnalyticsSpecificFlexAppValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource.DataPoint;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource.SupplementalSeries;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource.SupplementalSeriesType;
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
 * Report restricted to the time-series chart type; it needs a specific device and an application
 * flex search, which the validators enforce.
 */
public class AnalyticsApplicationBandwidthAnomaliesReport extends AbstractTypedRestReport<ReportResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    
    private final AnalyticsReportService analyticsReportService;
    private final AnalyticsReportFormattingService reportFormattingService;
    private final AnalyticsReportFilterService reportFilterService;
    private final AnalyticsFlexSearchExpressionAdapter expressionAdapter;
    
    /**
     * Holds the running report only while execute is waiting on it; it is null before the report
     * starts and after it finishes, so cancel has nothing to stop then.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    /**
     * The three services are null-checked here, while expressionAdapter is only stored and later
     * handed to the flex app validator.
     */
    public AnalyticsApplicationBandwidthAnomaliesReport(AnalyticsReportService analyticsReportService, AnalyticsReportFilterService reportFilterService, AnalyticsReportFormattingService reportFormattingService, AnalyticsFlexSearchExpressionAdapter expressionAdapter) {
        ValidationUtils.checkNull(analyticsReportService);
        ValidationUtils.checkNull(reportFilterService);
        ValidationUtils.checkNull(reportFormattingService);

        this.analyticsReportService = analyticsReportService;
        this.reportFormattingService = reportFormattingService;
        this.reportFilterService = reportFilterService;
        this.expressionAdapter = expressionAdapter;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return CollectionUtils.toImmutableSet(
            QueryParameterType.EXECUTION_TYPE,
            QueryParameterType.START_DATE,
            QueryParameterType.END_DATE,
            QueryParameterType.DEVICE_SERIAL,
            QueryParameterType.FLOW_DIRECTION,
            QueryParameterType.FLEX_SEARCH
        );
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // A new list of fresh validator instances is built on each call, with the same
        // expressionAdapter the constructor received.
        return Arrays.asList(
            new TimeRangeValidator(),
            new SpecificDeviceSerialValidator(),
            new AnalyticsSpecificFlexAppValidator(expressionAdapter)
        );
    }

    @Override
    protected ReportResult execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        String flowDirectionString = getValue(QueryParameterType.FLOW_DIRECTION);
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);

        // A missing flex search becomes an empty expression string, so createExpressionFilter
        // always gets a non-null argument.
        flexSearch = (flexSearch == null) ? "" : flexSearch;

        // device details
        EntityFilter entityFilter = EntityFilter.newFilter(DeviceAndInterfacesFilter.newAllInterfacesFilter(deviceSerial));

        // direction details
        DirectionFilter directionFilter = AnalyticsReportFilterService.createDirectionFilter(flowDirectionString);

        // flex search expression
        Expression expression;
        try {
            // An invalid expression is reported to the client as a 400 carrying the parser
            // message, not as a server error.
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (InvalidFlexExpressionException e) {
            // createUserFacingException throws the exception itself, so the outer throw only
            // satisfies the compiler that expression is assigned.
            throw createUserFacingException(e.getMessage());
        }

        try {
        	// startDate and endDate are dereferenced without a null check, relying on the required
        	// START_DATE/END_DATE parameters and TimeRangeValidator having supplied both.
        	FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() -> analyticsReportService.runApplicationThreshold(startDate.getTime(), endDate.getTime(),
                    entityFilter, directionFilter, expression));
            
            // Cancel the report if cancel is called.
            this.report.set(futureReportResult);
            // The future is published only after executeSafely returns, so a cancel arriving
            // before that point finds no report to stop.
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // Clearing the reference in finally, on success or failure, keeps a later cancel from
            // targeting a report that has already completed.
            this.report.set(null);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult results) {
        // A null result gives a new mutable empty list, while an empty time series below gives an
        // immutable one.
        if (results == null) {
            return new ArrayList<>();
        }
        
        // Collectors.toMap throws IllegalStateException if two recordsets share a type, so each
        // type is expected at most once.
        Map<ReportResultRecordsetType, ReportResultRecordset> indexedResults = results.getResultRecordsets().stream()
                .collect(Collectors.toMap(ReportResultRecordset::getType, Function.identity()));

        ReportResultRecordset realDataSeries = indexedResults.get(ReportResultRecordsetType.TIME_SERIES);
        ReportResultRecordset realDataTable = indexedResults.get(ReportResultRecordsetType.TABLE);
        ReportResultRecordset thresholdSeries = indexedResults.get(ReportResultRecordsetType.THRESHOLDS);
        // Any of these lookups is null when the result lacks that type; the later code
        // dereferences all four.
        ReportResultRecordset anomalySeries = indexedResults.get(ReportResultRecordsetType.ANOMALIES);

        // This local is not read afterwards; the field name is written out as a literal below.
        String deviceSerialField = "DeviceSerial";

        // If the time series is empty, return an empty list.
        if (realDataSeries.getRecordset().isEmpty()) {
            return Collections.emptyList();
        }

        // Add a DeviceSerial field built from the device serial string to both recordsets.

        Recordset timeSeriesRecordset = realDataSeries.getRecordset();
        // Both recordsets are changed in place: a DeviceSerial column is added and each row's
        // value is built by passing device_serial_string to the DeviceSerial constructor, giving
        // the parser a typed key it can display through getSerialString.
        timeSeriesRecordset.addField(new FieldDef("DeviceSerial", "DeviceSerial", true));
        timeSeriesRecordset.update()
                .set("DeviceSerial", "device_serial_string", DeviceSerial::new)
                .execute();

        Recordset tableRecordset = realDataTable.getRecordset();
        tableRecordset.addField(new FieldDef("DeviceSerial", "DeviceSerial", true));
        tableRecordset.update()
                .set("DeviceSerial", "device_serial_string", DeviceSerial::new)
                .execute();

        // Each distinct combination of serial string, DeviceSerial, application and direction is
        // one series keyed on time, with bit_rate as the value filled for missing points.
        TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition = new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(Arrays.asList("device_serial_string", "DeviceSerial", "application", "direction"), "time", "bit_rate");

        long startMillis = getValue(QueryParameterType.START_DATE).getTime();
        long endMillis = getValue(QueryParameterType.END_DATE).getTime();
        Duration binDuration = AnalyticsReportingUtils.getBinDuration(startMillis, endMillis);
        // Start and end are floored to a bin boundary; with a 300000 ms bin, a start of
        // 1,000,123,456 ms gives 1,000,123,456 / 300000 = 3333, times 300000 = 999,900,000.
        long normalizedStartTimeMillis = startMillis / binDuration.toMillis() * binDuration.toMillis();
        long normalizedEndTimeMillis = endMillis / binDuration.toMillis() * binDuration.toMillis();

        // Gaps are filled from the bin-aligned start up to the raw endMillis, stepping one bin at
        // a time; the separately aligned end is only used for the threshold series.
        Recordset filledTimeSeriesRecordset = TimeSeriesRecordsetMissingPointInserter.insert(timeSeriesRecordset,
                seriesDefinition, normalizedStartTimeMillis, endMillis, binDuration.toMillis());

        // The parser plots time against bit_rate per key. It builds the table from the table
        // recordset sorted by average_bit_rate. Direction bytes are rendered as Inbound/Outbound,
        // device_serial_string is hidden in favour of the typed DeviceSerial column, and table
        // columns follow the given order.
        RestReportRecordsetParser restReportRecordsetParser = new RestReportRecordsetParser.Builder("time", "bit_rate", "DeviceSerial", "application", "direction")
                .tableChartByField("average_bit_rate")
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>("DeviceSerial").displayName("Device").stringConverter(DeviceSerial::getSerialString).build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("application").displayName("Application").build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Byte>("direction").displayName("Direction").stringConverter(AnalyticsApplicationBandwidthAnomaliesReport::getDirection).build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("bit_rate").displayName("Bit Rate").units("bps").build())
				.addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("average_bit_rate").displayName("Average Bit Rate").units("bps").build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("peak_bit_rate").displayName("Peak Bit Rate").units("bps").build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("anomaly_count").displayName("Anomalies").build())
                .hideField("device_serial_string")
                .order("application", "DeviceSerial", "direction", "anomaly_count", "average_bit_rate")
                .build();

        // The timer covers parsing and series building; it is stopped and logged in finally, so
        // the timing is logged even when parsing throws.
        DebuggingTimer timer = new DebuggingTimer();
        timer.start();
        try {
            // The filled series and the mutated table recordset are parsed together, so the
            // DeviceSerial column must already exist in both.
            List<AggregationResultsResource> resources = restReportRecordsetParser.parse(filledTimeSeriesRecordset, tableRecordset);

            // Add supplementary data series.
            SupplementalSeries thresholdSupplementalSeries = toModifiedThresholdSeries(thresholdSeries, normalizedStartTimeMillis, normalizedEndTimeMillis);
            // thresholdSeries and anomalySeries must both be present; toModifiedThresholdSeries
            // also throws if the recordset is not of the THRESHOLDS type.
            SupplementalSeries anomalySupplementalSeries = toSupplementalSeries(anomalySeries);
            // Series without points are dropped, so the client sees no threshold or anomaly
            // overlay when there is nothing to draw.
            List<SupplementalSeries> supplementalSeries = Stream.of(thresholdSupplementalSeries, anomalySupplementalSeries)
                    .filter(series -> !series.getData().isEmpty())
                    .collect(Collectors.toList());

            // Add meta-data response
            List<MetaDataResponse> metadata = createMetadata(getValue(QueryParameterType.DEVICE_SERIAL), tableRecordset, anomalySupplementalSeries);

            // Every resource receives the same list instances for its extra series and metadata,
            // so a change made through one resource affects them all.
            for (AggregationResultsResource resource : resources) {
                resource.setAdditionalSeries(supplementalSeries);
                resource.setMetadata(metadata);
            }

            return resources;
        } finally {
            timer.stop();
            LOGGER.info("Time parsing result: {}", timer.getFormattedTime());
        }
    }
    
    @Override
    protected void cancel() {
        // getAndSet(null) takes the report out atomically, so only one caller sends a cancel for
        // it and execute's finally cannot race it into a second one.
        FutureReportResult report = this.report.getAndSet(null);

        if (report != null) {
            try {
                analyticsReportService.cancelReport(report.getId());
            } catch (Exception e) {
                // Cancel failures are only logged, so cancelling never throws back to the caller.
                LOGGER.info("Error cancelling report {}", report, e);
            }
        }
    }
    
    private List<MetaDataResponse> createMetadata(DeviceSerial deviceSerial, Recordset tableRecordset, SupplementalSeries anomalySupplementalSeries) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(tableRecordset);
        ValidationUtils.checkNull(anomalySupplementalSeries);

        // With no table rows there is no peak or average to report, so no metadata at all is
        // produced, not even site or time zone.
        if (tableRecordset.isEmpty()) {
            return Collections.emptyList();
        }

        // traffic metadata
        RecordsetCursor cursor = tableRecordset.cursor();
        // Only the first table row is read; peak and average rates come from that single row even
        // if the table holds several applications or directions.
        cursor.next();
        Number peakRate = (Number) cursor.getFieldValue("peak_bit_rate");
        Number averageRate = (Number) cursor.getFieldValue("average_bit_rate");

        // anomaly metadata
        List<DataPoint<Long, Number>> anomalies = anomalySupplementalSeries.getData();
        // totalAnomalies counts data points in the series, so it is 0 when the anomaly recordset
        // is empty.
        int totalAnomalies = anomalies.size();
        Long latestAnomalyTime = null;

        if (!anomalies.isEmpty()) {
            // The last point is taken as the latest anomaly, which holds only if the anomaly
            // recordset comes back in ascending time order.
            DataPoint<Long, Number> lastAnomaly = anomalies.get(anomalies.size() - 1);
            latestAnomalyTime = lastAnomaly.getKey();
        }

        // site details
        String siteName = reportFormattingService.lookupSiteName(deviceSerial);
        // The time zone is looked up by site name; a null result falls back to a default
        // TimeZoneResponse below rather than omitting the entry.
        TimeZoneResource timeZoneResource = reportFormattingService.lookupTimeZoneResource(siteName);

        // Always six entries, in the order site, time zone, total anomalies, peak rate, average
        // rate and latest anomaly; without anomalies the moment entry is an empty
        // TimeMomentMetadataResponse.
        return Arrays.asList(
            new MetaDataResponse(MetadataResponseType.GENERIC.getFieldName(), new ReportGenericMetadataResponse("Site", siteName)),
            new MetaDataResponse(MetadataResponseType.TIME_ZONE.getFieldName(), timeZoneResource != null ? new TimeZoneResponse(timeZoneResource) : new TimeZoneResponse()),
            new MetaDataResponse(MetadataResponseType.NUMERIC.getFieldName(), new NumericMetadataResponse("Total Anomalies", totalAnomalies)),
            new MetaDataResponse(MetadataResponseType.NUMERIC.getFieldName(), new NumericMetadataResponse("Peak Bit Rate", peakRate, "bps")),
            new MetaDataResponse(MetadataResponseType.NUMERIC.getFieldName(), new NumericMetadataResponse("Average Bit Rate", averageRate, "bps")),
            new MetaDataResponse(MetadataResponseType.MOMENT.getFieldName(), (latestAnomalyTime != null) ? new TimeMomentMetadataResponse("Latest Anomaly", latestAnomalyTime) : new TimeMomentMetadataResponse())
        );
    }
    
    /**
     * Label and series type both come from the recordset type, so any type other than THRESHOLDS
     * or ANOMALIES throws IllegalArgumentException.
     */
    private static SupplementalSeries toSupplementalSeries(ReportResultRecordset resultRecordset) {
        ValidationUtils.checkNull(resultRecordset);

        ReportResultRecordsetType type = resultRecordset.getType();
        String label = getLabel(type);
        SupplementalSeriesType seriesType = getSupplementalType(type);
        
        Recordset recordset = resultRecordset.getRecordset();
        List<Pair<Long, Number>> series = toSupplementalSeries(recordset);
        
        return new SupplementalSeries(label, seriesType, series);
    }
    
    /**
     * Like toSupplementalSeries, but it accepts only a THRESHOLDS recordset and passes the points
     * through ThresholdAdjustment for the bin-aligned window given.
     */
    private static SupplementalSeries toModifiedThresholdSeries(ReportResultRecordset resultRecordset, long startMillis, long endMillis) {
        ValidationUtils.checkNull(resultRecordset);
        ReportResultRecordsetType type = resultRecordset.getType();

        if (!ReportResultRecordsetType.THRESHOLDS.equals(type)) {
            throw new IllegalArgumentException("Expected a threshold series");
        }

        String label = getLabel(type);
        SupplementalSeriesType seriesType = getSupplementalType(type);

        Recordset recordset = resultRecordset.getRecordset();
        List<Pair<Long, Number>> series = toSupplementalSeries(recordset);
        // The adjusted list replaces the raw one, so the returned series reflects the start/end
        // window passed in rather than only the recordset rows.
        series = ThresholdAdjustment.adjustSeries(startMillis, endMillis, series);

        return new SupplementalSeries(label, seriesType, series);
    }
    
    /**
     * Reads each row's first two columns in recordset order; the list is presized to the row
     * count.
     */
    private static List<Pair<Long, Number>> toSupplementalSeries(Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        List<Pair<Long, Number>> series = new ArrayList<>(recordset.size());
        RecordsetCursor cursor = recordset.cursor();

        while (cursor.hasNext()) {
            cursor.next();

            // Column 0 must hold a Long time and column 1 a Number value, otherwise the casts
            // throw ClassCastException; column names are not checked.
            series.add(new ImmutablePair<>((Long) cursor.getFieldValue(0), (Number) cursor.getFieldValue(1)));
        }

        return series;
    }
    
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
    
    private static SupplementalSeriesType getSupplementalType(ReportResultRecordsetType type) {
        ValidationUtils.checkNull(type);

        switch (type) {
            case THRESHOLDS:
                return SupplementalSeriesType.THRESHOLD;
            case ANOMALIES:
                return SupplementalSeriesType.ANOMALIES;
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }
    
    /**
     * Used as the display converter for the direction column; the Byte value is unboxed, so a null
     * direction would throw NullPointerException.
     */
    private static String getDirection(byte direction) {
        NFDataDirection dataDirection = NFDataDirection.getEnumFromFlowValue(direction);

        // Only ingress and egress have labels; any other direction value stops the parse with
        // IllegalArgumentException.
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
     * Builds and throws a 400 response exception; the declared return type only lets callers write
     * a throw statement in front of the call.
     */
    private static JsonRestApiException createUserFacingException(String message) {
        ValidationUtils.checkNull(message);
        
        // only the first line of the message is shown to the user
        String userMessage = !message.contains("\n") ? message : message.split("\n")[0];
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, message, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }
}
