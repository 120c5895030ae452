/*
 * Turns a CPU and memory usage time series for one report into chart data, table rows and two
 * charts. The no-argument build runs a CPU_MEMORY_USAGE_TIMESERIES query through the
 * QosQueryEngine for the report's dates and device, wraps the event in a TopNReportData and hands
 * it to build(TopNReportData). That method fills the shared rows list and ChartDataSet, creates a
 * plain chart and a legend chart, then serializes the dataset to JSON. The getters only return
 * what the last build left, so they are meaningful only after a build; the second-chart getters
 * and the other build overloads do nothing or return null or empty values.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.google.gson.Gson;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BytesDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.tech.reporting.QosReportChartGenerator;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class CpuMemoryReportTemplater implements QosTemplater {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter();
    public static final DisplayFormatter BYTES_FORMATTER = new BytesDisplayFormatter(1);
    public static final DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1);
    public static final DisplayFormatter PACKETS_FORMATTER = new PacketsDisplayFormatter(1);
    public static final DisplayFormatter PACKET_RATE_FORMATTER = new PacketRateDisplayFormatter(1);
    public final DisplayFormatter JITTER_FORMATTER = new UnitDisplayFormatter("ms");
    public final DisplayFormatter LOSS_EVENT_COUNT_FORMATTER = new NumberDisplayFormatter();
    public static final DisplayFormatter MS_FORMATTER = new UnitDisplayFormatter("ms");

    private static final int NUM_USAGE_COLUMNS = 2;

    /**
     * Table rows, one list per series: a base64 PNG color swatch, the series name, then the
     * formatted average and peak; cleared and refilled by each build(TopNReportData).
     */
    private List<List<String>> rows = new ArrayList<>();

    /**
     * Chart points, colors and labels keyed by series name ("CPU Usage" or "Memory Usage"); its
     * data map is what toJson serializes.
     */
    private ChartDataSet timeSeriesDataset = new ChartDataSet();

    private QosReport report;

    private QosQueryEngine qosQueryEngine;
    /**
     * Set only at the end of a build that found usage data.
     */
    private String timeSeriesJson;

    /**
     * Both charts come from the same data and dates, one without and one with a legend; they stay
     * null until a build gets past the empty-usage check.
     */
    private JFreeChart chart;
    private JFreeChart chartWithLegend;

    public CpuMemoryReportTemplater(QosQueryEngine qosQueryEngine, QosReport report) {
        ValidationUtils.checkNull(report);
        ValidationUtils.checkNull(qosQueryEngine);

        this.qosQueryEngine = qosQueryEngine;
        this.report = report;
    }

    @Override
    public void build(TopNReportData data) {

        // Resets the time series and the rows so a repeated build starts with no series and no
        // rows.
        timeSeriesDataset.getData().clear();
        getRows().clear();

        String chartKey = "";
        Color color = Color.WHITE;

        QosQueryEvent event = data.getEvent();
        List<QosQueryData> usage = event.getUsage();

        // With no usage entries the method returns right after clearing, so rows and chart points
        // are empty but chart, chartWithLegend and timeSeriesJson keep whatever an earlier build
        // set, or null on a first build.
        if (usage == null || usage.isEmpty()) {
            return;
        }

        // Only the first usage entry is read, and it must be a QosCpuMemoryTimeseriesData or this
        // cast throws ClassCastException.
        QosCpuMemoryTimeseriesData qosQueryData = (QosCpuMemoryTimeseriesData) usage.get(0);

        chartKey = "CPU Usage";
        color = Color.ORANGE;

        // The CPU series is added to the chart data only when data exists and the peak is above 0.
        // The CPU table row below is written only when data exists.
        if ((qosQueryData.getData() != null) && (qosQueryData.getData().getCpuUsedPeak() > 0)) {
            for (DataPointDto dps : qosQueryData.getData().getCpuDataset()) {

                // Each point's x is converted to a long and passed through
                // ReportTemplateUtils.getLocalTime before it is paired with the unchanged y value.
                long time = ReportTemplateUtils.getLocalTime(dps.getX().longValue());

                Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, dps.getY());
                timeSeriesDataset.addPoint(chartKey, pair);
            }

            // Color and label are registered only when the series got points, so a series whose
            // peak is 0 is absent from the chart JSON yet still gets a table row below.
            timeSeriesDataset.addColor(chartKey, color);
            timeSeriesDataset.addLabel(chartKey, chartKey);
        }

        // legend color swatch
        int w = 16;
        int h = 16;
        // A 16 by 16 RGB image filled with the series color becomes the row's swatch; it is drawn
        // whether or not the series was added to the chart.
        BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        // Fill the whole image with the series color
        Graphics2D graphics = bimage.createGraphics();
        graphics.setPaint(color);
        graphics.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());

        // then store the bytes in a baos
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // If writing the PNG fails the error is only logged, and the row is still built from
        // whatever bytes out holds.
        try {
            ImageIO.write(bimage, "PNG", out);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // and finally get the image bytes
        byte[] bytes = out.toByteArray();
        // Passing false asks commons-codec for unchunked output, so the swatch is a single base64
        // string with no line breaks.
        String encoded = new String(Base64.encodeBase64(bytes, false));
        String base64bytes = encoded;
        List<String> values = new ArrayList<>();
        values.add(base64bytes);
        values.add(chartKey);
        // The row is added only when the data object exists; average then peak are formatted with
        // NUMBER_FORMATTER in the default locale, in the order of the Average and Peak headers.
        if (qosQueryData.getData() != null) {
            values.add(NUMBER_FORMATTER.getDisplayString(qosQueryData.getData().getCpuUsedPercentAvg(), Locale.getDefault()));
            values.add(NUMBER_FORMATTER.getDisplayString(qosQueryData.getData().getCpuUsedPeak(), Locale.getDefault()));
            getRows().add(values);
        }

        // The memory series repeats the CPU steps with the memory dataset, its own average and
        // peak, and a blue swatch, so its row always follows the CPU row.
        chartKey = "Memory Usage";
        color = Color.BLUE;

        if ((qosQueryData.getData() != null) && (qosQueryData.getData().getMemUsedPeak() > 0)) {
            for (DataPointDto dps : qosQueryData.getData().getMemoryDataset()) {

                long time = ReportTemplateUtils.getLocalTime(dps.getX().longValue());

                Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, dps.getY());
                timeSeriesDataset.addPoint(chartKey, pair);
            }

            timeSeriesDataset.addColor(chartKey, color);
            timeSeriesDataset.addLabel(chartKey, chartKey);
        }

        // legend color swatch
        w = 16;
        h = 16;
        bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        // Fill the whole image with the series color
        graphics = bimage.createGraphics();
        graphics.setPaint(color);
        graphics.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());

        // then store the bytes in a baos
        out = new ByteArrayOutputStream();
        try {
            ImageIO.write(bimage, "PNG", out);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // and finally get the image bytes
        bytes = out.toByteArray();
        encoded = new String(Base64.encodeBase64(bytes, false));
        base64bytes = encoded;
        values = new ArrayList<>();
        values.add(base64bytes);
        values.add(chartKey);
        if (qosQueryData.getData() != null) {
            values.add(NUMBER_FORMATTER.getDisplayString(qosQueryData.getData().getMemUsedPercentAvg(), Locale.getDefault()));
            values.add(NUMBER_FORMATTER.getDisplayString(qosQueryData.getData().getMemUsedPeak(), Locale.getDefault()));
            getRows().add(values);
        }

        // The generator gets the report's start and end dates and the same query data; the last
        // argument is false for chart and true for chartWithLegend.
        QosReportChartGenerator faxtChartGenerator = new QosReportChartGenerator(report.getStartDate(), report.getEndDate());
        chart = faxtChartGenerator.createQosCpuMemoryChart(QosDataType.CPU_MEMORY_USAGE, qosQueryData, false);
        chartWithLegend = faxtChartGenerator.createQosCpuMemoryChart(QosDataType.CPU_MEMORY_USAGE, qosQueryData, true);

        // JSON is produced last so it covers both series.
        toJson();
    }

    /**
     * Empty, and nothing in this class calls it.
     */
    protected void buildArtifacts(List<QosChartDataEvent> result) {

    }

    /**
     * Uses a default Gson and replaces any earlier JSON.
     */
    protected void toJson() {
        Gson gson = new Gson();
        timeSeriesJson = gson.toJson(timeSeriesDataset.getData());
    }

    /**
     * A new fixed-size list of three headers is built on each call.
     */
    @Override
    public List<String> getHeaders() {
        String[] headers = {"Name", "Average (%)", "Peak (%)"};
        return Arrays.asList(headers);
    }

    @Override
    public QosReport getReport() {
        return report;
    }

    /**
     * Runs the report query and fills this templater's state through build(TopNReportData); it
     * returns null even then, so results are read through getRows, getTimeSeriesJson and the chart
     * getters.
     */
    @Override
    public QosHistoricalChartDto build() {
        if (report == null) {
            return null;
        }

        // Resolve dynamic query
        TopNReportData result = new TopNReportData();

        QosReportParams qosReportParams = report.getQosReportParams();

        // Up to 2000 results are requested from the query engine.
        int numResults = 2000;
        long startDate = report.getStartDate().getTime();
        long endDate = report.getEndDate().getTime();
        String deviceSerial = qosReportParams.getDeviceSerial().getSerialString();
        String flexSearchString = qosReportParams.getFlexSearchString();
        // Default class data is included unless the report parameters exclude it.
        boolean includeClassDefault = !qosReportParams.isExcludeDefaultClass();

        // The query spans the report's start and end dates in milliseconds, for the device serial
        // and flex search string taken from the parameters.
        QosQueryEvent event = qosQueryEngine.getReportDataQuery("", deviceSerial, flexSearchString, null, null, QosQueryType.CPU_MEMORY_USAGE_TIMESERIES,
                startDate, endDate, numResults, includeClassDefault);

        result.setEvent(event);
        build(result);

        return null;
    }

    @Override
    public void build(QosHistoricalChartDto result) {

    }

    @Override
    public List<List<String>> getRows() {
        return rows;
    }

    /**
     * No second table exists, so each call returns a new empty list.
     */
    @Override
    public List<List<String>> getRows2() {
        return new ArrayList<>();
    }

    @Override
    public String getTimeSeriesJson() {
        return timeSeriesJson;
    }

    /**
     * No second time series, so an empty string rather than null.
     */
    @Override
    public String getTimeSeriesJson2() {
        return "";
    }

    @Override
    public void build(QosSiteBwChartResolvedDto result) {
        // do nothing
    }

    @Override
    public void buildArtifacts(QosHistoricalChartDto result, QosHistoricalChartDto comparisonResult, boolean isScheduled) {
        // do nothing

    }

    @Override
    public void build(FlexReportResult result) {

    }

    @Override
    public JFreeChart getChart() {
        return chart;
    }

    /**
     * No second chart exists for this report, with or without legend.
     */
    @Override
    public JFreeChart getChart2() {
        return null;
    }

    @Override
    public JFreeChart getChartWithLegend() {
        return chartWithLegend;
    }

    @Override
    public JFreeChart getChart2Withlegend() {
        return null;
    }

}
