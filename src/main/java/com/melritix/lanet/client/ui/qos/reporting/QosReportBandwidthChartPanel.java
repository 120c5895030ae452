package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellRendererManager;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.QosChartDataControllerImpl;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.Destination;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.InterfaceTableCellRenderer;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.QosDestinationTableModel;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.QosDestinationTotalsTableModel;
import com.melritix.lanet.client.ui.netflow.device.ExportToCSVAction;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.server.core.tech.qos.reporting.QosSiteBwChartUtils;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

/** A display panel which charts the site bandwidths for a given site. */
public abstract class QosReportBandwidthChartPanel extends QosReportChartPanel implements DataListener<QosChartDataEvent> {

    protected final SdfConfigManager configManager;

    protected final ClientPreferences preferences;

    protected final TimeService timeService;

    protected QosChartDataControllerImpl qosChartDataController;

    protected String selectedDestination;

    protected boolean isWanSelected = false;
    private static final Logger LOGGER = LogManager.getLogger();

    protected final Map<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> datasetMap;

    protected final Map<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> outboundDatasetMap;
    protected final Map<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> inboundDatasetMap;

    private static final int SCALE_FACTOR = Integer.MAX_VALUE;

    // Used for the table cell Value Formatting
    protected static final NumberDisplayFormatter FORMATTER = new NumberDisplayFormatter();

    // A map of the retrieved QOSChart DTO's
    protected final Map<QosChartType, QosChartDto> qosChartDtos = new HashMap<>();

    // A Map of the legend destination labels and the legend color
    protected final Map<String, Color> legendColorsMap = new HashMap<>();

    // List of Destinations shown as the legend in the chart panels
    protected final List<Destination> destinationInterfaces = new ArrayList<>();

    // Keeps track of the historic interval for each device
    protected final Map<DeviceSerial, Long> intervalsMap = new HashMap<>();

    // The startTime for the chart
    protected long startTime;

    // The minimum interval for the data streams in the chart
    protected long minimumInterval;

    // Max Y value for the chart
    protected double maxY = Double.MIN_VALUE;

    // Our internal timeSeriesList
    protected List<TimeSeries> timeSeriesList;

    // The dataset and timeSeriesCollection used in charting
    protected TimeTableXYDataset dataset;
    protected TimeSeriesCollection timeSeriesCollection;

    // Names of the series hidden from the chart
    protected final Set<String> seriesFilter = new HashSet<>();

    private static final long MINUTES_IN_MILLIS = 60000L;

    // The Destination Legend Table Model
    private QosDestinationTableModel tableModel;

    // The reportParams used to create the Charts
    private QosReportParams reportParams;

    private final UserDefinedEntityProperties userDefinedProperties;

    protected final CapacityService capacityService;

    private final boolean showLegend;

    /**
     * Constructor
     *
     * @param services The {@link ClientServices} accessors
     * @param chartType The QOS report type for this panel.
     * @param chartTitle The Title to show for this chart
     * @param xAxisLabel The x-axis label
     * @param yAxisLabel The y-axis label
     * @param showLegend Whether the real-time legend should be displayed below the chart.
     */
    public QosReportBandwidthChartPanel(ClientServices services, QosChartType chartType, String chartTitle,
            String xAxisLabel, String yAxisLabel, String selectedDestination, boolean showLegend) {
        // Delegates to the full constructor with the totals table shown.
        this(services, chartType, chartTitle, xAxisLabel, yAxisLabel, selectedDestination, true, showLegend);
    }

