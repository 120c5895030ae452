/*
 * Builds a single IP SLA test report from a time-series result: one table row, chart series
 * serialized to JSON in the data map, and server-side line charts. buildArtifacts reads only the
 * first item of the result and stores its test type on the report. getHeaders and getData later
 * read that stored type to pick the matching header list and test label, so buildArtifacts has to
 * run before them for the table and labels to agree. The type also picks one of three layouts:
 * data-application tests show latency only, jitter tests show both directions plus MOS, and other
 * types show latency, jitter and loss. getGeneratedCharts hands out the charts built here under
 * fixed keys.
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportUtils;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregate;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.commons.ui.charts.JFreeChartUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;

/**
 * Template for one IP SLA test's time-series result. Several methods cast getReport() to
 * IpslaSingleTestTimeSeriesReport without a check, so any other report type makes them throw
 * ClassCastException.
 */
public class IpslaSingleTestReportTemplate extends IpslaReportTableTemplate<IpslaTimeSeriesResult> {

    /**
     * Full constructor; every argument is passed unchanged to the parent template.
     */
    public IpslaSingleTestReportTemplate(IpslaReportService reportService, HistoricalDeviceInfoService historicalDeviceinfo,
                                         SdfConfigManager configManager, IpslaReport report) {
        super(reportService, historicalDeviceinfo, configManager, report);
    }

    /**
     * Variant without a report service; the arguments go to the matching parent constructor.
     */
    public IpslaSingleTestReportTemplate(HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager,
                                         IpslaReport report) {
        super(historicalDeviceinfo, configManager, report);
    }

    /**
     * Turns the result into the table row, the JSON chart data in the data map, and the chart
     * objects. With an empty item list it still calls setRows with no rows and then toJson, but it
     * sets no data flag, no type and no charts.
     */
    @Override
    protected void buildArtifacts(IpslaTimeSeriesResult result) {
        ValidationUtils.checkNull(result);

        List<List<String>> rows = new ArrayList<List<String>>();

        // Seven per-metric datasets. The jitter branch fills all seven, with the ones ending in 2
        // taking the DS direction. The latency/jitter/loss branch fills three. The
        // data-application branch uses none of them.
        ChartDataSet latencyDataset = new ChartDataSet();
        ChartDataSet latencyDataset2 = new ChartDataSet();
        ChartDataSet jitterDataset = new ChartDataSet();
        ChartDataSet jitterDataset2 = new ChartDataSet();
        ChartDataSet lossDataset = new ChartDataSet();
        ChartDataSet lossDataset2 = new ChartDataSet();
        ChartDataSet mosDataset = new ChartDataSet();

        // The map is fetched before the type is stored on the report; the JSON entries below are
        // added to this same map.
        Map<String, Object> dataMap = getData();
        if (result.getItems().size() > 0) {
            setHasData();
            // Only the first item is reported; any further items in the result are ignored.
            IpslaTimeSeriesItem item = result.getItems().get(0);
            IpslaSingleTestTimeSeriesReport report = (IpslaSingleTestTimeSeriesReport) getReport();
            // Storing the type here is what later lets getHeaders and getData choose the layout
            // that matches this row.
            report.setType(item.getType());
            List<String> row = new ArrayList<String>();
            row.add(item.getId());
            IpSla.Type type = item.getType();
            row.add(type.getDisplayName());
            // A missing tag or an unknown device becomes an empty cell, so the row keeps the same
            // column count in every case.
            row.add(item.getTag() == null ? "" : item.getTag());
            HistoricalDeviceInfo2 deviceInfo = getHistoricalDeviceinfo().getHistoricalDeviceInfo(item.getSerial());
            row.add(deviceInfo == null ? "" : deviceInfo.getDeviceSystemName());
            row.add(item.getDestination());

            // Data-application types are checked first, so they take this branch even when another
            // branch would also fit their type.
            boolean isDataApplication = IpslaReportUtils.isDataApplicationType(type);
            if (isDataApplication) {
                IpslaAggregate latencyAggregate = item.getLatencySDValue();

                // Every cell is formatted with the JVM's default FORMAT locale, so decimal and
                // grouping separators follow that setting. These three cells are the min, avg and
                // max of the SD latency aggregate.
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMin(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMax(), Locale.getDefault(Locale.Category.FORMAT)));

                String key = item.getId();

                // Unlike the other branches, these points go into the template's shared dataset
                // from getChartDataset() rather than a local one, and this branch puts no JSON
                // entry into the data map.
                for (IpslaTimeSeriesPoint point : item.getLatencySDTimeSeries()) {

                    long time = ReportTemplateUtils.getLocalTime(point.getDate().getTime());
                    Pair<Object, Object> pair = new ImmutablePair(time, point.getValue());
                    getChartDataset().addPoint(key, pair);
                }

                // Color and label are keyed by the test id, the same key used for the points
                // above.
                getChartDataset().addColor(key, ReportViewConstants.AREA_CHART_COLOR);
                getChartDataset().addLabel(key, item.getId());

            } else if (IpSla.Type.JITTER == type) {
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLatencySDValue().getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLatencyDSValue().getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getJitterSDValue().getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getJitterDSValue().getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLossSDValue().getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLossDSValue().getAvg(), Locale.getDefault(Locale.Category.FORMAT)));

