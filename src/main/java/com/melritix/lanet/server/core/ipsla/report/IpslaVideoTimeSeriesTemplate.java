/*
 * Turns a video IP SLA time-series result into report artifacts: a table row per item, JSON series
 * for the page script, and three JFreeChart line charts for loss, jitter and latency.
 * buildArtifacts drives the work: one pass over the items fills the rows and three ChartDataSets,
 * then the JSON goes into the map from getData, and insertDataIntoCharts builds the charts from
 * the same items. The charts live in the loss, jitter and latency chart fields, which
 * getGeneratedCharts reads, so it returns this result's charts only after buildArtifacts has run.
 * Item index i picks the same color in the JSON data and in the charts.
 */
package com.melritix.lanet.server.core.ipsla.report;

import com.google.gson.Gson;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.reporting.LiveActionChartTheme;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregate;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class IpslaVideoTimeSeriesTemplate extends IpslaReportTableTemplate<IpslaTimeSeriesResult> {

    /**
     * Passes everything to the parent; unlike the other constructor it takes no report service.
     */
    public IpslaVideoTimeSeriesTemplate(HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        super(historicalDeviceinfo, configManager, report);
    }

    public IpslaVideoTimeSeriesTemplate(IpslaReportService reportService, HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        super(reportService, historicalDeviceinfo, configManager, report);
    }

    @Override
    protected void buildArtifacts(IpslaTimeSeriesResult result) {
        // A null result is rejected up front instead of failing later on getItems.
        ValidationUtils.checkNull(result);
        final List<List<String>> rows = new ArrayList<>();

        final ChartDataSet latencyDataset = new ChartDataSet();
        final ChartDataSet jitterDataset = new ChartDataSet();
        final ChartDataSet lossDataset = new ChartDataSet();

        for (int i = 0; i < result.getItems().size(); i++) {
            // Runs once per item, so an empty item list never marks the report as having data.
            setHasData();
            IpslaTimeSeriesItem item = result.getItems().get(i);

            // Rows
            final List<String> row = new ArrayList<>();
            row.add(item.getId());
            // A missing tag or unknown device becomes an empty cell, so each row keeps its 17
            // columns in step with getHeaders.
            row.add(item.getTag() == null ? "" : item.getTag());
            // Device name comes from the historical device store by the item's serial, not from
            // the config manager used in getData.
            final HistoricalDeviceInfo2 deviceInfo = getHistoricalDeviceinfo().getHistoricalDeviceInfo(item.getSerial());
            row.add(deviceInfo == null ? "" : deviceInfo.getDeviceSystemName());
            row.add(item.getDestination());

            //Row for latency values
            IpslaAggregate latencyAggregate = item.getLatencySDValue();
            row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMin(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getAvg(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMax(), Locale.getDefault()));

            //Row for jitter values
            IpslaAggregate jitterAggregate = item.getJitterSDValue();
            row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getMin(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getAvg(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getMax(), Locale.getDefault()));

            //Row for loss values
            IpslaAggregate lossAggregate = item.getLossSDValue();
            row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getMin(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getAvg(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getMax(), Locale.getDefault()));

            // The four counts fill the Normal, Warning, Errors and Records columns, in that order.
            row.add(NUMBER_FORMATTER.getDisplayString(item.getPassCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getWarningCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getErrorCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getRecords(), Locale.getDefault()));

            rows.add(row);

            // Charts
            final String key = item.getId();

            for (IpslaTimeSeriesPoint point : item.getLatencySDTimeSeries()) {
                // JSON points carry times converted by getLocalTime, while the JFreeChart series
                // use the raw point dates.
                long time = ReportTemplateUtils.getLocalTime(point.getDate().getTime());
                Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, point.getValue());
                latencyDataset.addPoint(key, pair);
            }

            // Color index i matches the one insertDataIntoCharts uses, so the table charts and the
            // JFreeChart series agree in color.
            latencyDataset.addColor(key, ReportViewConstants.COLORS[i]);
            latencyDataset.addLabel(key, item.getId());

            for (IpslaTimeSeriesPoint point : item.getJitterSDTimeSeries()) {
                long time = ReportTemplateUtils.getLocalTime(point.getDate().getTime());
                Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, point.getValue());
                jitterDataset.addPoint(key, pair);
            }

            jitterDataset.addColor(key, ReportViewConstants.COLORS[i]);
            jitterDataset.addLabel(key, item.getId());

            for (IpslaTimeSeriesPoint point : item.getLossSDTimeSeries()) {
                long time = ReportTemplateUtils.getLocalTime(point.getDate().getTime());
                Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, point.getValue());
                lossDataset.addPoint(key, pair);
            }
            lossDataset.addColor(key, ReportViewConstants.COLORS[i]);
            lossDataset.addLabel(key, item.getId());
        }

        final Gson gson = new Gson();
        final Map<String, Object> dataMap = getData();

        // These keys are what the page scripts read to draw their charts; renaming one needs the
        // same change in the templates.
        dataMap.put("lossJson", gson.toJson(lossDataset.getData()));
        dataMap.put("jitterJson", gson.toJson(jitterDataset.getData()));
        dataMap.put("latencyJson", gson.toJson(latencyDataset.getData()));

        // Rows are set before the charts are built, and the charts are built from the same item
        // list, in the same order.
        setRows(rows);

        insertDataIntoCharts(result.getItems());
    }

    @Override
    public List<String> getHeaders() {
        // The order must match the row built in buildArtifacts: four identity columns, then
        // min/avg/max for latency, jitter and loss, then the four counts.
        final String[] headers = new String[]{
                "ID", "Tag", "Device", "Destination", "Latency Min", "Latency Avg", "Latency Max",
                "Jitter Min", "Jitter Avg", "Jitter Max", "Loss Min", "Loss Avg", "Loss Max",
                "Normal", "Warning", "Errors", "Records"
        };
        return Arrays.asList(headers);
    }

    @Override
    public Map<String, Object> getData() {
        // Casting assumes this template is only built with a video operation time-series report;
        // any other report type throws ClassCastException here.
        IpslaVideoOperationTSReport ipslaReport = (IpslaVideoOperationTSReport) getReport();
        final Map<String, Object> dataMap = super.getData();

        DeviceSerial serial = ipslaReport.getSerial();
        // No serial means the report covers all devices; with a serial, an unknown device gives an
        // empty name rather than a null.
        if (serial == null) {
            dataMap.put("deviceName", "All Devices");
        } else {
            DeviceInfo deviceInfo = getConfigManager().getDeviceInfo(ipslaReport.getSerial());
            String deviceName = "";
            if (deviceInfo != null)
                deviceName = deviceInfo.getHostName();
            dataMap.put("deviceName", deviceName);
        }
        // Adds the chart-by filter from the report so the templates can show it.
        dataMap.put("chartBy", ipslaReport.getChartByFilter());
        return dataMap;
    }

    private void insertDataIntoCharts(List<IpslaTimeSeriesItem> items) {

        // Create the chart objects
        lossChart = createChart("Loss", "packets");
        jitterChart = createChart("Jitter", "ms");
        latencyChart = createChart("Latency", "ms");

        final XYPlot lossPlot = lossChart.getXYPlot();
        final TimeSeriesCollection lossDataset = (TimeSeriesCollection) lossPlot.getDataset();
        // Clearing guards against any series a chart starts with, so only the points added below
        // appear.
        lossDataset.removeAllSeries();

        final XYPlot jitterPlot = jitterChart.getXYPlot();
        final TimeSeriesCollection jitterDataset = (TimeSeriesCollection) jitterPlot.getDataset();
        jitterDataset.removeAllSeries();

        final XYPlot latencyPlot = latencyChart.getXYPlot();
        final TimeSeriesCollection latencyDataset = (TimeSeriesCollection) latencyPlot.getDataset();
        latencyDataset.removeAllSeries();

        Date startDate = null;
        Date endDate = null;

        for (int i = 0; i < items.size(); ++i) {

            // Set stroke for each chart series
            XYItemRenderer renderer = lossPlot.getRenderer();
            // Stroke and paint are set by item index i on the shared renderer of each plot.
            renderer.setSeriesStroke(i, ReportViewConstants.CHART_LINE_STROKE);

            renderer = jitterPlot.getRenderer();
            renderer.setSeriesStroke(i, ReportViewConstants.CHART_LINE_STROKE);

            renderer = latencyPlot.getRenderer();
            renderer.setSeriesStroke(i, ReportViewConstants.CHART_LINE_STROKE);

            final IpslaTimeSeriesItem item = items.get(i);
            // One name serves the item's series in all three charts; it joins serial, type and id
            // with " - ", for example "ABC - video - 7".
            final String seriesName = createSeriesName(item);
            final Color color = ReportViewConstants.COLORS[i];

            for (IpslaTimeSeriesPoint point : item.getLossSDTimeSeries()) {
                insertDataPoint(seriesName, lossDataset, point);

                // Start and end track the earliest and latest dates across all three metrics of
                // all items, so the three charts share one time range.
                startDate = getStartDate(startDate, point.getDate());
                endDate = getEndDate(endDate, point.getDate());
            }
            // The paint is set even when the item had no loss points.
            lossPlot.getRenderer().setSeriesPaint(i, color);

            for (IpslaTimeSeriesPoint point : item.getJitterSDTimeSeries()) {
                insertDataPoint(seriesName, jitterDataset, point);

                startDate = getStartDate(startDate, point.getDate());
                endDate = getEndDate(endDate, point.getDate());
            }
            jitterPlot.getRenderer().setSeriesPaint(i, color);

            for (IpslaTimeSeriesPoint point : item.getLatencySDTimeSeries()) {
                insertDataPoint(seriesName, latencyDataset, point);

                startDate = getStartDate(startDate, point.getDate());
                endDate = getEndDate(endDate, point.getDate());
            }
            latencyPlot.getRenderer().setSeriesPaint(i, color);
        }

        // Both dates are null only when no item had a single point. The axes are then left to
        // auto-range, as they are when both dates are equal.
        if (startDate != null && endDate != null && startDate.before(endDate)) {
            // Each domain axis is a ZoomableDateAxis from createChart, so the cast to DateAxis
            // holds.
            DateAxis lossDateAxis = (DateAxis) lossPlot.getDomainAxis();
            lossDateAxis.setRange(startDate, endDate);

            DateAxis jitterDateAxis = (DateAxis) jitterPlot.getDomainAxis();
            jitterDateAxis.setRange(startDate, endDate);

            DateAxis latencyDateAxis = (DateAxis) latencyPlot.getDomainAxis();
            latencyDateAxis.setRange(startDate, endDate);
        }
    }

    /**
     * Finds the series by name, creating and adding it on first use, then adds one point at the
     * exact millisecond of the point's date.
     */
    private void insertDataPoint(String seriesName, TimeSeriesCollection dataset, IpslaTimeSeriesPoint point) {
        FixedMillisecond day = new FixedMillisecond(point.getDate());

        TimeSeries timeSeries = dataset.getSeries(seriesName);
        if (timeSeries == null) {
            timeSeries = new TimeSeries(seriesName);
            dataset.addSeries(timeSeries);
        }

        // Error points are plotted at 0.0 instead of their value, so the line dips to zero there;
        // a second point at the same millisecond in one series makes TimeSeries.add throw.
        if (point.isError()) {
            timeSeries.add(day, 0.0);
        } else {
            timeSeries.add(day, point.getValue());
        }
    }

    /**
     * Keeps the earlier of the two dates; a null current start yields the new date, for example
     * null then 10:00 gives 10:00, and 10:00 then 09:00 gives 09:00.
     */
    private Date getStartDate(Date currentStart, Date newStart) {
        if (currentStart != null && currentStart.getTime() <= newStart.getTime()) {
            return currentStart;
        }
        return newStart;
    }

    /**
     * Keeps the later of the two dates; a null current end yields the new date, and equal times
     * keep the current one.
     */
    private Date getEndDate(Date currentEnd, Date newEnd) {
        if (currentEnd != null && currentEnd.getTime() >= newEnd.getTime()) {
            return currentEnd;
        }
        return newEnd;
    }

    private JFreeChart createChart(String title, String yAxisTitle) {
        // Time series line chart with a date domain axis
        final ZoomableDateAxis timeAxis = new ZoomableDateAxis("");
        final NumberAxis valueAxis = new NumberAxis(yAxisTitle);
        // The value axis does not force zero into its range, so small changes in a metric stay
        // visible.
        valueAxis.setNumberFormatOverride(ReportViewConstants.FLOAT_FORMAT);
        valueAxis.setAutoRangeIncludesZero(false);

        final TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        final XYPlot plot = new XYPlot(timeSeriesCollection, timeAxis, valueAxis, null);
        // The renderer draws lines without point shapes.
        final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        plot.setRenderer(renderer);

        // The false flag leaves the chart without a legend; the theme is applied last so it styles
        // the finished chart.
        final JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        new LiveActionChartTheme().apply(chart);
        return chart;
    }

    private String createSeriesName(IpslaTimeSeriesItem item) {
        final DeviceSerial serial = item.getSerial();
        // The serial is dereferenced directly, so each item must carry one.
        return serial.getSerialString() + " - " + item.getType() + " - " + item.getId();
    }

    /**
     * The four template names pair this report's body, script, printable and collated views.
     */
    @Override
    public String getBodyTemplate() {
        return "ipsla-video-time-series.ftl";
    }

    @Override
    public String getJsTemplate() {
        return "ipsla-video-time-series-js.ftl";
    }

    @Override
    public String getPrintableBodyTemplate() {
        return "ipsla-video-time-series-printable.ftl";
    }

    @Override
    public String getCollateBodyTemplate() {
        return "ipsla-video-time-series-collate.ftl";
    }

    @Override
    public Map<String, JFreeChart> getGeneratedCharts() {
        // Keys are the chart titles; values stay as assigned by the latest insertDataIntoCharts
        // call.
        final Map<String, JFreeChart> chartMap = new HashMap<>();
        chartMap.put("Latency", latencyChart);
        chartMap.put("Jitter", jitterChart);
        chartMap.put("Loss", lossChart);
        return chartMap;
    }
}