    /**
     * Constructor
     *
     * @param services The {@link ClientServices} accessors
     * @param chartType The QOS report type for this panel.
     * @param chartTitle The Title to show for this chart
     * @param xAxisLabel The x-axis label
     * @param yAxisLabel The y-axis label
     */
    public QosReportBandwidthChartPanel(ClientServices services, QosChartType chartType, String chartTitle,
            String xAxisLabel, String yAxisLabel, String selectedDestination, boolean showTotalsTable, boolean showLegend) {

        super(services, chartType, chartTitle, xAxisLabel, yAxisLabel, showTotalsTable);

        configManager = this.services.getSdfConfigManager();
        timeService = this.services.getTimeService();
        userDefinedProperties = this.services.getUserDefinedEntityProperties();
        capacityService = this.services.getCapacityService();

        qosChartDataController = this.services.getQosChartDataController();

        this.selectedDestination = selectedDestination;

        preferences = this.services.getClientPreferences();
        datasetMap = new HashMap<>();
        outboundDatasetMap = new HashMap<>();
        inboundDatasetMap = new HashMap<>();

        // The legend model shares the destinationInterfaces list, so rows added to that list show
        // up in the table.
        tableModel = new QosDestinationTableModel(configManager, preferences, destinationInterfaces, false);

        table.setModel(tableModel);
        table.setRowSorter(new TableRowSorter<>(table.getModel()));
        this.showLegend = showLegend;
    }

    public QosReportBandwidthChartPanel(UserDefinedEntityProperties userDefinedProperties, CapacityService capacityService, SdfConfigManager configManager, ClientPreferences preferences, TimeService timeService, QosChartType chartType,
            String chartTitle, String xAxisLabel, String yAxisLabel, String selectedDestination, boolean showTotalsTable ,boolean showLegend) {
        super(timeService, chartType, chartTitle, xAxisLabel, yAxisLabel, showTotalsTable);
        this.userDefinedProperties = userDefinedProperties;
        this.capacityService = capacityService;
        this.configManager = configManager;
        this.timeService = timeService;
        this.selectedDestination = selectedDestination;
        this.preferences = preferences;
        datasetMap = new HashMap<>();
        outboundDatasetMap = new HashMap<>();
        inboundDatasetMap = new HashMap<>();

        tableModel = new QosDestinationTableModel(this.configManager, this.preferences, destinationInterfaces, false);

        table.setModel(tableModel);
        table.setRowSorter(new TableRowSorter<>(table.getModel()));
        this.showLegend = showLegend;
    }

    public void updateReportParams(QosReportParams params) {
        reportParams = params;
    }

    /** @return the Destination (Interface) Table Model. */
    public QosDestinationTableModel getTableModel() {
        return tableModel;
    }

    /** A convenience method for adding data streams to the chart. */
    public abstract void addDataStreams();

    /** A convenience method for removing data streams from the chart. */
    public abstract void removeDataStreams();

