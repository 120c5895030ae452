/*
 * Serves a REST time-series report of tunnel performance for each SLA class. The report is built
 * from the BFD manager's results for a time range and a set of source and destination site and
 * service-provider filters. The caller first gets the required parameters and validators from this
 * class. It then calls execute, which builds a filter from the parameter values and fetches a
 * result. parseResults turns that result into two recordsets: one summary row per tunnel/SLA-class
 * key, and time-series rows for the peak metric chosen by the sort-by parameter. A
 * RestReportRecordsetParser then merges both recordsets into the response resources.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.ServiceProviderValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.SlaClassValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.viptela.InvalidFilterException;
import com.melritix.lanet.server.viptela.ViptelaBfdDataFilter;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaPerformanceData;
import com.melritix.lanet.server.viptela.ViptelaPerformanceTSData;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;
import com.melritix.lanet.server.viptela.ViptelaStatusMetric;
import com.melritix.lanet.server.viptela.dto.TunnelSlaClassKey;
import com.melritix.lanet.server.viptela.dto.TunnelSlaClassPerformanceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups.deviceToSiteNameOrDefault;
import static com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups.interfaceEntityToServiceProviderOrDefault;
import static com.melritix.lanet.server.rest.Viptela.ViptelaReportHelperUtils.*;

/**
 * The generic argument ties execute's return type to parseResults' input, so whatever execute
 * returns is handed straight to parseResults.
 */
public class TunnelSlaClassPerformanceTSReport extends AbstractTypedRestReport<TunnelSlaClassPerformanceResult> {

	private final AtomicBoolean isCancelled = new AtomicBoolean();

	private static final Logger LOGGER = LogManager.getLogger();

	private final ViptelaBfdManager viptelaBfdManager;
	private final UserDefinedEntityProperties userDefinedEntityProperties;
	private final ViptelaSlaClassManager slaClassManager;

	/**
	 * All three collaborators pass through checkAllNull before being stored.
	 * userDefinedEntityProperties serves both the site/provider validators and the site/provider
	 * lookups in parseResults. slaClassManager serves both SLA class validation and SLA class name
	 * resolution.
	 */
	public TunnelSlaClassPerformanceTSReport(ViptelaBfdManager viptelaBfdManager, UserDefinedEntityProperties userDefinedEntityProperties, ViptelaSlaClassManager slaClassManager) {
		checkAllNull(viptelaBfdManager, userDefinedEntityProperties, slaClassManager);
		this.viptelaBfdManager = viptelaBfdManager;
		this.userDefinedEntityProperties = userDefinedEntityProperties;
		this.slaClassManager = slaClassManager;
	}

	@Override
	protected void cancel() {
		isCancelled.set(true);
	}

	@Override
	public List<ChartType> getSupportedChartTypes() {
		// TIME_SERIES is the only chart type offered, and the same list is passed to
		// ExecutionTypeValidator below, so the execution type is checked against it.
		return Collections.singletonList(ChartType.TIME_SERIES);
	}

	@Override
	public Set<QueryParameterType<?>> getRequiredParameterTypes() {
		// A LinkedHashSet keeps the parameter types in the order they are added below, and it
		// ignores any duplicate type.
		final Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();

		queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
		queryParameterTypes.add(QueryParameterType.START_DATE);
		queryParameterTypes.add(QueryParameterType.END_DATE);
		queryParameterTypes.add(QueryParameterType.SRC_SITE);
		queryParameterTypes.add(QueryParameterType.SRC_SERVICE_PROVIDER);
		queryParameterTypes.add(QueryParameterType.DST_SITE);
		queryParameterTypes.add(QueryParameterType.DST_SERVICE_PROVIDER);
		queryParameterTypes.add(QueryParameterType.SLA_CLASS);
		queryParameterTypes.add(QueryParameterType.TOTAL_DATA_SORT_BY);

		return queryParameterTypes;
	}

