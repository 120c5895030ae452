/*
 * Builds a video IP SLA threshold report from an aggregate health result. Each item becomes one
 * table row of formatted strings, and its pass, warning and error counts are summed. The sums feed
 * both the inherited chart dataset and a three-bar JFreeChart. That chart is stored in
 * latencyChart and later handed out by getGeneratedCharts, so buildArtifacts has to run first.
 * getData adds a device name to the template data, and the remaining getters name the FreeMarker
 * templates used to render the report.
 */
package com.melritix.lanet.server.core.ipsla.report;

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
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportUtils;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationThresholdReport;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregate;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.service.IpslaReportService;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class IpslaVideoThresholdTemplate extends IpslaReportTableTemplate<IpslaAggregateHealthResult> {

  private static final String ROW_KEY = "OverallSeries";
  private static final String PASS_COLUMN_KEY = "Normal";
  private static final String WARNING_COLUMN_KEY = "Warning";
  private static final String ERROR_COLUMN_KEY = "Error";

  /**
   * Passes the report service, historical device lookup, config manager and report straight to the
   * superclass.
   */
  public IpslaVideoThresholdTemplate(IpslaReportService reportService, HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
    super(reportService, historicalDeviceinfo, configManager, report);
  }

  public IpslaVideoThresholdTemplate(HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
    super(historicalDeviceinfo, configManager, report);
  }

  /**
   * Rejects a null result through checkNull. An empty item list still runs to the end, giving no
   * rows, zero totals and a chart whose tick labels are hidden.
   */
  @Override
  protected void buildArtifacts(IpslaAggregateHealthResult result) {
    ValidationUtils.checkNull(result);

    List<List<String>> rows = new ArrayList<List<String>>();
    int passCount = 0;
    int warningCount = 0;
    int errorCount = 0;
    for (IpslaAggregateItem item : result.getItems()) {
      // Runs only once per item, so the report is marked as having data only when there is at
      // least one item.
      setHasData();
      List<String> row = new ArrayList<String>();

      // Cells are added in the same order as getHeaders, and every row gets all 17 cells.
      row.add(item.getId());
      // A null tag becomes an empty cell, which keeps the later columns aligned with their
      // headers.
      row.add(item.getTag() == null ? "" : item.getTag());
      // Resolves the device name from historical device info by serial; an unknown serial gives an
      // empty cell.
      HistoricalDeviceInfo2 deviceInfo = getHistoricalDeviceinfo().getHistoricalDeviceInfo(item.getSerial());
      row.add(deviceInfo == null ? "" : deviceInfo.getDeviceSystemName());
      row.add(item.getDestination());
      IpslaAggregate latencyAggregate = item.getLatencySDValue();
      // Each metric contributes min, avg and max cells, boxed as Float and formatted for the
      // default locale.
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(latencyAggregate.getMin()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(latencyAggregate.getAvg()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(latencyAggregate.getMax()), Locale.getDefault()));
      IpslaAggregate jitterAggregate = item.getJitterSDValue();
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(jitterAggregate.getMin()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(jitterAggregate.getAvg()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(jitterAggregate.getMax()), Locale.getDefault()));
      IpslaAggregate lossAggregate = item.getLossSDValue();
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(lossAggregate.getMin()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(lossAggregate.getAvg()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Float.valueOf(lossAggregate.getMax()), Locale.getDefault()));
      // The count cells are boxed as Long and formatted the same way as the metric values.
      row.add(this.NUMBER_FORMATTER.getDisplayString(Long.valueOf(item.getPassCount()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Long.valueOf(item.getWarningCount()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Long.valueOf(item.getErrorCount()), Locale.getDefault()));
      row.add(this.NUMBER_FORMATTER.getDisplayString(Long.valueOf(item.getRecords()), Locale.getDefault()));
      rows.add(row);

      // These running totals drive both charts; for example, items with pass counts 5 and 7 give
      // passCount 12.
      passCount += item.getPassCount();
      warningCount += item.getWarningCount();
      errorCount += item.getErrorCount();
    }

    ChartDataSet dataset = getChartDataset();
    // The x values 0, 1 and 2 order the three points as pass, warning and error, and each point
    // gets its colour from IpslaReportUtils.
    Pair<Object, Object> pair = new ImmutablePair<Object, Object>(
        Integer.valueOf(0), Integer.valueOf(passCount));
    dataset.addPoint(PASS_COLUMN_KEY, pair);
    dataset.addColor(PASS_COLUMN_KEY, IpslaReportUtils.PASS_COLOR);

    pair = new ImmutablePair<Object, Object>(
        Integer.valueOf(1), Integer.valueOf(warningCount));
    dataset.addPoint(WARNING_COLUMN_KEY, pair);
    dataset.addColor(WARNING_COLUMN_KEY, IpslaReportUtils.WARNING_COLOR);

    pair = new ImmutablePair<Object, Object>(
        Integer.valueOf(2), Integer.valueOf(errorCount));
    dataset.addPoint("Errors", pair);
    dataset.addColor("Errors", IpslaReportUtils.ERROR_COLOR);

    // Hands the finished table to the superclass before the chart is built and before toJson runs.
    setRows(rows);

    if (result instanceof IpslaAggregateHealthResult) {
      result.getStartDate();
      result.getEndDate();

      IpslaAggregateHealthResult testResult = result;
      List<IpslaAggregateItem> items = testResult.getItems();

      CategoryPlot overallHealthPlot = null;
      // Starts empty; the bar values are added later through the plot's dataset reference.
      DefaultCategoryDataset cdDataset = new DefaultCategoryDataset();
      // Colors the bars by column: normal, warning, error
      BarRenderer renderer = new BarRenderer() {
        // Column indexes follow the order in which the categories are first set below: Normal is
        // 0, Warning is 1 and Error is 2. Any other column throws.
        public Paint getItemPaint(int row, int column) {
          switch (column) {
            case 0:
              return Color.GREEN;
            case 1:
              return IpslaReportUtils.WARNING_COLOR;
            case 2:
              return Color.RED;
          }
          throw new UnsupportedOperationException("Column not supported");
        }

      };
      CategoryAxis xAxis = new CategoryAxis("");
      NumberAxis yAxis = new NumberAxis("Records");
      // The axis shows whole numbers because the plotted values are record counts.
      yAxis.setNumberFormatOverride(ReportViewConstants.WHOLE_NUMBER_FORMAT);

      CategoryPlot overallHealthChartplot = new CategoryPlot(cdDataset, xAxis, yAxis, renderer);
      overallHealthChartplot.setRangeAxis(yAxis);
      // The last argument is false, so the chart is drawn without a legend.
      JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, overallHealthChartplot, false);

      overallHealthPlot = chart.getCategoryPlot();
      // With no items the dataset stays empty, and the axis labels are hidden so an empty chart
      // shows no scale.
      if (items.isEmpty())
        overallHealthPlot.getRangeAxis().setTickLabelsVisible(false);
      else {
        DefaultCategoryDataset ds = (DefaultCategoryDataset) overallHealthPlot.getDataset();

        // A single series holds the three categories; their insertion order sets the column
        // indexes the renderer colours.
        ds.setValue(passCount, "OverallSeries", "Normal");
        ds.setValue(warningCount, "OverallSeries", "Warning");
        ds.setValue(errorCount, "OverallSeries", "Error");
        overallHealthPlot.getRangeAxis().setTickLabelsVisible(true);
      }

      // The theme is applied after the data is in place, and the chart is then kept for
      // getGeneratedCharts.
      new LiveActionChartTheme().apply(chart);
      this.latencyChart = chart;
    }

    // Serialises the report only after the rows and chart data have been set.
    toJson();
  }

  @Override
  public List<String> getHeaders() {
    // There are 17 headers, matching the cell order built in buildArtifacts.
    String[] headers = {
        "ID", "Tag", "Device", "Destination",
        "Latency Min", "Latency Avg", "Latency Max",
        "Jitter Min", "Jitter Avg", "Jitter Max",
        "Loss Min", "Loss Avg", "Loss Max",
        "Normal", "Warning",
        "Errors", "Records" };
    return Arrays.asList(headers);
  }

  @Override
  public Map<String, Object> getData() {
    Map<String, Object> dataMap = super.getData();

    // The cast assumes the report is a video operation threshold report; any other report type
    // throws ClassCastException.
    IpslaVideoOperationThresholdReport report = (IpslaVideoOperationThresholdReport) getReport();

    DeviceSerial serial = report.getSerial();
    // A null serial means the report covers every device. Otherwise the host name comes from the
    // config manager, or an empty string when the device is unknown.
    if (serial == null) {
      dataMap.put("deviceName", "All Devices");
    } else {
      DeviceInfo deviceInfo = getConfigManager().getDeviceInfo(report.getSerial());
      String deviceName = "";
      if (deviceInfo != null) {
        deviceName = deviceInfo.getHostName();
      }
      dataMap.put("deviceName", deviceName);
    }
    return dataMap;
  }

  @Override
  public String getBodyTemplate()
  {
    // Names the FreeMarker template for the interactive report body.
    return "ipsla-video-threshold.ftl";
  }

  @Override
  public String getJsTemplate()
  {
    // Names the template that supplies the report's script.
    return "ipsla-video-threshold-js.ftl";
  }

  @Override
  public String getPrintableBodyTemplate()
  {
    // Names the template used for the printable form of the report.
    return "ipsla-video-threshold-printable.ftl";
  }

  @Override
  public String getCollateBodyTemplate()
  {
    // Names the template used when reports are collated.
    return "ipsla-video-threshold-collate.ftl";
  }

  @Override
  public Map<String, JFreeChart> getGeneratedCharts()
  {
    // Builds a new map on every call. "DefaultLatency" maps to whatever chart buildArtifacts last
    // stored.
    Map<String, JFreeChart> chartMap = new HashMap<String, JFreeChart>();
    chartMap.put("DefaultLatency", this.latencyChart);
    return chartMap;
  }
}
