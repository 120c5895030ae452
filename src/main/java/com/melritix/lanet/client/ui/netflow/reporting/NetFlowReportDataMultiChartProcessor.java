/*
 * Builds JFreeChart charts from one NetFlow command result, one chart per integer dataset key, and
 * can paint any chart into an RGB image. The caller picks an entry point that matches the result's
 * runtime type. handleTimeSeriesChart makes a stacked area chart with a dashed totals line, or a
 * plain line chart, for each key. handleAggregationChart makes a top-N bar chart for each key.
 * Both entry points first rebuild the shared per-instance maps (colors, charted flow ids, per-key
 * datasets), and the chart builders then read those maps, so the maps must be filled before any
 * builder runs. Tick labels and tooltips are formatted for the metric in totalDataSortBy.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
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
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

/**
 * Each instance holds state for a single command result. Calling the handle method that does not
 * match that result's type fails at its cast with a ClassCastException.
 */
public class NetFlowReportDataMultiChartProcessor {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Caps how many flows per dataset key get a palette color, a series or a bar. Colors are taken
     * by rank position 0 to 9, so the palette from ColorUtils must hold at least ten colors.
     */
    private static final int TOP_N_DATA = 10;
    /**
     * Aggregation lists longer than this are cut to their first 1000 entries before any bar values
     * are computed.
     */
    private static final int TOTAL_DISPLAYED_ROWS = 1000; 

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    /**
     * Supplies the key makers, display fields, hidden-field checks and an optional custom y-axis
     * label.
     */
    private ReportDefinition reportDefinition;
    /**
     * Maps a flow id to its palette color and is rebuilt at the start of each handle method. If an
     * id appears under several dataset keys, it keeps the color from the last key visited.
     */
    private Map<UUID, Color> colorsMap;
    /**
     * Holds the computed bar values per dataset key. It is replaced as a whole at the end of
     * handleAggregationChart.
     */
    private Map<Integer, List<Number>> barChartValuesMap = new HashMap<Integer, List<Number>>();
    /**
     * Per dataset key, maps a flow id to that flow's time-series dataset. Only top-N flows whose
     * dataset was actually found are present, so lookups here can return null.
     */
    private Map<Integer, Map<UUID, FlexAggregatorDataset>> flexDatasetMap2 =
        new HashMap<Integer, Map<UUID,FlexAggregatorDataset>>();
    /**
     * Per dataset key, holds the totals entries from which createTotalDataset draws the dashed
     * totals line.
     */
    private Map<Integer, Map<Long, FlexDataEntry>> flexDatasetTotals =
        new HashMap<Integer, Map<Long, FlexDataEntry>>();
    /**
     * Per dataset key, lists the top-N flow ids in list order. Series and bar colors are assigned
     * by walking this order.
     */
    private Map<Integer, List<UUID>> chartedFlowsByDataset = new HashMap<Integer, List<UUID>>();
    private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr;
    private CommandResult commandResult;
    /**
     * This map is never cleared. A later handle call overwrites charts under the same keys and
     * leaves charts under other keys in place.
     */
    private Map<Integer, JFreeChart> charts = new HashMap<>();
    /**
     * This is the metric being charted. When it is null, handleAggregationChart builds no charts
     * at all, and getYAxisLabel needs a custom label to avoid dereferencing it.
     */
    private TotalDataSortBy totalDataSortBy;
    private NetFlowReportParameters reportParameters;
    private final boolean showLegend;
    private final IpAddressProperties ipAddressProperties;
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentManager;

    /**
     * Only stores its collaborators and creates the no-argument template configuration manager.
     * Nothing is computed until one of the handle methods runs.
     */
    public NetFlowReportDataMultiChartProcessor(HistoricalDeviceInfoService historicalDeviceInfoService,
                                                ReportDefinition reportDefinition,
                                                CommandResult commandResult,
                                                TotalDataSortBy totalDataSortBy,
                                                NetFlowReportParameters reportParameters, boolean showLegend,
                                                IpAddressProperties ipAddressProperties,
                                                CustomApplicationResolver customApplicationResolver,
                                                PortAssignmentsManager portAssignmentManager) {
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.reportDefinition = reportDefinition;
        this.commandResult = commandResult;
        this.totalDataSortBy = totalDataSortBy;
        this.reportParameters = reportParameters;
        this.showLegend = showLegend;
        this.ipAddressProperties = ipAddressProperties;
        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentManager = portAssignmentManager;
        flexFlowTemplateConfigMgr = new FlexFlowTemplateConfigurationManager();
    }

