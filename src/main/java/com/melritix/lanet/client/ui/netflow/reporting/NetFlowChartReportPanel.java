/*
 * Shows a NetFlow report as a JFreeChart chart above a legend table, and rebuilds both from events
 * sent by a report controller that belongs to this panel. When a process event arrives, the
 * results are hidden and a progress dialog opens. A time-series result then builds per-flow
 * datasets and a stacked area or line chart, and a top-aggregation result builds a bar chart of at
 * most ten values. Both handlers fill the legend table, give colors to the first ten entries and
 * record the charted flow ids in fields that the chart builders read later. Ticking a legend row
 * rebuilds the chart from that shared state. close() undoes every registration and sets most
 * fields to null.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.factory.NFReportCommandFactory;
import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceHistoricalEntryCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTimeSeriesEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAggregationEvent;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableFilterField;
import com.melritix.lanet.client.core.netflow.model.NFClientModel;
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
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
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
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;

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
 * Registers with the controller as model and view subscriber, with the IP address properties as
 * change listener, and as a listener for four general preferences. close() undoes all of these
 * registrations.
 */
public class NetFlowChartReportPanel extends NetFlowReportPanel implements ModelSubscriber, ViewSubscriber, IpAddressPropertiesChangeListener,
        PreferenceChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Prefix of the totals checkbox label. handleTimeSeriesEvent appends the sort label without a
     * leading "total ", so a display string of "Total Bytes" gives "Show Total Bytes".
     */
    private static final String SHOW_TOTAL = "Show Total ";
    /**
     * Limit on entries that get a color, an id in chartedFlows and a chart series. Entries past
     * the tenth are still listed in the legend. colors.get(index) needs ColorUtils.getColors() to
     * return at least this many colors.
     */
    private static final int TOP_N_DATA = 10;
    /**
     * Limit on rows passed to the legend table. The time-series handler also stops reading further
     * groups once it has collected more entries than this.
     */
    private static final int TOTAL_DISPLAYED_ROWS = 1000;
    private final ClientServices services;
    private final IpAddressProperties ipAddressProperties;
    private final ClientPreferences preferences;
    private final NetFlowReportHeader netFlowReportHeader;
    private final ReportDefinition reportDefinition;

    /**
     * Color for each flow id, replaced on each result event. Only the first TOP_N_DATA entries
     * have one. The legend table and every chart renderer read this same map, so series colors
     * match row colors.
     */
    private Map<UUID, Color> colorsMap;

    /**
     * Bar values from the last aggregation result, in entry order. flowChecked reuses them to
     * rebuild the bar chart without running a new query.
     */
    private List<Number> barChartValues = new ArrayList<>();

    /**
     * Category label of the last bar chart. It is kept so a rebuild after a legend toggle uses the
     * same device name.
     */
    private String barChartDeviceName;
    /**
     * Time-series dataset for each charted entry id. A charted flow can have no entry here, and
     * createDataset and the series-coloring loops both skip such flows.
     */
    private Map<UUID, FlexAggregatorDataset> flexDatasetMap = new HashMap<>();
    /**
     * Totals from all groups of the last time-series event, merged into one map. A key that
     * appears in a later group overwrites the same key from an earlier group.
     */
    private Map<Long, FlexDataEntry> flexDatasetTotals = new HashMap<>();

    /**
     * Ids of the charted entries (at most ten) in color order. Chart series are numbered in this
     * order, after skipping unchecked flows and flows without a dataset.
     */
    private List<UUID> chartedFlows = new ArrayList<>();

    private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr;

    /**
     * Holds the current chart in cell 0 0. updateChartsPanel puts the legend panel in cell 0 1.
     */
    protected JPanel chartsPanel;
    protected JPanel legendPanel;
    protected CustomChartPanel chartPanel;
    protected CustomChartPanel aggrChartPanel;

    private CustomScrollPane legendScrollPane;
    private FlexFlowTable legendTable;
    /**
     * Shows the user message of the last result event, and is hidden when that event has none.
     */
    private MultilineLabel warningMessages = new MultilineLabel();
    /**
     * Visible only for time-series reports whose definition shows totals. setupTimeSeriesChart
     * reads its state to decide whether to add the totals line.
     */
    private JCheckBox showTotalCheckBox = new JCheckBox();

    private ChartingFlexFlowTableModel tableModel;

    /**
     * The chart currently shown. It is reassigned after every rebuild so it stays in step with the
     * panel placed in chartsPanel.
     */
    protected JFreeChart currentChart = null;
    private JLabel numDatasetsLabel = new JLabel();

    /**
     * True after a time-series result and false after an aggregation result. flowChecked uses it
     * to choose between rebuilding a time chart or a bar chart.
     */
    private boolean timeSeriesChart;

    /**
     * Every entry read from the last time-series event, including entries past the table limit. It
     * is cleared at the start of each time-series event.
     */
    private List<FlexDataEntry> flexTopNEntries = new ArrayList<>();

    /**
     * Metadata from the last result event, passed to drilldown option creation. It starts as an
     * empty instance, so a click before any result still passes a value.
     */
    private FlexMetadata flexMetadata = new FlexMetadata();
    private FlexFlowOptionsManager flexFlowOptionsManager;
    private FlexFlowTableFilterField filterField;

    private FlexFlowDrilldownManager drilldownManager;

    /**
     * Set at the end of close() so that later calls return at once.
     */
    private boolean closed;

    /**
     * Creates a new controller with a new client model. It reuses the given controller's device
     * serial and the services of its command factory. Every later subscription, and the disposal
     * in close(), goes to this new controller and not to the one passed in.
     */
    public NetFlowChartReportPanel(NetFlowReportFrame netFlowReportFrame, ClientServices services, NFReportController controller,
            final ReportDefinition reportDefinition, final NetFlowReportHeaderConfig headerConfig,
            final NetFlowReportParameters defaultParams, final boolean paramsTakePrecedence) {

        this.controller =
                new NFReportController(controller.getDeviceSerial(), new NFClientModel(services),
                        new NFReportCommandFactory(controller.getCommandFactory().getNfService(), controller.getCommandFactory().getNfServiceAsync(),
                                controller.getCommandFactory().getClientStreamSender()));
        this.reportDefinition = reportDefinition;
        this.services = services;
        this.preferences = services.getClientPreferences();
        flexFlowTemplateConfigMgr = new ClientFlexFlowTemplateConfigurationManager(services);
        // Subscribing before the header is built means the panel is already registered when the
        // header starts using the new controller.
        this.controller.addSubscriber(this);

        this.ipAddressProperties = services.getIpAddressProperties();
        // The IP address properties can be absent. The listener is added only when they exist, and
        // close() checks the same condition before removing it.
        if (ipAddressProperties != null) {
            ipAddressProperties.addChangeListener(this);
        }
        // preferenceChange refreshes the legend table model for each of these four keys. close()
        // removes the same four keys, so a key added here must also be removed there.
        preferences.addGeneralPreferencesListener(this, "useDnsLookup");
        preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.addGeneralPreferencesListener(this, "useIpMapping");
        preferences.addGeneralPreferencesListener(this, "useVsomMapping");

        // The header receives this panel and the new controller, so queries it starts produce
        // events that reach update() below.
        this.netFlowReportHeader = new NetFlowReportHeader(this, services, this.controller, reportDefinition, headerConfig, defaultParams,
                paramsTakePrecedence);

        // Three rows: a header that does not grow, a chart scroll area that takes the extra
        // height, and a last row. addLegendTablePanel first places the legend in the last row, but
        // updateChartsPanel later adds it to chartsPanel, and adding a Swing component to a new
        // container moves it there.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1][]"));
        setBackground(Color.WHITE);

        add(netFlowReportHeader.getHeaderPanel(), "flowx,wrap");

        // Must run before the filter field or the legend table is used. It calls
        // createLegendTable, which sets tableModel, filterField and legendTable.
        addLegendTablePanel();

        chartsPanel = new JPanel();
        chartsPanel.setBackground(Color.WHITE);

        CustomScrollPane scrollPane = new CustomScrollPane(chartsPanel);
        add(scrollPane, "cell 0 1, grow");

        chartsPanel.setLayout(new MigLayout("", "[grow, fill]", "[grow,fill][grow,fill][]"));

        // The frame also subscribes to the new controller, and close() removes it again.
        this.netFlowReportFrame = netFlowReportFrame;
        this.controller.addSubscriber(netFlowReportFrame);

        // The drilldown manager works with the panel's own controller. The header is passed as its
        // search vendor.
        drilldownManager = new FlexFlowDrilldownManager(this.controller, services);
        drilldownManager.setIncludeFlexFilterFieldOption(true);
        drilldownManager.setFlexSearchVendor(netFlowReportHeader);
    }

    @Override
    public void addToController() {
        // Removing first means a repeated call does not depend on whether the controller accepts
        // the same subscriber twice.
        controller.removeSubscriber(this);
        controller.addSubscriber(this);
    }

    @Override
    public void removeFromController() {
        // Only this panel is removed. The frame stays subscribed until close().
        controller.removeSubscriber(this);
    }

    /**
     * Builds the legend area: the warning label in row 0, the totals checkbox in row 1, the
     * dataset count and filter field in row 2, and the scrollable table in row 3, which takes the
     * extra height. With hidemode 3, hidden components take no space. The whole panel stays hidden
     * until a result event makes it visible.
     */
    protected void addLegendTablePanel() {

        legendPanel = new JPanel();
        legendPanel.setPreferredSize(new Dimension(0, 300));
        add(legendPanel, "cell 0 2,growx");
        legendPanel.setLayout(new MigLayout("hidemode 3", "[fill, grow]", "[fill][fill][fill][fill, grow]"));
        legendPanel.setBackground(Color.WHITE);
        // createLegendTable also sets filterField, which is added to the panel a few lines below.
        legendTable = createLegendTable();
        legendTable.setFillsViewportHeight(true);

        legendScrollPane = new CustomScrollPane(legendTable);
        legendPanel.add(legendScrollPane, "cell 0 3, grow, span 2");
        legendScrollPane.setViewportView(legendTable);
        // The table's preferred viewport copies the panel's preferred height of 300, so the legend
        // area does not push the chart out of view.
        legendTable.setPreferredScrollableViewportSize(legendPanel.getPreferredSize());

        numDatasetsLabel.setFont(ReportViewConstants.TABLE_FONT);
        legendPanel.add(warningMessages, "cell 0 0 2 1");
        legendPanel.add(numDatasetsLabel, "cell 0 2, grow");
        legendPanel.add(filterField, "cell 1 2, al right, wmax 200");

        showTotalCheckBox.setFont(ReportViewConstants.TABLE_FONT);
        showTotalCheckBox.setBackground(Color.WHITE);
        // Toggling the checkbox builds a new area chart, because setupTimeSeriesChart reads the
        // checkbox when it decides whether to add the totals line. The new panel takes the old
        // one's place in cell 0 0, and any zoom on the old chart is lost. The checkbox is only
        // visible for area-chart time-series reports.
        showTotalCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chartsPanel.remove(chartPanel);
                chartPanel = createChart(netFlowReportHeader.getCurrentParameters().getSortBy());
                chartPanel.setBackground(Color.WHITE);
                chartPanel.setVisible(true);
                chartsPanel.add(chartPanel, "cell 0 0");
                chartsPanel.setVisible(true);
                chartsPanel.invalidate();
                chartsPanel.validate();
                currentChart = chartPanel.getChart();
            }
        });

        legendPanel.add(showTotalCheckBox, "cell 0 1,grow");
        legendPanel.setVisible(false);
    }

    /**
     * Creates the table model with an empty template. It links checkbox toggles to chart rebuilds,
     * builds the filter field over the model and returns the legend table. It assigns tableModel,
     * filterField and legendTable, which the rest of the panel reads.
     */
    protected FlexFlowTable createLegendTable() {

        tableModel = new ChartingFlexFlowTableModel(services, new FlexFlowTemplateConfiguration("empty"));

        // Each row's checked state is kept in column 0 of the table model, and every chart builder
        // reads it there. A toggle runs the builder again for whichever chart type was shown last,
        // so the flowId and checked arguments are not needed.
        tableModel.addChartingTableModelListener(new ChartingTableModelListener() {
            @Override
            public void flowChecked(UUID flowId, boolean checked) {
                // Jitter and round-trip sort types use a line chart and are rebuilt as a new
                // panel. Other sort types keep the existing panel and only replace its chart, so
                // updateChart can restore the last zoom.
                if (timeSeriesChart) {
                    TotalDataSortBy sortBy = netFlowReportHeader.getCurrentParameters().getSortBy();
                    if (sortBy == TotalDataSortBy.JITTER_MEAN || sortBy == TotalDataSortBy.JITTER_MAX || sortBy == TotalDataSortBy.ROUND_TRIP_TIME) {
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
                } else {
                    // The bar chart is rebuilt from the stored values and device name. removeAll
                    // also detaches the legend panel, which updateChartsPanel adds back.
                    aggrChartPanel = createBarChart(barChartDeviceName, chartedFlows, barChartValues);
                    chartsPanel.removeAll();
                    aggrChartPanel.setVisible(true);
                    chartsPanel.add(aggrChartPanel, "cell 0 0");
                    updateChartsPanel();
                    currentChart = aggrChartPanel.getChart();
                }
            }

        });

        filterField = new FlexFlowTableFilterField(tableModel, services, true);
        legendTable = new ChartingFlexFlowTable(tableModel, filterField.getDisplayTableModel());
        ((ChartingFlexFlowTable) legendTable).setFieldNameMap(reportDefinition.getDisplayNames());
        legendTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        legendTable.setShowGrid(true);
        legendTable.setFont(ReportViewConstants.TABLE_FONT);
        legendTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        legendTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        legendTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // A right click opens a drilldown popup, and a double click drills into the top
        // conversations report. Single left clicks do nothing here.
        legendTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isRightMouseButton(event) || event.getClickCount() > 1) {
                    // rowAtPoint gives a row in view order. getActualRowAt converts it for the
                    // model lookup of the flow, while legendTable.getValueAt below still takes the
                    // view row.
                    int row = legendTable.rowAtPoint(event.getPoint());
                    int actualRowIndex = legendTable.getActualRowAt(row);
                    int column = legendTable.columnAtPoint(event.getPoint());
                    if (row == -1) { // If no row specified
                        return;
                    }
                    NetFlowEntry flow = tableModel.getFlowAtRowIndex(actualRowIndex);
                    FlexFlowTemplateField fld = tableModel.getFlexFlowTemplateFieldFor(column);
                    // A column with no template field, such as the checkbox column if the model
                    // maps it to none, gives no drilldown.
                    if (fld != null) {
                        Object value = tableModel.getValueAt(fld, flow);
                        // The manager gets fresh parameters, report definition and options manager
                        // on each click, because flexFlowOptionsManager is replaced by every
                        // result event.
                        drilldownManager.setCurrentParameters(netFlowReportHeader.getCurrentParameters());
                        drilldownManager.setCurrentReportDefinition(reportDefinition);
                        drilldownManager.setFlexFlowOptionsManager(flexFlowOptionsManager);
                        // Don't allow drilldown-ing if the entry is for unknown app group and not looking at the app-group report
                        try {
                            String appgroupName = flow.getDataRecord().readFieldValueOrNull(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP);
                            if (appgroupName != null && appgroupName.equals("unknown")
                                    && !ReportTypeDto.APPLICATION_GROUP.equals(reportDefinition.getReportType()))
                                return;
                        } catch (InvalidDataException e) {
                            // If the group field cannot be read, the error is only logged and the
                            // drilldown continues as if the group were known.
                            LOGGER.error("Unable to read field to check if unknown app group", e);
                        }
                        List<FlexDrilldownOptions> drilldownOptions =
                                drilldownManager.createDrilldownOptions(fld.getInfoElementId(), legendTable.getValueAt(row, column), flow, flexMetadata);
                        // When there are no options, neither the popup nor the double-click
                        // drilldown happens.
                        if (drilldownOptions.isEmpty()) {
                            return;
                        }
                        if (SwingUtilities.isRightMouseButton(event)) {
                            // The popup has a device name header, the basic drilldown items and,
                            // for IP address cells, a separator followed by IP actions. A null
                            // address leaves only the separator.
                            JPopupMenu popup = new JPopupMenu();
                            HistoricalDeviceInfo2 historicalDeviceInfo = netFlowReportHeader.getCurrentParameters().getDeviceInfo();
                            MenuUtils.addDevicePopupMenuHeaderLabel(historicalDeviceInfo.getDeviceSystemName(), popup);
                            FlexDrilldownBasicPopupFactory.addBasicDrilldownPopups(popup, drilldownOptions);
                            if (value instanceof FFIpAddress) {
                                popup.addSeparator();
                                FFIpAddress address = (FFIpAddress) value;
                                IpAddress ipAddress = address.getObjectValue();
                                PopupIpActionOptions options =
                                        new PopupIpActionOptions(SwingUtilities.getWindowAncestor(NetFlowChartReportPanel.this), popup, null, services);
                                if (ipAddress != null) {
                                    options.addItems(ipAddress.format());
                                }
                            }
                            popup.show(legendTable, event.getPoint().x, event.getPoint().y);
                        } else {
                            // A double click skips the menu and drills straight into the top
                            // conversations report.
                            drilldownManager.drillDownOnReport(ReportTypeDto.TOP_CONVERSATIONS);
                        }
                    }
                }
            }
        });
        return legendTable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void update(ModelEvent event) {
        // A process event for any command other than the per-day entry count means a query has
        // started, so the results are hidden and a progress dialog opens. Entry-count events
        // update the header's estimate, the two result events rebuild the table and chart, and all
        // other model events are ignored.
        if (event instanceof NFProcessEvent && NFCommands.HISTORICAL_ENTRY_COUNT_WITHIN_DAY != ((NFProcessEvent) event).getCommandType()) {
            chartsPanel.setVisible(false);
            legendPanel.setVisible(false);
            NFProcessEvent processEvent = (NFProcessEvent) event;
            openProgressDialog(processEvent, true);
            netFlowReportHeader.enableExecuteButton();
        } else if (event instanceof NFDeviceHistoricalEntryCountEvent) {
            NFDeviceHistoricalEntryCountEvent countEvent = (NFDeviceHistoricalEntryCountEvent) event;
            netFlowReportHeader.setEstimateEntryCount(countEvent.getEntries());
        } else if (event instanceof NFTopAggregationEvent) {
            NFTopAggregationEvent topAggEvent = (NFTopAggregationEvent) event;
            handleAggregationEvent(topAggEvent);
        } else if (event instanceof NFTimeSeriesEvent) {
            handleTimeSeriesEvent((NFTimeSeriesEvent) event);
        }
    }

    @Override
    public void update(ViewEvent event) {
        // Only report errors are handled. The progress dialog closes and the execute button is
        // enabled again. An interface-filter failure is shown as an information message with its
        // resolved text. A missing throwable gives a generic error message, and any other error
        // shows the throwable's own message.
        if (event instanceof NFReportErrorEvent) {
            closeProgressDialog();
            netFlowReportHeader.enableExecuteButton();

            Throwable throwable = ((NFReportErrorEvent) event).getError();

            if (throwable instanceof InterfaceFilterResolutionException) {
                String message = DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage((InterfaceFilterResolutionException) throwable);
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.INFORMATION_MESSAGE);
            } else if (throwable == null) {
                String message = "An unknown error occurred.";
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            } else {
                String message = throwable.getMessage();
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Rebuilds the panel from a time-series result. Entries arrive in lists under integer keys.
     * All of them are listed in the legend up to TOTAL_DISPLAYED_ROWS, but only the first ten
     * across all lists get colors, datasets and series. The legend is filled before the chart is
     * built, because the chart builders read each flow's checked state from the table model.
     */
    private void handleTimeSeriesEvent(NFTimeSeriesEvent timeSeriesEvent) {
        ValidationUtils.checkNull(timeSeriesEvent);
        // Clears the previous search text so the new rows are not hidden by an old filter.
        filterField.setSearchingText(null);

        flexMetadata = timeSeriesEvent.getMetadata();
        flexTopNEntries.clear();

        // The table template is the set of report display fields that the ALL template defines.
        // Ids the ALL template does not define are skipped.
        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr.getFlexFlowTemplateConfiguration("ALL");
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
        int index = 0; // counter to limit the charted entries
        colorsMap = new HashMap<>();
        List<Color> colors = ColorUtils.getColors();

        boolean hasFlowCount = false;
        // The total-flows field is summed over every entry read. If no entry gives a value, the
        // header shows the number of entries instead.
        long totalFlowCount = 0;

        Map<Integer, List<FlexDataEntry>> totalsNew = timeSeriesEvent.getTopNNetflowEntries();

        Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = timeSeriesEvent.getFlexTotalDatasets();
        Map<Integer, FlexAggregatorDatasets> flexDatasets = timeSeriesEvent.getFlexDatasets();

        flexFlowOptionsManager = timeSeriesEvent.getFlexFlowOptionsManager();

        // Lists are visited in the map's iteration order, and index counts across lists. For lists
        // of 6 and 8 entries, all 6 from the first list and the first 4 from the second are
        // charted.
        for (Map.Entry<Integer, List<FlexDataEntry>> entry : totalsNew.entrySet()) {
            List<FlexDataEntry> netFlowEntries = entry.getValue();

            allEntries.addAll(netFlowEntries);
            LOGGER.debug("netFlowEntries size from server: {}", netFlowEntries::size);
            flexTopNEntries.addAll(netFlowEntries);

            for (FlexDataEntry netFlowEntry : netFlowEntries) {
                infoElementIdsFromTemplate.addAll(netFlowEntry.getTemplate());

                FFDefaultLongValue flowCount = (FFDefaultLongValue) netFlowEntry.getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP,
                        new FFDefaultLongValue(new byte[] { 0 }));
                if (flowCount != null) {
                    hasFlowCount = true;
                    totalFlowCount += flowCount.getRawValue();
                }

                // Entries past the tenth still add to the flow total and appear in the legend.
                // They only skip getting a color and a series.
                if (index >= TOP_N_DATA) {
                    continue;
                }
                colorsMap.put(netFlowEntry.getId(), colors.get(index));
                ids.add(netFlowEntry.getId());
                chartedEntries.add(netFlowEntry);
                index++;
            }

            // we are collecting more values for refreshing the legend table
            // but not creating more datasets, traffic totals or reading more series collections
            if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
                break;
            }
        }
        // For report types other than DYNAMIC, derived fields of the display ids are added to the
        // template, except those the report definition hides.
        if (reportDefinition.getReportType() != ReportTypeDto.DYNAMIC) {
            FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
            Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);
            for (FlexFlowTemplateField derivedField : derivedFields) {
                if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())) {
                    dynamicConfig.addFlexFlowTemplateField(derivedField);
                }
            }
        }

        // The table gets the new colors before its rows are replaced, so rows are drawn with the
        // current colors.
        if (legendTable instanceof ChartingFlexFlowTable) {
            ChartingFlexFlowTable chartingTable = (ChartingFlexFlowTable) legendTable;
            chartingTable.setColorsMap(colorsMap);
        }

        filterField.setTemplateConfig(dynamicConfig);

        List<FlexDataEntry> entriesForTable = new ArrayList<>();
        // subList gives a view of the first 1000 entries, and allEntries is not changed
        // afterwards.
        if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
            entriesForTable = allEntries.subList(0, TOTAL_DISPLAYED_ROWS);
        } else {
            entriesForTable = allEntries;
        }

        if (hasFlowCount) {
            netFlowReportHeader.setProcessedEntryCount(totalFlowCount);
        } else {
            netFlowReportHeader.setProcessedEntryCount(allEntries.size());
        }

        legendTable.updateTemplateConfigurationFlex(dynamicConfig, flexFlowOptionsManager, entriesForTable);

        boolean totalsShown = reportDefinition.isTotalsShown();
        showTotalCheckBox.setVisible(totalsShown);
        if (totalsShown) {
            String sortByLabel = netFlowReportHeader.getCurrentParameters().getSortBy().getDisplayString();
            // A leading "total " is removed without regard to case, so the label does not say
            // "Total" twice. "Total Bytes" becomes "Show Total Bytes".
            if (sortByLabel.toLowerCase().startsWith("total ")) {
                sortByLabel = sortByLabel.substring("total ".length());
            }
            String checkBoxLabel = SHOW_TOTAL + sortByLabel;
            showTotalCheckBox.setText(checkBoxLabel);
            // The checkbox is ticked again on every result, so a user's unticking lasts only until
            // the next query.
            showTotalCheckBox.setSelected(true); // Check the total checkbox by default for such reports
        }

        legendPanel.setVisible(true);

        // Both maps are cleared so flows from an earlier run cannot be charted with the new ones.
        flexDatasetMap.clear();
        flexDatasetTotals.clear();

        // For each list, every charted entry is looked up. If two lists have a dataset for the
        // same id, the later one replaces the earlier one. An entry with no dataset stays colored
        // in the legend but produces no series.
        for (Map.Entry<Integer, FlexAggregatorDatasets> aggregationDataSets : flexDatasets.entrySet()) {
            FlexAggregatorDatasets datasets = aggregationDataSets.getValue();
            for (FlexDataEntry entry : chartedEntries) {
                FlexAggregatorDataset flexAggDataset = datasets.getDataset(entry);
                if (flexAggDataset != null) {
                    flexDatasetMap.put(entry.getId(), flexAggDataset);
                }
            }
        }

        // handle the total datasets
        for (Map.Entry<Integer, Map<Long, FlexDataEntry>> entry : flexTotalDatasets.entrySet()) {
            flexDatasetTotals.putAll(entry.getValue());
        }

        // removeAll also detaches the legend panel, which updateChartsPanel adds back below the
        // new chart.
        chartsPanel.removeAll();

        netFlowReportHeader.setBinTimeInterval(timeSeriesEvent.getBinInterval());

        netFlowReportHeader.setCustomTimeLabel();

        legendPanel.setVisible(true);

        // chartedFlows must be filled before a chart is built, because createDataset and the
        // series-coloring loops iterate over it.
        chartedFlows.clear();
        chartedFlows.addAll(ids);

        TotalDataSortBy sortBy = netFlowReportHeader.getCurrentParameters().getSortBy();
        // Jitter and round-trip sort types get a line chart without totals, so the totals checkbox
        // is hidden. Any other sort type, including null, gets the stacked area chart.
        if (sortBy != null && (sortBy.equals(TotalDataSortBy.JITTER_MEAN) || sortBy.equals(TotalDataSortBy.JITTER_MAX)
                || sortBy.equals(TotalDataSortBy.ROUND_TRIP_TIME))) {
            chartPanel = createLineChart(sortBy);
            showTotalCheckBox.setVisible(false);
        } else {
            chartPanel = createChart(sortBy);
        }
        // The count is read from the table, which updateTemplateConfigurationFlex has already
        // refilled.
        updateNumberOfDatasetsLabel();
        chartPanel.setVisible(true);
        chartsPanel.add(chartPanel, "cell 0 0");
        updateChartsPanel();
        currentChart = chartPanel.getChart();
        // Set after the chart is shown, so a legend toggle from now on rebuilds a time chart.
        timeSeriesChart = true;
        closeProgressDialog();

        UserWarningMessage userMessage = timeSeriesEvent.getUserMessage();
        if (userMessage != null) {
            warningMessages.setText(userMessage.getContent());
            warningMessages.setVisible(true);
        } else {
            warningMessages.setVisible(false);
        }
    }

    /**
     * Rebuilds the panel from a top-aggregation result as a bar chart. Only the first list in the
     * event's map is used. Its entries fill the legend up to TOTAL_DISPLAYED_ROWS, the first ten
     * get colors, and values computed for the current sort type become the bars.
     */
    private void handleAggregationEvent(NFTopAggregationEvent topAggEvent) {
        ValidationUtils.checkNull(topAggEvent);
        filterField.setSearchingText(null);

        flexFlowOptionsManager = topAggEvent.getFlexFlowOptionsManager();
        flexMetadata = topAggEvent.getMetadata();

        Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = topAggEvent.getTopNFlexDataEntries();
        Collection<List<FlexDataEntry>> flexDataEntriesLists = topNFlexDataEntries.values();

        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr.getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");

        HashSet<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();

        List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds();

        List<FlexServerSideDatasetAggregator> timeSeriesAggregators = reportDefinition.getFlexAggregationDefinition().getDatasetAggregators();

        // the field(s) that are added by the aggregators should not be displayed in the table
        Set<InfoElementId> exclusionIds = new HashSet<>();
        // Only derived fields of aggregators configured on the report definition are excluded.
        // Fields derived by the template manager further down are still added.
        if (!timeSeriesAggregators.isEmpty()) {
            for (FlexServerSideDatasetAggregator aggregator : timeSeriesAggregators) {
                exclusionIds.addAll(aggregator.getDerivedInfoElementIds());
            }
        }

        for (InfoElementId displayInfoElementId : displayInfoElementIds) {
            if (exclusionIds.contains(displayInfoElementId)) {
                continue; // this field is derived by an aggregator
            }
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(displayInfoElementId);
            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }

        ArrayList<UUID> ids = new ArrayList<>();
        int index = 0;
        colorsMap = new HashMap<>();
        List<Color> colors = ColorUtils.getColors();

        boolean hasFlowCount = false;
        long totalFlowCount = 0;
        List<FlexDataEntry> entries = new ArrayList<>();

        if (!flexDataEntriesLists.isEmpty()) {
            // First list in the map's iteration order. Any further lists are ignored.
            entries.addAll(flexDataEntriesLists.iterator().next());

            LOGGER.debug("netFlowEntries size from server: {}", entries.size());

            for (FlexDataEntry entry : entries) {

                FFDefaultLongValue flowCount = (FFDefaultLongValue) entry.getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP,
                        new FFDefaultLongValue(new byte[] { 0 }));

                if (flowCount != null) {
                    hasFlowCount = true;
                    totalFlowCount += flowCount.getRawValue();
                }

                infoElementIdsFromTemplate.addAll(entry.getTemplate());

                // Only the first ten entries get a color and an id. index still counts every
                // entry, but nothing else reads it after the loop.
                if (index < TOP_N_DATA) {
                    colorsMap.put(entry.getId(), colors.get(index));
                    ids.add(entry.getId());
                }
                index++;
            }
        }

        if (reportDefinition.getReportType() != ReportTypeDto.DYNAMIC) {
            FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
            Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);
            for (FlexFlowTemplateField derivedField : derivedFields) {
                if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())) {
                    dynamicConfig.addFlexFlowTemplateField(derivedField);
                }
            }
        }

        ArrayList<Number> barChartNumbers = new ArrayList<>();
        // Defaults to the device chosen in the header. More than one queried serial switches to
        // the all-devices name. Exactly one serial that differs from the header's device is looked
        // up and used if known. An empty list keeps the default.
        String deviceName = netFlowReportHeader.getCurrentParameters().getDeviceInfo().getDeviceSystemName();

        if (topAggEvent.getDeviceSerialsQueried().size() > 1) {
            // If more than one device is queried, then refer to all devices
            deviceName = HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSystemName();
        } else if (topAggEvent.getDeviceSerialsQueried().size() == 1) {
            // Otherwise, use the device that was queried
            DeviceSerial deviceSerialQueried = topAggEvent.getDeviceSerialsQueried().get(0);
            if (!deviceSerialQueried.equals(netFlowReportHeader.getCurrentParameters().getDeviceSerial())) {
                DeviceInfo deviceInfoFromData = services.getSdfConfigManager().getDeviceInfo(deviceSerialQueried);
                if (deviceInfoFromData != null) {
                    deviceName = deviceInfoFromData.getSystemName();
                }
            }
        }

        TotalDataSortBy sortBy = netFlowReportHeader.getCurrentParameters().getSortBy();
        if (legendTable instanceof ChartingFlexFlowTable) {
            ChartingFlexFlowTable chartingTable = (ChartingFlexFlowTable) legendTable;
            chartingTable.setColorsMap(colorsMap);
        }

        // Limit the table to 1000 entries
        int originalEntryCount = entries.size(); // Save the count before the entry-limiting for the logic
        if (entries.size() > TOTAL_DISPLAYED_ROWS) {
            // Example: with 1500 entries the table gets 1000 rows, and the header reports 1500
            // when no flow counts are present.
            entries = entries.subList(0, TOTAL_DISPLAYED_ROWS);
        }

        if (hasFlowCount) {
            netFlowReportHeader.setProcessedEntryCount(totalFlowCount);
        } else {
            netFlowReportHeader.setProcessedEntryCount(originalEntryCount);
        }

        filterField.setTemplateConfig(dynamicConfig);

        // Uses the event's options manager, the same object that was stored in
        // flexFlowOptionsManager above.
        legendTable.updateTemplateConfigurationFlex(dynamicConfig, topAggEvent.getFlexFlowOptionsManager(), entries);
        updateNumberOfDatasetsLabel();

        showTotalCheckBox.setVisible(false);

        legendPanel.setVisible(true);

        // Bar values are computed from the possibly shortened list, which still starts with the
        // ten charted entries. With no sort type, no values are computed and the chart shows its
        // no-data message.
        if (sortBy != null) {
            NetFlowChartPanelUtil.processAggregationDatasets(sortBy, entries, barChartNumbers);
        }

        barChartValues.clear();
        barChartValues.addAll(barChartNumbers);

        chartedFlows.clear();
        chartedFlows.addAll(ids);

        // Stored so that flowChecked can rebuild the same chart later.
        barChartDeviceName = deviceName;
        aggrChartPanel = createBarChart(deviceName, ids, barChartNumbers);
        chartsPanel.removeAll();

        // Clears the bin interval left by an earlier time-series result before the time label is
        // set.
        netFlowReportHeader.resetBinTimeInterval();
        netFlowReportHeader.setCustomTimeLabel();

        legendPanel.setVisible(true);
        aggrChartPanel.setVisible(true);

        chartsPanel.add(aggrChartPanel, "cell 0 0");
        updateChartsPanel();
        currentChart = aggrChartPanel.getChart();
        // From now on a legend toggle rebuilds the bar chart and not a time chart.
        timeSeriesChart = false;
        closeProgressDialog();
        UserWarningMessage userMessage = topAggEvent.getUserMessage();
        if (userMessage != null) {
            warningMessages.setText(userMessage.getContent());
            warningMessages.setVisible(true);
        } else {
            warningMessages.setVisible(false);
        }
    }

    /**
     * Counts rows of the table view, so an active filter lowers the number. Zero rows clears the
     * text, and 37 rows shows "Number of datasets: 37".
     */
    private void updateNumberOfDatasetsLabel() {
        if (numDatasetsLabel != null && legendTable != null) {
            int datasets = legendTable.getRowCount();
            String msg = datasets > 0 ? "Number of datasets: " + datasets : "";
            numDatasetsLabel.setText(msg);
        }
    }

    @Override
    public void close() {
        LOGGER.debug("Closing ChartReportPanel");

        // Calls after the first one return here, so registrations are never removed twice.
        if (closed) {
            return; // Already closed; nothing else to do here
        }

        // Undoes the registrations made in the constructor, cleans up the header and disposes the
        // panel's own controller. Fields are set to null after that.
        controller.removeSubscriber(this);
        controller.removeSubscriber(netFlowReportFrame);

        if (ipAddressProperties != null) {
            ipAddressProperties.removeChangeListener(this);
        }

        preferences.removeGeneralPreferencesListener(this, "useDnsLookup");
        preferences.removeGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.removeGeneralPreferencesListener(this, "useIpMapping");
        preferences.removeGeneralPreferencesListener(this, "useVsomMapping");

        netFlowReportHeader.cleanup();

        controller.disposeController();

        // Empties the menu of the time chart. The bar chart panel's menu is not touched here.
        if (chartPanel != null && chartPanel.getPopupMenu() != null) {
            chartPanel.getPopupMenu().removeAll();
        }

        barChartValues = null;
        aggrChartPanel = null;
        chartPanel = null;
        chartsPanel = null;
        currentChart = null;
        legendPanel = null;
        legendScrollPane = null;

        // The listener added in addLegendTablePanel is the first one registered on this checkbox,
        // so index 0 selects it.
        ActionListener[] actionListeners = showTotalCheckBox.getActionListeners();
        if (actionListeners.length > 0) {
            showTotalCheckBox.removeActionListener(actionListeners[0]);
        }
        showTotalCheckBox = null;

        barChartValues = null;
        colorsMap = null;
        chartedFlows = null;
        legendTable = null;
        flexTopNEntries = null;
        flexFlowTemplateConfigMgr = null;
        tableModel = null;
        flexFlowOptionsManager = null;

        flexDatasetMap = null;

        flexDatasetTotals = null;

        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
        // The repaint is sent to the event dispatch thread whichever thread delivers the change.
        // Only the scroll pane is repainted; the model is not told that its data changed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                legendScrollPane.repaint();
            }
        }); // Defer the repaint to the Swing event thread
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent event) {
        // Unlike address property changes, a preference change fires a full data-changed event on
        // the model, so the table recomputes its rows instead of only repainting.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tableModel.fireTableDataChanged();
            }
        }); // Defer the table refresh to the Swing event thread
    }

    /**
     * Construct bar chart showing the aggregation
     *
     * @param deviceName the name of the device in question
     * @param flows the ids of the flows to chart
     * @param data underlying data
     *
     * @return a bar chart
     */
    protected CustomChartPanel createBarChart(String deviceName, List<UUID> flows, List<?> data) {
        // create a dataset...
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        ArrayList<UUID> flowsInDataset = new ArrayList<>();
        // flows, data and the table model's rows must be in the same order, because row i's
        // checked state decides for flow i and value i. Example: values [5, null, 7] with all rows
        // checked add series for flows 0 and 2, and flowsInDataset holds those two ids.
        for (int index = 0; index < TOP_N_DATA && index < data.size(); index++) {
            Number n = (Number) data.get(index);
            // Skip entries without a value, with the value 4294967295, or unchecked in the table
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(index, 0);
            visibleOnChart = (n != null && n.longValue() != 4294967295L) && visibleOnChart;
            if (visibleOnChart) {
                UUID uuid = flows.get(index);
                // Each flow is its own series inside one category named after the device, so the
                // bars stand side by side under a single label.
                dataset.addValue(n, uuid, deviceName);
                flowsInDataset.add(uuid);
            }
        }
        TotalDataSortBy sortBy = netFlowReportHeader.getCurrentParameters().getSortBy();
        // create the chart...
        JFreeChart chart = ChartFactory.createBarChart("Top 10 Aggregation by " + sortBy, "", getYAxisLabel(sortBy), dataset,
                PlotOrientation.VERTICAL, false, true, false);

        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);

        // Devices on the domain axis, readings on the range axis
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.BLACK);

        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);
        plot.getRenderer().setBaseToolTipGenerator(new CustomAggregationToolTipGenerator());

        setupRangeAxis((NumberAxis) plot.getRangeAxis());

        // and supply a custom color...
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);

        // set the bar painter to flat
        renderer.setBarPainter(new StandardBarPainter());

        // Series index i matches the i-th id added above, so each bar gets its flow's legend
        // color.
        for (int i = 0; i < flowsInDataset.size(); i++) {
            renderer.setSeriesPaint(i, colorsMap.get(flowsInDataset.get(i)));
        }

        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new java.awt.Dimension(300, 300));
        // The default menu is replaced by one that only offers saving, and zooming is turned off
        // because a single category has nothing to zoom into.
        chartPanel.setPopupMenu(null);
        chartPanel.setDomainZoomable(false);
        chartPanel.setRangeZoomable(false);
        // add save option to the menu
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chartPanel.getChart()));
        chartPanel.setPopupMenu(popupMenu);
        return chartPanel;
    }

    /**
     * Puts a new area chart in a panel whose popup holds two items: reset zoom, then save.
     * updateChart relies on the save item being the last one.
     */
    protected CustomChartPanel createChart(TotalDataSortBy dataType) {
        JFreeChart chart = setupTimeSeriesChart(dataType);

        // Create the chart panel & set size and options
        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new java.awt.Dimension(300, 300));

        JPopupMenu popupMenu = new JPopupMenu();
        chartPanel.setPopupMenu(popupMenu);

        // Add an Action to the chart right click menu to reset the chart back to its initial state after zooming into it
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
     * Replaces the chart of the panel with a newly built one and restores the last zoom
     */
    private void updateChart(CustomChartPanel chartPanel, TotalDataSortBy dataType) {
        JFreeChart chart = setupTimeSeriesChart(dataType);
        chartPanel.setChart(chart);
        JPopupMenu popupMenu = chartPanel.getPopupMenu();
        // Removes the save item, the last entry as built by createChart, and adds a new one bound
        // to the new chart, so saving exports the chart that is shown.
        popupMenu.remove(popupMenu.getComponentCount() - 1);
        popupMenu.add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chart));
        chartPanel.zoomLast();
    }

    /**
     * Builds a stacked XY area chart from the datasets of the checked flows. When the report shows
     * totals, the checkbox is ticked and at least one flow has a dataset, it adds a dashed black
     * line for the totals. Series colors are taken from colorsMap.
     */
    private JFreeChart setupTimeSeriesChart(TotalDataSortBy dataType) {

        TimeTableXYDataset dataset = createDataset(dataType);

        final JFreeChart chart = ChartFactory.createStackedXYAreaChart("", "Date", getYAxisLabel(dataType), dataset, PlotOrientation.VERTICAL, false,
                true, false);

        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);

        ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);
        final XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

        if (reportDefinition.isTotalsShown() && showTotalCheckBox.isSelected() && flexDatasetMap.size() > 0) {
            TimeTableXYDataset totalDataset = createTotalDataset(dataType);
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
            renderer.setSeriesStroke(0,
                    new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 10.0f, 6.0f }, 0.0f));
            renderer.setSeriesPaint(0, Color.BLACK);
            renderer.setSeriesVisible(0, true);

            // use dataset index 0 when there are no other series, otherwise index 1
            if (dataset.getSeriesCount() == 0) {
                plot.setDataset(0, totalDataset);
                plot.setRenderer(0, renderer);
            } else {
                plot.setDataset(1, totalDataset);
                plot.setRenderer(1, renderer);
                plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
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

        // getSeriesCount counts series across all datasets. With none, the domain axis and
        // gridlines are removed so the no-data message appears on a blank plot.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);

        // createDataset adds series in chartedFlows order and skips flows with the same two
        // conditions, so seriesIndex matches the dataset. For flows A, B and C with B unchecked,
        // series 0 is A and series 1 is C. Only renderer 0 is colored, so the totals line keeps
        // its black paint.
        int seriesIndex = 0;
        for (int i = 0; i < chartedFlows.size(); i++) {
            UUID flowId = chartedFlows.get(i);
            int rowIndex = tableModel.getRowIndexFor(flowId);
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(rowIndex, 0);
            if (visibleOnChart && flexDatasetMap.containsKey(flowId)) {
                Color color = colorsMap.get(flowId);
                plot.getRenderer().setSeriesPaint(seriesIndex, color);
                seriesIndex++;
            }
        }
        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());

        return chart;
    }

    /**
     * Line chart for jitter and round-trip sort types. It draws one line per checked flow that has
     * a dataset, with no totals line, and has the same reset-zoom and save menu as createChart.
     */
    protected CustomChartPanel createLineChart(TotalDataSortBy dataType) {
        XYDataset dataset = createDataset(dataType);

        JFreeChart chart = ChartFactory.createTimeSeriesChart("", "Time", getYAxisLabel(dataType), dataset, false, true, false);

        ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);

        XYPlot plot = chart.getXYPlot();

        plot.setDomainAxis(dateAxis);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);

        // An empty dataset hides the range gridlines so only the no-data message is drawn. The
        // series check below also removes the domain axis.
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
        for (int i = 0; i < chartedFlows.size(); i++) {
            UUID flowId = chartedFlows.get(i);
            int rowIndex = tableModel.getRowIndexFor(flowId);
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(rowIndex, 0);
            if (visibleOnChart && flexDatasetMap.containsKey(flowId)) {
                plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
                seriesIndex++;
            }
        }

        CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new java.awt.Dimension(300, 300));

        JPopupMenu popupMenu = new JPopupMenu();
        chartPanel.setPopupMenu(popupMenu);

        // Add an Action to the chart right click menu to reset the chart back to its initial state after zooming into it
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

    private String getYAxisLabel(TotalDataSortBy sortBy) {
        // A label set on the report definition takes priority. Otherwise the sort type's display
        // string is used, or an empty label when there is no sort type.
        String customYAxisLabel = reportDefinition.getChartYAxisLabel();
        if (customYAxisLabel != null) {
            return customYAxisLabel;
        } else {
            return sortBy == null ? "" : sortBy.getDisplayString();
        }
    }

    protected void updateChartsPanel() {
        // Must run after any chartsPanel.removeAll(), which also detaches the legend. Adding it
        // here moves legendPanel out of whatever container held it before.
        chartsPanel.add(legendPanel, "cell 0 1");
        chartsPanel.setVisible(true);
        chartsPanel.invalidate();
        chartsPanel.validate();
    }

    /**
     * Converts the merged totals into a single time series and copies its items into a
     * TimeTableXYDataset. Null values are stored as 0.0, so a missing bin shows as a drop to zero.
     */
    private TimeTableXYDataset createTotalDataset(TotalDataSortBy dataType) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        TimeSeries timeSeries = new TimeSeries("Totals");

        NetFlowChartPanelUtil.processTimeSeriesTotalDatasets(dataType, flexDatasetTotals.entrySet(), timeSeries);
        timeSeriesCollection.addSeries(timeSeries);
        TimeTableXYDataset dataset = new TimeTableXYDataset();
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        for (TimeSeries t : timeSeriesList) {
            for (int index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                Number value = dataItem.getValue();
                if (value == null) {
                    value = 0.0;
                }
                dataset.add(t.getTimePeriod(index), value.doubleValue(), t.getDescription());
            }
        }
        return dataset;
    }

    /**
     * Builds one time series per checked charted flow that has a dataset, named and described by
     * the dataset key's id. Every item is then copied into a TimeTableXYDataset under that
     * description, which is the dataset type the stacked area chart and the line chart are given
     * here. Null values become 0.0, so a bin with no value is stacked as zero.
     */
    private TimeTableXYDataset createDataset(TotalDataSortBy dataType) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        int index = 0;
        // not every charted flow has a dataset
        for (UUID flowId : chartedFlows) {
            FlexAggregatorDataset flexAggregatorDataset = flexDatasetMap.get(flowId);
            int rowIndex = tableModel.getRowIndexFor(flowId);
            // The checked state is found through the flow's model row, not its position in
            // chartedFlows, so table sorting does not change which series are drawn.
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(rowIndex, 0);
            // Only process the series if its flow (row) is visible, otherwise ignore it
            if (visibleOnChart && flexAggregatorDataset != null) {
                TimeSeries timeSeries = new TimeSeries(flexAggregatorDataset.getKey().getId().toString());
                timeSeries.setDescription(flexAggregatorDataset.getKey().getId().toString());

                Collection<FlexDataEntry> results = flexAggregatorDataset.getResults();
                NetFlowChartPanelUtil.processTimeSeriesDatasets(dataType, results, timeSeries);
                timeSeriesCollection.addSeries(timeSeries);
            }
        }

        TimeTableXYDataset dataset = new TimeTableXYDataset();

        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();

        for (TimeSeries t : timeSeriesList) {
            for (index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                Number value = dataItem.getValue();
                if (value == null) {
                    value = 0.0;
                }

                dataset.add(t.getTimePeriod(index), value.doubleValue(), t.getDescription());
            }
        }
        return dataset;
    }

    /**
     * Construct range axis, using steps of 1, 10, 100, 1000, 100000 etc.
     *
     * @param rangeAxis range axis to update
     */
    protected void setupRangeAxis(NumberAxis rangeAxis) {
        // Replace the default axis ticks
        TickUnits standardUnits = new TickUnits();
        // Ticks are limited to powers of ten from 1 to 10^18, so the axis chooses among these
        // sizes and never places fractional ticks. CustomTickUnit formats each label for the
        // current sort type.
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

    // formats tick labels according to the current sort type
    class CustomTickUnit extends NumberTickUnit {

        public CustomTickUnit(double size) {
            super(size);
        }

        @Override
        public String valueToString(double value) {
            return NetFlowChartPanelUtil.getFormattedValueText(value, netFlowReportHeader.getCurrentParameters().getSortBy());
        }
    }

    /**
     * Formats the Y value under the pointer with the header's current sort type. dataset.getY
     * gives the series' own value for that item.
     */
    protected class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {

        public String generateToolTip(XYDataset dataset, int series, int item) {
            Number value = dataset.getY(series, item);
            return NetFlowChartPanelUtil.getFormattedValueText(value, netFlowReportHeader.getCurrentParameters().getSortBy());
        }
    }

    /**
     * Formats the bar value under the pointer with the header's current sort type, the same way as
     * the time-series tooltips.
     */
    protected class CustomAggregationToolTipGenerator implements CategoryToolTipGenerator {

        public String generateToolTip(CategoryDataset dataset, int row, int column) {
            Number value = dataset.getValue(row, column);
            return NetFlowChartPanelUtil.getFormattedValueText(value, netFlowReportHeader.getCurrentParameters().getSortBy());
        }
    }

    @Override
    public NetFlowReportHeader getReportHeader() {
        return netFlowReportHeader;
    }

    @Override
    protected List<NetFlowEntry> getTopN() {
        return null;
    }

    @Override
    protected CommandResult getResult() {
        // The constructor always sets controller to an NFReportController, so this cast holds.
        return ((NFReportController) controller).getResult();
    }

    @Override
    protected void exportTableDataToCsv(File file) {
        // Export is delegated to the legend table model, which holds the rows passed to it by the
        // last result event.
        tableModel.saveData(file);
    }

    @Override
    protected NFReportController getController() {
        return (NFReportController) controller;
    }

}