    /** Creates the charts tables and popup menus. */
    protected void createTable() {
        // A plain DefaultTableModel is swapped for the destination model. Otherwise the existing
        // model is refreshed in place, which reads reportParams, so updateReportParams must have
        // been called first.
        if (table.getModel() instanceof DefaultTableModel) {
            table.setModel(new QosDestinationTableModel(configManager, preferences, destinationInterfaces, false));
        } else {
            ((QosDestinationTableModel)table.getModel()).setDestinationInterfaces(destinationInterfaces);
            ((QosDestinationTableModel)table.getModel()).setDirection(reportParams.getDirection().getDisplayName());
        }

        if (showTotalsTable) {
            totalsTable.setModel(new QosDestinationTotalsTableModel(calculateTotalBandwidths()));

            // Columns 5, 6 and 7 of the totals table hold bandwidth numbers and use the same
            // divide-by-1000 formatting as the legend.
            TableColumn tableColumn = totalsTable.getColumnModel().getColumn(5);
            tableColumn.setCellRenderer(new CustomTableCellRenderer());
            tableColumn = totalsTable.getColumnModel().getColumn(6);
            tableColumn.setCellRenderer(new CustomTableCellRenderer());
            tableColumn = totalsTable.getColumnModel().getColumn(7);
            tableColumn.setCellRenderer(new CustomTableCellRenderer());
        } else {
            table.getColumnModel().getColumn(0).setMaxWidth(15);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        }

        table.getColumnModel().getColumn(getColumnIndex(QosDestinationTableModel.ColumnNames.INTERFACE_LABEL.getDisplayName()))
                .setCellRenderer(new InterfaceTableCellRenderer(legendColorsMap));

        if (showTotalsTable) {
            table.getColumnModel().getColumn(getColumnIndex(QosDestinationTableModel.ColumnNames.CURRENT_BW.getDisplayName()))
                    .setCellRenderer(new CustomTableCellRenderer());
        }
        table.getColumnModel().getColumn(getColumnIndex(QosDestinationTableModel.ColumnNames.AVERAGE_BW.getDisplayName()))
                .setCellRenderer(new CustomTableCellRenderer());
        table.getColumnModel().getColumn(getColumnIndex(QosDestinationTableModel.ColumnNames.PEAK_BW.getDisplayName()))
                .setCellRenderer(new CustomTableCellRenderer());

        table.getColumnModel().getColumn(getColumnIndex(QosDestinationTableModel.ColumnNames.INTERFACE_NAME.getDisplayName()))
                .setPreferredWidth(150);
        table.getColumnModel().getColumn(getColumnIndex(QosDestinationTableModel.ColumnNames.INTERFACE_LABEL.getDisplayName()))
                .setPreferredWidth(150);
        table.getColumnModel().getColumn(getColumnIndex(QosDestinationTableModel.ColumnNames.DEVICE.getDisplayName()))
                .setPreferredWidth(150);

        if (!showTotalsTable)
            try {
                // If the column is absent, getColumnIndex returns -1 and getColumn throws. That
                // exception is swallowed, so a repeated call with the column already removed is
                // harmless.
                TableColumn col = table.getColumnModel().getColumn(getColumnIndex(QosDestinationTableModel.ColumnNames.CURRENT_BW.getDisplayName()));
                table.getColumnModel().removeColumn(col);
            } catch (Exception ignore) {
            }

        // Render the checkbox column
        TableColumn col = table.getColumnModel().getColumn(getColumnIndex(""));
        col.setMaxWidth(35);

        JCheckBox checkBox = new JCheckBox();
        CheckBoxCellEditor editor = new CheckBoxCellEditor(checkBox);
        checkBox.addActionListener(editor);

        col.setCellEditor(editor);
        col.setCellRenderer(new CustomCheckBoxCellRenderer());

        table.getTableHeader().setReorderingAllowed(false);

        if (showTotalsTable) {
            // The max width of the checkbox column is applied while auto-resize is off, and only
            // then is last-column resizing switched on.
            totalsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            totalsTable.getColumnModel().getColumn(getColumnIndex("")).setMaxWidth(35);
            totalsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        }

        // Create the popup menu for the chart panel
        if (services != null) {
            JPopupMenu popup = new JPopupMenu();

            JMenuItem item2 = new JMenuItem("Export Legend Data");
            ExportToCSVAction action2 = new ExportToCSVAction(services.getClientPreferences(),
                    (ExportableCsvTableModel)(table.getModel()), "Export Destination Data");
            item2.addActionListener(action2);

            popup.add(createResetZoomMenuItem());
            popup.add(ChartUtils.createSaveChartMenuItem(services, this, chart.getChart()));
            popup.add(item2);
            popup.add(createHelpMenuItem());
            chartPanel.setPopupMenu(popup);
        }
    }

    protected String getSeriesName(int row) {
        // The name is "Device - Interface" when the device cell is non-empty, otherwise just the
        // interface. The device cell must hold a String. row is a view index, matching what the
        // editor records.
        String seriesName = table.getValueAt(row, this.getColumnIndex("Interface")).toString();
        // Add device if specified
        int col = this.getColumnIndex("Device");
        String value = (String)table.getValueAt(row, col);

        if (!value.isEmpty()) {
            seriesName = table.getValueAt(row, col) + " - " + seriesName;
        }

        return seriesName;
    }

    /**
     * Sums current and average bandwidth as floats. An empty destination list gives (0, 0).
     */
    private ImmutablePair<Float, Float> calculateTotalBandwidths() {
        float current = 0.0f;
        float average = 0.0f;
        for (Destination d : destinationInterfaces) {
            current += d.getCurrentBandwidth().floatValue();
            average += d.getBandwidthAve().floatValue();
        }
        return new ImmutablePair<>(current, average);
    }

