/*
 * Shows the result of a flow report as a stacked area chart, a line chart or a bar chart, with a
 * colored, filterable legend table below it whose checkbox column decides which flows are drawn.
 * Controller events drive it: a process event hides the content and opens a progress dialog, a
 * time-series or top-aggregation event rebuilds the table, colors and chart, and an error view
 * event shows a dialog. Both result handlers fill shared fields (chartedFlows, colorsMap,
 * flexDatasetMap, flexDatasetTotals, barChartValues, datasetName) that later chart rebuilds read
 * again when the user ticks a legend checkbox or the total checkbox. The timeSeriesChart flag
 * records which kind of result arrived last, and close() removes the listeners and nulls most
 * fields.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceHistoricalEntryCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTimeSeriesEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAggregationEvent;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableFilterField;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.ipmapping.PopupIpActionOptions;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownBasicPopupFactory;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownOptions;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexFlowDrilldownManager;
import com.melritix.lanet.client.ui.qos.reporting.CustomChartPanel;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexServerSideDatasetAggregator;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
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
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

/**
 * Implements the model and view subscriber interfaces so report results reach update(ModelEvent)
 * and errors reach update(ViewEvent); the IP-properties and preference listener interfaces let
 * outside changes repaint or refresh the legend table.
 */