	@Override
	public List<ParameterValidator> getRequiredValidators() {
		final List<ParameterValidator> requiredValidators = new ArrayList<>();
		// Each endpoint has its own validator instance, keyed by SRC_* or DST_* parameter type.
		// Source and destination values are therefore checked separately against the same entity
		// properties.
		requiredValidators.add(ViptelaReportHelperUtils.VIPTELA_SORT_BY_VALIDATOR);
		requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
		requiredValidators.add(new TimeRangeValidator());
		requiredValidators.add(new SiteValidator(userDefinedEntityProperties, true, true, QueryParameterType.SRC_SITE));
		requiredValidators.add(new SiteValidator(userDefinedEntityProperties, true, true, QueryParameterType.DST_SITE));
		requiredValidators.add(new ServiceProviderValidator(userDefinedEntityProperties, QueryParameterType.SRC_SERVICE_PROVIDER));
		requiredValidators.add(new ServiceProviderValidator(userDefinedEntityProperties, QueryParameterType.DST_SERVICE_PROVIDER));
		requiredValidators.add(new SlaClassValidator(slaClassManager));
		return requiredValidators;
	}

	@Override
	protected TunnelSlaClassPerformanceResult execute() {

		final Date startDate = getValue(QueryParameterType.START_DATE);
		final Date endDate = getValue(QueryParameterType.END_DATE);

		final String srcSite = getValue(QueryParameterType.SRC_SITE);
		final String dstSite = getValue(QueryParameterType.DST_SITE);
		final String srcServiceProvider = getValue(QueryParameterType.SRC_SERVICE_PROVIDER);
		final String dstServiceProvider = getValue(QueryParameterType.DST_SERVICE_PROVIDER);
		final TotalDataSortBy totalDataSortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);
		final String slaClass = getValue(QueryParameterType.SLA_CLASS);

		// The validated dates are reduced to epoch milliseconds, which is the form the BFD manager
		// query takes.
		long validatedStartTime = startDate.getTime();
		long validatedEndTime = endDate.getTime();

		// All five selector values go into one filter. Source and destination sit in separate
		// argument positions, so their order here must match createFilter's signature.
		final ViptelaBfdDataFilter filter = ViptelaReportHelperUtils.createFilter(srcSite, srcServiceProvider, dstSite, dstServiceProvider, slaClass);

