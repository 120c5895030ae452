/*
 * Single-dataset version of the same report flow. build() chooses a time-series or top-aggregation
 * NetFlow request from the chart type, expands the all-devices serial into every device with
 * historical info, runs the request through the NF service, keeps the CommandResult and passes it
 * to the subclass's buildArtifacts. The subclass fills one row table and two chart datasets, then
 * calls toJson. For APP_PERF reports, toJson copies six application-performance JSON strings from
 * the helper; for other reports it serializes the two datasets. Callers read the results through
 * the getters.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.google.gson.Gson;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NFAppPerfChartHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BytesDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFTimeSeriesGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.tech.reporting.ReportScheduleServices;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NFFlexAbstractReportTemplater implements NFFlexTemplater {
	protected final ReportScheduleServices services;
	private final NFService nfService;
	/**
	 * The static formatters are shared across instances, while the jitter and loss-count
	 * formatters are created per templater.
	 */
	public static final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter();
	public static final DisplayFormatter BYTES_FORMATTER = new BytesDisplayFormatter(1);
	public static final DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1);
	public static final DisplayFormatter PACKETS_FORMATTER = new PacketsDisplayFormatter(1);
	public static final DisplayFormatter PACKET_RATE_FORMATTER = new PacketRateDisplayFormatter(1);
	public final DisplayFormatter JITTER_FORMATTER = new UnitDisplayFormatter("ms");
	public final DisplayFormatter LOSS_EVENT_COUNT_FORMATTER = new NumberDisplayFormatter();
	public static final DisplayFormatter MS_FORMATTER = new UnitDisplayFormatter("ms");

	private static final Logger LOGGER = LogManager.getLogger();

	private final ReportDefinition reportDefinition;
	private final NetFlowReportParameters params;
	private CommandResult result;
	/**
	 * The row table for the single dataset: a list of rows, each a list of cell strings, starting
	 * empty.
	 */
	private List<List<String>> rows = new ArrayList();
	private ChartDataSet timeSeriesDataset = new ChartDataSet();
	private ChartDataSet aggregateDataset = new ChartDataSet();
	/**
	 * For non-APP_PERF reports these two strings are set by toJson; either one can be overridden
	 * through its setter.
	 */
	private String timeSeriesJson;
	private String aggregateJson;
	/**
	 * This class never assigns helper. A subclass must set it before toJson runs on an APP_PERF
	 * report.
	 */
	protected NFAppPerfChartHelper helper;

	/**
	 * These six strings are set by toJson only for APP_PERF reports and stay null for other report
	 * types.
	 */
	private String aprJson;
	private String clientDelayJson;
	private String serverDelayJson;
	private String numSessionsJson;
	private String totalVolumeJson;
	private String gnumRetransJson;

	/**
	 * This field is public, static and mutable. getColor has colours for indexes 0 to 9 only.
	 */
	public static int TOP_N_COUNT = 10;

	/**
	 * A null services leaves nfService null, so only build(CommandResult) and the accessors can
	 * run; build() calls nfService.start.
	 */
	public NFFlexAbstractReportTemplater(ReportScheduleServices services, ReportDefinition reportDefinition,
			NetFlowReportParameters params) {
		this.services = services;

		if (services != null) {
			this.nfService = services.getNfService();
		} else {
			this.nfService = null;
		}

		this.reportDefinition = reportDefinition;
		this.params = params;
	}

	public CommandResult build() {
		TotalDataSortBy totalDataSortBy = this.params.getSortBy();
		// The direction defaults to the inbound display string when params has none.
		String direction = DataDirection.INBOUND.getDisplayString();

		if (this.params.getDirection() != null) {
			direction = this.params.getDirection().getDisplayString();
		}
		long startTime = this.params.getStartDate().getTime();
		long endTime = this.params.getEndDate().getTime();
		NFRequest request = null;

		DeviceInfoRequestParameters deviceParams = new DeviceInfoRequestParameters(params.getDeviceSerial(), "");
		List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList();

		Set<FlowTechnologyType> flowTechnologyTypes = this.params.getFlowTechnologyTypes();
		// A null chart type is handled like AGGREGATION. TIME_SERIES sends a time-series request,
		// and any other type throws IllegalArgumentException before any request is built.
		if ((this.params.getChartType() != null) && (!this.params.getChartType().equals(ChartType.AGGREGATION))) {
			if (!this.params.getChartType().equals(ChartType.TIME_SERIES)) {
				String msg = "Invalid chart type: " + this.params.getChartType().getDisplayName();
				throw new IllegalArgumentException(msg);
			}
			// For the all-devices serial, the historical info of every known device is sent. For a
			// single device the list is empty and deviceParams identifies the device.
			if (this.params.getDeviceSerial().equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
				devicesForSystemQuery.addAll(getDevicesForSystemQuery());
			}
			request = new NFTimeSeriesGrabRequest(getClass().getName(), NFCommands.GRAB_TIME_SERIES_DATA,
					reportDefinition, this.params.getDisplayFilter(), flowTechnologyTypes, deviceParams, startTime,
					endTime, false, FlowBinDuration.AUTO, reportDefinition.getReportType(), totalDataSortBy,
					params.getInterfaceName(), direction, params.getFlexSearchString(), devicesForSystemQuery,
					BusinessHoursRange.NONE, ReportExecutionClassification.JAVA_SCHEDULED_REPORT, new ArrayList(),
					new ArrayList(), null, this.params.shouldWaitForDnsResolution());
		} else {
			// An aggregation request always gets a sort key, with FLOW as the default. The
			// time-series request takes sortBy unchanged, even when it is null.
			if (totalDataSortBy == null) {
				totalDataSortBy = TotalDataSortBy.FLOW;
			}
			if (this.params.getDeviceSerial().equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
				devicesForSystemQuery.addAll(getDevicesForSystemQuery());
			}
			request = new NFTopAggregationGrabRequest(getClass().getName(), NFCommands.GRAB_TOP_AGGREGATION_DATA,
					this.reportDefinition.getReportType(), reportDefinition, flowTechnologyTypes, deviceParams,
					devicesForSystemQuery, startTime, endTime, FlowBinDuration.AUTO, BusinessHoursRange.NONE,
					totalDataSortBy, this.params.getDisplayFilter(), this.params.getInterfaceName(), direction,
					this.params.getFlexSearchString(), ReportExecutionClassification.JAVA_SCHEDULED_REPORT);
		}

		// The result is stored before buildArtifacts so that getResult can be used during artifact
		// building. An exception from start leaves the old result in place.
		this.result = this.nfService.start(request);

		buildArtifacts(this.result);
		return this.result;
	}

	protected abstract void buildArtifacts(CommandResult commandResult);

	/**
	 * The APP_PERF branch leaves timeSeriesJson and aggregateJson untouched, and the other branch
	 * leaves the six app-performance strings untouched. The aggregate JSON is built from the
	 * data's values() only, so its keys are dropped.
	 */
	protected void toJson() {
		Gson gson = new Gson();
		// Check for App Perf report
		if (this.reportDefinition.getReportType() == ReportTypeDto.APP_PERF) {
			aprJson = helper.getAprJsonData();
			clientDelayJson = helper.getClientDelayJsonData();
			serverDelayJson = helper.getServerDelayJsonData();
			numSessionsJson = helper.getNumSessionsJsonData();
			totalVolumeJson = helper.getTotalVolumeJsonData();
			gnumRetransJson = helper.getGnumRetransJsonData();
		} else {
			this.timeSeriesJson = gson.toJson(this.timeSeriesDataset.getData());
			this.aggregateJson = gson.toJson(this.aggregateDataset.getData().values());
		}
	}

	/**
	 * Returns the internal list itself, so a caller that edits it changes this templater's rows.
	 */
	public List<List<String>> getRows() {
		return this.rows;
	}

	/**
	 * Throws IllegalArgumentException outside 0 to 9. For example, index 2 gives RGB (75, 137,
	 * 82).
	 */
	protected Color getColor(int index) {
		switch (index) {
		case 0:
			return new Color(255, 131, 0); // Orange
		case 1:
			return new Color(255, 217, 9); // Deep Yellow
		case 2:
			return new Color(75, 137, 82); // Green
		case 3:
			return new Color(51, 255, 255);
		case 4:
			return new Color(0, 132, 255); // Blue
		case 5:
			return new Color(120, 72, 178); // Purple
		case 6:
			return new Color(251, 0, 236); // Pink
		case 7:
			return new Color(189, 183, 107);
		case 8:
			return new Color(110, 246, 110);
		case 9:
			return new Color(221, 160, 221);
		default:
			throw new IllegalArgumentException("Unsupported index: " + index);
		}
	}

	public CommandResult getResult() {
		return this.result;
	}

	/**
	 * Only replaces the stored result; rows, datasets and JSON are not rebuilt.
	 */
	public void setResult(CommandResult result) {
		this.result = result;
	}

	public ReportDefinition getReportDefinition() {
		return this.reportDefinition;
	}

	/**
	 * Keeps the caller's list itself as the row table.
	 */
	public void setRows(List<List<String>> rows) {
		this.rows = rows;
	}

	/**
	 * Builds artifacts from a given result without querying and without storing that result.
	 */
	public void build(CommandResult result) {
		buildArtifacts(result);
	}

	/**
	 * The value goes through ValidationUtils.checkNull before it is stored. A later toJson call on
	 * a non-APP_PERF report replaces it.
	 */
	public void setTimeSeriesJson(String timeSeriesJson) {
		ValidationUtils.checkNull(timeSeriesJson);
		this.timeSeriesJson = timeSeriesJson;
	}

	public String getTimeSeriesJson() {
		return this.timeSeriesJson;
	}

	public void setAggregateJson(String aggregateJson) {
		ValidationUtils.checkNull(aggregateJson);
		this.aggregateJson = aggregateJson;
	}

	public String getAggregateJson() {
		return this.aggregateJson;
	}

	protected ChartDataSet getTimeSeriesDataset() {
		return this.timeSeriesDataset;
	}

	/**
	 * toJson reads whichever dataset object is set at the time it runs.
	 */
	protected void setTimeSeriesDataset(ChartDataSet timeSeriesDataset) {
		this.timeSeriesDataset = timeSeriesDataset;
	}

	protected ChartDataSet getAggregateDataset() {
		return this.aggregateDataset;
	}

	protected void setAggregateDataset(ChartDataSet aggregateDataset) {
		this.aggregateDataset = aggregateDataset;
	}

	/**
	 * Gathers the historical info of every known device serial and skips serials that have none.
	 */
	private List<HistoricalDeviceInfo2> getDevicesForSystemQuery() {
		List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList();
		Map<DeviceSerial, Set<String>> globalInterfaceNames = new HashMap();
		Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfo = new HashMap();
		// An exception is logged and not rethrown. Devices collected before it are still returned,
		// and the result is an empty list if nothing was collected.
		try {
			HistoricalDeviceInfoService historicalDeviceInfoService = this.services
					.getHistoricalDeviceInfoService();
			ImmutableSet<DeviceSerial> deviceSerials = this.services.getHistoricalDeviceInfoService()
					.getAllHistoricalDeviceSerials();

			for (DeviceSerial deviceSerial : deviceSerials) {
				HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
				if (deviceInfo != null) {
					globalDeviceInfo.put(deviceSerial, deviceInfo);
				}

				Set<String> interfaceNames = historicalDeviceInfoService
						.getHistoricalSelectedInterfaceNames(deviceSerial);
				if (interfaceNames != null) {
					globalInterfaceNames.put(deviceSerial, interfaceNames);
				}
			}
		} catch (Exception e) {
			LOGGER.error("failed to get global names and interfaces", e);
		}

		// The order follows the map's iteration, not the order of the serials.
		devicesForSystemQuery.addAll(globalDeviceInfo.values());
		return devicesForSystemQuery;
	}

	// APP Perf Getters

	public String getAprJson() {
		return this.aprJson;
	}

	public String getClientDelayJson() {
		return this.clientDelayJson;
	}

	public String getServerDelayJson() {
		return this.serverDelayJson;
	}

	public String getNumSessionsJson() {
		return this.numSessionsJson;
	}

	public String getTotalVolumeJson() {
		return this.totalVolumeJson;
	}

	public String getGnumRetransJson() {
		return this.gnumRetransJson;
	}
}
