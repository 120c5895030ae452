/*
 * Builds a stacked, combined JFreeChart of application performance metrics over time from a
 * grabbed time-series result, and also turns each metric's points into a JSON string.
 * handleTimeSeriesEvent is the entry point: it assigns colors to the top entries, indexes the
 * result's aggregated datasets by flow id into flexDatasetMap and chartedFlows, and then builds
 * five subplots. Each plot builder calls createDataset, which sums the values of every charted
 * flow for each timestamp into JFreeChart series and records each flow's point in the matching
 * ChartDataSet field. The subplots then share one date axis, and toJson reads the ChartDataSet
 * fields that plotting filled. getChart and the JSON getters return null until
 * handleTimeSeriesEvent has run.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.google.gson.Gson;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flex.FlexUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.avc.AvcReportEnums;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcPerfRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableNumberAxis;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Holds the state of the last handleTimeSeriesEvent call. Each call clears or replaces the maps,
 * the flow list and the datasets, but colorsMap2 is only added to and never cleared.
 */
public class NFAppPerfChartHelper {

  /**
   * Largest number of top entries that get a color. colors.get(index) is called for index 0
   * through 9, so ColorUtils.getColors() must hold ten colors whenever there are at least ten
   * entries.
   */
  private static final int TOP_N_DATA = 10;
  /**
   * Limit on top-N entries. The outer loop stops once more than this many have been gathered, and
   * the table list is then cut to exactly this many.
   */
  private static final int TOTAL_DISPLAYED_ROWS = 1000;
  /**
   * Maps each top-N entry id to its color and is rebuilt on every handleTimeSeriesEvent.
   * createChart2 reads its key set, so it must be set before createAppPerfRateChart is called.
   */
  private Map<UUID, Color> colorsMap;
  /**
   * Series paint keyed by series display string. The plot builders fill it and createXYPlot reads
   * it.
   */
  private final Map<String, Color> colorsMap2 = new HashMap<>();
  /**
   * Aggregated dataset for each flow id. createDataset looks up every id in chartedFlows here, so
   * each listed id needs an entry.
   */
  private Map<UUID, FlexAggregatorDataset> flexDatasetMap = new HashMap<>();
  /**
   * Totals from every aggregation merged into one map. putAll lets a later aggregation overwrite
   * an earlier one that has the same key.
   */
  private Map<Long, FlexDataEntry> flexDatasetTotals = new HashMap<>();
  /**
   * Flow ids whose datasets createDataset sums, in the order result.getDataSets() returned them.
   */
  private List<UUID> chartedFlows = new ArrayList<>();
  private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr;
  private ReportDefinition reportDefinition;
  NFTimeSeriesGrabResult result;
  private JFreeChart chart;

  /**
   * Raw per-flow points keyed by the metric enum name. createDataset fills them and toJson reads
   * them. handleTimeSeriesEvent replaces them so that points from an earlier call do not carry
   * over.
   */
  private ChartDataSet aprDataset = new ChartDataSet();
  private ChartDataSet clientDelayDataset = new ChartDataSet();
  private ChartDataSet serverDelayDataset = new ChartDataSet();
  private ChartDataSet numSessionsDataset = new ChartDataSet();
  private ChartDataSet totalVolumeDataset = new ChartDataSet();
  private ChartDataSet numRetransDataset = new ChartDataSet();
  
  String aprJson;
  String clientDelayJson;
  String serverDelayJson;
  String numSessionsJson;
  String totalVolumeJson;
  String gnumRetransJson;

  /**
   * JSON strings written by toJson and returned by the getters below.
   */
  String aprJsonData;
  String clientDelayJsonData;
  String serverDelayJsonData;
  String numSessionsJsonData;
  String totalVolumeJsonData;
  String numRetransJsonData;
  
  /**
   * Only stores the inputs and creates the template manager. All chart work waits for
   * handleTimeSeriesEvent.
   */
  public NFAppPerfChartHelper(ReportDefinition reportDefinition, NFTimeSeriesGrabResult result) {
    this.reportDefinition = reportDefinition;
    this.result = result;
    flexFlowTemplateConfigMgr = new FlexFlowTemplateConfigurationManager();
  }