    /** Sets the minimum interval from the tracked device intervals. */
    public void setTimes() {
        // With no tracked intervals, this sets Long.MAX_VALUE.
        minimumInterval = getMinimumInterval();
    }

    /**
     * Returns the first view column whose header equals columnName, or -1 when none matches. The
     * checkbox column is found by its empty header "".
     */
    protected int getColumnIndex(String columnName) {
        int index = -1;
        for (int j = 0; j < table.getColumnCount(); j++) {
            if (table.getColumnModel().getColumn(j).getHeaderValue().equals(columnName)) {
                index = j;
                break;
            }
        }
        return index;
    }

    /**
     * Adds each {@link Dataset} in the given chart DTO to the table model to allow the user to determine what data is visible or not.
     *
     * @param dto The QOSChartDTO for which the user wishes to view the data streams(s)
     */
    protected abstract void createTableRows(QosSiteBwChartResolvedDto dto);

    /**
     * Creates a new data model to be used based on data streams previously set.
     *
     * @return The dataset for this QoSChart
     */
    protected abstract TimeTableXYDataset createDataset();

    /** Disposes of Panel object and all references. */
    public abstract void disposePanel();

    /**
     * Updates the panel with the data from the DTO specified and recreates the chart.
     *
     * @param chartDto The QosChartDataDto to use in the chart rebuild
     */
    public void updateChartPanel(QosSiteBwChartResolvedDto chartDto) {
        // The order matters. The chart and its dataset are built first, then the legend rows, and
        // only then the column setup, which looks columns up by header in the model those rows
        // fill.
        createChart();
        createTableRows(chartDto);
        createTable();

        this.invalidate();
        this.validate();
    }

    /** Creates a chart based on the data streams that the user may have hidden. */
    private void createChart() {
        updateChart(createDataset());
    }

    /** Updates the current chart without recreating a new data model. */
    private void updateChart() {
        // If the timeSeriesCollection is null just update the chart
        if (timeSeriesCollection == null) {
            // With no collection yet, there is nothing to filter, so the full dataset is rebuilt
            // from the data streams instead.
            createChart();
        } else {
            // Create a 'new' dataset based on the current timeSeriesCollection
            TimeTableXYDataset dataset = new TimeTableXYDataset();

            // Work on the timeSeries inside the collection
            timeSeriesList = timeSeriesCollection.getSeries();

            for (TimeSeries t : timeSeriesList) {
                // Check to see if this series should be filtered
                if (!seriesFilter.contains(t.getDescription())) {
                    // Add all the TimeSeriesDataItems to the dataset
                    for (int i = 0; i < t.getItemCount(); i++) {
                        TimeSeriesDataItem item = (TimeSeriesDataItem)t.getItems().get(i);

                        // Values taken from the collection are scaled by 1000, the same factor
                        // used when building the direction maps. maxY is recomputed here because
                        // the two-argument updateChart resets it after every use.
                        double yValue = item.getValue().doubleValue() * 1000;
                        // Add TimeTableXYDatum to the dataset
                        dataset.add(t.getTimePeriod(i), yValue, t.getDescription());

                        // Update the max value as it could have been reset
                        if (yValue > maxY) {
                            maxY = yValue;
                        }
                    }
                }
            }

            updateChart(dataset);
        }
    }

    private void updateChart(TimeTableXYDataset dataset) {
        chart.setLegendColorsMap(legendColorsMap);
        JFreeChart newChart = chart.createChart(dataset, startTime, minimumInterval, maxY, showLegend);
        // Style the chart for the collation reports
        if (showLegend)
            PdfUtils.styleChartForCollation(newChart);

        ValueAxis yAxis = newChart.getXYPlot().getRangeAxis();
        // This overrides whatever range-axis label createChart set, because the plotted values are
        // averaged kilobits per second.
        yAxis.setLabel("Avg Kbps");

        ValueAxis xAxis = newChart.getXYPlot().getDomainAxis();

        if (xAxis instanceof DateAxis) {
            DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
            ((DateAxis)xAxis).setDateFormatOverride(chartFormatter);
        }

        // Reset the max value
        maxY = Double.MIN_VALUE;

        // Set the chartPanel size
        Dimension size = new Dimension(900, 300);
        chartPanel.setMinimumSize(size);
        chartPanel.setPreferredSize(size);

        chartPanel.setChart(newChart);
        chartPanel.zoomLast();
    }