                IpslaAggregate mosAggregate = item.getMosValue();
                row.add(NUMBER_FORMATTER.getDisplayString(mosAggregate.getMin(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(mosAggregate.getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(mosAggregate.getMax(), Locale.getDefault(Locale.Category.FORMAT)));

                // All seven series share the test id as their key; populateDataSet skips any
                // series that is null.
                String key = item.getId();
                populateDataSet(key, item.getLatencySDTimeSeries(), latencyDataset);
                populateDataSet(key, item.getLatencyDSTimeSeries(), latencyDataset2);
                populateDataSet(key, item.getJitterSDTimeSeries(), jitterDataset);
                populateDataSet(key, item.getJitterDSTimeSeries(), jitterDataset2);
                populateDataSet(key, item.getLossSDTimeSeries(), lossDataset);
                populateDataSet(key, item.getLossDSTimeSeries(), lossDataset2);
                populateDataSet(key, item.getMosTimeSeries(), mosDataset);

                // SD series use the SD outline color and DS series the DS color, the same pairing
                // the two-series chart below uses for its S->D and D->S lines.
                latencyDataset.addColor(key, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_SD);
                latencyDataset.addLabel(key, item.getId());
                latencyDataset2.addColor(key, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_DS);
                latencyDataset2.addLabel(key, item.getId());
                jitterDataset.addColor(key, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_SD);
                jitterDataset.addLabel(key, item.getId());
                jitterDataset2.addColor(key, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_DS);
                jitterDataset2.addLabel(key, item.getId());
                lossDataset.addLabel(key, item.getId());
                lossDataset.addColor(key, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_SD);
                lossDataset2.addLabel(key, item.getId());
                lossDataset2.addColor(key, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_DS);
                mosDataset.addColor(key, ReportViewConstants.AREA_CHART_COLOR);
                mosDataset.addLabel(key, item.getId());

                // Each dataset is serialized separately under its own key. These key names differ
                // from the latencyJson, jitterJson and lossJson keys used by the other branch.
                Gson gson = new Gson();
                dataMap.put("latencySDJson", gson.toJson(latencyDataset.getData()));
                dataMap.put("jitterSDJson", gson.toJson(jitterDataset.getData()));
                dataMap.put("lossSDJson", gson.toJson(lossDataset.getData()));
                dataMap.put("latencyDSJson", gson.toJson(latencyDataset2.getData()));
                dataMap.put("jitterDSJson", gson.toJson(jitterDataset2.getData()));
                dataMap.put("lossDSJson", gson.toJson(lossDataset2.getData()));
                dataMap.put("mosJson", gson.toJson(mosDataset.getData()));

            } else {
                IpslaAggregate latencyAggregate = item.getLatencySDValue();
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMin(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMax(), Locale.getDefault(Locale.Category.FORMAT)));

                IpslaAggregate jitterAggregate = item.getJitterSDValue();
                row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getMin(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getMax(), Locale.getDefault(Locale.Category.FORMAT)));

                IpslaAggregate lossAggregate = item.getLossSDValue();
                row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getMin(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getAvg(), Locale.getDefault(Locale.Category.FORMAT)));
                row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getMax(), Locale.getDefault(Locale.Category.FORMAT)));

                String key = item.getId();
                populateDataSet(key, item.getLatencySDTimeSeries(), latencyDataset);
                populateDataSet(key, item.getJitterSDTimeSeries(), jitterDataset);
                populateDataSet(key, item.getLossSDTimeSeries(), lossDataset);

                latencyDataset.addColor(key, ReportViewConstants.AREA_CHART_COLOR);
                latencyDataset.addLabel(key, item.getId());
                jitterDataset.addColor(key, ReportViewConstants.AREA_CHART_COLOR);
                jitterDataset.addLabel(key, item.getId());
                lossDataset.addLabel(key, item.getId());
                lossDataset.addColor(key, ReportViewConstants.AREA_CHART_COLOR);

                Gson gson = new Gson();
                dataMap.put("latencyJson", gson.toJson(latencyDataset.getData()));
                dataMap.put("jitterJson", gson.toJson(jitterDataset.getData()));
                dataMap.put("lossJson", gson.toJson(lossDataset.getData()));
            }
            // Four counts close every row. Their headers are Normal, Warning, Errors and Records,
            // so the pass count appears under Normal.
            row.add(NUMBER_FORMATTER.getDisplayString(item.getPassCount(), Locale.getDefault(Locale.Category.FORMAT)));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getWarningCount(), Locale.getDefault(Locale.Category.FORMAT)));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getErrorCount(), Locale.getDefault(Locale.Category.FORMAT)));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getRecords(), Locale.getDefault(Locale.Category.FORMAT)));
            rows.add(row);
        }

        // Runs on both paths; when there are no items the list passed here is empty.
        setRows(rows);
        if (result instanceof IpslaTimeSeriesResult) {

            IpslaTimeSeriesResult testResult = result;
            List<IpslaTimeSeriesItem> items = testResult.getItems();
            if (items.size() > 0) {
                IpslaTimeSeriesItem item = items.get(0);
                // Chart choice follows the type. JITTER builds two-direction charts for latency,
                // jitter and loss, with a legend only on latency, plus a single-series MOS chart.
                // VIDEO builds three single-series charts. Every other type, including
                // data-application types, builds only a latency chart, and the chart fields not
                // assigned here keep their current values.
                switch (item.getType()) {
                    case JITTER:
                        this.latencyChart = createChart("Latency", "ms", item.getLatencySDTimeSeries(), item.getLatencyDSTimeSeries(), true);
                        this.jitterChart = createChart("Jitter", "ms", item.getJitterSDTimeSeries(), item.getJitterDSTimeSeries());
                        this.lossChart = createChart("Loss", "packets", item.getLossSDTimeSeries(), item.getLossDSTimeSeries());
                        this.mosChart = createChart("MOS", "Score", item.getMosTimeSeries());
                        break;
                    case VIDEO:
                        this.latencyChart = createChart("Latency", "ms", item.getLatencySDTimeSeries());
                        this.jitterChart = createChart("Jitter", "ms", item.getJitterSDTimeSeries());
                        this.lossChart = createChart("Loss", "packets", item.getLossSDTimeSeries());
                        break;
                    default:
                        this.latencyChart = createChart("Latency", "ms", item.getLatencySDTimeSeries());
                        break;
                }
            }
        }
        // Called last, after the rows and the data map entries are in place.
        toJson();
    }

    /**
     * Adds each point under the key as a pair of (time from ReportTemplateUtils.getLocalTime,
     * value); a null collection adds nothing. Error points keep their reported value here, whereas
     * createChart draws them at 0, so the JSON data and the server charts can differ at those
     * times.
     */
    private void populateDataSet(String key, Collection<IpslaTimeSeriesPoint> tsPoints, ChartDataSet dataset) {
        if (tsPoints != null) {
            for (IpslaTimeSeriesPoint point : tsPoints) {
                long time = ReportTemplateUtils.getLocalTime(point.getDate().getTime());
                Pair<Object, Object> pair = new ImmutablePair(time, point.getValue());

                dataset.addPoint(key, pair);
            }

        }
    }

    /**
     * Picks the header set from the type stored by buildArtifacts and returns an empty list while
     * that type is still null. JITTER and VIDEO give 18 headers and every other type gives 12,
     * which matches the jitter row and the data-application row. The latency/jitter/loss row lines
     * up with the VIDEO list.
     */
    @Override
    public List<String> getHeaders() {

        IpslaSingleTestTimeSeriesReport report = (IpslaSingleTestTimeSeriesReport) getReport();
        String[] headers = new String[0];
        if (report.getType() != null) {
            switch (report.getType()) {
                case JITTER:
                    headers = new String[]{"ID", "Type", "Tag", "Device", "Destination", "Avg Latency (Src -> Dst)", "Avg Latency (Dst -> Src)",
                            "Avg Jitter (Src -> Dst)", "Avg Jitter (Dst -> Src)", "Avg Loss (Src -> Dst)", "Avg Loss (Dst -> Src)",
                            "MOS Min", "MOS Avg", "MOS Max", "Normal", "Warning", "Errors", "Records"};
                    break;
                case VIDEO:
                    headers = new String[]{"ID", "Type", "Tag", "Device", "Destination", "Latency Min", "Latency Avg", "Latency Max", "Jitter Min",
                            "Jitter Avg", "Jitter Max", "Loss Min", "Loss Avg", "Loss Max", "Normal",
                            "Warning", "Errors", "Records"};
                    break;
                default:
                    headers = new String[]{"ID", "Type", "Tag", "Device", "Destination", "Latency Min", "Latency Avg", "Latency Max", "Normal",
                            "Warning", "Errors", "Records"};
                    break;
            }
        }
        return Arrays.asList(headers);
    }


    /**
     * The four template getters return fixed resource names for the page body, printable body,
     * collated body and script of this report.
     */
    @Override
    public String getBodyTemplate() {
        return "ipsla-single-test.ftl";
    }

    @Override
    public String getPrintableBodyTemplate() {
        return "ipsla-single-test-printable.ftl";
    }

    @Override
    public String getCollateBodyTemplate() {
        return "ipsla-single-test-collate.ftl";
    }

    @Override
    public String getJsTemplate() {
        return "ipsla-single-test-js.ftl";
    }

    /**
     * Placeholders go in first, so the testId, ipslaType and deviceName keys are present even
     * before a type is known. Once a type is set, testId is the display name, " - " and the test
     * id; for example, display name X and test id 12 give "X - 12".
     */
    @Override
    public Map<String, Object> getData() {
        IpslaSingleTestTimeSeriesReport report = (IpslaSingleTestTimeSeriesReport) getReport();
        Map<String, Object> dataMap = super.getData();

        dataMap.put("testId", "");
        dataMap.put("ipslaType", IpSla.Type.BASIC);
        dataMap.put("deviceName", "");
        if (report.getType() != null) {

            dataMap.put("testId", report.getType().getDisplayName() + " - " + report.getTestId());
            dataMap.put("ipslaType", report.getType());
            DeviceSerial serial = report.getSerial();
            // The device name is the host name from the config manager. Without a serial the empty
            // placeholder stays. With a serial but no device info, an empty name is written.
            if (serial != null) {
                DeviceInfo deviceInfo = getConfigManager().getDeviceInfo(report.getSerial());
                String deviceName = "";
                if (deviceInfo != null) {
                    deviceName = deviceInfo.getHostName();
                }
                dataMap.put("deviceName", deviceName);
            }
        }
        return dataMap;
    }


    /**
     * Builds a one-series line chart with no legend. Error points are drawn at 0, so a failed
     * probe shows as a drop to the axis rather than a gap. A null collection gives an empty
     * series. Two points with the same date make TimeSeries.add throw, since a series holds one
     * value per period.
     */
    private JFreeChart createChart(String title, String yAxisTitle, Collection<IpslaTimeSeriesPoint> items) {
        TimeSeries timeSeries = new TimeSeries(title);
        if (items != null) {
            for (IpslaTimeSeriesPoint item : items) {
                if (item.isError()) {
                    timeSeries.add(new FixedMillisecond(item.getDate()), 0);
                } else {
                    timeSeries.add(new FixedMillisecond(item.getDate()), item.getValue());
                }
            }
        }

        // The range runs from the first to the last point in collection order, so the points must
        // already be in time order for the axis to cover them. With fewer than two points,
        // setRange is not called.
        ZoomableDateAxis timeAxis = new ZoomableDateAxis("");
        List<IpslaTimeSeriesPoint> pointList = new ArrayList<IpslaTimeSeriesPoint>();
        if (items != null) {
            pointList.addAll(items);
        }
        if (pointList.size() > 1) {
            Date startDate = pointList.get(0).getDate();
            Date endDate = pointList.get(pointList.size() - 1).getDate();
            timeAxis.setRange(startDate, endDate);
        }
        NumberAxis valueAxis = new NumberAxis(yAxisTitle);
        valueAxis.setNumberFormatOverride(ReportViewConstants.FLOAT_FORMAT);
        TimeSeriesCollection dataset = new TimeSeriesCollection(timeSeries);
        XYPlot plot = new XYPlot(dataset, timeAxis, valueAxis, null);

        // Lines are drawn and point shapes are turned off; series 0 is the only series here.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setSeriesPaint(0, ReportViewConstants.AREA_CHART_OUTLINE_COLOR);
        renderer.setSeriesStroke(0, ReportViewConstants.CHART_LINE_STROKE);
        plot.setRenderer(renderer);

        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);

        // Builds the tooltip by reading x through its string form into a Double and then a long
        // millisecond value, and formatting it with the y value through the shared date and
        // decimal formats. A Long x such as 5000 parses as "5000", and a Double x in exponent form
        // also parses.
        renderer.setBaseToolTipGenerator(new XYToolTipGenerator() {

            @Override
            public String generateToolTip(XYDataset dataset, int series, int item) {
                try {
                    Double xValue = Double.valueOf(dataset.getX(series, item).toString());
                    Date date = new Date(xValue.longValue());
                    Number value = dataset.getY(series, item);
                    return ReportViewConstants.DATE_FORMAT.format(date) + " - " + ReportViewConstants.DECIMAL_FORMAT.format(value);
                } catch (NumberFormatException nfe) {
                    // x value is not numeric, no tool tip
                    return "";
                }
            }

        });

        // The panel exists so JFreeChartUtils.manageScaling can be applied to it; only the chart
        // is returned, not the panel.
        ChartPanel chartPanel = new ChartPanel(chart);
        JFreeChartUtils.manageScaling(chartPanel);

        // The theme is applied after the plot, renderer and tooltip are all set on the chart.
        LiveActionChartTheme theme = new LiveActionChartTheme();
        theme.apply(chart);

        return chart;
    }

    /**
     * Two-direction chart without a legend.
     */
    private JFreeChart createChart(String title, String yAxisTitle, Collection<IpslaTimeSeriesPoint> sd, Collection<IpslaTimeSeriesPoint> ds) {
        return createChart(title, yAxisTitle, sd, ds, false);
    }

    /**
     * Two-direction chart: sd becomes the "S->D" series and ds the "D->S" series, and error points
     * are drawn at 0 as in the single-series version. Null collections give empty series.
     */
    private JFreeChart createChart(String title, String yAxisTitle,
                                   Collection<IpslaTimeSeriesPoint> sd, Collection<IpslaTimeSeriesPoint> ds, boolean showLegend) {
        TimeSeries timeSeries = new TimeSeries("S->D");
        if (sd != null) {
            for (IpslaTimeSeriesPoint item : sd) {
                if (item.isError()) {
                    timeSeries.add(new FixedMillisecond(item.getDate()), 0);
                } else {
                    timeSeries.add(new FixedMillisecond(item.getDate()), item.getValue());
                }
            }
        }
        TimeSeries timeSeries2 = new TimeSeries("D->S");

        if (ds != null) {
            for (IpslaTimeSeriesPoint item : ds) {
                if (item.isError()) {
                    timeSeries2.add(new FixedMillisecond(item.getDate()), 0);
                } else {
                    timeSeries2.add(new FixedMillisecond(item.getDate()), item.getValue());
                }
            }
        }

        // Only the sd points decide the axis range; ds points are not considered, and the same
        // first-to-last ordering rule applies.
        ZoomableDateAxis timeAxis = new ZoomableDateAxis("");
        List<IpslaTimeSeriesPoint> pointList = new ArrayList<IpslaTimeSeriesPoint>();
        if (sd != null) {
            pointList.addAll(sd);
        }
        if (pointList.size() > 1) {
            Date startDate = pointList.get(0).getDate();
            Date endDate = pointList.get(pointList.size() - 1).getDate();
            timeAxis.setRange(startDate, endDate);
        }
        NumberAxis valueAxis = new NumberAxis(yAxisTitle);
        valueAxis.setNumberFormatOverride(ReportViewConstants.FLOAT_FORMAT);
        // D->S is added first, so it is series 0 and S->D is series 1. The paint and stroke
        // indexes below depend on this order: a dashed line in the DS color for index 0 and a
        // solid line in the SD color for index 1.
        TimeSeriesCollection dataset = new TimeSeriesCollection(timeSeries2);
        dataset.addSeries(timeSeries);
        XYPlot plot = new XYPlot(dataset, timeAxis, valueAxis, null);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);

        renderer.setSeriesPaint(0, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_DS);
        renderer.setSeriesStroke(0, ReportViewConstants.CHART_LINE_STROKE_DASHED);
        renderer.setSeriesPaint(1, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_SD);
        renderer.setSeriesStroke(1, ReportViewConstants.CHART_LINE_STROKE);
        plot.setRenderer(renderer);
        // When showLegend is false the chart is built without a legend and getLegend returns null,
        // hence the check; when a legend exists it is placed at the top right.
        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
        LegendTitle legend = chart.getLegend();
        if (legend != null) {
            legend.setPosition(RectangleEdge.TOP);
            legend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        }

        //Custom tool tip generator:
        renderer.setBaseToolTipGenerator(new XYToolTipGenerator() {

            @Override
            public String generateToolTip(XYDataset dataset, int series, int item) {
                try {
                    Double xValue = Double.valueOf(dataset.getX(series, item).toString());
                    Date date = new Date(xValue.longValue());
                    Number value = dataset.getY(series, item);
                    return ReportViewConstants.DATE_FORMAT.format(date) + " - " + ReportViewConstants.DECIMAL_FORMAT.format(value);
                } catch (NumberFormatException nfe) {
                    // x value is not numeric, no tool tip
                    return "";
                }
            }

        });
        // As in the single-series version, the panel only lets manageScaling act on the chart; the
        // panel is then dropped.
        ChartPanel chartPanel = new ChartPanel(chart);
        JFreeChartUtils.manageScaling(chartPanel);

        LiveActionChartTheme theme = new LiveActionChartTheme();
        theme.apply(chart);

        return chart;
    }

    /**
     * Always returns all four keys. A chart the current type did not build is still listed under
     * its key with whatever value that field currently holds.
     */
    @Override
    public Map<String, JFreeChart> getGeneratedCharts() {
        Map<String, JFreeChart> chartMap = new HashMap<String, JFreeChart>();
        chartMap.put("Latency", latencyChart);
        chartMap.put("Jitter", jitterChart);
        chartMap.put("Loss", lossChart);
        chartMap.put("MOS", mosChart);
        return chartMap;
    }
}
