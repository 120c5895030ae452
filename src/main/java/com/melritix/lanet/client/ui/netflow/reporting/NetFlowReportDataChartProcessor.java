/*
 * Builds JFreeChart charts from a netflow query result passed in as a CommandResult. It makes
 * either a time-series chart of the top flows or a bar chart of top aggregation values. A caller
 * constructs the processor, calls handleTimeSeriesChart or handleAggregationChart, reads getChart,
 * and can then render the chart with draw. Each handle method casts the result to its own result
 * type, so it must match what was queried. The handle methods refill shared fields (colorsMap,
 * chartedFlows, the dataset maps and the bar values), and the private chart builders read them, so
 * a builder only works after its handle method has filled that state. Axis ticks and tool tips
 * format numbers through NetFlowChartPanelUtil using the current totalDataSortBy.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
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
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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

public class NetFlowReportDataChartProcessor {
    /**
     * Cap on how many top entries handleTimeSeriesChart gives a color and charts as a series.
     */
    private static final int TOP_N_DATA = 10;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private ReportDefinition reportDefinition;
    /**
     * Maps each charted flow UUID to its palette color. Each handle method rebuilds it, giving
     * palette index i to the i-th charted entry, so series paint and bar paint can be looked up by
     * flow.
     */
    private Map<UUID, Color> colorsMap;
    /**
     * Values of the last aggregation chart, in the same order as the flows in chartedFlows.
     */
    private List<Number> barChartValues = new ArrayList<>();
    /**
     * Per-flow time series data, filled by handleTimeSeriesChart for charted entries only and read
     * by createDataset.
     */
    private Map<UUID, FlexAggregatorDataset> flexDatasetMap = new HashMap<>();
    /**
     * Totals merged from every aggregation group of the result; a later group's entry replaces an
     * earlier one with the same key. createTotalDataset draws them as the dashed totals line.
     */
    private Map<Long, FlexDataEntry> flexDatasetTotals = new HashMap<>();
    private List<FlexDataEntry> flexTopNEntries = new ArrayList<>();
    /**
     * Ordered UUIDs of the charted flows. Position i here is series index i in every chart, which
     * is how the paint loops match colors to series.
     */
    private List<UUID> chartedFlows = new ArrayList<>();
    private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr;
    /**
     * Cap on how many bars the aggregation chart shows and how many entries receive colors there.
     */
    private static final int TOTAL_DISPLAYED_ROWS = 10;
    private CommandResult commandResult;

    /**
     * Stays null until one of the handle methods has run.
     */
    protected JFreeChart currentChart = null;
    private TotalDataSortBy totalDataSortBy;
    private NetFlowReportParameters reportParameters;
    private final IpAddressProperties ipAddressProperties;
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentManager;

    /**
     * When true, the line chart shows a legend and is restyled through PdfUtils for collated
     * output.
     */
    private final boolean isCollate;

    public NetFlowReportDataChartProcessor(HistoricalDeviceInfoService historicalDeviceInfoService,
                                           ReportDefinition reportDefinition, CommandResult commandResult, TotalDataSortBy totalDataSortBy,
                                           NetFlowReportParameters reportParameters,
                                           IpAddressProperties ipAddressProperties,
                                           CustomApplicationResolver customApplicationResolver,
                                           PortAssignmentsManager portAssignmentManager) {
        // Delegates with collation turned off.
        this(historicalDeviceInfoService, reportDefinition, commandResult, totalDataSortBy, reportParameters,
                ipAddressProperties, customApplicationResolver, portAssignmentManager, false);
    }

    public NetFlowReportDataChartProcessor(HistoricalDeviceInfoService historicalDeviceInfoService,
                                           ReportDefinition reportDefinition, CommandResult commandResult, TotalDataSortBy totalDataSortBy,
                                           NetFlowReportParameters reportParameters,
                                           IpAddressProperties ipAddressProperties,
                                           CustomApplicationResolver customApplicationResolver,
                                           PortAssignmentsManager portAssignmentManager,
                                           boolean isCollate) {
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.reportDefinition = reportDefinition;
        this.commandResult = commandResult;
        this.totalDataSortBy = totalDataSortBy;
        this.reportParameters = reportParameters;
        this.ipAddressProperties = ipAddressProperties;
        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentManager = portAssignmentManager;
        // Built per instance and used to fetch the "ALL" field configuration that both handle
        // methods start from.
        flexFlowTemplateConfigMgr = new FlexFlowTemplateConfigurationManager();

        this.isCollate = isCollate;
    }

    public JFreeChart getChart() {
        return currentChart;
    }

    public void handleTimeSeriesChart() {

        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr
                .getFlexFlowTemplateConfiguration("ALL");

        //Compile a configuration for display information elements
        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");
        HashSet<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();
        List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds();
        for (InfoElementId infoElementId : displayInfoElementIds) {
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);

            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }

        List<FlexDataEntry> allEntries = new ArrayList<>();
        ArrayList<UUID> ids = new ArrayList<>();
        ArrayList<FlexDataEntry> chartedEntries = new ArrayList<>();
        int index = 0;
        colorsMap = new HashMap<>();
        List<Color> colors = ColorUtils.getColors();
        // Throws ClassCastException if this processor was built with a result of another type.
        NFTimeSeriesGrabResult result = (NFTimeSeriesGrabResult) commandResult;
        Map<Integer, List<FlexDataEntry>> totalsNew = result.getTopNTotalData();
        // Walks the groups in map iteration order. Every entry is kept, but only the first
        // TOP_N_DATA entries overall are charted. Example: groups of 6 and 6 chart entries 0..5,
        // then 6..9 of the second group; its last two are skipped, and allEntries (12) exceeds 10,
        // so the loop stops before any third group.
        for (Map.Entry<Integer, List<FlexDataEntry>> entry : totalsNew.entrySet()) {
            List<FlexDataEntry> netFlowEntries = entry.getValue();
            allEntries.addAll(netFlowEntries);
            flexTopNEntries.addAll(netFlowEntries);

            for (FlexDataEntry netFlowEntry : netFlowEntries) {

                infoElementIdsFromTemplate.addAll(netFlowEntry.getTemplate());
                // Uses continue rather than break so the template ids of the remaining entries in
                // this group are still collected.
                if (index >= TOP_N_DATA) {
                    continue;
                }
                // Requires the palette to hold at least TOP_N_DATA colors; otherwise List.get
                // throws IndexOutOfBoundsException.
                colorsMap.put(netFlowEntry.getId(), colors.get(index));
                ids.add(netFlowEntry.getId());
                chartedEntries.add(netFlowEntry);
                index++;
            }
            if (allEntries.size() > TOP_N_DATA) {
                break;
            }
        }

        //Compile a configuration for calculated values.
        FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);

        for (FlexFlowTemplateField derivedField : derivedFields) {
            if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())) {
                dynamicConfig.addFlexFlowTemplateField(derivedField);
            }
        }

        // Cleared so a repeated call does not keep datasets or totals from an earlier result.
        flexDatasetMap.clear();
        flexDatasetTotals.clear();

        Map<Integer, FlexAggregatorDatasets> flexDatasets = result.getDataSets();
        // Looks up each charted entry in every group; if several groups hold a dataset for the
        // same entry, the last group visited wins.
        for (Map.Entry<Integer, FlexAggregatorDatasets> aggregationDataSets : flexDatasets.entrySet()) {
            FlexAggregatorDatasets datasets = aggregationDataSets.getValue();
            for (FlexDataEntry entry : chartedEntries) {
                FlexAggregatorDataset flexAggDataset = datasets.getDataset(entry);
                if (flexAggDataset != null) {
                    flexDatasetMap.put(entry.getId(), flexAggDataset);
                }
            }
        }
        Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = result.getTotalDataSets();
        for (Map.Entry<Integer, Map<Long, FlexDataEntry>> entry : flexTotalDatasets.entrySet()) {
            flexDatasetTotals.putAll(entry.getValue());
        }

        // Replaced, not appended, so series order and color order match the ids gathered above.
        chartedFlows.clear();
        chartedFlows.addAll(ids);

        JFreeChart chart = null;
        // These three sort orders get an unstacked line chart. Every other order, null included,
        // gets the stacked area chart with a totals overlay.
        if (totalDataSortBy == TotalDataSortBy.JITTER_MEAN ||
                totalDataSortBy == TotalDataSortBy.JITTER_MAX ||
                totalDataSortBy == TotalDataSortBy.ROUND_TRIP_TIME) {
            chart = createHollowJFreeChart(totalDataSortBy, result.getFlexFlowOptionsManager());
        } else {
            chart = createJFreeChart(totalDataSortBy, result.getFlexFlowOptionsManager());
        }

        currentChart = chart;
    }

    public void handleAggregationChart() {

        // Throws ClassCastException if the result is not an aggregation result.
        NFTopAggregationGrabResult result = (NFTopAggregationGrabResult) commandResult;
        Map<Integer, List<FlexDataEntry>> topNNetFlowEntries = result.getTopNFlexDataEntries();
        Collection<List<FlexDataEntry>> netFlowEntriesLists = topNNetFlowEntries.values();

        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr
                .getFlexFlowTemplateConfiguration("ALL");

        //Compile a configuration for display information elements
        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");
        HashSet<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();
        List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds();
        for (InfoElementId fieldType : displayInfoElementIds) {
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(fieldType);

            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }

        // Create mapping between UUID and colours for displaying in chart
        ArrayList<UUID> ids = new ArrayList<>();
        int index = 0;
        colorsMap = new HashMap<>();
        List<Color> colors = ColorUtils.getColors();
        List<FlexDataEntry> entries = new ArrayList<>();

        // Only the first list in the map's value iteration is charted; any other lists are
        // ignored.
        if (!netFlowEntriesLists.isEmpty()) {
            entries.addAll(netFlowEntriesLists.iterator().next());
            for (FlexDataEntry entry : entries) {
                infoElementIdsFromTemplate.addAll(entry.getTemplate());
                // Every entry contributes template ids, but only the first TOTAL_DISPLAYED_ROWS
                // receive a color and an id, so ids never exceeds ten.
                if (index < TOTAL_DISPLAYED_ROWS) {
                    colorsMap.put(entry.getId(), colors.get(index));
                    ids.add(entry.getId());
                }
                index++;
            }
        }

        //Compile a configuration for calculated values.
        FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);

        for (FlexFlowTemplateField derivedField : derivedFields) {
            if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())) {
                dynamicConfig.addFlexFlowTemplateField(derivedField);
            }
        }

        ArrayList<Number> barChartNumbers = new ArrayList<>();
        List<DeviceSerial> serials = result.getDeviceSerialsQueried();

        String deviceName;
        // Picks the bar category label. With no serials it is empty; with one serial it is that
        // device's system name, falling back to the report parameters' device and then to empty if
        // neither is known; with two or more it is "All Devices".
        if (serials.size() == 0) {
            deviceName = "";
        } else if (serials.size() == 1) {
            HistoricalDeviceInfo2 info = historicalDeviceInfoService.getHistoricalDeviceInfo(serials.get(0));

            if (info == null) {
                info = historicalDeviceInfoService.getHistoricalDeviceInfo(reportParameters.getDeviceSerial());
                deviceName = info == null ? "" : info.getDeviceSystemName();
            } else {
                deviceName = info.getDeviceSystemName();
            }

        } else {
            deviceName = "All Devices";
        }

        // Get the first 10 entries only for the display.
        if (entries.size() > TOTAL_DISPLAYED_ROWS) {
            // subList returns a view of the first ten entries, which keeps the values aligned with
            // the ten ids collected above.
            entries = entries.subList(0, TOTAL_DISPLAYED_ROWS);
        }

        // With no sort order no values are produced, so the bar chart gets an empty dataset and
        // shows its no-data message.
        if (totalDataSortBy != null) {
            NetFlowChartPanelUtil.processAggregationDatasets(totalDataSortBy, entries, barChartNumbers);
        }

        // Copied into the fields so later readers see the values and flows of this chart only.
        barChartValues.clear();
        barChartValues.addAll(barChartNumbers);
        chartedFlows.clear();
        chartedFlows.addAll(ids);

        // ids and barChartNumbers come from the same first ten entries, so index i of each refers
        // to the same flow.
        JFreeChart chart = createBarChart(deviceName, ids, barChartNumbers);
        currentChart = chart;
    }

    /*
     * Creates a time series dataset with one series per charted flow, described by its key fields.
     */
    private TimeTableXYDataset createDataset(final TotalDataSortBy dataType, final FlexFlowOptionsManager flexFlowOptionsManager) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        int index = 0;
        // Union of the key fields of all key makers. It is a HashSet, so the parts of each series
        // description follow set iteration order, not key maker order.
        Set<InfoElementId> keyIds = new HashSet<>();
        FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();
        for (FlexKeyMaker keymaker : flexKeyMakers) {
            Template keyTemplate = keymaker.getKeyTemplate();
            keyIds.addAll(keyTemplate.getInfoElementIds());
        }

        FlexFlowTemplateConfigurationManager configManager = new FlexFlowTemplateConfigurationManager();
        FlexFlowTemplateConfiguration allFFConfigurations = configManager
                .getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = new FlexFlowTemplateConfiguration(
                "NETFLOW_LEGEND_SERIES_DATA");
        // Falls back to a fresh options manager when the result supplies none, so value rendering
        // always has one.
        FlexFlowOptionsManager optionsManager =
                flexFlowOptionsManager == null ? new FlexFlowOptionsManager() : flexFlowOptionsManager;
        FlexFlowTemplateFieldProcessing processing = new FlexFlowTemplateFieldProcessing();

        // Key fields unknown to the "ALL" configuration get a placeholder field, so getDescription
        // finds a field for every key id.
        for (InfoElementId keyId : keyIds) {
            FlexFlowTemplateField flexFlowTemplateField = allFFConfigurations.getFlexFlowTemplateField(keyId);
            if (flexFlowTemplateField == null) {
                flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(keyId);
            }
            flexFlowTemplateConfiguration.addFlexFlowTemplateField(flexFlowTemplateField);
        }

        // Assumes handleTimeSeriesChart stored a dataset for each charted flow; the lookup result
        // is used directly.
        for (UUID flowId : chartedFlows) {
            FlexAggregatorDataset flexAggregatorDataset = flexDatasetMap.get(flowId);
            // The series key is only the dataset's hash; the readable label is carried in the
            // description, which becomes the series name below.
            TimeSeries timeSeries = new TimeSeries(flexAggregatorDataset.hashCode());

            String description = getDescription(flexAggregatorDataset.getKey(), keyIds,
                    flexFlowTemplateConfiguration, optionsManager, processing, ipAddressProperties,
                    customApplicationResolver, portAssignmentManager);
            timeSeries.setDescription(description);

            Collection<FlexDataEntry> results = flexAggregatorDataset.getResults();
            NetFlowChartPanelUtil.processTimeSeriesDatasets(dataType, results, timeSeries);

            timeSeriesCollection.addSeries(timeSeries);
        }

        // Repacked into a TimeTableXYDataset because the stacked area chart needs a table dataset.
        // Rows are keyed by description, so two flows whose key fields render to the same text
        // merge into one series, with later values replacing earlier ones at the same period.
        TimeTableXYDataset dataset = new TimeTableXYDataset();
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        for (TimeSeries series : timeSeriesList) {
            for (index = 0; index < series.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) series.getItems().get(index);
                dataset.add(series.getTimePeriod(index), dataItem.getValue().doubleValue(), series.getDescription());
            }
        }
        return dataset;
    }

    static String getDescription(FlexDataEntry flexDataEntry, Set<InfoElementId> keyIds,
                                 FlexFlowTemplateConfiguration flexFlowTemplateConfiguration,
                                 FlexFlowOptionsManager flexFlowOptionsManager,
                                 FlexFlowTemplateFieldProcessing process,
                                 IpAddressProperties ipAddressProperties,
                                 CustomApplicationResolver customApplicationResolver,
                                 PortAssignmentsManager portAssignmentManager) {
        String descriptionString = "";
        // Each entry is converted once to the NetFlowEntry form that NFEntryUtil renders from.
        NetFlowEntry netFlowEntry = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(flexDataEntry);
        for (Iterator<InfoElementId> iterator = keyIds.iterator(); iterator.hasNext(); ) {
            InfoElementId next = iterator.next();
            FlexFlowTemplateField categoryTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(next);
            String description = NFEntryUtil.getStringValueAt(categoryTemplateField, netFlowEntry,
                    flexFlowOptionsManager, process, flexFlowTemplateConfiguration,
                    ipAddressProperties, customApplicationResolver, portAssignmentManager);
            descriptionString += description;
            if (iterator.hasNext() && !description.isEmpty()) {
                descriptionString += ", ";
            }
        }
        return descriptionString;
    }

    /**
     * Stacked area path used for additive sort orders; see setupTimeSeriesChart.
     */
    private JFreeChart createJFreeChart(TotalDataSortBy dataType, FlexFlowOptionsManager flexFlowOptionsManager) {
        return setupTimeSeriesChart(dataType, flexFlowOptionsManager);
    }

    /**
     * Plain line path used for jitter and round-trip sort orders; see createHollowLineChart.
     */
    private JFreeChart createHollowJFreeChart(TotalDataSortBy dataType, FlexFlowOptionsManager flexFlowOptionsManager) {
        return createHollowLineChart(dataType, flexFlowOptionsManager);
    }

    /**
     * Draws the charted flows as stacked areas and overlays their totals as a dashed black line on
     * a second dataset.
     */
    private JFreeChart setupTimeSeriesChart(TotalDataSortBy dataType, FlexFlowOptionsManager flexFlowOptionsManager) {

        TimeTableXYDataset dataset = createDataset(dataType, flexFlowOptionsManager);

        // No legend, tool tips on, no URLs; the title is empty.
        JFreeChart chart = ChartFactory.createStackedXYAreaChart("", "Date", getYAxisLabel(dataType),
                dataset, PlotOrientation.VERTICAL, false, true, false);

        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);

        ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);

        XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

        // The totals overlay is added only when flows exist. FORWARD order draws dataset 0 first,
        // so the totals line sits on top of the stacked areas.
        if (plot.getSeriesCount() > 0) {
            plot.setDataset(1, createTotalDataset(dataType));

            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
            plot.setRenderer(1, renderer);
            plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            // Dashed black line for the totals
            renderer.setSeriesStroke(0, new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{10, 6}, 0));
            renderer.setSeriesPaint(0, Color.BLACK);
            renderer.setSeriesVisible(0, true);
        }

        setupRangeAxis((NumberAxis) plot.getRangeAxis());
        plot.setDomainAxis(dateAxis);
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);

        // With no series, the date axis and gridlines are removed so only the no-data message
        // shows.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);

        // plot.getRenderer() is the renderer of dataset 0, so this colors the flow areas, not the
        // totals line. Series i takes the color of chartedFlows[i], which holds because the
        // dataset adds series in chartedFlows order.
        int seriesIndex = 0;
        for (int i = 0; i < chartedFlows.size(); i++) {
            UUID flowId = chartedFlows.get(i);
            plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
            seriesIndex++;
        }

        // Tool tips show only the y value, formatted for the current sort order.
        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());

        return chart;
    }

    /**
     * Used for the jitter and round-trip orders. It draws each flow as its own unstacked line,
     * with no totals overlay.
     */
    protected JFreeChart createHollowLineChart(TotalDataSortBy dataType, FlexFlowOptionsManager flexFlowOptionsManager) {
        XYDataset dataset = createDataset(dataType, flexFlowOptionsManager);

        // isCollate doubles as the legend flag, so a legend appears only in collated output.
        JFreeChart chart = ChartFactory.createTimeSeriesChart("", "Time",
                getYAxisLabel(dataType), dataset, isCollate, true, false);
        if (isCollate) {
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
        // An empty or null dataset hides the gridlines so the no-data message stands alone.
        if (DatasetUtilities.isEmptyOrNull(dataset)) {
            plot.setRangeGridlinesVisible(false);
        }
        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(new Font("Verdana", 0, 13));

        setupRangeAxis((NumberAxis) plot.getRangeAxis());

        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        // Same color matching as the stacked chart: series i takes chartedFlows[i]'s color.
        int seriesIndex = 0;
        for (int i = 0; i < chartedFlows.size(); i++) {
            UUID flowId = chartedFlows.get(i);
            plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
            seriesIndex++;
        }

        return chart;
    }

    /*
     * Creates a dataset with a single series holding the totals over time.
     */
    private TimeTableXYDataset createTotalDataset(TotalDataSortBy dataType) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        TimeSeries timeSeries = new TimeSeries("Totals");
        // The totals series is filled from every entry merged into flexDatasetTotals by
        // handleTimeSeriesChart.
        NetFlowChartPanelUtil.processTimeSeriesTotalDatasets(dataType, flexDatasetTotals.entrySet(), timeSeries);
        timeSeries.setDescription("Total");
        timeSeriesCollection.addSeries(timeSeries);

        TimeTableXYDataset dataset = new TimeTableXYDataset();
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        for (TimeSeries series : timeSeriesList) {
            // Stored under the single row key "Total", which becomes series 0 of the overlay
            // dataset and takes the dashed stroke.
            for (int index = 0; index < series.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) series.getItems().get(index);
                dataset.add(series.getTimePeriod(index), dataItem.getValue().doubleValue(), series.getDescription());
            }
        }
        return dataset;
    }

    /*
     * Creates a bar chart for one device, with one series per flow.
     */
    protected JFreeChart createBarChart(String deviceName, List<UUID> flows, List<?> data) {

        // Each flow becomes its own series within one category named after the device, so bars
        // stand side by side and can be colored per flow.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Check for if list of data points are less than 10.
        ArrayList<UUID> flowsInDataset = new ArrayList<>();
        // Stops at the smaller of ten and the data size. flows must hold at least as many ids as
        // the values read, since index i of each is paired.
        for (int index = 0; index < TOTAL_DISPLAYED_ROWS && index < data.size(); index++) {
            Number number = (Number) data.get(index);
            UUID uuid = flows.get(index);
            dataset.addValue(number, uuid, deviceName);
            flowsInDataset.add(uuid);
        }

        // Example title: "Top 10 Aggregation by " followed by the sort order's string form, which
        // is "null" when no sort order is set.
        JFreeChart chart = ChartFactory.createBarChart("Top " + TOTAL_DISPLAYED_ROWS +
                        " Aggregation by " + totalDataSortBy, "", getYAxisLabel(totalDataSortBy),
                dataset, PlotOrientation.VERTICAL, false, true, false);
        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);

        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.BLACK);
        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);

        setupRangeAxis((NumberAxis) plot.getRangeAxis());

        // The factory's default renderer is a BarRenderer; shadows, outlines and gradients are
        // turned off for flat bars.
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setBarPainter(new StandardBarPainter());
        // Only flows that actually entered the dataset are painted, so series indexes line up with
        // the loop above.
        for (int i = 0; i < flowsInDataset.size(); i++) {
            renderer.setSeriesPaint(i, colorsMap.get(flowsInDataset.get(i)));
        }

        return chart;
    }

    /**
     * Offers only powers of ten from 1 up to 10^18, so the axis picks the smallest one that keeps
     * ticks readable. Labels go through CustomTickUnit; since there are no fractional units, a
     * small range still steps by 1.
     */
    private void setupRangeAxis(NumberAxis rangeAxis) {
        TickUnits standardUnits = new TickUnits();
        standardUnits.add(new CustomTickUnit(1));
        standardUnits.add(new CustomTickUnit(10));
        standardUnits.add(new CustomTickUnit(100));
        standardUnits.add(new CustomTickUnit(1000));
        standardUnits.add(new CustomTickUnit(10000));
        standardUnits.add(new CustomTickUnit(100000));
        standardUnits.add(new CustomTickUnit(1000000));
        standardUnits.add(new CustomTickUnit(10000000));
        standardUnits.add(new CustomTickUnit(100000000));
        standardUnits.add(new CustomTickUnit(1000000000));
        standardUnits.add(new CustomTickUnit(10000000000L));
        standardUnits.add(new CustomTickUnit(100000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000L));
        standardUnits.add(new CustomTickUnit(10000000000000L));
        standardUnits.add(new CustomTickUnit(100000000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000000L));
        standardUnits.add(new CustomTickUnit(10000000000000000L));
        standardUnits.add(new CustomTickUnit(100000000000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000000000L));
        rangeAxis.setStandardTickUnits(standardUnits);
    }

    /**
     * A label set on the report definition always wins. Otherwise the sort order's display string
     * is used, or an empty label when there is no sort order.
     */
    private String getYAxisLabel(TotalDataSortBy sortBy) {
        String customYAxisLabel = reportDefinition.getChartYAxisLabel();
        if (customYAxisLabel != null) {
            return customYAxisLabel;
        }

        return sortBy == null ? "" : sortBy.getDisplayString();
    }

    /**
     * An inner class, so each label reads the processor's current totalDataSortBy at format time.
     */
    class CustomTickUnit extends NumberTickUnit {

        public CustomTickUnit(double size) {
            super(size);
        }

        @Override
        public String valueToString(double value) {
            // Example: a tick at 1000 is rendered in whatever unit style the sort order calls for,
            // rather than as a plain number.
            return NetFlowChartPanelUtil.getFormattedValueText(value, totalDataSortBy);
        }
    }

    /**
     * Shared by all series of the stacked chart's first renderer; the series and item only select
     * the y value.
     */
    protected class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {

        @Override
        public String generateToolTip(XYDataset dataset, int series, int item) {
            Number value = dataset.getY(series, item);
            return NetFlowChartPanelUtil.getFormattedValueText(value, totalDataSortBy);
        }
    }

    /**
     * Renders off-screen to an opaque RGB image of the given size, and disposes the graphics
     * context once the chart has been drawn.
     */
    public BufferedImage draw(JFreeChart chart, int width, int height) {
        BufferedImage img = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
        g2.dispose();
        return img;
    }
}