    /**
     * Returns the field itself, not a copy, so later handle calls change the map a caller already
     * holds.
     */
    public Map<Integer, JFreeChart> getCharts() {
        return charts;
    }

    /**
     * Runs in three passes over the result. The first picks up to ten flows per key and assigns
     * their colors. The second looks up each chosen flow's time-series dataset and stores the
     * totals. The third builds one chart per key in getDataSets. The passes must stay in this
     * order because the chart builders read the maps filled by the first two.
     */
    public void handleTimeSeriesChart() {
        Map<Integer, List<UUID>> idsByDataset = new HashMap<Integer, List<UUID>>();
        Map<Integer, List<FlexDataEntry>> topNEntriesByDataset = new HashMap<Integer, List<FlexDataEntry>>();
        colorsMap = new HashMap<UUID, Color>();
        List<Color> colors = ColorUtils.getColors();

        NFTimeSeriesGrabResult result = (NFTimeSeriesGrabResult) commandResult;
        Map<Integer, List<FlexDataEntry>> totalsNew = result.getTopNTotalData();
        // Takes the first ten entries of each key's summary list in list order. For example, with
        // 14 entries, entries 0 to 9 get palette colors 0 to 9 and the last four are not charted.
        for (Map.Entry<Integer, List<FlexDataEntry>> entry : totalsNew.entrySet()) {
            int index = 0;
            List<FlexDataEntry> netFlowEntries = entry.getValue();
            ArrayList<FlexDataEntry> topNEntryKeys = new ArrayList<FlexDataEntry>();
            ArrayList<UUID> topNIds = new ArrayList<UUID>();
            for (FlexDataEntry netFlowEntry : netFlowEntries) {
                if (index >= TOP_N_DATA) {
                    break;
                }
                UUID entryId = netFlowEntry.getId();
                // The color depends on position, so the flow ranked first under every key gets
                // palette color 0.
                colorsMap.put(entryId, colors.get(index));
                topNIds.add(entryId);
                topNEntryKeys.add(netFlowEntry);
                index++;
            }
            Integer datasetKey = entry.getKey();
            topNEntriesByDataset.put(datasetKey, new ArrayList<FlexDataEntry>(topNEntryKeys));
            idsByDataset.put(datasetKey, new ArrayList<UUID>(topNIds));
        }

        // The map is replaced wholesale, not merged, so ids from keys of an earlier call
        // disappear.
        chartedFlowsByDataset.clear();
        chartedFlowsByDataset.putAll(idsByDataset);

        flexDatasetMap2.clear();
        flexDatasetTotals.clear();
        Map<Integer, FlexAggregatorDatasets> flexDatasets = result.getDataSets();

        // Every key in getDataSets must also have a list in getTopNTotalData; otherwise the inner
        // loop iterates over a null list.
        for (Map.Entry<Integer, FlexAggregatorDatasets> aggregationDataSets : flexDatasets.entrySet()) {
            FlexAggregatorDatasets datasets = aggregationDataSets.getValue();
            Integer datasetKey = aggregationDataSets.getKey();
            Map<UUID, FlexAggregatorDataset> flexDatasetMap = new HashMap<UUID, FlexAggregatorDataset>();
            for (FlexDataEntry entry : topNEntriesByDataset.get(datasetKey)) {
                // When a flow's dataset cannot be found, a warning is logged and the flow is left
                // out of flexDatasetMap2. The chart can then have fewer series than
                // chartedFlowsByDataset has ids, which the color loops account for.
                FlexAggregatorDataset flexAggDataset = datasets.getDataset(entry);
                if (flexAggDataset != null) {
                    flexDatasetMap.put(entry.getId(), flexAggDataset);
                } else {
                    LOGGER.warn("Missing a FlexAggregatorDataset which should exist based on summary data");
                }
            }
            flexDatasetMap2.put(datasetKey, flexDatasetMap);
        }
        
        Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = result.getTotalDataSets();
        flexDatasetTotals.putAll(flexTotalDatasets);

        // Charts are built only after both maps above are filled, because createDataset,
        // createTotalDataset and the color loops all read them by key.
        for (Map.Entry<Integer, FlexAggregatorDatasets> aggregationDataSets : flexDatasets.entrySet()) {
            JFreeChart chart = null;
            Integer key = aggregationDataSets.getKey();
            // NetFlowChartPanelUtil decides whether this report and metric use the line chart; any
            // other case gets the stacked area chart.
            if (NetFlowChartPanelUtil.isLineChart(reportDefinition, totalDataSortBy)) {
                chart = createHollowJFreeChart(totalDataSortBy, key, result.getFlexFlowOptionsManager());
            }
            else {
                chart = createJFreeChart(totalDataSortBy, key, result.getFlexFlowOptionsManager());
            }
            charts.put(key, chart);
        }
    }