		try {
			// The sort-by value is passed to the manager along with the filter, and parseResults
			// reads the same parameter again to choose its time-series column.
			return viptelaBfdManager.getTunnelSlaClassPerformance(validatedStartTime, validatedEndTime, filter, totalDataSortBy);
		} catch (final InvalidFilterException e) {
			// An unresolvable filter is reported as 400 BAD_REQUEST, any other failure as 500
			// INTERNAL_SERVER_ERROR. The exception message is used for both message arguments.
			throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
		} catch (final Exception e) {
			throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
		}
	}

	@Override
	protected List<AggregationResultsResource> parseResults(TunnelSlaClassPerformanceResult results) {
		checkNull(results);
		// An empty aggregation list short-circuits before any recordset is built. Time-series
		// entries are only reached through aggregation keys, so in that case they are never read.
		if (results.getAggregationData().isEmpty()) {
			return Collections.emptyList();
		}
		final TotalDataSortBy totalDataSortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);

		final FieldDef timeSeriesValueField;
		// The sort-by value picks which peak metric becomes the time-series value column. For
		// example, BFD_LOSS_PEAK selects PEAK_LOSS_RATE_FIELD here and lossTs points further down.
		// Any other value throws IllegalArgumentException.
		switch (totalDataSortBy) {
			case BFD_JITTER_PEAK:
				timeSeriesValueField = PEAK_JITTER_FIELD;
				break;
			case BFD_LOSS_PEAK:
				timeSeriesValueField = PEAK_LOSS_RATE_FIELD;
				break;
			case BFD_ROUND_TRIP_DELAY_PEAK:
				timeSeriesValueField = PEAK_ROUND_TRIP_DELAY_FIELD;
				break;
			default:
				throw new IllegalArgumentException("Unsupported SortBy Type.");
		}

		// These seven columns are added in the exact order in which setFieldValues supplies them
		// for each data point: time, group, the two endpoints, then the selected value.
		final Recordset timeSeriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
		timeSeriesRecordset.addField(TIME_FIELD);
		timeSeriesRecordset.addField(GROUP_FIELD);
		timeSeriesRecordset.addField(SRC_DEVICE_SERIAL_FIELD);
		timeSeriesRecordset.addField(SRC_INTERFACE_FIELD);
		timeSeriesRecordset.addField(DST_DEVICE_SERIAL_FIELD);
		timeSeriesRecordset.addField(DST_INTERFACE_FIELD);
		timeSeriesRecordset.addField(timeSeriesValueField);
		final RecordWriter timeSeriesRecordsetAppender = timeSeriesRecordset.createAppender();

		// The order of these eighteen columns must match the positional arguments of the summary
		// setFieldValues call in the loop. Reordering one without the other shifts values into the
		// wrong columns.
		final Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
		summaryDataRecordset.addField(SRC_SITE_FIELD);
		summaryDataRecordset.addField(SRC_SERVICE_PROVIDER_FIELD);
		summaryDataRecordset.addField(DST_SITE_FIELD);
		summaryDataRecordset.addField(DST_SERVICE_PROVIDER_FIELD);
		summaryDataRecordset.addField(GROUP_FIELD);
		summaryDataRecordset.addField(JITTER_STATUS_FIELD);
		summaryDataRecordset.addField(PEAK_JITTER_FIELD);
		summaryDataRecordset.addField(AVG_JITTER_FIELD);
		summaryDataRecordset.addField(LOSS_STATUS_FIELD);
		summaryDataRecordset.addField(PEAK_LOSS_RATE_FIELD);
		summaryDataRecordset.addField(AVG_LOSS_RATE_FIELD);
		summaryDataRecordset.addField(ROUND_TRIP_DELAY_STATUS_FIELD);
		summaryDataRecordset.addField(PEAK_ROUND_TRIP_DELAY_FIELD);
		summaryDataRecordset.addField(AVG_ROUND_TRIP_DELAY_FIELD);
		summaryDataRecordset.addField(SRC_DEVICE_SERIAL_FIELD);
		summaryDataRecordset.addField(SRC_INTERFACE_FIELD);
		summaryDataRecordset.addField(DST_DEVICE_SERIAL_FIELD);
		summaryDataRecordset.addField(DST_INTERFACE_FIELD);
		final RecordWriter summaryDataRecordsetAppender = summaryDataRecordset.createAppender();

		// Both lookups are built once before the loop and reused for every entry rather than
		// recreated per row.
		final Extractor<DeviceSerial, String> deviceToSiteLookup = deviceToSiteNameOrDefault(userDefinedEntityProperties);
		final Extractor<InterfaceEntityId, String> interfaceToSpLookup = interfaceEntityToServiceProviderOrDefault(userDefinedEntityProperties);
		for (Pair<TunnelSlaClassKey, ViptelaPerformanceData> entry : results.getAggregationData()) {

			final TunnelSlaClassKey tunnelSlaClassKey = entry.getFirst();
			final String slaClassIndex = tunnelSlaClassKey.getSlaClass();
			// When the manager has no name for the SLA class index, the raw index itself becomes
			// the group label. For example, an unknown index "3" is shown as group "3".
			String slaClassName = slaClassManager.getSlaClassName(slaClassIndex);
			if (slaClassName == null) {
				slaClassName = slaClassIndex;
			}
			final DeviceSerial localDeviceSerial = tunnelSlaClassKey.getLocalDeviceSerial();
			final String localInterface = tunnelSlaClassKey.getLocalInterface();
			final DeviceSerial remoteDeviceSerial = tunnelSlaClassKey.getRemoteDeviceSerial();
			final String remoteInterface = tunnelSlaClassKey.getRemoteInterface();

			// The local end of the tunnel key is reported as the source and the remote end as the
			// destination. The service provider is resolved per interface rather than per device.
			final String srcSite = deviceToSiteLookup.extract(localDeviceSerial);
			final String dstSite = deviceToSiteLookup.extract(remoteDeviceSerial);
			final String srcSp = interfaceToSpLookup.extract(new InterfaceEntityId(localDeviceSerial, localInterface));
			final String dstSp = interfaceToSpLookup.extract(new InterfaceEntityId(remoteDeviceSerial, remoteInterface));

			final ViptelaPerformanceData performanceData = entry.getSecond();
			final ViptelaStatusMetric jitterStatusMetric = performanceData.getJitter();
			final ViptelaStatusMetric lossStatusMetric = performanceData.getLoss();
			final ViptelaStatusMetric latencyStatusMetric = performanceData.getLatency();

			// Each status metric contributes three columns in turn: the status display name, the
			// max as the peak, and the avg as the average.
			summaryDataRecordsetAppender.setFieldValues(
					srcSite,
					srcSp,
					dstSite,
					dstSp,
					slaClassName,
					jitterStatusMetric.getStatus().getDisplayName(),
					jitterStatusMetric.getMax(),
					jitterStatusMetric.getAvg(),
					lossStatusMetric.getStatus().getDisplayName(),
					lossStatusMetric.getMax(),
					lossStatusMetric.getAvg(),
					latencyStatusMetric.getStatus().getDisplayName(),
					latencyStatusMetric.getMax(),
					latencyStatusMetric.getAvg(),
					localDeviceSerial,
					localInterface,
					remoteDeviceSerial,
					remoteInterface
			);

			// Each summary row is committed before the next entry's values are set.
			summaryDataRecordsetAppender.commit();

			// The time-series map is keyed by the same TunnelSlaClassKey as the aggregation entry.
			// A key with no time-series entry still gets its summary row but contributes no
			// time-series rows.
			final ViptelaPerformanceTSData timeSeriesResult = results.getTimeSeriesData().get(tunnelSlaClassKey);
			if (timeSeriesResult != null) {
				final ViptelaPerformanceTSData.BfdTimeSeriesData jitterTs = timeSeriesResult.getJitterTs();
				final ViptelaPerformanceTSData.BfdTimeSeriesData lossTs = timeSeriesResult.getLossTs();
				final ViptelaPerformanceTSData.BfdTimeSeriesData latencyTs = timeSeriesResult.getLatencyTs();

				final List<ViptelaPerformanceTSData.BfdTimeSeriesDataPoint> dataPoints;
				// This switch must stay in step with the one that chose timeSeriesValueField.
				// Otherwise the data points written would not match the value column's meaning.
				switch (totalDataSortBy) {
					case BFD_JITTER_PEAK:
						dataPoints = jitterTs.getDataPoints();
						break;
					case BFD_LOSS_PEAK:
						dataPoints = lossTs.getDataPoints();
						break;
					case BFD_ROUND_TRIP_DELAY_PEAK:
						dataPoints = latencyTs.getDataPoints();
						break;
					default:
						throw new IllegalArgumentException("Unsupported SortBy Type.");
				}
				// A null or empty point list is skipped, which leaves only the summary row for
				// that key.
				if (dataPoints != null && !dataPoints.isEmpty()) {
					for (ViptelaPerformanceTSData.BfdTimeSeriesDataPoint dataPoint : dataPoints) {
						// Every point becomes one row, with x as the time and y as the value, plus
						// the SLA class name and endpoint columns repeated. For example, three
						// jitter points for one tunnel produce three rows that share the same
						// group and endpoints.
						timeSeriesRecordsetAppender.setFieldValues(dataPoint.getX(), slaClassName, localDeviceSerial, localInterface, remoteDeviceSerial, remoteInterface, dataPoint.getY());
						timeSeriesRecordsetAppender.commit();
					}
				}
			}
		}

		// The value column name comes from the selected field, so the parser's value column
		// follows the sort-by choice. The display schemas describe the site, provider and metric
		// columns of the summary recordset.
		final RestReportRecordsetParser parser = new RestReportRecordsetParser.Builder("EpochTimeMillis", timeSeriesValueField.getFieldName(), "Group", "SrcDeviceSerial", "SrcInterface", "DstDeviceSerial", "DstInterface")
				.addFieldDisplaySchema(SRC_DEVICE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(DST_DEVICE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(SRC_SITE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(SRC_SERVICE_PROVIDER_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(DST_SITE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(DST_SERVICE_PROVIDER_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(JITTER_STATUS_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(PEAK_JITTER_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(AVG_JITTER_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(LOSS_STATUS_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(PEAK_LOSS_RATE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(AVG_LOSS_RATE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ROUND_TRIP_DELAY_STATUS_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(PEAK_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(AVG_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
				.build();
		// The time-series recordset and the summary recordset are passed together and parsed into
		// the returned resources.
		final List<AggregationResultsResource> aggregationResultsResources = parser.parse(timeSeriesRecordset, summaryDataRecordset);
		return aggregationResultsResources;
	}
}
