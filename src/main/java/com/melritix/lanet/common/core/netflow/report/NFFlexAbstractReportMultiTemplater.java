/*
 * Runs one NetFlow report query and turns its result into several datasets under Integer keys,
 * each with its own table rows, chart datasets and chart JSON. build() chooses a time-series or
 * top-aggregation request from the chart type and expands the all-devices serial into every device
 * that has historical info. It sends the request through the NF service, stores the CommandResult
 * and passes it to the subclass's buildArtifacts. Subclasses fill the keyed rows and dataset maps,
 * then call toJson to build the per-key JSON strings that the getters return. build(CommandResult)
 * runs only the artifact step, on a result obtained elsewhere.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.google.gson.Gson;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NFFlexAbstractReportMultiTemplater implements NFFlexTemplater {
    protected final ReportScheduleServices services;
    private final NFService nfService;
    /**
     * The static formatters are shared by every instance, while the jitter and loss-count
     * formatters below are created once per templater.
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
     * Table rows per dataset key: each value is a list of rows and each row is a list of cell
     * strings. The whole map is swapped out by setRows.
     */
    private Map<Integer, List<List<String>>> rows = new HashMap();

    /**
     * Subclasses fill the two dataset maps through putTimeSeriesDataset and putAggregateDataset;
     * only toJson writes the two JSON maps.
     */
    protected Map<Integer, ChartDataSet> timeSeriesDataset = new HashMap();
    protected Map<Integer, ChartDataSet> aggregateDataset = new HashMap();
    protected Map<Integer, String> timeSeriesJson = new HashMap();
    protected Map<Integer, String> aggregateJson = new HashMap();
    protected NFAppPerfChartHelper helper;

    /**
     * This field is public, static and not final, so changing it affects every templater in the
     * JVM. getColor supplies ten colours, for indexes 0 to 9.
     */
    public static int TOP_N_COUNT = 10;

    /**
     * When services is null, nfService stays null. build() calls nfService.start, so it needs
     * non-null services; build(CommandResult) and the accessors do not.
     */
    public NFFlexAbstractReportMultiTemplater(ReportScheduleServices services, ReportDefinition reportDefinition, NetFlowReportParameters params) {
        this.services = services;

        if (services != null) {
            nfService = services.getNfService();
        } else {
            nfService = null;
        }

        this.reportDefinition = reportDefinition;
        this.params = params;
    }

    public CommandResult build() {
        TotalDataSortBy totalDataSortBy = this.params.getSortBy();
        // The direction defaults to the inbound display string. The request carries the display
        // string, not the enum.
        String direction = DataDirection.INBOUND.getDisplayString();

        if (this.params.getDirection() != null) {
            direction = this.params.getDirection().getDisplayString();
        }
        // Start and end go into the request as epoch milliseconds.
        long startTime = this.params.getStartDate().getTime();
        long endTime = this.params.getEndDate().getTime();
        NFRequest request = null;

        DeviceInfoRequestParameters deviceParams = new DeviceInfoRequestParameters(params.getDeviceSerial(), "");
        List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList();

        Set<FlowTechnologyType> flowTechnologyTypes = this.params.getFlowTechnologyTypes();
        // A null chart type is handled like AGGREGATION and takes the else branch. TIME_SERIES
        // takes this branch. Any other type throws IllegalArgumentException before a request is
        // built.
        if ((this.params.getChartType() != null) && (!this.params.getChartType().equals(ChartType.AGGREGATION))) {
            if (!this.params.getChartType().equals(ChartType.TIME_SERIES)) {
                String msg = "Invalid chart type: " + this.params.getChartType().getDisplayName();
                throw new IllegalArgumentException(msg);
            }
            // For the all-devices serial, the request lists the historical info of every known
            // device. For a single device the list stays empty, and deviceParams names the device.
            if (this.params.getDeviceSerial().equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
                devicesForSystemQuery.addAll(getDevicesForSystemQuery());
            }
            // The sort key is passed as given and may be null here; only the aggregation branch
            // replaces a null sort key.
            request = new NFTimeSeriesGrabRequest(getClass().getName(), NFCommands.GRAB_TIME_SERIES_DATA, reportDefinition,
                    this.params.getDisplayFilter(), flowTechnologyTypes, deviceParams, startTime, endTime, false,
                    FlowBinDuration.AUTO, reportDefinition.getReportType(), totalDataSortBy, params.getInterfaceName(),
                    direction, params.getFlexSearchString(), devicesForSystemQuery, BusinessHoursRange.NONE,
                    ReportExecutionClassification.JAVA_SCHEDULED_REPORT, new ArrayList(), new ArrayList(), null,
                    this.params.shouldWaitForDnsResolution());
        } else {
            // A missing sort key falls back to FLOW. For example, a null sortBy with a null chart
            // type sends an aggregation request sorted by FLOW.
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

        // The result is stored before buildArtifacts runs, so getResult already returns it while
        // artifacts are being built. If start throws, the previous result stays and no artifacts
        // are built.
        this.result = this.nfService.start(request);

        buildArtifacts(this.result);
        return this.result;
    }

    /**
     * Called by both build methods with the query result; subclasses fill rows and datasets from
     * it here.
     */
    protected abstract void buildArtifacts(CommandResult commandResult);

    /**
     * This reads the datasets at call time, so call it after they are put; later dataset changes
     * need another call. Time-series data is serialized as a whole, while aggregate data is
     * serialized from its values() only, so the aggregate keys are dropped.
     */
    protected void toJson() {
        Gson gson = new Gson();
        for (Integer key : timeSeriesDataset.keySet()) {
            timeSeriesJson.put(key, gson.toJson(timeSeriesDataset.get(key).getData()));
        }
        for (Integer key : aggregateDataset.keySet()) {
            aggregateJson.put(key, gson.toJson(aggregateDataset.get(key).getData().values()));
        }
    }

    /**
     * Returns a new list of the row tables in the HashMap's iteration order, which is not
     * insertion order. Use getRows(key) when a table must match a specific dataset.
     */
    public List<List<List<String>>> getRows() {
        return new ArrayList<List<List<String>>>(this.rows.values());
    }
    /**
     * Returns null when no rows were put under this key.
     */
    public List<List<String>> getRows(Integer key) {
        return this.rows.get(key);
    }
    public void putRows(Integer key, List<List<String>> rows) {
        this.rows.put(key, rows);
    }
    /**
     * Counts only row entries; chart datasets without rows are not counted.
     */
    public int getNumberOfDatasets() {
        return this.rows.size();
    }

    /**
     * Covers indexes 0 to 9 and throws IllegalArgumentException for anything else, so callers must
     * stop at ten series. For example, index 4 gives RGB (0, 132, 255).
     */
    protected Color getColor(int index) {
        switch (index) {
            case 0: return new Color(255, 131, 0); // Orange
            case 1: return new Color(255, 217, 9); // Deep Yellow
            case 2: return new Color(75, 137, 82); // Green
            case 3: return new Color(51, 255, 255);
            case 4: return new Color(0, 132, 255); // Blue
            case 5: return new Color(120, 72, 178); // Purple
            case 6: return new Color(251, 0, 236); // Pink
            case 7: return new Color(189, 183, 107);
            case 8: return new Color(110, 246, 110);
            case 9: return new Color(221, 160, 221);
            default: throw new IllegalArgumentException("Unsupported index: " + index);
        }
    }

    public CommandResult getResult() {
        return this.result;
    }

    /**
     * Only replaces the stored result; artifacts are not rebuilt.
     */
    public void setResult(CommandResult result) {
        this.result = result;
    }

    public ReportDefinition getReportDefinition() {
        return this.reportDefinition;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map show up here.
     */
    public void setRows(Map<Integer, List<List<String>>> rows) {
        this.rows = rows;
    }

    /**
     * Skips the NF query and the nfService use; artifacts are built from the given result, which
     * is not stored as the result field.
     */
    public void build(CommandResult result) {
        buildArtifacts(result);
    }

    public String getTimeSeriesJson(Integer key) {
        return this.timeSeriesJson.get(key);
    }
    /**
     * These lists are fresh copies in HashMap order. The time-series and aggregate lists are not
     * guaranteed to line up index by index, so use the keyed getters to pair them.
     */
    public List<String> getTimeSeriesJsons() {
        return new ArrayList<String>(this.timeSeriesJson.values());
    }
    public String getAggregateJson(Integer key) {
        return this.aggregateJson.get(key);
    }
    public List<String> getAggregateJsons() {
        return new ArrayList<String>(this.aggregateJson.values());
    }
    protected ChartDataSet getTimeSeriesDataset(Integer key) {
        return this.timeSeriesDataset.get(key);
    }
    public List<ChartDataSet> getTimeSeriesDatasets() {
        return new ArrayList<ChartDataSet>(this.timeSeriesDataset.values());
    }
    protected void putTimeSeriesDataset(Integer key, ChartDataSet dataset) {
        this.timeSeriesDataset.put(key, dataset);
    }
    protected ChartDataSet getAggregateDataset(Integer key) {
        return this.aggregateDataset.get(key);
    }
    public List<ChartDataSet> getAggregateDatasets() {
        return new ArrayList<ChartDataSet>(this.aggregateDataset.values());
    }
    protected void putAggregateDataset(Integer key, ChartDataSet dataset) {
        this.aggregateDataset.put(key, dataset);
    }

    /**
     * Collects the historical info of every device serial the history service knows, skipping
     * serials without info. Interface names are gathered as well but are not added to the returned
     * list.
     */
    private List<HistoricalDeviceInfo2> getDevicesForSystemQuery() {
        List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList();
        Map<DeviceSerial, Set<String>> globalInterfaceNames = new HashMap();
        Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfo = new HashMap();
        // Any exception is logged rather than thrown. Devices gathered before the failure are
        // still returned, and the list is empty if the failure comes first.
        try {
            HistoricalDeviceInfoService historicalDeviceInfoService = this.services.getHistoricalDeviceInfoService();
            Collection<DeviceSerial> deviceSerials = this.services.getHistoricalDeviceInfoService().getAllHistoricalDeviceSerials();
            for (DeviceSerial deviceSerial : deviceSerials) {
                HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
                if (deviceInfo != null) {
                    globalDeviceInfo.put(deviceSerial, deviceInfo);
                }
                Set<String> interfaceNames = historicalDeviceInfoService.getHistoricalSelectedInterfaceNames(deviceSerial);
                if (interfaceNames != null)
                    globalInterfaceNames.put(deviceSerial, interfaceNames);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("failed to get global names and interfaces", e);
        }

        // The devices come out in the map's iteration order, not the order of the serials.
        devicesForSystemQuery.addAll(globalDeviceInfo.values());
        return devicesForSystemQuery;
    }
}