  /**
   * Builds the chart and the JSON strings from the stored result. The steps have to run in order:
   * colors, then dataset indexing, then plots, then toJson, then legend. createDataset reads
   * chartedFlows and flexDatasetMap, and toJson reads what the plots recorded.
   */
  public void handleTimeSeriesEvent() {
    // Copies into a fresh configuration each display field that the "ALL" configuration knows. Ids
    // it does not know are skipped without error.
    FlexFlowTemplateConfiguration allFields =
        flexFlowTemplateConfigMgr.getFlexFlowTemplateConfiguration("ALL");
    FlexFlowTemplateConfiguration dynamicConfig =
        new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");
    HashSet<InfoElementId> fieldTypes = new HashSet<>();
    List<InfoElementId> displayFields = reportDefinition.getDisplayInfoElementIds();
    for (InfoElementId fieldType : displayFields) {
      FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(fieldType);
      if (field != null) {
        dynamicConfig.addFlexFlowTemplateField(field);
      }
    }

    List<FlexDataEntry> allEntries = new ArrayList<>();

    // index counts colored entries across all groups, not within each group. It therefore also
    // picks the next color from the shared palette.
    int index = 0;
    colorsMap = new HashMap<>();
    List<Color> colors = ColorUtils.getColors();
    Map<Integer, List<FlexDataEntry>> totalsNew = result.getTopNTotalData();
    for (Map.Entry<Integer, List<FlexDataEntry>> entry : totalsNew.entrySet()) {
      List<FlexDataEntry> netFlowEntries = entry.getValue();
      allEntries.addAll(netFlowEntries);
      for (FlexDataEntry netFlowEntry : netFlowEntries) {
        fieldTypes.addAll(netFlowEntry.getTemplate());

        // The template of the entry that reaches the limit is still added to fieldTypes, but break
        // leaves only this group's inner loop. For example, with groups of 6 and 7 entries, the
        // first group gets colors 0–5 and the second gets colors 6–9, then stops with three
        // entries uncolored.
        if (index >= TOP_N_DATA) {
          break;
        }
        colorsMap.put(netFlowEntry.getId(), colors.get(index));
        index++;
      }
      // This check runs only after a whole group has been added. allEntries can therefore go past
      // the limit before the loop stops, which is why it is trimmed below.
      if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
        break;
      }
    }