    /**
     * Utility method to remove the points older than one minute before the chart start time.
     *
     * @param dataPoints the data points, ordered by time, to trim
     */
    protected void removeOldDataPoints(List<DataPointDto<Number, Number>> dataPoints) {
        // This assumes points are in ascending time order, since it stops at the first point that
        // is recent enough. For example, startTime 600000 removes leading points with x below
        // 540000.
        long zoomedStartTime = startTime - (1 * MINUTES_IN_MILLIS);
        while (!dataPoints.isEmpty() && dataPoints.get(0).getX().longValue() < zoomedStartTime)
            dataPoints.remove(0);
    }

    public void addBandwidthDataset(ImmutablePair<DeviceSerial, String> deviceIfPair) {
        minimumInterval = getMinimumInterval();
        // reportParams must have been set through updateReportParams before this runs, or the call
        // fails on null.
        startTime = reportParams.getStartDate().getTime();
        // Interface Bandwidth
        Dataset wkDataset;

        for (Map.Entry<QosChartType, QosChartDto> entryset : qosChartDtos.entrySet()) {
            if (entryset.getKey().equals(QosSiteBwChartUtils.OUT_POST_POLICY)) {
                wkDataset = getBandwidthDataset(entryset.getValue());
                // Each call replaces this pair's list, so calling again for the same device and
                // interface rebuilds its points rather than appending.
                outboundDatasetMap.put(deviceIfPair, new ArrayList<DataPointDto<Number, Number>>());
                int datasetScaleFactor = wkDataset.getData().size() / Integer.MAX_VALUE;
                // Dividing an int size by Integer.MAX_VALUE gives 0 for any list shorter than
                // Integer.MAX_VALUE, so the factor becomes 1 and every point is kept. For example,
                // 5000 points / Integer.MAX_VALUE = 0, which becomes 1.
                if (datasetScaleFactor == 0)
                    datasetScaleFactor++;
                for (int i = 0; i < wkDataset.getData().size(); i++) {
                    // Take a subset if there are more points than we can send to the chart
                    if (i % datasetScaleFactor == 0) {
                        Datum datum = (Datum)wkDataset.getData().get(i);
                        // Points more than one minute before the report start are dropped. With
                        // startTime = 600000, any x below 540000 is skipped.
                        if (datum.getX() >= startTime - MINUTES_IN_MILLIS) {
                            DataPointDto<Number, Number> dataPoint = new DataPointDto<>();
                            // Y is multiplied by 1000 here. CustomTableCellRenderer divides by
                            // 1000 for display, so a raw 2.5 is stored as 2500 and shown as 2.5.
                            dataPoint.setValue(datum.getX(), datum.getY() * 1000);
                            outboundDatasetMap.get(deviceIfPair).add(dataPoint);
                        }
                    }

                }
            }
            if (entryset.getKey().equals(QosSiteBwChartUtils.IN_POST_POLICY)) {
                wkDataset = getBandwidthDataset(entryset.getValue());
                inboundDatasetMap.put(deviceIfPair, new ArrayList<DataPointDto<Number, Number>>());
                int datasetScaleFactor = wkDataset.getData().size() / Integer.MAX_VALUE;
                if (datasetScaleFactor == 0)
                    datasetScaleFactor++;
                for (int i = 0; i < wkDataset.getData().size(); i++) {
                    // Take a subset if there are more points than we can send to the chart
                    if (i % datasetScaleFactor == 0) {
                        Datum datum = (Datum)wkDataset.getData().get(i);
                        if (datum.getX() >= startTime - MINUTES_IN_MILLIS) {
                            DataPointDto<Number, Number> dataPoint = new DataPointDto<>();
                            dataPoint.setValue(datum.getX(), datum.getY() * 1000);
                            inboundDatasetMap.get(deviceIfPair).add(dataPoint);
                        }
                    }
                }
            }
        }

        // datasetMap only ever holds the direction matching chartType. For any other chart type it
        // is left empty.
        datasetMap.clear();
        if (chartType.equals(QosChartType.OUT_INTERFACE)) {
            datasetMap.putAll(outboundDatasetMap);
        } else if (chartType.equals(QosChartType.IN_INTERFACE)) {
            datasetMap.putAll(inboundDatasetMap);
        }
    }

