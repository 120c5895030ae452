/*
 * Runs a network-delay anomaly report for one device over a requested time range and turns its
 * result into chart resources for the REST layer. execute reads the start, end, device serial and
 * flex-search parameters, builds an expression filter, submits the report and blocks on its
 * future. While it waits, the future sits in a shared AtomicReference, so cancel, which may run on
 * another thread, can cancel it by id. parseResults splits the result recordsets by type, fills
 * gaps in the time series, attaches threshold and anomaly supplemental series and builds summary
 * metadata from the table recordset. Invalid filters and service errors surface as BAD_REQUEST
 * JsonRestApiExceptions.
 */
package com.melritix.lanet.server.rest.reports;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsReportingUtils;
import com.melritix.lanet.commons.analytics.DeviceAndInterfacesFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.analytics.ReportResultRecordset;
import com.melritix.lanet.commons.analytics.ReportResultRecordsetType;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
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

public class AnalyticsNetworkDelayAnomaliesReport extends AbstractTypedRestReport<ReportResult> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final AnalyticsReportService analyticsReportService;
	private final AnalyticsReportFilterService analyticsReportFilterService;
	private final AnalyticsFlexSearchExpressionAdapter expressionAdapter;
	private final AnalyticsReportFormattingService reportFormattingService;
	/**
	 * Holds the report that execute is currently waiting on, or null when none is pending; execute
	 * and cancel both touch it and may run on different threads.
	 */
	private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

	public AnalyticsNetworkDelayAnomaliesReport(
			AnalyticsReportService analyticsReportService,
			AnalyticsReportFilterService analyticsReportFilterService,
			AnalyticsFlexSearchExpressionAdapter expressionAdapter,
			AnalyticsReportFormattingService reportFormattingService) {

		checkNull(analyticsReportService);
		checkNull(analyticsReportFilterService);
		checkNull(expressionAdapter);
		checkNull(reportFormattingService);

		this.analyticsReportService = analyticsReportService;
		this.analyticsReportFilterService = analyticsReportFilterService;
		this.expressionAdapter = expressionAdapter;
		this.reportFormattingService = reportFormattingService;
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
				QueryParameterType.FLEX_SEARCH
										 );
	}

	@Override
	public List<ParameterValidator> getRequiredValidators() {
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

		String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
		// A missing flex search becomes an empty string, so createExpressionFilter always receives
		// non-null text.
		flexSearch = flexSearch == null ? "" : flexSearch;

		// Scopes the report to the single requested device serial through an all-interfaces device
		// filter.
		EntityFilter entityFilter = EntityFilter.newFilter(
				DeviceAndInterfacesFilter.newAllInterfacesFilter(deviceSerial)
														  );

		Expression expression;

		try {
			expression = analyticsReportFilterService.createExpressionFilter(flexSearch);
		} catch (InvalidFlexExpressionException e) {
			// The helper throws a BAD_REQUEST JsonRestApiException itself, keeping the full parse
			// message and showing the user only its first line.
			throw createUserFacingException(e.getMessage());
		}

		try {
			// executeSafely converts an IllegalStateException, NoSuchObjectException or gRPC
			// StatusRuntimeException raised while submitting into a user-facing
			// JsonRestApiException.
			FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(
					() -> analyticsReportService.runNetworkDelayAnomalies(
							startDate.getTime(),
							endDate.getTime(),
							entityFilter,
							expression
																		 )
																 );

			// Published before blocking, so a cancel arriving while getUnchecked waits can find
			// this report's id.
			report.set(futureReportResult);

			// Blocks until the report finishes; an ExecutionException is rethrown as a user-facing
			// exception, and an UNAVAILABLE gRPC cause gets a disconnected message instead of its
			// own text.
			return AnalyticsRestReportUtils.getUnchecked(futureReportResult);

		} finally {
			// Cleared on success and on failure, so a later cancel finds nothing and does not
			// target a finished report.
			report.set(null);
		}
	}

	@Override
	protected List<AggregationResultsResource> parseResults(ReportResult results) {

		// A null result yields an empty, mutable list rather than failing.
		if (results == null) {
			return new ArrayList<>();
		}

		// Collectors.toMap throws IllegalStateException if two recordsets share a type, so each
		// type must appear at most once.
		Map<ReportResultRecordsetType, ReportResultRecordset> indexedResults = results.getResultRecordsets()
				.stream()
				.collect(Collectors.toMap(ReportResultRecordset::getType, Function.identity()));

		ReportResultRecordset realDataSeries = indexedResults.get(ReportResultRecordsetType.TIME_SERIES);
		ReportResultRecordset realDataTable = indexedResults.get(ReportResultRecordsetType.TABLE);

		ReportResultRecordset thresholdSeries = indexedResults.get(ReportResultRecordsetType.THRESHOLDS);
		ReportResultRecordset anomalySeries = indexedResults.get(ReportResultRecordsetType.ANOMALIES);

		String deviceSerialField = "DeviceSerial";

		// With no time-series rows, nothing is charted and the table, threshold and anomaly
		// recordsets are ignored.
		if (realDataSeries.getRecordset().isEmpty()) {
			return Collections.emptyList();
		}

		Recordset timeSeriesRecordset = realDataSeries.getRecordset();
		// Adds a DeviceSerial-valued column and fills it by constructing a DeviceSerial from each
		// row's device_serial_string; the display schema below turns it back into text with
		// getSerialString.
		timeSeriesRecordset.addField(new FieldDef(deviceSerialField, deviceSerialField, true));

		timeSeriesRecordset.update().set(deviceSerialField, "device_serial_string", DeviceSerial::new).execute();

		// Each series is keyed by serial string, device and application, with time as the key
		// column and network_delay as the value column.
		TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition = new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(
				Arrays.asList("device_serial_string", deviceSerialField, "application"),
				"time",
				"network_delay"
		);

		long startMillis = getValue(QueryParameterType.START_DATE).getTime();
		long endMillis = getValue(QueryParameterType.END_DATE).getTime();
		// The bin width depends only on the requested range; the same width aligns the start and
		// end and spaces the filled points.
		Duration binDuration = AnalyticsReportingUtils.getBinDuration(startMillis, endMillis);

		// Integer division floors to a bin boundary: with a start of 1,000,000 ms and 60,000 ms
		// bins, 1,000,000 / 60,000 = 16, and 16 × 60,000 gives 960,000.
		long normalizedStartTimeMillis = startMillis / binDuration.toMillis() * binDuration.toMillis();
		long normalizedEndTimeMillis = endMillis / binDuration.toMillis() * binDuration.toMillis();

		// Gap filling starts at the floored start and runs to the raw end time, while the
		// threshold series below uses the floored end.
		Recordset filledTimeSeriesRecordset = TimeSeriesRecordsetMissingPointInserter.insert(
				timeSeriesRecordset,
				seriesDefinition,
				normalizedStartTimeMillis,
				endMillis,
				binDuration.toMillis()
																						);

		// The table recordset gets the same DeviceSerial column, so its rows carry the device
		// field named in the parser and display schema.
		Recordset tableRecordset = realDataTable.getRecordset();
		tableRecordset.addField(new FieldDef(deviceSerialField, deviceSerialField, true));

		tableRecordset.update().set(deviceSerialField, "device_serial_string", DeviceSerial::new).execute();

		// The parser takes time, network_delay, the device field and application. It charts table
		// rows by average_network_delay, labels fields and units, hides the raw serial string and
		// fixes the column order.
		RestReportRecordsetParser restReportRecordsetParser = new RestReportRecordsetParser.Builder(
				"time",
				"network_delay",
				deviceSerialField,
				"application"
		)
				.tableChartByField("average_network_delay")
				.addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(deviceSerialField)
											   .displayName("Device")
											   .stringConverter(DeviceSerial::getSerialString)
											   .build())
				.addFieldDisplaySchema(
						RecordsetFieldDisplaySchema.builder("application")
								.displayName("Application")
								.build()
									  )
				.addFieldDisplaySchema(
						RecordsetFieldDisplaySchema
								.builder("network_delay")
								.displayName("Network Delay")
								.units("ms")
								.build()
									  )
				.addFieldDisplaySchema(
						RecordsetFieldDisplaySchema
								.builder("average_network_delay")
								.displayName("Average Network Delay")
								.units("ms")
								.build()
									  )
				.addFieldDisplaySchema(
						RecordsetFieldDisplaySchema
								.builder("peak_network_delay")
								.displayName("Max Network Delay")
								.units("ms")
								.build()
									  )
				.addFieldDisplaySchema(
						RecordsetFieldDisplaySchema
								.builder("anomaly_count")
								.displayName("Anomalies")
								.build()
									  )
				.hideField("device_serial_string")
				.order("application", deviceSerialField, "anomaly_count", "average_network_delay")
				.build();

		// Times only the parsing and supplemental-series work; the finally block logs the time
		// even when parsing throws.
		DebuggingTimer timer = new DebuggingTimer();
		timer.start();

		try {
			List<AggregationResultsResource> resources = restReportRecordsetParser.parse(
					filledTimeSeriesRecordset,
					tableRecordset
																						);

			// The threshold recordset must be of type THRESHOLDS, or an IllegalArgumentException
			// is thrown. Its points are adjusted against the bin-aligned start and end.
			AggregationResultsResource.SupplementalSeries thresholdSupplementalSeries = toModifiedThresholdSeries(
					thresholdSeries,
					normalizedStartTimeMillis,
					normalizedEndTimeMillis
																														 );

			AggregationResultsResource.SupplementalSeries anomalySupplementalSeries = toSupplementalSeries(
					anomalySeries);

			// Series with no data points are dropped, so a report without anomalies sends only the
			// threshold series.
			List<AggregationResultsResource.SupplementalSeries> supplementalSeries = Stream.of(
					thresholdSupplementalSeries,
					anomalySupplementalSeries
																									  )
					.filter(series -> !series.getData().isEmpty())
					.collect(Collectors.toList());

			// Metadata takes the unfiltered anomaly series, so an empty one still produces a zero
			// anomaly count and an empty latest-anomaly moment.
			List<MetaDataResponse> metadata = createMetadata(
					getValue(QueryParameterType.DEVICE_SERIAL),
					tableRecordset,
					anomalySupplementalSeries
															);

			// Every resource receives the same supplemental list and metadata list instances.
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
		// getAndSet clears the slot atomically, so concurrent cancels cancel a given report at
		// most once, and a report execute has already cleared is skipped.
		FutureReportResult report = this.report.getAndSet(null);

		if (report != null) {
			try {
				// Any failure is logged and swallowed, so cancel never propagates an exception to
				// its caller.
				analyticsReportService.cancelReport(report.getId());
			} catch (Exception e) {
				LOGGER.info("Error cancelling report {}", report, e);
			}
		}
	}

	private List<MetaDataResponse> createMetadata(
			DeviceSerial deviceSerial,
			Recordset tableRecordset,
			AggregationResultsResource.SupplementalSeries anomalySupplementalSeries) {

		checkNull(deviceSerial);
		checkNull(tableRecordset);
		checkNull(anomalySupplementalSeries);

		// An empty table yields no metadata at all, not even the site or time zone entries.
		if (tableRecordset.isEmpty()) {
			return Collections.emptyList();
		}

		RecordsetCursor cursor = tableRecordset.cursor();
		// Only the first table row is read; its peak and average delay feed the Max and Average
		// Network Delay entries.
		cursor.next();

		Number peakRate = (Number) cursor.getFieldValue("peak_network_delay");
		Number averageRate = (Number) cursor.getFieldValue("average_network_delay");

		List<AggregationResultsResource.DataPoint<Long, Number>> anomalies = anomalySupplementalSeries.getData();
		int totalAnomalies = anomalies.size();
		Long latestAnomalyTime = null;

		if (!anomalies.isEmpty()) {
			// The last point in the anomaly series is reported as the latest anomaly, so this time
			// depends on the list order.
			AggregationResultsResource.DataPoint<Long, Number> lastAnomaly = anomalies.get(anomalies.size() - 1);
			latestAnomalyTime = lastAnomaly.getKey();
		}

		// Look up site names and time zones
		String siteName = reportFormattingService.lookupSiteName(deviceSerial);
		// The time zone is looked up by site name; a null resource yields an empty
		// TimeZoneResponse.
		TimeZoneResource timeZoneResource = reportFormattingService.lookupTimeZoneResource(siteName);

		// Returns six entries in a fixed order: site, time zone, total anomalies, max delay,
		// average delay and latest anomaly.
		return Arrays.asList(
				new MetaDataResponse(
						MetadataResponseType.GENERIC.getFieldName(),
						new ReportGenericMetadataResponse("Site", siteName)
				),
				new MetaDataResponse(
						MetadataResponseType.TIME_ZONE.getFieldName(),
						timeZoneResource != null ? new TimeZoneResponse(timeZoneResource) : new TimeZoneResponse()
				),
				new MetaDataResponse(
						MetadataResponseType.NUMERIC.getFieldName(),
						new NumericMetadataResponse("Total Anomalies", totalAnomalies)
				),
				new MetaDataResponse(
						MetadataResponseType.NUMERIC.getFieldName(),
						new NumericMetadataResponse("Max Network Delay", peakRate, "ms")
				),
				new MetaDataResponse(
						MetadataResponseType.NUMERIC.getFieldName(),
						new NumericMetadataResponse("Average Network Delay", averageRate, "ms")
				),
				new MetaDataResponse(
						MetadataResponseType.MOMENT.getFieldName(),
						latestAnomalyTime != null
								? new TimeMomentMetadataResponse("Latest Anomaly", latestAnomalyTime)
								: new TimeMomentMetadataResponse()
				)
				);
	}

	/**
	 * Labels and types the series from the recordset type; only THRESHOLDS and ANOMALIES are
	 * accepted, and any other type throws IllegalArgumentException from getLabel.
	 */
	private static AggregationResultsResource.SupplementalSeries toSupplementalSeries(ReportResultRecordset resultRecordset) {

		checkNull(resultRecordset);

		ReportResultRecordsetType type = resultRecordset.getType();
		String label = getLabel(type);
		AggregationResultsResource.SupplementalSeriesType seriesType = getSupplementalType(type);

		Recordset recordset = resultRecordset.getRecordset();

		List<Pair<Long, Number>> series = toSupplementalSeries(recordset);

		return new AggregationResultsResource.SupplementalSeries(label, seriesType, series);
	}

	/**
	 * Differs from toSupplementalSeries only in requiring a THRESHOLDS recordset and passing the
	 * points through ThresholdAdjustment.adjustSeries with the given range.
	 */
	private static AggregationResultsResource.SupplementalSeries toModifiedThresholdSeries(
			ReportResultRecordset resultRecordset,
			long startMillis,
			long endMillis) {

		checkNull(resultRecordset);

		ReportResultRecordsetType type = resultRecordset.getType();

		if (!ReportResultRecordsetType.THRESHOLDS.equals(type)) {
			throw new IllegalArgumentException("Expected a threshold series");
		}

		String label = getLabel(type);
		AggregationResultsResource.SupplementalSeriesType seriesType = getSupplementalType(type);

		Recordset recordset = resultRecordset.getRecordset();

		List<Pair<Long, Number>> series = toSupplementalSeries(recordset);

		series = ThresholdAdjustment.adjustSeries(startMillis, endMillis, series);

		return new AggregationResultsResource.SupplementalSeries(label, seriesType, series);
	}

	/**
	 * Reads columns by position: column 0 must hold a Long timestamp and column 1 a Number,
	 * otherwise the casts throw ClassCastException. Points keep the recordset's row order.
	 */
	private static List<Pair<Long, Number>> toSupplementalSeries(Recordset recordset) {
		checkNull(recordset);

		List<Pair<Long, Number>> series = new ArrayList<>(recordset.size());

		RecordsetCursor cursor = recordset.cursor();

		while (cursor.hasNext()) {
			cursor.next();
			series.add(new ImmutablePair<>((Long) cursor.getFieldValue(0), (Number) cursor.getFieldValue(1)));
		}
		return series;
	}

	/**
	 * Only the two supplemental recordset types have labels; TIME_SERIES or TABLE reaching here
	 * throws.
	 */
	private static String getLabel(ReportResultRecordsetType type) {
		checkNull(type);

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
	 * Accepts the same two types as getLabel, since both are called for one recordset type.
	 */
	private static AggregationResultsResource.SupplementalSeriesType getSupplementalType(ReportResultRecordsetType type) {
		checkNull(type);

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
	 * Throws the exception itself instead of returning it. The full message is kept as detail
	 * beside the user text, so "bad token\nat col 4" shows the user only "bad token".
	 */
	private static JsonRestApiException createUserFacingException(String message) {
		checkNull(message);

		// Only the first line of a multi-line message is shown to the end user
		String userMessage =  !message.contains("\n") ? message : message.split("\n")[0];

		throw new JsonRestApiException(
				Response.Status.BAD_REQUEST,
				message,
				userMessage,
				HttpRestApiBundleActivator.getSwaggerPath()
		);
	}
}