    // Adds to the dynamic configuration the derived fields that the collected template field types
    // allow.
    FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
    dynamicConfig.addFlexFlowTemplateFields(derivedFieldManager.getDerivedFields(allFields,
                                                                                 fieldTypes));
    List<FlexDataEntry> entriesForTable = new ArrayList<>();
    // subList returns a view of the first rows. For example, 1200 gathered entries become a table
    // list of entries 0 to 999.
    if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
      entriesForTable = allEntries.subList(0, TOTAL_DISPLAYED_ROWS);
    } else {
      entriesForTable = allEntries;
    }

    // Clears the previous call's data so that plots and JSON reflect only this result.
    flexDatasetMap.clear();
    flexDatasetTotals.clear();
    aprDataset = new ChartDataSet();
    clientDelayDataset = new ChartDataSet();
    serverDelayDataset = new ChartDataSet();
    numSessionsDataset = new ChartDataSet();
    totalVolumeDataset = new ChartDataSet();
    numRetransDataset = new ChartDataSet();

    // The ids are kept in iteration order and each dataset is registered under its key id, so
    // createDataset can walk the list and fetch each dataset.
    ArrayList<UUID> datasetKeyIds = new ArrayList<>();
    Map<Integer, FlexAggregatorDatasets> flexDatasets = result.getDataSets();
    for (Map.Entry<Integer, FlexAggregatorDatasets> aggregationDataSets : flexDatasets.entrySet()) {
      FlexAggregatorDatasets datasets = aggregationDataSets.getValue();
      for (FlexAggregatorDataset dataset : datasets.getDatasets()) {
        datasetKeyIds.add(dataset.getKey().getId());
        flexDatasetMap.put(dataset.getKey().getId(), dataset);
      }
    }

    Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = result.getTotalDataSets();
    for (Map.Entry<Integer, Map<Long, FlexDataEntry>> entry : flexTotalDatasets.entrySet()) {
      flexDatasetTotals.putAll(entry.getValue());
    }
    // Must be filled before any plot builder runs, because createDataset iterates chartedFlows.
    chartedFlows.clear();
    chartedFlows.addAll(datasetKeyIds);

    // The performance rate chart is built as a full ChartPanel, but only its XYPlot goes into the
    // combined chart.
    ChartPanel aprChart = createAppPerfRateChart();
    aprChart.getChart();
    XYPlot aprPlot = aprChart.getChart().getXYPlot();
    XYPlot netDelayPlot = createNetworkDelayPlot();

    // Copies the delay plot's axis fonts so that the first subplot's range axis matches the bar
    // subplots.
    aprPlot.getRangeAxis().setLabelFont(netDelayPlot.getRangeAxis().getLabelFont());
    aprPlot.getRangeAxis().setTickLabelFont(netDelayPlot.getRangeAxis().getTickLabelFont());

    XYPlot sessionsPlot = createPlot(TotalDataSortBy.AVC_NEW_CONNECTIONS, Color.BLACK, "Sessions");
    XYPlot retransPlot = createPlot(TotalDataSortBy.AVC_RETRANS, Color.BLACK, "Retransmissions");
    XYPlot volumePlot = createPlot(TotalDataSortBy.AVC_TOTAL_VOLUME, Color.BLACK, "MACE Bytes");

    // The array order sets the top-to-bottom order of the subplots, so volume is shown above
    // retransmissions even though it was built after them.
    XYPlot[] plots = new XYPlot[] { aprPlot, netDelayPlot, sessionsPlot, volumePlot, retransPlot };
    JFreeChart combinedJFreeChart = createCombinedXYChart(plots, "");

    // Must come after every createDataset call, since those calls fill the ChartDataSet fields
    // that toJson reads.
    toJson();
    
    // Legend items are gathered from the subplots in the order they were added. Only positions 1
    // and 2 are kept, and only when more than two items exist; with two or fewer the new legend is
    // empty.
    LegendItemCollection legendItemsOld = combinedJFreeChart.getXYPlot().getLegendItems();
    LegendItemCollection legendItemsNew = new LegendItemCollection();
    if (legendItemsOld.getItemCount() > 2) {
      legendItemsNew.add(legendItemsOld.get(1));
      legendItemsNew.add(legendItemsOld.get(2));
    }

    // The instance initializer copies the chosen items once, when the source is created, so this
    // source always returns that fixed collection.
    LegendItemSource source = new LegendItemSource() {

      private LegendItemCollection lic = new LegendItemCollection();
      {
        lic.addAll(legendItemsNew);
      }

      @Override
      public LegendItemCollection getLegendItems() {
        return lic;
      }
    };
    
    // Replaces the default legend that the combined chart's constructor creates and places the
    // filtered one at the bottom with a one-pixel border.
    combinedJFreeChart.removeLegend();
    combinedJFreeChart.addLegend(new LegendTitle(source));
    combinedJFreeChart.getLegend().setPosition(RectangleEdge.BOTTOM);
    combinedJFreeChart.getLegend().setBorder(1.0, 1.0, 1.0, 1.0);
    chart = combinedJFreeChart;
  }

  /**
   * Returns the chart from the last handleTimeSeriesEvent, or null before the first call.
   */
  public JFreeChart getChart() {
    return chart;
  }

  /**
   * Builds a stacked area chart for the performance rate series. It depends on chartedFlows,
   * flexDatasetMap and colorsMap, which handleTimeSeriesEvent sets. createDataset multiplies the
   * values by 1000.
   */
  public ChartPanel createAppPerfRateChart() {
    colorsMap2.put(AvcReportEnums.APR.getDisplayName(), new Color(255, 131, 0));
    TimeTableXYDataset chartDataset = createDataset(TotalDataSortBy.AVC_PERFORMANCE_RATE);
    return createChart2(chartDataset,
                        "Performance Rate",
                        TotalDataSortBy.AVC_PERFORMANCE_RATE,
                        "",
                        false);
  }

  /**
   * Puts the client and server delays into one stacked plot. The dataset's series follow the order
   * of the delays array, and createXYPlot pairs each series index with that array to pick its
   * paint. The range axis labels are formatted as network delay.
   */
  private XYPlot createNetworkDelayPlot() {
    TotalDataSortBy[] delays = { TotalDataSortBy.AVC_CLIENT_DELAY,
                                 TotalDataSortBy.AVC_SERVER_DELAY };
    colorsMap2.put(delays[0].getDisplayString(), new Color(255, 131, 0));
    TimeTableXYDataset netDelayChartDataset = createDataset(delays);

    return createXYPlot(netDelayChartDataset, "Network Delay", delays, TotalDataSortBy.AVC_NETWORK_DELAY);
  }

  /**
   * Registers the series color under the data type's display string before createXYPlot looks it
   * up, then builds a one-series stacked bar plot.
   */
  private XYPlot createPlot(TotalDataSortBy dataType, Color color, String yAxisLabel) {
    colorsMap2.put(dataType.getDisplayString(), color);
    TimeTableXYDataset chartDataset = createDataset(dataType);
    TotalDataSortBy[] series = { dataType };
    return createXYPlot(chartDataset, yAxisLabel, series, dataType);
  }

  /**
   * Draws stacked bars with a 0.1 margin, no outline and no shadow. Series index i is painted with
   * the colorsMap2 entry for series[i]'s display string, which relies on the dataset listing its
   * series in the same order as the array.
   */
  private XYPlot createXYPlot(TimeTableXYDataset dataset, String yAxisLabel, TotalDataSortBy[] series, TotalDataSortBy dataType) {
    ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
    dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    ZoomableNumberAxis numberAxis = new ZoomableNumberAxis(yAxisLabel);
    StackedXYBarRenderer renderer = new StackedXYBarRenderer(0.1);
    renderer.setDrawBarOutline(false);
    renderer.setShadowVisible(false);
    XYPlot plot = new XYPlot(dataset, dateAxis, numberAxis, renderer);
    plot.setBackgroundPaint(Color.WHITE);
    plot.setDomainGridlinePaint(Color.WHITE);
    plot.setRangeGridlinePaint(Color.BLACK);
    plot.setRangeGridlinesVisible(true);
    for (int index = 0; index < series.length; index++) {
      plot.getRenderer().setSeriesPaint(index, colorsMap2.get(series[index].getDisplayString()));
    }
    // Range axis ticks come only in powers of ten, with labels formatted for dataType.
    setupRangeAxis((NumberAxis) plot.getRangeAxis(), dataType);
    return plot;
  }

  /**
   * Stacks the given plots over one shared date axis in array order. Each plot is added with
   * weight 1, so all subplots get equal height. idx and pos both step once per plot, so every plot
   * is added exactly once.
   */
  public JFreeChart createCombinedXYChart(XYPlot[] plots, String chartTitle) {
    ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
    dateAxis.setDateFormatOverride(ReportViewConstants.DATE_FORMAT);
    dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    CombinedDomainXYPlot plot = new CombinedDomainXYPlot(dateAxis);
    int idx = plots.length;
    int pos = 0;
    while ((idx > 0) && (pos < plots.length)) {
      plot.add(plots[pos], 1);
      idx--;
      pos++;
    }

    // Leaves 25 units between subplots and removes the domain margins so the bars reach both ends
    // of the time range.
    plot.setGap(25.0);
    plot.getDomainAxis().setUpperMargin(0);
    plot.getDomainAxis().setLowerMargin(0);
    // The last argument asks for a legend. handleTimeSeriesEvent later removes it and replaces it.
    JFreeChart chart = new JFreeChart(chartTitle, ReportViewConstants.CHART_LABEL_FONT, plot, true);

    chart.setBackgroundPaint(Color.WHITE);
    return chart;
  }

  /**
   * Builds a stacked area chart with a zoomable date axis and the power-of-ten range ticks. Each
   * of the four non-legend arguments is passed to ValidationUtils.checkNull before use.
   */
  private ChartPanel createChart2(TimeTableXYDataset dataset, String yAxisLabel, TotalDataSortBy dataType, String chartTitle, boolean showLegend) {

    ValidationUtils.checkNull(dataset);
    ValidationUtils.checkNull(yAxisLabel);
    ValidationUtils.checkNull(dataType);
    ValidationUtils.checkNull(chartTitle);
    JFreeChart chart =
                     ChartFactory.createStackedXYAreaChart(chartTitle,
                                                           "Date",
                                                           yAxisLabel,
                                                           dataset,
                                                           PlotOrientation.VERTICAL,
                                                           showLegend,
                                                           true,
                                                           false);
    // Replaces the factory's domain axis with a zoomable one whose labels use the month, day and
    // 12-hour time format.
    ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
    DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
    dateAxis.setDateFormatOverride(chartFormatter);
    XYPlot plot = chart.getXYPlot();
    setupRangeAxis((NumberAxis) plot.getRangeAxis(), dataType);
    plot.setDomainAxis(dateAxis);
    plot.getDomainAxis().setLowerMargin(0);
    plot.getDomainAxis().setUpperMargin(0);
    plot.setBackgroundPaint(Color.WHITE);
    plot.setDomainGridlinePaint(Color.WHITE);
    plot.setRangeGridlinePaint(Color.WHITE);
    plot.setRangeGridlinesVisible(true);
    // With no series, the date axis and gridlines are removed so that only the no-data message is
    // shown.
    if (plot.getSeriesCount() == 0) {
      plot.setDomainAxis(null);
      plot.setRangeGridlinesVisible(false);
    }

    plot.setNoDataMessage("There is no data to display for the given time period");
    plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);

    // Maps each series key string to its index so that colors can be applied by key. A colorsMap
    // key is used only when indices holds a value for it; other keys are skipped.
    Map<String, Integer> indices = new HashMap<String, Integer>();
    for (int i = 0; i < plot.getSeriesCount(); i++) {
      indices.put(plot.getDataset().getSeriesKey(i).toString(), i);
    }
    Object[] names = colorsMap.keySet().toArray();
    for (int index = 0; index < colorsMap.size(); index++) {
      if (indices.get(names[index]) != null) {
        plot.getRenderer().setSeriesPaint(indices.get(names[index]), colorsMap.get(names[index]));
      }
    }

    // The panel gets a new popup menu that contains only the reset-zoom item, which calls
    // restoreAutoBounds to undo any zoom.
    final ChartPanel chartPanel = new ChartPanel(chart);
    JPopupMenu popupMenu = new JPopupMenu();
    chartPanel.setPopupMenu(popupMenu);
    JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
    resetZoomMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        chartPanel.restoreAutoBounds();
      }
    });
    chartPanel.getPopupMenu().add(resetZoomMenuItem);
    return chartPanel;
  }

  /**
   * Builds one TimeSeries per data type, in argument order. It sums every charted flow's values
   * for each timestamp, then copies the sums into a TimeTableXYDataset keyed by display string. It
   * also records each flow's own value in the matching ChartDataSet field.
   */
  private TimeTableXYDataset createDataset(TotalDataSortBy... dataTypes) {
    TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
    int index = 0;
    for (TotalDataSortBy dataType : dataTypes) {
      TimeSeries timeSeries = new TimeSeries(dataType.getDisplayString());
      timeSeries.setDescription(dataType.getDisplayString());
      timeSeriesCollection.addSeries(timeSeries);
    }

    // Values from different charted flows for the same period are summed into one point per
    // data type.
    for (UUID flowId : chartedFlows) {
      // Every id in chartedFlows must have a dataset here, because getResults is called on the
      // lookup result.
      FlexAggregatorDataset flexAggregatorDataset = flexDatasetMap.get(flowId);
      Collection<FlexDataEntry> results = flexAggregatorDataset.getResults();
      for (FlexDataEntry flexDataEntry : results) {
        // Turns the flex entry into a NetFlowEntry so its fields can be read by InfoElement.
        NetFlowEntry netFlowEntry = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(flexDataEntry);
        long time = netFlowEntry.getTime();
        ReportTemplateUtils.getLocalTime(time);

        // i lines up dataTypes[i] with series i, because the series were added to the collection
        // in the same order.
        for (int i = 0; i < dataTypes.length; i++) {
          TotalDataSortBy dataType = dataTypes[i];
          InfoElementId infoElementId = dataType.getInfoElementId();
          InfoElement<?> infoElement = FlexUtils.readInfoElement(infoElementId);
          TimeSeries timeSeries = timeSeriesCollection.getSeries(i);
          
          Pair<Object, Object> pair;
          // Each field case reads its value with a one-byte zero default. It adds the value to the
          // summed series and passes the flow's own value, not the running sum, to addPoint. For
          // example, two flows with 3 and 5 sessions at time t give a series value of 8 at t and
          // two addPoint calls, with 3 and 5.
          switch (dataType) {
            case AVC_NEW_CONNECTIONS:
              FFDefaultLongValue newConnections =
                  (FFDefaultLongValue) netFlowEntry.getFieldValue(infoElement, new FFDefaultLongValue(new byte[] { 0 }));
              if (newConnections != null) {
                addToSeries(timeSeries, time, newConnections.getObjectValue());
                pair = new ImmutablePair(time, newConnections.getObjectValue()); 
              } else {
                // When there is no value, adding 0 leaves the total unchanged but still creates a
                // series item at this time, so the timestamp appears in the chart.
                addToSeries(timeSeries, time, 0d);
                pair = new ImmutablePair(time, 0);
              }
              numSessionsDataset.addPoint(dataType.name(), pair);
              break;
            case AVC_RETRANS:
              FFDefaultLongValue avcRetrans =
                  (FFDefaultLongValue) netFlowEntry.getFieldValue(infoElement, new FFDefaultLongValue(new byte[] { 0 }));
              if (avcRetrans != null) {
                addToSeries(timeSeries, time, avcRetrans.getObjectValue());
                pair = new ImmutablePair(time, avcRetrans.getObjectValue());
              } else {
                addToSeries(timeSeries, time, 0d);
                pair = new ImmutablePair(time, 0);
              }
              numRetransDataset.addPoint(dataType.name(), pair);
              break;
            case AVC_TOTAL_VOLUME:
              FFDefaultLongValue avcMaceBytes =
                  (FFDefaultLongValue) netFlowEntry.getFieldValue(infoElement, new FFDefaultLongValue(new byte[] { 0 }));
              if (avcMaceBytes != null) {
                addToSeries(timeSeries, time, avcMaceBytes.getObjectValue());
                pair = new ImmutablePair(time, avcMaceBytes.getObjectValue());
              } else {
                addToSeries(timeSeries, time, 0d);
                pair = new ImmutablePair(time, 0);
              }
              totalVolumeDataset.addPoint(dataType.name(), pair);
              break;
            // This case and the network delay case only feed the series. They record no point in
            // any ChartDataSet, so toJson has nothing from them.
            case AVC_TOTAL_ART:
              FFDefaultLongValue avcArtBytes =
                  (FFDefaultLongValue) netFlowEntry.getFieldValue(infoElement, new FFDefaultLongValue(new byte[] { 0 }));
              if (avcArtBytes != null) {
                addToSeries(timeSeries, time, avcArtBytes.getObjectValue());
                pair = new ImmutablePair(time, avcArtBytes.getObjectValue());
              } else {
                addToSeries(timeSeries, time, 0d);
                pair = new ImmutablePair(time, 0);
              }
              break;
            case AVC_CLIENT_DELAY:
              FFDefaultLongValue avcClientDelay =
                  (FFDefaultLongValue) netFlowEntry.getFieldValue(infoElement, new FFDefaultLongValue(new byte[] { 0 }));
              if (avcClientDelay != null) {
                addToSeries(timeSeries, time, avcClientDelay.getObjectValue());
                pair = new ImmutablePair(time, avcClientDelay.getObjectValue());
              } else {
                addToSeries(timeSeries, time, 0d);
                pair = new ImmutablePair(time, 0);
              }
              clientDelayDataset.addPoint(dataType.name(), pair);
              break;
            case AVC_SERVER_DELAY:
              FFDefaultLongValue avcServerDelay =
                  (FFDefaultLongValue) netFlowEntry.getFieldValue(infoElement, new FFDefaultLongValue(new byte[] { 0 }));
              if (avcServerDelay != null) {
                addToSeries(timeSeries, time, avcServerDelay.getObjectValue());
                pair = new ImmutablePair(time, avcServerDelay.getObjectValue());
              } else {
                addToSeries(timeSeries, time, 0d);
                pair = new ImmutablePair(time, 0);
              }
              serverDelayDataset.addPoint(dataType.name(), pair);
              break;
            case AVC_NETWORK_DELAY:
              FFDefaultLongValue avcNetworkDelay =
                  (FFDefaultLongValue) netFlowEntry.getFieldValue(infoElement, new FFDefaultLongValue(new byte[] { 0 }));
              if (avcNetworkDelay != null) {
                addToSeries(timeSeries, time, avcNetworkDelay.getObjectValue());
                pair = new ImmutablePair(time, avcNetworkDelay.getObjectValue());
              } else {
                addToSeries(timeSeries, time, 0d);
                pair = new ImmutablePair(time, 0);
              }
              break;
            // The performance rate is computed by FFAvcPerfRate from the whole entry, not read
            // from one field. It is scaled by 1000 for both the series and the point, so a rate of
            // 0.95 is charted as 950.
            case AVC_PERFORMANCE_RATE:
              FFAvcPerfRate avcPerfRate = new FFAvcPerfRate(new byte[] { 0 });
              avcPerfRate.setFlexDataEntry(netFlowEntry);
              if (avcPerfRate != null) {
                addToSeries(timeSeries, time, (avcPerfRate.getObjectValue() * 1000.0));
                pair = new ImmutablePair(time, (avcPerfRate.getObjectValue() * 1000.0));
              } else {
                pair = new ImmutablePair(time, (avcPerfRate.getObjectValue() * 1000.0));
              }
              aprDataset.addPoint(dataType.name(), pair);
              break;
            // Callers may pass only the data types handled above; any other type throws.
            default:
              throw new IllegalArgumentException("Invalid data type: " + dataType);
          }
        }

      }
    }

    // Each summed value goes into the table dataset under the series description, which equals the
    // data type's display string. That string becomes the series key used for colors and legends.
    TimeTableXYDataset dataset = new TimeTableXYDataset();
    List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
    for (TimeSeries timeSeries : timeSeriesList) {
      for (index = 0; index < timeSeries.getItemCount(); index++) {
        TimeSeriesDataItem dataItem = (TimeSeriesDataItem) timeSeries.getItems().get(index);
        dataset.add(timeSeries.getTimePeriod(index), dataItem.getValue().doubleValue(), timeSeries.getDescription());
      }
    }
    return dataset;
  }
  
  /**
   * Adds value to whatever the series already holds at exactly this millisecond. For example, 3
   * already at t plus 5 gives 8 through addOrUpdate. Times one millisecond apart stay separate
   * items.
   */
  private void addToSeries(TimeSeries timeSeries, long time, Number value) {
    FixedMillisecond period = new FixedMillisecond(time);
    Number current = timeSeries.getValue(period);
    double total = value.doubleValue() + (current == null ? 0d : current.doubleValue());
    timeSeries.addOrUpdate(period, total);
  }

  /**
   * Serializes the recorded points with Gson. Only the six assignments below keep any output.
   */
  private void toJson() {
    Gson gson = new Gson();
    gson.toJson(aprDataset.getData());
    gson.toJson(clientDelayDataset.getData());
    gson.toJson(serverDelayDataset.getData()); 
    gson.toJson(numSessionsDataset.getData());
    gson.toJson(totalVolumeDataset.getData()); 
    gson.toJson(numRetransDataset.getData());
    
    // Each line takes the map stored under the metric's enum name, which is the key createDataset
    // used for addPoint, and serializes its "data" entry.
    aprJsonData = gson.toJson(((Map) aprDataset.getData().get("AVC_PERFORMANCE_RATE")).get("data"));
    clientDelayJsonData = gson.toJson(((Map) clientDelayDataset.getData().get("AVC_CLIENT_DELAY")).get("data"));
    serverDelayJsonData = gson.toJson(((Map) serverDelayDataset.getData().get("AVC_SERVER_DELAY")).get("data"));
    numSessionsJsonData = gson.toJson(((Map) numSessionsDataset.getData().get("AVC_NEW_CONNECTIONS")).get("data"));
    totalVolumeJsonData = gson.toJson(((Map) totalVolumeDataset.getData().get("AVC_TOTAL_VOLUME")).get("data"));
    numRetransJsonData = gson.toJson(((Map) numRetransDataset.getData().get("AVC_RETRANS")).get("data"));
  }
  
  /**
   * Offers tick sizes from 1 up to 10^18, in powers of ten, so NumberAxis chooses its automatic
   * step from these alone. A range of 0–4500 therefore gets a step such as 1000, never 500 or
   * 2000.
   */
  protected void setupRangeAxis(NumberAxis rangeAxis, final TotalDataSortBy dataType) {
    TickUnits standardUnits = new TickUnits();
    standardUnits.add(new CustomTickUnit(1d, dataType));
    standardUnits.add(new CustomTickUnit(10d, dataType));
    standardUnits.add(new CustomTickUnit(100d, dataType));
    standardUnits.add(new CustomTickUnit(1000d, dataType));
    standardUnits.add(new CustomTickUnit(10000d, dataType));
    standardUnits.add(new CustomTickUnit(100000d, dataType));
    standardUnits.add(new CustomTickUnit(1000000d, dataType));
    standardUnits.add(new CustomTickUnit(10000000d, dataType));
    standardUnits.add(new CustomTickUnit(100000000d, dataType));
    standardUnits.add(new CustomTickUnit(1000000000d, dataType));
    standardUnits.add(new CustomTickUnit(10000000000d, dataType));
    standardUnits.add(new CustomTickUnit(100000000000d, dataType));
    standardUnits.add(new CustomTickUnit(1000000000000d, dataType));
    standardUnits.add(new CustomTickUnit(10000000000000d, dataType));
    standardUnits.add(new CustomTickUnit(100000000000000d, dataType));
    standardUnits.add(new CustomTickUnit(1000000000000000d, dataType));
    standardUnits.add(new CustomTickUnit(10000000000000000d, dataType));
    standardUnits.add(new CustomTickUnit(100000000000000000d, dataType));
    standardUnits.add(new CustomTickUnit(1000000000000000000d, dataType));
    rangeAxis.setStandardTickUnits(standardUnits);
  }

  /**
   * Tick unit whose labels come from NetFlowChartPanelUtil for the given data type instead of
   * plain number formatting.
   */
  class CustomTickUnit extends NumberTickUnit {

    private final TotalDataSortBy dataType;

    public CustomTickUnit(double size, TotalDataSortBy dataType) {
      super(size);
      this.dataType = dataType;
    }

    @Override
    public String valueToString(double value) {
      // Called for each tick label, so every label on a range axis uses the same data-type
      // formatting.
      return NetFlowChartPanelUtil.getFormattedValueText(value, dataType);
    }
  }

  /**
   * Renders the chart into an RGB image of the given size. BufferedImage rejects a width or height
   * of zero or less. The graphics context is disposed once the chart has been drawn.
   */
  public BufferedImage draw(JFreeChart chart, int width, int height) {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = img.createGraphics();
    chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
    g2.dispose();
    return img;
  }

  /**
   * These getters return the strings from the last toJson call, or null before
   * handleTimeSeriesEvent has run.
   */
  public String getAprJsonData() {
    return aprJsonData;
  }

  public String getClientDelayJsonData() {
    return clientDelayJsonData;
  }

  public String getServerDelayJsonData() {
    return serverDelayJsonData;
  }

  public String getNumSessionsJsonData() {
    return numSessionsJsonData;
  }

  public String getTotalVolumeJsonData() {
    return totalVolumeJsonData;
  }

  /**
   * Returns the retransmission points serialized by toJson.
   */
  public String getGnumRetransJsonData() {
    return numRetransJsonData;
  }
}