    /**
     * Simple method to create a {@link Dataset} from the give QOSDatasetDTO.
     *
     * @param dto The QOSChartDTO containing the QOSDatasetDTO to use in the creation of the {@link Dataset}
     * @return the {@link Dataset} created from the given Qos DTO
     */
    protected Dataset getBandwidthDataset(QosChartDto dto) {
        QosDatasetDto interfaceBw = dto.getInterfaceBw();

        Dataset bwDataset = new Dataset();

        // A null interface bandwidth yields an empty, unnamed Dataset, so callers get no points
        // rather than an exception.
        if (interfaceBw != null) {
            String deviceId = interfaceBw.getName();
            bwDataset.setName(deviceId);

            List<DataPointDto<Number, Number>> dataPoints = new ArrayList<>(interfaceBw.getDataPoints(Number.class, Number.class));

            for (DataPointDto<Number, Number> dPoint : dataPoints) {
                // A null dataset name is labelled "" on each point.
                bwDataset.addPoint(dPoint.getX().doubleValue(), dPoint.getY().doubleValue(), deviceId == null ? "" : deviceId);
            }
        }

        return bwDataset;
    }

    protected Set<EntityId> getEntityIdsForSelectedSite() {
        // The "No sites defined." placeholder selection maps to no entities.
        if ("No sites defined.".equals(selectedDestination)) {
            return new HashSet<>();
        }

        UserDefinedEntityProperties userDefinedEntityProperties = services.getUserDefinedEntityProperties();
        Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(selectedDestination));
        Set<EntityId> results = new HashSet<>();

        // For a WAN selection nothing is collected, so the result is empty.
        if (!isWanSelected) { // Site - End Point WAN report

            for (EntityId deviceId: entityIdsForTag) {
                // This assumes every entity tagged with the site is a device.
                DeviceSerial deviceSerial = ((DeviceEntityId)deviceId).getDeviceSerial();
                try {
                    ConfigModel value = services.getConfigModelCache().getValue(deviceSerial);
                    List<String> interfaceNames = value.getInterfaceNames();

                    for (String interfaceName : interfaceNames) {
                        InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
                        results.add(interfaceEntityId);
                    }

                } catch (AsyncCacheLoadException e) {
                    // A device whose config cannot be loaded is logged and skipped, and the
                    // remaining devices are still processed.
                    LOGGER.error("Cannot get config value", e);
                }
            }

        }