    /**
     * Picks up to ten flows per key and assigns their colors, works out a single device label,
     * cuts over-long lists to 1000 entries, then turns each list into bar values and a bar chart.
     * The shared maps are replaced at the end, even when no chart was built.
     */
    public void handleAggregationChart() {
        NFTopAggregationGrabResult result = (NFTopAggregationGrabResult) commandResult;
        // The outer map is copied, so the truncated lists put in below replace entries only in
        // this copy and not in the result's own map.
        Map<Integer, List<FlexDataEntry>> topNNetFlowEntries =
            new HashMap<Integer, List<FlexDataEntry>>(result.getTopNFlexDataEntries());

        topNNetFlowEntries.values();

        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr.
            getFlexFlowTemplateConfiguration("ALL");

        FlexFlowTemplateConfiguration dynamicConfig =
            new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");

        List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds();
        for (InfoElementId fieldType : displayInfoElementIds) {
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(fieldType);
            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }

        Map<Integer, List<UUID>> ids2 = new HashMap<Integer, List<UUID>>();
        colorsMap = new HashMap<UUID, Color>();
        List<Color> colors = ColorUtils.getColors();

        // Unlike the time-series pass, this loop does not stop at ten. It keeps counting and
        // simply stops adding ids, so each key still ends up with at most ten ids and colors.
        for (Map.Entry<Integer, List<FlexDataEntry>> topNDataset : topNNetFlowEntries.entrySet()) {
            List<UUID> ids = new ArrayList<UUID>();
            Integer key = topNDataset.getKey();
            int index = 0;
            for (FlexDataEntry entry : topNDataset.getValue()) {
                if (index < TOP_N_DATA) {
                    colorsMap.put(entry.getId(), colors.get(index));
                    ids.add(entry.getId());
                }
                index++;
            }
            ids2.put(key, ids);
        }

        FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        Collection<FlexFlowTemplateField> derivedFields =
            derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);
        for (FlexFlowTemplateField derivedField : derivedFields) {
            if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())) {
                dynamicConfig.addFlexFlowTemplateField(derivedField);
            }
        }

        Map<Integer, ArrayList<Number>> barChartNumbers2 = new HashMap<Integer, ArrayList<Number>>();
        String deviceName = null;

        // The device label becomes the bar chart's only category. It is empty when no serial was
        // queried, the device's system name when exactly one was queried, and "All Devices" when
        // more were queried.
        List<DeviceSerial> serials = result.getDeviceSerialsQueried();
        if (serials.size() == 0) {
            deviceName = "";
        }
        else if (serials.size() == 1) {          
            HistoricalDeviceInfo2 info = historicalDeviceInfoService.getHistoricalDeviceInfo(serials.get(0));
            if (info == null) {
                // When the queried serial has no history, the report parameters' device serial is
                // tried instead. If that also has none, the label falls back to an empty string.
                info = historicalDeviceInfoService.getHistoricalDeviceInfo(reportParameters.getDeviceSerial());
                deviceName = info == null ? "" : info.getDeviceSystemName();
            }
            else {           
                deviceName = info.getDeviceSystemName();
            }
        }
        else {            
            deviceName = "All Devices";
        }

        Map<Integer, List<FlexDataEntry>> truncatedTopNDatasets = new HashMap<Integer, List<FlexDataEntry>>();
        // Replacements are first collected here and applied after this scan. For example, a key
        // with 1500 entries is given a view of its first 1000.
        for (Map.Entry<Integer, List<FlexDataEntry>> topNDataset : topNNetFlowEntries.entrySet()) {
            if (topNDataset.getValue().size() > TOTAL_DISPLAYED_ROWS) {
                List<FlexDataEntry> truncatedEntries = topNDataset.getValue().subList(0, TOTAL_DISPLAYED_ROWS);
                truncatedTopNDatasets.put(topNDataset.getKey(), truncatedEntries);
            }
        }
        if (!truncatedTopNDatasets.isEmpty()) {
            for (Map.Entry<Integer, List<FlexDataEntry>> truncatedDataset : truncatedTopNDatasets.entrySet()) {
                topNNetFlowEntries.put(truncatedDataset.getKey(), truncatedDataset.getValue());
            }
        }

        for (Map.Entry<Integer, List<FlexDataEntry>> topNDataset : topNNetFlowEntries.entrySet()) {
            // With a null metric, no bar values or charts are produced for any key, yet the shared
            // maps below are still replaced by an empty value map and the id lists.
            if (totalDataSortBy != null) {
                ArrayList<Number> barChartNumbers = new ArrayList<Number>();
                NetFlowChartPanelUtil.processAggregationDatasets(totalDataSortBy, topNDataset.getValue(),
                                                                 barChartNumbers);
                barChartNumbers2.put(topNDataset.getKey(), barChartNumbers);
                List<UUID> ids = ids2.get(topNDataset.getKey());
                // Bar values and ids are paired by position, and createBarChart uses at most ten
                // of each.
                JFreeChart chart = createBarChart(deviceName, ids, barChartNumbers, false);
                charts.put(topNDataset.getKey(), chart);
            }
        }

        barChartValuesMap.clear();
        barChartValuesMap.putAll(barChartNumbers2);
        chartedFlowsByDataset.clear();
        chartedFlowsByDataset.putAll(ids2);
    }

    /**
     * Builds one series per charted flow for this key, labelled by formatting the flow's key-field
     * values through template fields. The fields come from the key maker at index key. When key is
     * past the end, the last key maker is used; for example, key 3 with two makers uses makers[1].
     * The array must therefore be non-empty and key must not be negative. The series are returned
     * as a TimeTableXYDataset because the stacked area chart needs a table dataset.
     */
    private TimeTableXYDataset createDataset(TotalDataSortBy dataType, Integer key,
                                             FlexFlowOptionsManager flexFlowOptionsManager) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        int index = 0;
        Set<InfoElementId> keyIds = new HashSet<InfoElementId>();
        FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();

        if (key <  flexKeyMakers.length) {
            keyIds.addAll(flexKeyMakers[key].getKeyTemplate().getInfoElementIds());
        }
        else {
            LOGGER.warn(String.format("Key index is out of range/bounds. Key: %d / Length: %d",
                    key, flexKeyMakers.length));
            keyIds.addAll(flexKeyMakers[flexKeyMakers.length-1].getKeyTemplate().getInfoElementIds());
        }
        // Any key field that has no template in the "ALL" configuration gets an undefined
        // placeholder. This ensures every key field has a template field when getDescription
        // formats the label.
        FlexFlowTemplateConfigurationManager m =
                new FlexFlowTemplateConfigurationManager(historicalDeviceInfoService, true);
        FlexFlowTemplateConfiguration allFFConfigurations =
            m.getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateConfiguration flexFlowTemplateConfiguration =
            new FlexFlowTemplateConfiguration("NETFLOW_LEGEND_SERIES_DATA");
        // A null options manager from the result is replaced by a default one, so getDescription
        // always receives one.
        FlexFlowOptionsManager optionsManager = flexFlowOptionsManager;
        if (optionsManager == null) {
            optionsManager = new FlexFlowOptionsManager();
        }
        FlexFlowTemplateFieldProcessing processing = new  FlexFlowTemplateFieldProcessing();
        for (InfoElementId keyId : keyIds) {
            FlexFlowTemplateField flexFlowTemplateField =  allFFConfigurations.getFlexFlowTemplateField(keyId);
            if (flexFlowTemplateField == null) {
                flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(keyId);
            }
            flexFlowTemplateConfiguration.addFlexFlowTemplateField(flexFlowTemplateField);
        }

        // Flows are walked in charted order, and a flow with no dataset is logged and skipped. The
        // series order therefore matches the order the color loops use when they skip the same
        // flows.
        for (UUID flowId: chartedFlowsByDataset.get(key)) {
            FlexAggregatorDataset flexAggregatorDataset = flexDatasetMap2.get(key).get(flowId);
            if (flexAggregatorDataset != null) {
                // The series key is the dataset's hash code. The readable legend text is the
                // description set just below.
                TimeSeries timeSeries = new TimeSeries(flexAggregatorDataset.hashCode());
                String description = NetFlowReportDataChartProcessor.getDescription(flexAggregatorDataset.getKey(),
                                                                                    keyIds,
                                                                                    flexFlowTemplateConfiguration,
                                                                                    optionsManager,
                                                                                    processing, ipAddressProperties,
                                                                                    customApplicationResolver,
                                                                                    portAssignmentManager);
                timeSeries.setDescription(description);

                Collection<FlexDataEntry> results = flexAggregatorDataset.getResults();
                NetFlowChartPanelUtil.processTimeSeriesDatasets(dataType, results, timeSeries);
                timeSeriesCollection.addSeries(timeSeries);
            }
            else {
                if (key == null || flowId == null) {
                    LOGGER.info("Unable to plot a series for the given dataset");
                }
                else {
                    LOGGER.info("Unable to plot a series for the particular dataset " +
                                key + " and flow id" + flowId);
                }
            }
        }
        TimeTableXYDataset dataset = new TimeTableXYDataset();
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        // Each item is copied into the table dataset under the series' description. The table is
        // keyed by period and series name, so flows that yield the same description end up sharing
        // one series.
        for (TimeSeries t : timeSeriesList) {
            for (index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                dataset.add(t.getTimePeriod(index), (dataItem.getValue()).doubleValue(), t.getDescription());
            }
        }

        return dataset;
    }

    /**
     * Delegates to setupTimeSeriesChart to build the stacked area form.
     */
    private JFreeChart createJFreeChart(TotalDataSortBy dataType, Integer key,
                                        FlexFlowOptionsManager flexFlowOptionsManager) {
        JFreeChart chart = setupTimeSeriesChart(dataType, key, flexFlowOptionsManager);
        return chart;
    }

    /**
     * Delegates to createHollowLineChart to build the line form.
     */
    private JFreeChart createHollowJFreeChart(TotalDataSortBy dataType, Integer key,
                                              FlexFlowOptionsManager flexFlowOptionsManager) {
        JFreeChart chart = createHollowLineChart(dataType, key, flexFlowOptionsManager);
        return chart;
    }

    /**
     * Builds a stacked area chart of this key's flow series, then overlays the totals as a second
     * dataset. It also sets a 12-hour date axis with no side margins, power-of-ten range ticks,
     * flow colors and metric-formatted tooltips.
     */
    private JFreeChart setupTimeSeriesChart(TotalDataSortBy dataType, Integer key,
                                            FlexFlowOptionsManager flexFlowOptionsManager) {
        TimeTableXYDataset dataset = createDataset(dataType, key, flexFlowOptionsManager);
        JFreeChart chart = ChartFactory.createStackedXYAreaChart("", "Date", getYAxisLabel(dataType),
                                                                 dataset, PlotOrientation.VERTICAL,
                                                                 showLegend, true, false);
        if (showLegend) {
            PdfUtils.styleFlowChartForCollation(chart);
        }
        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);

        ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);
        XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

        // The totals line is added only when at least one flow series exists. createTotalDataset
        // reads this key's totals, so a key with series must also have totals.
        if (plot.getSeriesCount() > 0) {
            plot.setDataset(1, createTotalDataset(dataType, key));
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
            plot.setRenderer(1, renderer);
            // FORWARD draws dataset 0 (the areas) first, so the dashed totals line is painted on
            // top of them.
            plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            renderer.setSeriesStroke(0, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                                                        1.0f, new float[] {10.0f, 6.0f}, 0.0f));
            renderer.setSeriesPaint(0, Color.BLACK);
            renderer.setSeriesVisible(0, true);
        }

        setupRangeAxis((NumberAxis) plot.getRangeAxis());
        plot.setDomainAxis(dateAxis);
        // Zero margins make the series start and end at the plot's edges, without empty space
        // beside the first and last periods.
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);

        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);

        // When there are no series, the date axis and gridlines are removed, leaving only the
        // no-data message.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);
        int seriesIndex = 0;
        // Series paints follow the order of chartedFlowsByDataset, skipping flows with no dataset,
        // since createDataset adds no series for them. A flow missing from colorsMap gets a null
        // paint, so the renderer's default is used.
        for (int i=0 ; i < chartedFlowsByDataset.get(key).size() ; i++) {
            UUID flowId = chartedFlowsByDataset.get(key).get(i);
            if (flexDatasetMap2.get(key).get(flowId) == null) {
                continue;
            }
            plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
            seriesIndex++;
        }

        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());
        return chart;
    }

    /**
     * Builds a plain time-series line chart with the same flow series and colors as the stacked
     * form, but with no totals line, a 24-hour date format and default tooltips.
     */
    protected JFreeChart createHollowLineChart(TotalDataSortBy dataType, Integer key,
                                               FlexFlowOptionsManager flexFlowOptionsManager) {
        XYDataset dataset = createDataset(dataType, key, flexFlowOptionsManager);
        JFreeChart chart = ChartFactory.createTimeSeriesChart("", "Time", getYAxisLabel(dataType), dataset, showLegend,
                                                              true, false);
        if (showLegend) {
            PdfUtils.styleFlowChartForCollation(chart);
        }

        ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        DateFormat chartFormatter = new SimpleDateFormat("MM/dd HH:mm");
        dateAxis.setDateFormatOverride(chartFormatter);
        XYPlot plot = chart.getXYPlot();
        plot.setDomainAxis(dateAxis);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);

        // Hides the gridlines when the dataset has no items. The series-count check below also
        // drops the date axis when there are no series.
        if (DatasetUtilities.isEmptyOrNull(dataset)) {
            plot.setRangeGridlinesVisible(false);
        }

        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));
        setupRangeAxis((NumberAxis) plot.getRangeAxis());

        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }
        int seriesIndex = 0;
        // This loop must skip flows exactly as createDataset does, or the colors shift onto the
        // wrong series.
        for (int i=0 ; i < chartedFlowsByDataset.get(key).size() ; i++) {
            UUID flowId = chartedFlowsByDataset.get(key).get(i);
            if (flexDatasetMap2.get(key).get(flowId) == null) {
                continue;
            }
            plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
            seriesIndex++;
        }
        return chart;
    }

    /**
     * Wraps this key's totals in a single table series named "Total". It requires
     * flexDatasetTotals to hold an entry for the key.
     */
    private TimeTableXYDataset createTotalDataset(TotalDataSortBy dataType, Integer key) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        TimeSeries timeSeries = new TimeSeries("Totals");
        NetFlowChartPanelUtil.processTimeSeriesTotalDatasets(dataType, flexDatasetTotals.get(key).entrySet(),
                                                             timeSeries);
        timeSeriesCollection.addSeries(timeSeries);

        TimeTableXYDataset dataset = new TimeTableXYDataset();
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        for (TimeSeries t : timeSeriesList) {

            for (int index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                dataset.add(t.getTimePeriod(index), (dataItem.getValue()).doubleValue(), "Total");

            }
        }

        return dataset;
    }

    /**
     * Each of up to ten values becomes its own series, keyed by flow id, inside the single
     * device-name category, so the bars stand side by side in their flow colors. For example,
     * three values give three series under one category. The flows list must be at least as long
     * as the number of values used.
     */
    protected JFreeChart createBarChart(String deviceName, List<UUID> flows, List<?> data, boolean showLegend) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        ArrayList<UUID> flowsInDataset = new ArrayList<UUID>();
        for (int index = 0; index < TOP_N_DATA && index < data.size(); index++) {
            Number n = (Number) data.get(index);
            UUID uuid = flows.get(index);
            dataset.addValue(n, uuid, deviceName);
            flowsInDataset.add(uuid);
        }

        // The title concatenates the metric's string form, and the chart's own legend is always
        // turned off here.
        JFreeChart chart = ChartFactory.createBarChart("Top " + TOP_N_DATA +
                                                       " Aggregation by " + totalDataSortBy,"",
                                                       getYAxisLabel(totalDataSortBy), dataset,
                                                       PlotOrientation.VERTICAL, false,
                                                       true, false);
        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.BLACK);

        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);

        setupRangeAxis((NumberAxis) plot.getRangeAxis());

        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setBarPainter(new StandardBarPainter());
        // Series are added in the same order as flowsInDataset, so index i is painted in the color
        // of the i-th flow.
        for (int i=0 ; i < flowsInDataset.size() ; i++) {
          renderer.setSeriesPaint(i, colorsMap.get(flowsInDataset.get(i)));
        }

        return chart;
    }

    /**
     * Limits automatic tick sizes to powers of ten from 1 to 1e18, so when the axis picks a tick
     * size itself, ticks fall on round magnitudes. CustomTickUnit then formats each label for the
     * current metric.
     */
    private void setupRangeAxis(NumberAxis rangeAxis) {
        TickUnits standardUnits = new TickUnits();
        standardUnits.add(new CustomTickUnit(1.0));
        standardUnits.add(new CustomTickUnit(10.0));
        standardUnits.add(new CustomTickUnit(100.0));
        standardUnits.add(new CustomTickUnit(1000.0));
        standardUnits.add(new CustomTickUnit(10000.0));
        standardUnits.add(new CustomTickUnit(100000.0));
        standardUnits.add(new CustomTickUnit(1000000.0));
        standardUnits.add(new CustomTickUnit(1e7));
        standardUnits.add(new CustomTickUnit(1e8));
        standardUnits.add(new CustomTickUnit(1e9));
        standardUnits.add(new CustomTickUnit(1e10));
        standardUnits.add(new CustomTickUnit(1e11));
        standardUnits.add(new CustomTickUnit(1e12));
        standardUnits.add(new CustomTickUnit(1e13));
        standardUnits.add(new CustomTickUnit(1e14));
        standardUnits.add(new CustomTickUnit(1e15));
        standardUnits.add(new CustomTickUnit(1e16));
        standardUnits.add(new CustomTickUnit(1e17));
        standardUnits.add(new CustomTickUnit(1e18));
        rangeAxis.setStandardTickUnits(standardUnits);
    }

    /**
     * A custom label from the report definition takes priority. Otherwise the metric's display
     * string is used, which requires sortBy to be non-null.
     */
    private String getYAxisLabel(TotalDataSortBy sortBy) {
        String customYAxisLabel = reportDefinition.getChartYAxisLabel();
        if (customYAxisLabel != null) {
            return customYAxisLabel;
        }

        return sortBy.getDisplayString();
    }

    /**
     * As an inner class, it reads the outer totalDataSortBy each time a label is drawn, so tick
     * labels follow the current metric.
     */
    class CustomTickUnit extends NumberTickUnit {

        public CustomTickUnit(double size) {
            super(size);
        }

        @Override
        public String valueToString(double value) {
            return NetFlowChartPanelUtil.getFormattedValueText(value, totalDataSortBy);
        }
    }

    /**
     * Shows only the point's y value, formatted for the current metric; the series and time are
     * not included.
     */
    protected class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {

        @Override
        public String generateToolTip(XYDataset dataset, int series, int item) {
            Number value = dataset.getY(series, item);
            return NetFlowChartPanelUtil.getFormattedValueText(value, totalDataSortBy);
        }
    }

     /**
      * Paints the whole chart into a new width by height RGB image with no alpha channel, then
      * disposes the graphics context. Width and height must be positive, or BufferedImage throws
      * an exception.
      */
     public BufferedImage draw(JFreeChart chart, int width, int height) {
        BufferedImage img =
            new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
        g2.dispose();
        return img;
    }
}