public class NetFlowChartReportPanelOnlyPanel extends NetFlowReportPanel
        implements ModelSubscriber, ViewSubscriber, IpAddressPropertiesChangeListener, PreferenceChangeListener {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The trailing space separates this prefix from the sort-by value appended to it in
     * handleTimeSeriesEvent.
     */
    private static final String SHOW_TOTAL = "Show Total ";
    /**
     * Number of entries that get a color and are charted; it is also used as an index into
     * ColorUtils.getColors(), so that list must hold at least this many colors.
     */
    private static final int TOP_N_DATA = 10;
    /**
     * Upper bound on the rows handed to the legend table; entries beyond it still count toward the
     * processed-entry figure in the header.
     */
    private static final int TOTAL_DISPLAYED_ROWS = 1000;

    private final ClientServices services;
    private final IpAddressProperties ipAddressProperties;
    private final ClientPreferences preferences;
    private NetFlowReportHeader netFlowReportHeader;
    private ReportDefinition reportDefinition;
    /**
     * Flow id to series color, rebuilt on every result; the same map is given to the legend table
     * so a row and its chart series share one color.
     */
    private Map<UUID, Color> colorsMap;
    /**
     * Bar heights from the last aggregation result, parallel by index to chartedFlows, kept so a
     * checkbox toggle can rebuild the bar chart without a new event.
     */
    private List<Number> barChartValues = new ArrayList<>();
    /**
     * Chart title, set only when the event carries exactly one dataset name and otherwise empty;
     * the drilldown popup also scans it for inbound and outbound.
     */
    private String datasetName;
    private String barChartDeviceName;
    /**
     * Time-series dataset for each charted flow id, filled only for the charted top entries;
     * createDataset reads it and returns null when a charted flow has no entry here.
     */
    private Map<UUID, FlexAggregatorDataset> flexDatasetMap = new HashMap<>();
    /**
     * Total values merged from every aggregation index of the last time-series event with putAll,
     * so a later index overwrites an equal key; createTotalDataset draws the totals line from it.
     */
    private Map<Long, FlexDataEntry> flexDatasetTotals = new HashMap<>();
    /**
     * Ids of the charted top entries in their charting order; series indexes and colors in every
     * chart builder follow this order, skipping flows whose checkbox is cleared.
     */
    private List<UUID> chartedFlows = new ArrayList<>();
    private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr;

    // GUI Components
    protected JPanel chartsPanel;
    protected JPanel legendPanel;
    protected CustomChartPanel chartPanel;
    protected CustomChartPanel aggrChartPanel;
    private CustomScrollPane legendScrollPane;
    private FlexFlowTable legendTable;
    private JCheckBox showTotalCheckBox = new JCheckBox();
    private ChartingFlexFlowTableModel tableModel;
    /**
     * Points at whichever chart is shown; each rebuild replaces it after the new panel is in
     * place.
     */
    protected JFreeChart currentChart = null;
    private JLabel numDatasetsLabel = new JLabel();

    /**
     * True after a time-series result and false after an aggregation result; the legend checkbox
     * listener uses it to choose which chart to rebuild.
     */
    private boolean timeSeriesChart;

    private List<FlexDataEntry> flexTopNEntries = new ArrayList<>();

    /**
     * Metadata from the last result, handed to the drilldown manager when building right-click
     * options.
     */
    private FlexMetadata flexMetadata = new FlexMetadata();

    /**
     * Options manager from the last result; passed to the legend table on update and to the
     * drilldown manager before each popup.
     */
    private FlexFlowOptionsManager flexFlowOptionsManager;

    /**
     * Filtering options
     */
    private FlexFlowTableFilterField filterField;

    /**
     * The drilldown options
     */
    private FlexFlowDrilldownManager drilldownManager;

    /**
     * Set at the end of close() so a second call returns early.
     */
    private boolean closed;

    public NetFlowChartReportPanelOnlyPanel(
            NetFlowReportFrame netFlowReportFrame,
            ClientServices services,
            NetFlowReportHeader netFlowReportHeader,
            NFReportController controller,
            ReportDefinition reportDefinition,
            NetFlowReportHeaderConfig headerConfig,
            NetFlowReportParameters defaultParams,
            boolean paramsTakePrecedence) {
        // Assigned before addLegendTablePanel runs, because createLegendTable reads the report's
        // display names.
        this.reportDefinition = reportDefinition;

        this.services = services;
        preferences = services.getClientPreferences();
        // Supplies the "ALL" template configuration that both result handlers pick display fields
        // from.
        flexFlowTemplateConfigMgr = new ClientFlexFlowTemplateConfigurationManager(services);

        this.netFlowReportHeader = netFlowReportHeader;

        ipAddressProperties = services.getIpAddressProperties();
        // IP properties may be absent; close() applies the same null check when removing the
        // listener.
        if (ipAddressProperties != null) {
            ipAddressProperties.addChangeListener(this);
        }

        // One registration per preference key; preferenceChange refreshes the table model for any
        // of them, and close() removes the same four keys.
        preferences.addGeneralPreferencesListener(this, "useDnsLookup");
        preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.addGeneralPreferencesListener(this, "useIpMapping");
        preferences.addGeneralPreferencesListener(this, "useVsomMapping");

        // A single fill column with three rows: row 0 does not grow, row 1 (the charts scroll
        // pane) grows, and row 2 holds the legend panel until the first result moves it into
        // chartsPanel.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1][]"));
        setBackground(Color.WHITE);

        // Builds legendTable, tableModel, filterField and the total checkbox, which every handler
        // below uses, so this must run before any event arrives.
        addLegendTablePanel();

        chartsPanel = new JPanel();
        chartsPanel.setBackground(Color.WHITE);
        final CustomScrollPane scrollPane = new CustomScrollPane(chartsPanel);
        add(scrollPane, "cell 0 1, grow");
        // Row 0 of chartsPanel takes the chart and row 1 takes the legend panel once
        // updateChartsPanel has moved it in.
        chartsPanel.setLayout(new MigLayout("", "[grow, fill]", "[grow,fill][grow,fill][]"));
        this.netFlowReportFrame = netFlowReportFrame;

        // Create the drill-down manager.
        this.drilldownManager = new FlexFlowDrilldownManager(
                controller,
                this.services);

        // The legend table contains all the flow fields that a user may want to
        // execute a drilldown into.
        this.drilldownManager.setIncludeFlexFilterFieldOption(true);

        // The header is passed as the flex search vendor for drilldowns built from legend table
        // cells.
        this.drilldownManager.setFlexSearchVendor(this.netFlowReportHeader);
    }

    @Override
    public void addToController() {

    }

    @Override
    public void removeFromController() {
    }

    /**
     * Lays out the legend panel as three rows: the total checkbox in row 0, the dataset-count
     * label with the filter field in row 1, and the scrolling legend table in row 2, hidden until
     * a result arrives.
     */
    protected void addLegendTablePanel() {
        legendPanel = new JPanel();
        // Zero width lets growx decide the width; the 150-pixel height is also used below as the
        // table's preferred viewport size.
        legendPanel.setPreferredSize(new Dimension(0, 150));
        add(legendPanel, "cell 0 2,growx");
        legendPanel.setLayout(
                new MigLayout("hidemode 3", "[fill, grow]", "[fill][fill][fill, grow]"));
        legendPanel.setBackground(Color.WHITE);
        legendTable = createLegendTable();
        legendTable.setFillsViewportHeight(true);
        legendScrollPane = new CustomScrollPane(legendTable);
        legendPanel.add(legendScrollPane, "cell 0 2, grow, span 2");
        legendScrollPane.setViewportView(legendTable);

        legendTable.setPreferredScrollableViewportSize(legendPanel.getPreferredSize());

        numDatasetsLabel.setFont(ReportViewConstants.TABLE_FONT);
        legendPanel.add(numDatasetsLabel, "cell 0 1, grow");
        // filterField is created inside createLegendTable, so this add relies on that call having
        // run above.
        legendPanel.add(filterField, "cell 1 1, al right, wmax 200");

        showTotalCheckBox.setFont(ReportViewConstants.TABLE_FONT);
        showTotalCheckBox.setBackground(Color.WHITE);

        // Rebuilds the area chart with or without the totals line, since setupTimeSeriesChart
        // reads this checkbox's state; line-chart and bar-chart results hide the checkbox, so this
        // path only ever produces the area chart.
        showTotalCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chartsPanel.remove(chartPanel);
                // A new panel is created, so any zoom on the previous chart is lost, unlike the
                // legend-checkbox path that reuses the panel.
                chartPanel = createChart(datasetName, netFlowReportHeader.getCurrentParameters().getSortBy());
                chartPanel.setBackground(Color.WHITE);
                chartPanel.setVisible(true);
                chartsPanel.add(chartPanel, "cell 0 0");
                chartsPanel.setVisible(true);
                // Invalidate and validate force a new layout after the chart component was
                // swapped.
                chartsPanel.invalidate();
                chartsPanel.validate();
                currentChart = chartPanel.getChart();
            }
        });

        legendPanel.add(showTotalCheckBox, "cell 0 0,grow");

        // Shown again by the result handlers once there are rows to list.
        legendPanel.setVisible(false);
    }

    /**
     * Builds the legend table model with an empty template configuration, hooks chart rebuilds to
     * its checkbox column, wires the filter field and installs a right-click drilldown popup.
     */
    protected FlexFlowTable createLegendTable() {
        tableModel = new ChartingFlexFlowTableModel(services, new FlexFlowTemplateConfiguration("empty"));
        tableModel.addChartingTableModelListener(new ChartingTableModelListener() {

            @Override
            public void flowChecked(UUID flowId, boolean checked) {
                // The flow id and checked flag are not used; every rebuild reads the checkbox
                // column of the table model for all charted flows instead.
                if (timeSeriesChart) {
                    TotalDataSortBy sortBy = netFlowReportHeader.getCurrentParameters().getSortBy();
                    // A line chart is recreated as a new panel, while an area chart is rebuilt
                    // inside the existing panel by updateChart so its last zoom is reapplied.
                    if (NetFlowChartPanelUtil.isLineChart(reportDefinition, sortBy)) {
                        chartsPanel.remove(chartPanel);
                        chartPanel = createLineChart(sortBy);
                        chartPanel.setVisible(true);
                        chartsPanel.add(chartPanel, "cell 0 0");
                        chartsPanel.invalidate();
                        chartsPanel.validate();
                        currentChart = chartPanel.getChart();
                    } else {
                        updateChart(chartPanel, sortBy);
                        currentChart = chartPanel.getChart();
                    }
                } else {// aggregation chart
                    // Rebuilt from the stored device name, title, flow ids and values; removeAll
                    // also drops the legend panel, which updateChartsPanel adds back below the
                    // chart.
                    aggrChartPanel = createBarChart(barChartDeviceName, datasetName, chartedFlows, barChartValues);
                    chartsPanel.removeAll();
                    aggrChartPanel.setVisible(true);
                    chartsPanel.add(aggrChartPanel, "cell 0 0");
                    updateChartsPanel();
                    currentChart = aggrChartPanel.getChart();
                }
            }
        });
        // The filter field wraps the table model and its display model feeds the table, so view
        // rows can differ from model rows and need translating.
        filterField = new FlexFlowTableFilterField(tableModel, services, true);

        legendTable = new ChartingFlexFlowTable(tableModel, this.filterField.getDisplayTableModel());
        ((ChartingFlexFlowTable) legendTable).setFieldNameMap(reportDefinition.getDisplayNames());

        legendTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        legendTable.setShowGrid(true);
        legendTable.setFont(ReportViewConstants.TABLE_FONT);
        legendTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);

        legendTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        legendTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Right clicks build a drilldown popup for the clicked cell; other buttons return at once.
        legendTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (!SwingUtilities.isRightMouseButton(event)) {
                    return;
                }

                int row = legendTable.rowAtPoint(event.getPoint());
                // Converts the view row to a model row, because filtering through the display
                // model can reorder or hide rows.
                final int actualRowIndex = legendTable.getActualRowAt(row);
                int column = legendTable.columnAtPoint(event.getPoint());

                // rowAtPoint gives -1 for a click below the last row, which fillsViewportHeight
                // makes possible; no popup is shown then.
                if (row == -1) {
                    return;
                }

                final NetFlowEntry flow = tableModel.getFlowAtRowIndex(actualRowIndex);
                // Columns with no template field produce no popup.
                final FlexFlowTemplateField fld = tableModel.getFlexFlowTemplateFieldFor(column);
                if (fld != null) {
                    // The raw model value decides whether IP actions are added, while the
                    // displayed cell value is what the drilldown options are built from.
                    final Object value = tableModel.getValueAt(fld, flow);

                    // setDirection below is applied to the parameters object returned here, and
                    // that same object is then given to the drilldown manager.
                    NetFlowReportParameters currentParameters = netFlowReportHeader.getCurrentParameters();

                    // Need to pre-cache the direction. Note that custom
                    // reports may have and/or options selections so
                    // for custom reports let them be set.
                    DataDirection overrideDirection = null;
                    // For bandwidth summaries the direction is read from the chart title, ignoring
                    // case: "Inbound and Outbound" contains both words and gives
                    // INBOUND_AND_OUTBOUND, "Outbound Bytes" gives OUTBOUND, and a title with
                    // neither word, including the empty title of a multi-dataset result, leaves
                    // the direction unchanged.
                    if (ReportTypeDto.BANDWIDTH_SUMMARY.equals(reportDefinition.getReportType())) {
                        boolean containsInbound = datasetName.trim().toLowerCase().contains("inbound");
                        boolean containsOutbound = datasetName.trim().toLowerCase().contains("outbound");

                        if (containsInbound && containsOutbound) {
                            overrideDirection = DataDirection.INBOUND_AND_OUTBOUND;
                        } else if (containsInbound) {
                            overrideDirection = DataDirection.INBOUND;
                        } else if (containsOutbound) {
                            overrideDirection = DataDirection.OUTBOUND;
                        }
                    }
                    if (overrideDirection != null) {
                        currentParameters.setDirection(overrideDirection);
                    }

                    // The manager must hold the current parameters, report definition and options
                    // manager before createDrilldownOptions builds from them.
                    drilldownManager.setCurrentParameters(currentParameters);
                    drilldownManager.setCurrentReportDefinition(reportDefinition);
                    drilldownManager.setFlexFlowOptionsManager(flexFlowOptionsManager);

                    final List<FlexDrilldownOptions> drilldownOptions = drilldownManager.createDrilldownOptions(
                            fld.getInfoElementId(),
                            legendTable.getValueAt(row, column),
                            flow,
                            flexMetadata);

                    // With no drilldown options no popup appears at all, even for an IP address
                    // value.
                    if (drilldownOptions.isEmpty()) {
                        return;
                    }

                    final JPopupMenu popup = new JPopupMenu();
                    // The popup starts with a header label naming the device from the current
                    // parameters.
                    MenuUtils.addDevicePopupMenuHeaderLabel(currentParameters.getDeviceInfo().getDeviceSystemName(), popup);

                    FlexDrilldownBasicPopupFactory.addBasicDrilldownPopups(popup, drilldownOptions);

                    // IP address cells get the IP action items after a separator, below the
                    // drilldown items.
                    if (value instanceof FFIpAddress) {
                        popup.addSeparator();
                        final FFIpAddress address = (FFIpAddress) value;
                        IpAddress ipAddress = address.getObjectValue();

                        PopupIpActionOptions options = new PopupIpActionOptions(
                                SwingUtilities.getWindowAncestor(NetFlowChartReportPanelOnlyPanel.this),
                                popup, null, services);

                        if (ipAddress != null) {
                            // Items are added only when the field holds an address, using its IPv4
                            // form formatted as a string.
                            options.addItems(ipAddress.getIpv4Address().format());
                        }
                    }

                    // Coordinates are relative to the legend table because the click point came
                    // from its own mouse event.
                    popup.show(legendTable, event.getPoint().x, event.getPoint().y);
                }
            }
        });

        return legendTable;
    }

    /**
     * Dispatches controller events by type; both result handlers are called with series 0, so the
     * first series of the report definition supplies the display fields.
     */
    @Override
    public void update(ModelEvent modelEvent) {
        // Process events for the within-day entry count command are kept out of this branch, so
        // that count request does not hide the report or open the progress dialog.
        if (modelEvent instanceof NFProcessEvent
                && NFCommands.HISTORICAL_ENTRY_COUNT_WITHIN_DAY != ((NFProcessEvent) modelEvent).getCommandType()) {
            chartsPanel.setVisible(false);
            legendPanel.setVisible(false);

            NFProcessEvent processEvent = (NFProcessEvent) modelEvent;
            // The panels stay hidden until a result handler makes them visible and closes this
            // dialog.
            openProgressDialog(processEvent, true);

            netFlowReportHeader.enableExecuteButton();
        } else if (modelEvent instanceof NFDeviceHistoricalEntryCountEvent) {
            final NFDeviceHistoricalEntryCountEvent countEvent = (NFDeviceHistoricalEntryCountEvent) modelEvent;
            // The estimated count goes to the header; nothing in the panel is redrawn.
            netFlowReportHeader.setEstimateEntryCount(countEvent.getEntries());
        } else if (modelEvent instanceof NFTopAggregationEvent) {
            final NFTopAggregationEvent topAggEvent = (NFTopAggregationEvent) modelEvent;

            handleAggregationEvent(0, topAggEvent);
        } else if (modelEvent instanceof NFTimeSeriesEvent) {
            final NFTimeSeriesEvent timeSeriesEvent = (NFTimeSeriesEvent) modelEvent;

            handleTimeSeriesEvent(0, timeSeriesEvent);
        }

    }

    /**
     * Error events close the progress dialog and re-enable execution before informing the user, so
     * the report can be run again after the dialog is dismissed.
     */
    @Override
    public void update(ViewEvent viewEvent) {
        if (viewEvent instanceof NFReportErrorEvent) {
            closeProgressDialog();
            netFlowReportHeader.enableExecuteButton();

            Throwable throwable = ((NFReportErrorEvent) viewEvent).getError();
            // Interface filter problems get a prepared status message shown as information; a null
            // error gets a generic text; any other error shows its own message as an error.
            if (throwable instanceof InterfaceFilterResolutionException) {
                InterfaceFilterResolutionException ex = (InterfaceFilterResolutionException) throwable;
                final String message = DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage(ex);

                JOptionPane.showMessageDialog(
                        UiUtils.getParentFrame(this),
                        message,
                        "Error executing report",
                        JOptionPane.INFORMATION_MESSAGE);
            } else if (throwable == null) {
                String message = "An unknown error occurred.";
                JOptionPane.showMessageDialog(
                        UiUtils.getParentFrame(this),
                        message,
                        "Error executing report",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                String message = throwable.getMessage();
                JOptionPane.showMessageDialog(
                        UiUtils.getParentFrame(this),
                        message,
                        "Error executing report",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Turns a time-series result into the legend table and a line or area chart: it picks display
     * and derived fields, colors the first ten entries across all aggregation lists, caps table
     * rows at a thousand, stores per-flow datasets and merged totals, then draws. The table update
     * has to come before the chart, because chart building reads each flow's checkbox from the
     * table model.
     */
    public void handleTimeSeriesEvent(int series, NFTimeSeriesEvent timeSeriesEvent) {
        ValidationUtils.checkNull(timeSeriesEvent);
        // Clears any filter text so rows of the new result are not hidden by the previous search.
        filterField.setSearchingText(null);
        flexMetadata = timeSeriesEvent.getMetadata();
        flexTopNEntries.clear();

        // Example: a result with names "Bytes In" and "Bytes Out" has two names, so datasetName
        // stays empty and the chart has no title.
        final List<String> datasetNames = new ArrayList<>(timeSeriesEvent.getDatasetNameMap().values());
        datasetName = "";
        if (datasetNames.size() == 1) {
            datasetName = datasetNames.get(0);
        }

        // Display ids that have no field in the "ALL" configuration are skipped silently.
        final FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr
                .getFlexFlowTemplateConfiguration("ALL");

        final FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration(
                "DYNAMIC_TOP_ANALYSIS");

        final Set<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();

        final List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds(series);

        for (final InfoElementId infoElementId : displayInfoElementIds) {
            final FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }

        final List<FlexDataEntry> allEntries = new ArrayList<>();

        ArrayList<UUID> ids = new ArrayList<>();

        List<FlexDataEntry> chartedEntries = new ArrayList<>();

        // The index runs across all aggregation lists, so with lists of 6 and 8 entries the six of
        // the first list and the first four of the second are colored and charted.
        int index = 0;
        colorsMap = new HashMap<>();

        List<Color> colors = ColorUtils.getColors();

        // Sums the total-flows field of every collected entry; for entries of 5 and 7 flows the
        // header shows 12, and if no entry yields the field the number of collected entries is
        // shown instead.
        boolean hasFlowCount = false;
        long totalFlowCount = 0l;
        final Map<Integer, List<FlexDataEntry>> totalsNew = timeSeriesEvent.getTopNNetflowEntries();
        for (Map.Entry<Integer, List<FlexDataEntry>> entry : totalsNew.entrySet()) {
            final List<FlexDataEntry> netFlowEntries = entry.getValue();
            allEntries.addAll(netFlowEntries);
            flexTopNEntries.addAll(netFlowEntries);

            for (FlexDataEntry netFlowEntry : netFlowEntries) {
                infoElementIdsFromTemplate.addAll(netFlowEntry.getTemplate());

                final FFDefaultLongValue flowCount = (FFDefaultLongValue) netFlowEntry
                        .getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP, new FFDefaultLongValue(new byte[]{0}));
                if (flowCount != null) {
                    hasFlowCount = true;
                    totalFlowCount += flowCount.getRawValue();
                }

                // only the top entries are charted
                if (index >= TOP_N_DATA) {
                    continue;
                }

                colorsMap.put(netFlowEntry.getId(), colors.get(index));
                ids.add(netFlowEntry.getId());
                chartedEntries.add(netFlowEntry);

                index++;
            }

            // The cap is checked only after a whole list is added: lists of 800 and 600 collect
            // 1400 entries, the loop stops, and the table receives the first 1000.
            if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
                break;
            }
        }

        this.flexFlowOptionsManager = timeSeriesEvent.getFlexFlowOptionsManager();

        final FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields,
                displayInfoElementIds);
        for (FlexFlowTemplateField derivedField : derivedFields) {
            // Derived fields the report marks as hidden are left out of the table configuration.
            if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())) {
                dynamicConfig.addFlexFlowTemplateField(derivedField);
            }
        }

        if (legendTable instanceof ChartingFlexFlowTable) {// always true
            ChartingFlexFlowTable chartingTable = (ChartingFlexFlowTable) legendTable;
            chartingTable.setColorsMap(colorsMap);
        }
        // The filter field gets the same configuration as the table so its searches match the
        // displayed columns.
        filterField.setTemplateConfig(dynamicConfig);

        List<FlexDataEntry> entriesForTable = new ArrayList<>();
        if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
            // subList is a view of allEntries, which is not changed afterwards.
            entriesForTable = allEntries.subList(0, TOTAL_DISPLAYED_ROWS);
        } else {
            entriesForTable = allEntries;
        }

        // Either count is taken over all collected entries, not the truncated table rows.
        if (hasFlowCount) {
            netFlowReportHeader.setProcessedEntryCount(totalFlowCount);
        } else {// use netflow entries
            netFlowReportHeader.setProcessedEntryCount(allEntries.size());
        }
        // The table must hold the new rows before the chart is built, since createDataset and the
        // color loops look up each flow's row and checkbox.
        legendTable.updateTemplateConfigurationFlex(dynamicConfig, timeSeriesEvent.getFlexFlowOptionsManager(),
                entriesForTable);

        // Each new result resets the total checkbox to selected, so the totals line is drawn by
        // default when the report shows totals.
        final boolean totalsShown = reportDefinition.isTotalsShown();
        showTotalCheckBox.setVisible(totalsShown);
        if (totalsShown) {
            String checkBoxLabel = SHOW_TOTAL + netFlowReportHeader.getCurrentParameters().getSortBy();
            showTotalCheckBox.setText(checkBoxLabel);
            showTotalCheckBox.setSelected(true);
        }
        this.legendPanel.setVisible(true);

        // Only the charted top entries get datasets; if two aggregation indexes both return a
        // dataset for one entry, the later one is kept.
        flexDatasetMap.clear();
        flexDatasetTotals.clear();
        final Map<Integer, FlexAggregatorDatasets> flexDatasets = timeSeriesEvent.getFlexDatasets();
        for (Map.Entry<Integer, FlexAggregatorDatasets> aggregationDataSets : flexDatasets.entrySet()) {
            final FlexAggregatorDatasets datasets = aggregationDataSets.getValue();
            for (FlexDataEntry entry : chartedEntries) {
                FlexAggregatorDataset flexAggDataset = datasets.getDataset(entry);
                if (flexAggDataset != null) {
                    flexDatasetMap.put(entry.getId(), flexAggDataset);
                }
            }
        }

        final Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = timeSeriesEvent.getFlexTotalDatasets();
        for (Map.Entry<Integer, Map<Long, FlexDataEntry>> entry : flexTotalDatasets.entrySet()) {
            flexDatasetTotals.putAll(entry.getValue());
        }

        // removeAll drops the old chart and the legend panel; updateChartsPanel below adds the
        // legend panel back.
        chartsPanel.removeAll();

        // The bin interval from the event is shown in the header together with the refreshed time
        // label.
        this.netFlowReportHeader.setBinTimeInterval(timeSeriesEvent.getBinInterval());
        this.netFlowReportHeader.setCustomTimeLabel();

        legendPanel.setVisible(true);

        // for lookup when user checks or unchecks a checkbox
        this.chartedFlows.clear();
        // Replaced before the chart is built because createDataset and the color loops iterate
        // this list.
        this.chartedFlows.addAll(ids);

        TotalDataSortBy sortBy = this.netFlowReportHeader.getCurrentParameters().getSortBy();

        // Line charts get no totals line, so the total checkbox is hidden for them.
        if (NetFlowChartPanelUtil.isLineChart(reportDefinition, sortBy)) {
            chartPanel = createLineChart(sortBy);
            showTotalCheckBox.setVisible(false);
        } else {
            chartPanel = createChart(datasetName, sortBy);
        }
        // Counted after the table update so the label reflects the new rows.
        updateNumberOfDatasetsLabel();
        chartPanel.setVisible(true);
        chartsPanel.add(chartPanel, "cell 0 0");

        updateChartsPanel();

        currentChart = chartPanel.getChart();

        // Set last so the checkbox listener rebuilds a time-series chart from now on.
        timeSeriesChart = true;

        // remove progress dialog
        closeProgressDialog();

    }

    /**
     * Turns a top-aggregation result into the legend table and a single-category bar chart; only
     * the first list yielded by the entries map is used, server-side derived fields are excluded,
     * and the first ten entries get colors and bars.
     */
    public void handleAggregationEvent(int series, NFTopAggregationEvent topAggEvent) {
        ValidationUtils.checkNull(topAggEvent);
        filterField.setSearchingText(null);
        this.flexFlowOptionsManager = topAggEvent.getFlexFlowOptionsManager();

        flexMetadata = topAggEvent.getMetadata();

        Map<Integer, List<FlexDataEntry>> topNNetFlowEntries = topAggEvent.getTopNFlexDataEntries();
        final List<String> datasetNames = new ArrayList<>(topAggEvent.getDatasetNameMap().values());
        datasetName = "";
        if (datasetNames.size() == 1) {
            datasetName = datasetNames.get(0);
        }

        Collection<List<FlexDataEntry>> netFlowEntriesLists = topNNetFlowEntries.values();
        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr
                .getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration(
                "DYNAMIC_TOP_ANALYSIS");

        final Set<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();

        final List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds(series);

        // Make sure computed field are not added.
        final List<FlexServerSideDatasetAggregator> timeSeriesAggregators = reportDefinition.getFlexAggregationDefinition()
                .getDatasetAggregators();
        final Set<InfoElementId> exclusionIds = new HashSet<>();
        if (!timeSeriesAggregators.isEmpty()) {
            for (final FlexServerSideDatasetAggregator aggregator : timeSeriesAggregators) {
                exclusionIds.addAll(aggregator.getDerivedInfoElementIds());
            }
        }

        for (final InfoElementId infoElementId : displayInfoElementIds) {
            // Exclude server side derived fields since they are not in raw data.
            if (exclusionIds.contains(infoElementId)) {
                continue;
            }

            final FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }

        ArrayList<UUID> ids = new ArrayList<>();

        int index = 0;
        colorsMap = new HashMap<>();

        List<Color> colors = ColorUtils.getColors();

        boolean hasFlowCount = false;
        long totalFlowCount = 0l;
        List<FlexDataEntry> entries = new ArrayList<>();
        // With an empty map no entries are read: no colors are assigned, the processed count
        // becomes 0 and the bar chart shows its no-data message.
        if (!netFlowEntriesLists.isEmpty()) {
            entries.addAll(netFlowEntriesLists.iterator().next());
            for (final FlexDataEntry entry : entries) {
                final FFDefaultLongValue flowCount = (FFDefaultLongValue) entry
                        .getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP, new FFDefaultLongValue(new byte[]{0}));
                if (flowCount != null) {
                    hasFlowCount = true;
                    totalFlowCount += flowCount.getRawValue();
                }

                infoElementIdsFromTemplate.addAll(entry.getTemplate());

                // Unlike the time-series handler, the loop keeps summing flow counts for every
                // entry, while colors and ids stop after the tenth.
                if (index < TOP_N_DATA) {
                    colorsMap.put(entry.getId(), colors.get(index));

                    ids.add(entry.getId());
                }
                index++;
            }
        }

        final FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        final Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields,
                displayInfoElementIds);
        for (FlexFlowTemplateField derivedField : derivedFields) {
            if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())
                    && !exclusionIds.contains(derivedField.getInfoElementId())) {
                dynamicConfig.addFlexFlowTemplateField(derivedField);
            }
        }

        List<Number> barChartNumbers = new ArrayList<>();

        // Starts from the header's device; more than one queried serial switches to the
        // all-devices name, and one serial that differs from the header's device uses that
        // device's system name when the configuration manager knows it.
        String deviceName = this.netFlowReportHeader.getCurrentParameters().getDeviceInfo().getDeviceSystemName();

        // "All Devices" option
        if (topAggEvent.getDeviceSerialsQueried().size() > 1) {
            deviceName = HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSystemName();
        } else if (topAggEvent.getDeviceSerialsQueried().size() == 1) { // a single device was queried
            final DeviceSerial deviceSerialQueried = topAggEvent.getDeviceSerialsQueried().get(0);
            if (!deviceSerialQueried.equals(this.netFlowReportHeader.getCurrentParameters().getDeviceSerial())) {
                final DeviceInfo deviceInfoFromData = this.services.getSdfConfigManager()
                        .getDeviceInfo(deviceSerialQueried);

                if (deviceInfoFromData != null) {
                    deviceName = deviceInfoFromData.getSystemName();
                }
            }
        }
        final TotalDataSortBy sortBy = this.netFlowReportHeader.getCurrentParameters().getSortBy();

        if (legendTable instanceof ChartingFlexFlowTable) {// always true
            ChartingFlexFlowTable chartingTable = (ChartingFlexFlowTable) legendTable;
            chartingTable.setColorsMap(colorsMap);
        }

        // Taken before truncation so the processed count covers every entry: 1500 entries without
        // flow counts report 1500 while the table lists 1000.
        int originalEntryCount = entries.size();

        if (entries.size() > TOTAL_DISPLAYED_ROWS) {
            entries = entries.subList(0, TOTAL_DISPLAYED_ROWS);
        }

        if (hasFlowCount) {
            netFlowReportHeader.setProcessedEntryCount(totalFlowCount);
        } else {// use the entry count before truncation
            netFlowReportHeader.setProcessedEntryCount(originalEntryCount);
        }

        filterField.setTemplateConfig(dynamicConfig);
        legendTable.updateTemplateConfigurationFlex(
                dynamicConfig,
                topAggEvent.getFlexFlowOptionsManager(),
                entries);

        updateNumberOfDatasetsLabel();

        // Aggregation results carry no totals, so the total checkbox is hidden.
        showTotalCheckBox.setVisible(false);
        legendPanel.setVisible(true);

        // Bar values come from the truncated entries in table order; with no sort-by the list
        // stays empty and the chart has no bars.
        if (sortBy != null) {
            NetFlowChartPanelUtil.processAggregationDatasets(sortBy, entries, barChartNumbers);
        }

        // Stored so the legend checkbox listener can rebuild the bar chart later.
        this.barChartValues.clear();
        this.barChartValues.addAll(barChartNumbers);

        this.chartedFlows.clear();
        this.chartedFlows.addAll(ids);

        barChartDeviceName = deviceName;
        // createBarChart reads the checkbox column of the table model, which
        // updateTemplateConfigurationFlex has already refreshed above.
        aggrChartPanel = createBarChart(deviceName, datasetName, ids, barChartNumbers);
        chartsPanel.removeAll();

        // Aggregation results have no bins, so the header's bin interval is reset before the time
        // label is refreshed.
        this.netFlowReportHeader.resetBinTimeInterval();
        this.netFlowReportHeader.setCustomTimeLabel();

        legendPanel.setVisible(true);
        aggrChartPanel.setVisible(true);
        chartsPanel.add(aggrChartPanel, "cell 0 0");

        updateChartsPanel();

        currentChart = aggrChartPanel.getChart();

        // Set last so the checkbox listener rebuilds a bar chart from now on.
        timeSeriesChart = false;

        // remove progress dialog
        closeProgressDialog();

    }

    /**
     * Update the number of datasets label.
     */
    private void updateNumberOfDatasetsLabel() {
        // Shows "Number of datasets: N" for the rows the table now reports, and an empty label
        // when there are none.
        if ((numDatasetsLabel != null) && (legendTable != null)) {
            int datasets = legendTable.getRowCount();
            String msg = datasets > 0 ? "Number of datasets: " + datasets : "";
            numDatasetsLabel.setText(msg);
        }
    }

    /**
     * Removes every listener the constructor registered, clears the chart popup and nulls most
     * fields; a second call returns at the closed check.
     */
    @Override
    public void close() {
        LOGGER.debug("Closing ChartReportPanel");

        if (this.closed) {
            return;
        }

        if (ipAddressProperties != null) {
            ipAddressProperties.removeChangeListener(this);
        }

        preferences.removeGeneralPreferencesListener(this, "useDnsLookup");
        preferences.removeGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.removeGeneralPreferencesListener(this, "useIpMapping");
        preferences.removeGeneralPreferencesListener(this, "useVsomMapping");

        if ((chartPanel != null) && (chartPanel.getPopupMenu() != null)) {
            chartPanel.getPopupMenu().removeAll();
        }

        barChartValues = null;
        aggrChartPanel = null;
        chartPanel = null;

        chartsPanel = null;
        currentChart = null;

        legendPanel = null;
        legendScrollPane = null;
        // addLegendTablePanel adds a single action listener to this checkbox, so the first entry
        // is that listener.
        ActionListener[] actionListeners = showTotalCheckBox.getActionListeners();
        if (actionListeners.length > 0) {
            showTotalCheckBox.removeActionListener(actionListeners[0]);
        }
        showTotalCheckBox = null;
        barChartValues = null;

        filterField = null;
        colorsMap = null;
        chartedFlows = null;
        legendTable = null;
        flexTopNEntries = null;
        flexFlowTemplateConfigMgr = null;
        tableModel = null;
        flexFlowOptionsManager = null;
        flexDatasetMap = null;
        flexDatasetTotals = null;

        netFlowReportHeader = null;
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Repaints the legend on the event thread so its cells redraw with the changed IP address
     * properties.
     */
    @Override
    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                legendScrollPane.repaint();
            }
        });
    }

    /**
     * Fires a full data change on the event thread so every legend row is redrawn after one of the
     * four watched preferences changes.
     */
    @Override
    public void preferenceChange(PreferenceChangeEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tableModel.fireTableDataChanged();
            }
        });
    }

    /**
     * Builds a one-category bar chart: for the first min(10, data.size()) indices, value i, flow i
     * and table row i belong together and a bar is added only when row i's checkbox is set. Each
     * flow is its own series so each bar takes its own color; with flows A, B, C and B unticked,
     * the series are A then C, painted with their colors from colorsMap.
     */
    protected CustomChartPanel createBarChart(
            String deviceName,
            String datasetName,
            List<UUID> flows,
            List<?> data) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        ArrayList<UUID> flowsInDataset = new ArrayList<UUID>();
        for (int index = 0; index < TOP_N_DATA && index < data.size(); index++) {
            Number n = (Number) data.get(index);

            // Column 0 of the table model holds the Boolean checkbox, read by model row index, so
            // row i must hold entry i.
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(index, 0);
            if (visibleOnChart) {
                UUID uuid = flows.get(index);

                dataset.addValue(n, uuid, deviceName);
                flowsInDataset.add(uuid);
            }
        }

        final TotalDataSortBy sortBy = this.netFlowReportHeader.getCurrentParameters().getSortBy();
        String chartTitle = datasetName;

        final JFreeChart chart = ChartFactory.createBarChart(
                chartTitle,
                "",
                getYAxisLabel(sortBy),
                dataset,
                PlotOrientation.VERTICAL,
                false, // legend
                true, // tooltips
                false // urls
        );

        chart.getTitle().setFont(ReportViewConstants.CHART_SMALL_LABEL_FONT);

        final CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.BLACK);
        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);
        // Tooltips are formatted with the header's current sort-by value.
        plot.getRenderer().setBaseToolTipGenerator(new CustomAggregationToolTipGenerator());

        setupRangeAxis((NumberAxis) plot.getRangeAxis());
        final BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setBarPainter(new StandardBarPainter());

        for (int i = 0; i < flowsInDataset.size(); i++) {
            renderer.setSeriesPaint(i, colorsMap.get(flowsInDataset.get(i)));
        }

        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new java.awt.Dimension(300, 250));

        // hack to clean out any default popup menus
        chartPanel.setPopupMenu(null);

        // disable zooming for barcharts
        chartPanel.setDomainZoomable(false);
        chartPanel.setRangeZoomable(false);

        final JPopupMenu popupMenu = new JPopupMenu();
        // The save item is bound to this panel's chart and uses chartsPanel as its parent
        // component.
        popupMenu.add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chartPanel.getChart()));
        chartPanel.setPopupMenu(popupMenu);

        return chartPanel;
    }

    /**
     * Wraps a new area chart in a panel whose popup holds reset-zoom then save; updateChart relies
     * on the save item being the last entry.
     */
    protected CustomChartPanel createChart(final String datasetName, TotalDataSortBy dataType) {

        final JFreeChart chart = setupTimeSeriesChart(datasetName, dataType);

        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new java.awt.Dimension(300, 250));

        final JPopupMenu popupMenu = new JPopupMenu();
        chartPanel.setPopupMenu(popupMenu);

        JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
        resetZoomMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chartPanel.restoreAutoBounds();
            }
        });
        chartPanel.getPopupMenu().add(resetZoomMenuItem);
        chartPanel.getPopupMenu().add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chartPanel.getChart()));
        return chartPanel;
    }

    /**
     * Rebuilds the chart shown in the given panel.
     */
    private void updateChart(CustomChartPanel chartPanel, TotalDataSortBy dataType) {
        final JFreeChart chart = setupTimeSeriesChart(datasetName, dataType);
        chartPanel.setChart(chart);
        final JPopupMenu popupMenu = chartPanel.getPopupMenu();
        popupMenu.remove(popupMenu.getComponentCount() - 1);
        popupMenu.add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chart));
        // resize the chart based on what has been zoomed previously
        chartPanel.zoomLast();
    }

    /**
     * Builds the stacked area chart from the checked flows and, when the report shows totals, the
     * total checkbox is ticked and per-flow datasets exist, adds a dashed black totals line as a
     * second dataset.
     */
    private JFreeChart setupTimeSeriesChart(final String datasetName, TotalDataSortBy dataType) {

        final TimeTableXYDataset dataset = createDataset(dataType);
        final JFreeChart chart = ChartFactory.createStackedXYAreaChart(
                datasetName,
                "Date",
                getYAxisLabel(dataType),
                dataset,
                PlotOrientation.VERTICAL,
                false, // legend
                true, // tooltips
                false // urls
        );
        chart.getTitle().setFont(ReportViewConstants.CHART_SMALL_LABEL_FONT);

        // The default date axis is replaced by a zoomable one labeled with month abbreviation,
        // day, twelve-hour time and AM/PM marker.
        final ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        final DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);

        final XYPlot plot = (XYPlot) chart.getPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

        // Set up the totals line in the chart
        if (reportDefinition.isTotalsShown()) {
            if (showTotalCheckBox.isSelected()) {
                if (flexDatasetMap.size() > 0) {

                    TimeTableXYDataset totalDataset = createTotalDataset(dataType);

                    // Lines only, no shapes: a black stroke two pixels wide with round caps and
                    // joins, dashed as ten on and six off.
                    XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
                    renderer.setSeriesStroke(
                            0,
                            new BasicStroke(
                                    2.0f,
                                    BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND,
                                    1.0f,
                                    new float[]{10.0f, 6.0f},
                                    0.0f));
                    renderer.setSeriesPaint(0, Color.BLACK);
                    renderer.setSeriesVisible(0, true);

                    // The main dataset is null when a charted flow had no time-series dataset; the
                    // totals line then takes index 0 on its own.
                    if (dataset == null || dataset.getSeriesCount() == 0) {
                        plot.setDataset(0, totalDataset);
                        plot.setRenderer(0, renderer);
                    } else {
                        plot.setDataset(1, totalDataset);
                        plot.setRenderer(1, renderer);
                        // FORWARD draws index 0 first, so the totals line at index 1 lies on top
                        // of the stacked areas.
                        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
                    }
                }
            }
        }

        setupRangeAxis((NumberAxis) plot.getRangeAxis());
        plot.setDomainAxis(dateAxis);
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);
        // With no series the domain axis and gridlines are removed so only the no-data message
        // shows.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }
        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);

        // seriesIndex counts only checked flows, as createDataset skips unchecked ones, so if flow
        // B of A, B, C is unticked, A gets series 0 and C gets series 1 with their own colors.
        int seriesIndex = 0;
        for (int i = 0; i < chartedFlows.size(); i++) {
            UUID flowId = chartedFlows.get(i);

            int rowIndex = tableModel.getRowIndexFor(flowId);
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(rowIndex, 0);

            if (visibleOnChart) {
                plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
                seriesIndex++;
            }
        }

        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());
        return chart;
    }

    /**
     * Builds a line chart from the same per-flow dataset with three-pixel lines and no totals
     * line; it gets its own reset-zoom and save popup.
     */
    protected CustomChartPanel createLineChart(
            TotalDataSortBy dataType) {

        final XYDataset dataset = createDataset(dataType);
        final JFreeChart chart = ChartFactory.createTimeSeriesChart(
                datasetName,
                "Time",
                getYAxisLabel(dataType),
                dataset,
                false, // legend
                true, // tooltips
                false // urls
        );

        chart.getTitle().setFont(ReportViewConstants.CHART_SMALL_LABEL_FONT);
        final ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        final DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);

        final XYPlot plot = chart.getXYPlot();
        plot.setDomainAxis(dateAxis);

        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);

        // A null or empty dataset hides the gridlines behind the no-data message.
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

        // Same color alignment as in setupTimeSeriesChart: unchecked flows are skipped so series
        // indexes stay packed.
        int seriesIndex = 0;
        for (int i = 0; i < chartedFlows.size(); i++) {
            UUID flowId = chartedFlows.get(i);
            int rowIndex = tableModel.getRowIndexFor(flowId);
            Boolean visibleOnChart = ((Boolean) tableModel.getValueAt(rowIndex, 0));

            if (visibleOnChart) {
                plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
                plot.getRenderer().setSeriesStroke(seriesIndex, new BasicStroke(3.0f));
                seriesIndex++;
            }
        }

        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new java.awt.Dimension(300, 250));

        final JPopupMenu popupMenu = new JPopupMenu();
        chartPanel.setPopupMenu(popupMenu);

        JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
        resetZoomMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chartPanel.restoreAutoBounds();
            }
        });
        chartPanel.getPopupMenu().add(resetZoomMenuItem);
        chartPanel.getPopupMenu().add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chartPanel.getChart()));
        return chartPanel;
    }

    /**
     * A custom label from the report definition wins; otherwise the sort-by display string is
     * used, and an empty label when no sort-by is set.
     */
    private String getYAxisLabel(TotalDataSortBy sortBy) {
        final String customYAxisLabel = reportDefinition.getChartYAxisLabel();
        if (customYAxisLabel != null) {
            return customYAxisLabel;
        }

        return sortBy == null ? "" : sortBy.getDisplayString();
    }

    // updates the charts panel with the chart to display along with
    // rest of the standard panel
    protected void updateChartsPanel() {
        chartsPanel.add(legendPanel, "cell 0 1");
        chartsPanel.setVisible(true);
        chartsPanel.invalidate();
        chartsPanel.validate();
    }

    /**
     * Converts the merged totals into one "Totals" series through the chart util, then copies its
     * items into a TimeTableXYDataset keyed by the series description.
     */
    private TimeTableXYDataset createTotalDataset(TotalDataSortBy dataType) {
        final TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        final TimeSeries timeSeries = new TimeSeries("Totals");

        NetFlowChartPanelUtil.processTimeSeriesTotalDatasets(dataType, flexDatasetTotals.entrySet(), timeSeries);

        timeSeriesCollection.addSeries(timeSeries);

        final TimeTableXYDataset dataset = new TimeTableXYDataset();
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        for (TimeSeries t : timeSeriesList) {
            for (int index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                dataset.add(t.getTimePeriod(index), dataItem.getValue().doubleValue(), t.getDescription());
            }
        }

        return dataset;
    }

    /**
     * Creates one series per checked charted flow in chartedFlows order and copies them into a
     * TimeTableXYDataset keyed by each series description; it returns null as soon as a charted
     * flow has no entry in flexDatasetMap.
     */
    private TimeTableXYDataset createDataset(TotalDataSortBy dataType) {
        final TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        for (UUID flowId : this.chartedFlows) {
            FlexAggregatorDataset flexAggregatorDataset = flexDatasetMap.get(flowId);

            if (flexAggregatorDataset == null) {
                return null;
            }

            int rowIndex = tableModel.getRowIndexFor(flowId);
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(rowIndex, 0);
            if (!visibleOnChart) {
                continue;
            }

            // The hash code names the series inside the collection; the description, the dataset
            // key's id, becomes the series key in the returned dataset.
            final TimeSeries timeSeries = new TimeSeries(flexAggregatorDataset.hashCode());
            timeSeries.setDescription(flexAggregatorDataset.getKey().getId().toString());

            Collection<FlexDataEntry> results = flexAggregatorDataset.getResults();
            NetFlowChartPanelUtil.processTimeSeriesDatasets(dataType, results, timeSeries);

            timeSeriesCollection.addSeries(timeSeries);
        }

        final TimeTableXYDataset dataset = new TimeTableXYDataset();
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        for (TimeSeries t : timeSeriesList) {
            for (int index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                dataset.add(t.getTimePeriod(index), dataItem.getValue().doubleValue(), t.getDescription());
            }
        }

        return dataset;
    }

    /**
     * Limits the axis to powers of ten from 1 up to 1e18, so for a maximum around 3,500,000 the
     * ticks land on multiples of a power of ten such as 1,000,000, and each label goes through
     * CustomTickUnit.
     */
    protected void setupRangeAxis(NumberAxis rangeAxis) {
        final TickUnits standardUnits = new TickUnits();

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
        standardUnits.add(new CustomTickUnit(10000000000.0));
        standardUnits.add(new CustomTickUnit(100000000000.0));
        standardUnits.add(new CustomTickUnit(1000000000000.0));
        standardUnits.add(new CustomTickUnit(10000000000000.0));
        standardUnits.add(new CustomTickUnit(100000000000000.0));
        standardUnits.add(new CustomTickUnit(1000000000000000.0));
        standardUnits.add(new CustomTickUnit(10000000000000000.0));
        standardUnits.add(new CustomTickUnit(100000000000000000.0));
        standardUnits.add(new CustomTickUnit(1000000000000000000.0));

        rangeAxis.setStandardTickUnits(standardUnits);
    }

    @Override
    protected NetFlowReportParameters getCurrentParameters() {
        return netFlowReportHeader.getCurrentParameters();
    }

    @Override
    protected NetFlowReportParameters getLastUsedParameters() {
        return netFlowReportHeader.getLastUsedParameters();
    }

    @Override
    protected ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    /*
     * Overrides the NumberTickUnit value to string to format accordingly with
     * custom labels for bytes and flows.
     */
    class CustomTickUnit extends NumberTickUnit {
        public CustomTickUnit(double size) {
            super(size);
        }

        @Override
        public String valueToString(double value) {
            return NetFlowChartPanelUtil.getFormattedValueText(
                    value,
                    NetFlowChartReportPanelOnlyPanel.this.netFlowReportHeader.getCurrentParameters().getSortBy());
        }
    }

    /**
     * Shows the y value of the hovered item, formatted the same way as the axis labels.
     */
    protected class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {
        @Override
        public String generateToolTip(
                XYDataset dataset,
                int series,
                int item) {
            Number value = dataset.getY(series, item);
            return NetFlowChartPanelUtil.getFormattedValueText(
                    value,
                    NetFlowChartReportPanelOnlyPanel.this.netFlowReportHeader.getCurrentParameters().getSortBy());
        }
    }

    /**
     * Shows the bar's value, formatted by the current sort-by like the range axis.
     */
    protected class CustomAggregationToolTipGenerator implements CategoryToolTipGenerator {
        @Override
        public String generateToolTip(
                CategoryDataset dataset,
                int row,
                int column) {
            Number value = dataset.getValue(row, column);
            return NetFlowChartPanelUtil.getFormattedValueText(
                    value,
                    NetFlowChartReportPanelOnlyPanel.this.netFlowReportHeader.getCurrentParameters().getSortBy());
        }
    }

    @Override
    public NetFlowReportHeader getReportHeader() {
        return this.netFlowReportHeader;
    }

    @Override
    protected List<NetFlowEntry> getTopN() {
        return null;
    }

    @Override
    protected CommandResult getResult() {
        return null;
    }

    /**
     * The export comes from the legend table model rather than from the chart datasets.
     */
    @Override
    protected void exportTableDataToCsv(File file) {
        tableModel.saveData(file);
    }

    @Override
    protected NFReportController getController() {
        return null;
    }
}