        return results;
    }

    protected String getInterfaceLabel(DeviceSerial deviceSerial, String interfaceName) {
        String interfaceLabel = "";
        Set<EntityTag> tags = userDefinedProperties.getTagsForEntityId(new InterfaceEntityId(deviceSerial,
                                                        interfaceName), EntityTag.EntityTagType.LABEL);
        // An interface without a label tag gives "". With several labels, the first one the set's
        // iterator returns is used.
        if (!tags.isEmpty()) {
            interfaceLabel = tags.iterator().next().getName(); // always get first name
        }
        return interfaceLabel;
    }

    /** @return The smallest of the currently enabled data stream's interval */
    protected long getMinimumInterval() {
        // Starts at Long.MAX_VALUE, so an empty intervalsMap returns Long.MAX_VALUE.
        long minimumInterval = Long.MAX_VALUE;
        for (Map.Entry<DeviceSerial, Long> entrySet : intervalsMap.entrySet()) {
            if (entrySet.getValue() < minimumInterval)
                minimumInterval = entrySet.getValue();
        }
        return minimumInterval;
    }

    /**
     * Returns the live map, so callers populate it directly and the next getMinimumInterval sees
     * their changes.
     */
    public Map<DeviceSerial, Long> getIntervalsMap() {
        return intervalsMap;
    }

    /** @return The Set which contains all "filtered" series (one's that are not checked in the legend). */
    public Set<String> getSeriesFilter() {
        // Returns the live set, so changes made here affect the next chart rebuild.
        return seriesFilter;
    }

    /** Returns the legend table. */
    public JTable getTable() {
        return this.table;
    }

    /** Returns the legend table model. */
    public AbstractTableModel getChartData() {
        return (AbstractTableModel)table.getModel();
    }

    public Map<String, Color> getLegendColorsMap() {
        return legendColorsMap;
    }

    /**
     * Simple custom class to render the Current/Avg/Peak BW values in the display format.
     */
    class CustomTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int rowIndex, int vColIndex) {
            if (value instanceof Number) {
                // Dividing by 1000 undoes the scaling applied when the data was loaded, so the
                // display shows the original unit.
                double n = Double.parseDouble(value.toString());
                String valueAsString = FORMATTER.getDisplayString(n / 1000, Locale.getDefault());

                JLabel label = (JLabel)super.getTableCellRendererComponent(table, valueAsString, isSelected, hasFocus,
                        rowIndex, vColIndex);

                label.setHorizontalAlignment(JLabel.RIGHT);

                return label;
            } else {
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
            }

        }
    }

    /**
     * Simple custom renderer used to display a blank cell if the value is null.
     */
    private class CustomCheckBoxCellRenderer extends BooleanCheckBoxCellRenderer {

        public CustomCheckBoxCellRenderer() {
            // Each new instance registers itself with CellRendererManager for Boolean in the
            // checkbox-editor context, replacing the previous registration.
            CellRendererManager.registerRenderer(Boolean.class, this, BooleanCheckBoxCellEditor.CONTEXT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            if (value != null) {
                JCheckBox checkbox = (JCheckBox)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                        column);
                checkbox.setSelected(((Boolean)value).booleanValue());

                checkbox.setHorizontalAlignment(JLabel.CENTER);

                return checkbox;
            } else {
                // Null cells render as a blank opaque label whose background follows the row's
                // selection state.
                JLabel label = new JLabel();
                label.setOpaque(true);

                if (isSelected) {
                    label.setBackground(table.getSelectionBackground());
                } else {
                    label.setBackground(table.getBackground());
                }

                return label;
            }
        }
    }

    /**
     * Checkbox cell editor that shows or hides the series of the edited row in the chart.
     */
    protected class CheckBoxCellEditor extends DefaultCellEditor implements ActionListener {

        private static final long serialVersionUID = 1L;

        /**
         * This is the view row of the most recent edit. actionPerformed relies on
         * getTableCellEditorComponent having run for that row first.
         */
        private int row;

        private JCheckBox checkBox;

        public CheckBoxCellEditor(JCheckBox checkbox) {
            super(checkbox);
            checkBox = checkbox;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex,
                int vColIndex) {
            JCheckBox check = (JCheckBox)super.getTableCellEditorComponent(table, value, isSelected, rowIndex, vColIndex);
            // The cell value must be a non-null Boolean when editing starts.
            check.setSelected(((Boolean)value).booleanValue());

            row = rowIndex;

            check.setHorizontalAlignment(JLabel.CENTER);

            return check;
        }

        @Override
        public Object getCellEditorValue() {
            return super.getCellEditorValue();
        }

        /**
         * Invoked when an action occurs.
         *
         * @param e The ActionEvent
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // A checked box removes the series from seriesFilter and an unchecked box adds it. The
            // chart is then rebuilt from the current collection without reloading data.
            String seriesName = getSeriesName(row);

            // If the checkbox is selected the remove it from our filtered list
            if (checkBox.isSelected())
                seriesFilter.remove(seriesName);
            else
                seriesFilter.add(seriesName);

            // Update the chart so the series is shown or hidden
            updateChart();

            invalidate();
            validate();
        }

    }

}
