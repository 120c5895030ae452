/*
 * Shows one NetFlow report result as a JFreeChart chart above a legend table, with a row of check
 * boxes that picks which entries are drawn. Results arrive through update(ModelEvent): an
 * NFTopAggregationEvent goes to handleAggregationEvent, which draws a bar chart, and an
 * NFTimeSeriesGrabResult goes to handleTimeSeriesEvent, which draws a stacked area or line chart.
 * Each handler fills shared state that the chart builders read: the charted entry ids, their
 * colours, and their per-entry and total datasets. Toggling a legend check box or the totals box
 * rebuilds the chart from that saved state, and a right-click on a legend cell opens a drilldown
 * menu. close() removes the listeners added by the constructor and drops all state.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceHistoricalEntryCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAggregationEvent;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableFilterField;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.dashboard.combined.NFFlexSearch;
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
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;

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
 * Listens for model results, view errors, IP address property changes and four general
 * preferences. The constructor registers the last two kinds, and close() removes them again.
 */
public class NetFlowChartReportWidgetPanel extends NetFlowReportPanel implements ModelSubscriber, ViewSubscriber, IpAddressPropertiesChangeListener, PreferenceChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Prefix for the totals check box text; the sort-by value is appended, giving "Show Total "
     * followed by sortBy's string form.
     */
    private static final String SHOW_TOTAL = "Show Total ";
    /**
     * Only entries with an index below this get a colour and a chart series. colors.get(index) is
     * called for indices 0 to 9, so the palette from ColorUtils.getColors() must hold at least
     * this many colours.
     */
    private static final int TOP_N_DATA = 10;
    /**
     * Upper bound on rows handed to the legend table, and the point at which handleTimeSeriesEvent
     * stops reading more groups.
     */
    private static final int TOTAL_DISPLAYED_ROWS = 1000;

    private final ClientServices services;
    private final IpAddressProperties ipAddressProperties;
    private final ClientPreferences preferences;
    /**
     * Supplies the display fields, the hidden fields, whether totals are shown, the report type,
     * the chart type and any custom y-axis label.
     */
    private ReportDefinition reportDefinition;
    /**
     * Replaced with a new map on every result and keyed by entry id. The legend table and the
     * chart renderers share it, so a series and its legend row get the same colour.
     */
    private Map<UUID, Color> colorsMap;
    /**
     * Bar heights from the last aggregation result, in the same order as chartedFlows. They are
     * kept so a check box toggle can rebuild the bar chart without new data.
     */
    private List<Number> barChartValues = new ArrayList<>();
    /**
     * Holds the single dataset name when a result has exactly one, and is empty otherwise. It is
     * used as the chart title and, for bandwidth summaries, to pick a drilldown direction.
     */
    private String datasetName;
    private String barChartDeviceName;
    /**
     * The time-series dataset of each charted entry id. Only ids in chartedFlows are ever put
     * here, so it never holds more than TOP_N_DATA entries.
     */
    private Map<UUID, FlexAggregatorDataset> flexDatasetMap = new HashMap<>();
    /**
     * Totals from every group of the last time-series result, merged into one map; when two groups
     * share a key, the later group's value wins.
     */
    private Map<Long, FlexDataEntry> flexDatasetTotals = new HashMap<>();
    /**
     * Ids of the coloured entries, in series order. The chart builders iterate this list, so it
     * must be filled before any chart is created.
     */
    private List<UUID> chartedFlows = new ArrayList<>();
    private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr;
    protected JPanel chartsPanel;
    protected JPanel legendPanel;
    protected CustomChartPanel chartPanel;
    protected CustomChartPanel aggrChartPanel;
    private CustomScrollPane legendScrollPane;
    private FlexFlowTable legendTable;
    private JCheckBox showTotalCheckBox = new JCheckBox();
    private ChartingFlexFlowTableModel tableModel;
    /**
     * Points at the chart on screen and is reassigned after every rebuild.
     */
    protected JFreeChart currentChart = null;
    private JLabel numDatasetsLabel = new JLabel();
    /**
     * Set by the last result handler, and tells flowChecked whether to rebuild a time-series chart
     * or the bar chart.
     */
    private boolean timeSeriesChart;
    private List<FlexDataEntry> flexTopNEntries = new ArrayList<>();
    /**
     * Starts empty, so a drilldown built before the first result still receives metadata.
     */
    private FlexMetadata flexMetadata = new FlexMetadata();
    private FlexFlowOptionsManager flexFlowOptionsManager;
    private FlexFlowTableFilterField filterField;
    private FlexFlowDrilldownManager drilldownManager;
    /**
     * Makes close() run only once; later calls return at once.
     */
    private boolean closed;
    private final TotalDataSortBy sortBy;
    /**
     * Also changed in place by right-click drilldowns (direction and flex search string), so those
     * changes remain for later drilldowns and for getCurrentParameters().
     */
    private NetFlowReportParameters defaultParams;
    private NFFlexSearch flexSearch;


    /**
     * reportDefinition and services are assigned before addLegendTablePanel(), because building
     * the legend table reads the display names and creates the table model from services. The
     * drilldown manager is created last; the legend's mouse listener reads it only when a click
     * happens.
     */
    public NetFlowChartReportWidgetPanel(String title,
                               ClientServices services,
                           NFReportController controller,
                  final ReportDefinition reportDefinition,
                  final NetFlowReportParameters defaultParams,
                  final boolean paramsTakePrecedence,
                            final TotalDataSortBy sortBy,
                              NFFlexSearch flexSearch, boolean allowPivot) {
        this.reportDefinition = reportDefinition;
        this.services = services;
        this.preferences = services.getClientPreferences();
        this.flexFlowTemplateConfigMgr = new ClientFlexFlowTemplateConfigurationManager(services);
        this.sortBy = sortBy;
        this.defaultParams = defaultParams;
        this.flexSearch = flexSearch;
        this.ipAddressProperties = services.getIpAddressProperties();
        // The IP properties service may be absent. The listener is registered only when it is
        // present, and close() makes the same check.
        if (ipAddressProperties != null) {
            ipAddressProperties.addChangeListener(this);
        }
        // Each of these four keys is removed again in close(), so the two lists must stay in step.
        preferences.addGeneralPreferencesListener(this, "useDnsLookup");
        preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.addGeneralPreferencesListener(this, "useIpMapping");
        preferences.addGeneralPreferencesListener(this, "useVsomMapping");
        // Three rows: the title, the charts panel, and the legend panel.
        setLayout(new MigLayout("",
                "[grow,fill]",
                "[][][]"));
        setBackground(Color.WHITE);
        addLegendTablePanel();
        JLabel groupLabel = new JLabel(title);
        groupLabel.setFont(ReportViewConstants.THRESHOLD_TITLE_FONT);
        add(groupLabel, "cell 0 0");
        chartsPanel = new JPanel();
        chartsPanel.setBackground(Color.WHITE);
        add(chartsPanel,"cell 0 1, grow");
        // The chart goes into row 0. updateChartsPanel() later moves the legend panel into row 1.
        chartsPanel.setLayout(new MigLayout("", "[grow, fill]", "[grow,fill]0[grow,fill]0[]"));
        drilldownManager = new FlexFlowDrilldownManager(controller, this.services);
        drilldownManager.setIncludeFlexFilterFieldOption(true);
        drilldownManager.setIncludePivots(allowPivot);
    }

    @Override
    public void addToController() {

    }

    @Override
    public void removeFromController() {

    }

    /**
     * Lays out the legend panel: the totals check box in row 0, the dataset count and filter field
     * in row 1, and the table in row 2. With "hidemode 3", hidden components take no space. The
     * panel stays hidden until a result arrives.
     */
    protected void addLegendTablePanel() {
        legendPanel = new JPanel();
        // A width of 0 leaves the width to the grow constraint, while the height of 150 sets the
        // legend's size.
        legendPanel.setPreferredSize(new Dimension(0, 150));
        add(legendPanel, "cell 0 2,growx");
        legendPanel.setLayout(new MigLayout("hidemode 3",
                "[fill, grow]",
                "[fill][fill][fill, grow]"));
        legendPanel.setBackground(Color.WHITE);

        // This call also creates filterField, so it must come before filterField is added below.
        legendTable = createLegendTable();
        legendTable.setFillsViewportHeight(true);
        legendScrollPane = new CustomScrollPane(legendTable);
        legendPanel.add(legendScrollPane, "cell 0 2, grow, span 2");
        legendScrollPane.setViewportView(legendTable);
        // The table asks for a viewport the size of the panel's preferred 150-pixel height.
        legendTable.setPreferredScrollableViewportSize(legendPanel.getPreferredSize());

        numDatasetsLabel.setFont(ReportViewConstants.TABLE_FONT);
        legendPanel.add(numDatasetsLabel, "cell 0 1, grow");
        legendPanel.add(filterField, "cell 1 1, al right, wmax 200");

        showTotalCheckBox.setFont(ReportViewConstants.TABLE_FONT);
        showTotalCheckBox.setBackground(Color.WHITE);
        // setupTimeSeriesChart reads this box's state to decide whether to draw the totals line,
        // so toggling it rebuilds the chart into cell 0 0. In line-chart mode the box is hidden,
        // which is why only createChart is used here.
        showTotalCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chartsPanel.remove(chartPanel);
                chartPanel = createChart(datasetName, sortBy);
                chartPanel.setBackground(Color.WHITE);
                chartPanel.setVisible(true);
                chartsPanel.add(chartPanel, "cell 0 0");
                chartsPanel.setVisible(true);
                // The panel is laid out again because a child was swapped after it was shown.
                chartsPanel.invalidate();
                chartsPanel.validate();
                currentChart = chartPanel.getChart();
            }
        });
        legendPanel.add(showTotalCheckBox, "cell 0 0,grow");
        legendPanel.setVisible(false);
    }

    /**
     * The model starts with an empty template configuration; each result replaces it through
     * updateTemplateConfigurationFlex.
     */
    protected FlexFlowTable createLegendTable() {
        tableModel = new ChartingFlexFlowTableModel(services, new FlexFlowTemplateConfiguration("empty"));
        // Fired when a legend row's check box changes. The chart is rebuilt so that unchecked
        // entries drop out and checked ones come back, using the state saved by the last result
        // handler.
        tableModel.addChartingTableModelListener(new ChartingTableModelListener() {
            @Override
            public void flowChecked(UUID flowId, boolean checked) {
                // A line chart gets a new panel. A stacked area chart reuses the existing panel
                // through updateChart, which keeps its popup menu and zoom.
                if (timeSeriesChart) {
                    TotalDataSortBy sortBy = NetFlowChartReportWidgetPanel.this.sortBy;

                    if (NetFlowChartPanelUtil.isLineChart(reportDefinition, sortBy)) {
                        chartsPanel.remove(chartPanel);
                        chartPanel = createLineChart(sortBy);
                        chartPanel.setVisible(true);
                        chartsPanel.add(chartPanel, "cell 0 0");
                        chartsPanel.invalidate();
                        chartsPanel.validate();
                        currentChart = chartPanel.getChart();
                    }
                    else {
                        updateChart(chartPanel, sortBy);
                        currentChart = chartPanel.getChart();
                    }
                }
                else {
                    // The bar chart is rebuilt from the saved values. removeAll() also removes the
                    // legend panel, and updateChartsPanel() puts it back.
                    aggrChartPanel = createBarChart(barChartDeviceName, datasetName, chartedFlows, barChartValues);
                    chartsPanel.removeAll();
                    aggrChartPanel.setVisible(true);
                    chartsPanel.add(aggrChartPanel, "cell 0 0");
                    updateChartsPanel();
                    currentChart = aggrChartPanel.getChart();
                }
            }
        });

        // The table shows the filter field's display model, so view rows can differ from model
        // rows. Clicks therefore map rows through getActualRowAt before reading the model.
        filterField = new FlexFlowTableFilterField(tableModel, services, true);
        legendTable = new ChartingFlexFlowTable(tableModel, filterField.getDisplayTableModel());
        ((ChartingFlexFlowTable) legendTable).setFieldNameMap(reportDefinition.getDisplayNames());
        legendTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        legendTable.setShowGrid(true);
        legendTable.setFont(ReportViewConstants.TABLE_FONT);
        legendTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        legendTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        legendTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // A right-click on a legend cell builds a drilldown menu for that cell's field, value and
        // entry.
        legendTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isRightMouseButton(event)) {
                    int row = legendTable.rowAtPoint(event.getPoint());
                    int actualRowIndex = legendTable.getActualRowAt(row);
                    int column = legendTable.columnAtPoint(event.getPoint());

                    // A click below the last row gives -1, and no menu opens.
                    if (row == -1) return;
                    NetFlowEntry flow = tableModel.getFlowAtRowIndex(actualRowIndex);
                    // Null for a column with no template field; nothing opens then.
                    FlexFlowTemplateField fld = tableModel.getFlexFlowTemplateFieldFor(column);

                    if (fld != null) {
                        Object value = tableModel.getValueAt(fld, flow);
                        DataDirection overrideDirection = null;

                        // For bandwidth summaries, the direction comes from the dataset name,
                        // ignoring case. For example, "Inbound and Outbound Bandwidth" contains
                        // both words and gives INBOUND_AND_OUTBOUND, "Outbound Traffic" gives
                        // OUTBOUND, and a name with neither word leaves the direction unchanged.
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

                        // The shared parameters are changed in place, so the override remains
                        // after this click.
                        if(overrideDirection != null) {
                            defaultParams.setDirection(overrideDirection);
                        }

                        defaultParams.setFlexSearchString(flexSearch.getFlexSearchString(null,true));
                        drilldownManager.setCurrentParameters(defaultParams);
                        drilldownManager.setCurrentReportDefinition(reportDefinition);
                        drilldownManager.setFlexFlowOptionsManager(flexFlowOptionsManager);
                        // The field id and metadata describe the column. The displayed value comes
                        // from the view row, and the entry comes from the model row.
                        List<FlexDrilldownOptions> drilldownOptions = drilldownManager.createDrilldownOptions(
                                fld.getInfoElementId(),
                                legendTable.getValueAt(row, column),
                                flow,
                                flexMetadata);

                        // With no drilldown options, no popup is shown at all, not even the IP
                        // items.
                        if (drilldownOptions.isEmpty()) return;

                        JPopupMenu popup = new JPopupMenu();
                        MenuUtils.addDevicePopupMenuHeaderLabel(defaultParams.getDeviceInfo().getDeviceSystemName(), popup);
                        FlexDrilldownBasicPopupFactory.addBasicDrilldownPopups(popup, drilldownOptions);
                        // For address cells, IP action items follow a separator. They are added
                        // only when the cell holds an address, formatted as IPv4.
                        if (value instanceof FFIpAddress) {
                            popup.addSeparator();

                            FFIpAddress address = (FFIpAddress) value;
                            IpAddress ipAddress = address.getObjectValue();
                            PopupIpActionOptions options = new PopupIpActionOptions(
                                    SwingUtilities.getWindowAncestor(NetFlowChartReportWidgetPanel.this),
                                    popup,
                                    null,
                                    services);
                            if (ipAddress != null) {
                                options.addItems(ipAddress.getIpv4Address().format());
                            }
                        }

                        popup.show(legendTable, event.getPoint().x, event.getPoint().y);
                    }
                }
            }
        });

        return legendTable;
    }

    /**
     * Any process event except the within-day historical entry count hides both panels and opens
     * the progress dialog. Result events go to their handlers with series 0, and those handlers
     * close the dialog when done.
     */
    @Override
    public void update(ModelEvent event) {
        if (event instanceof NFProcessEvent && NFCommands.HISTORICAL_ENTRY_COUNT_WITHIN_DAY != ((NFProcessEvent) event).getCommandType()) {
            chartsPanel.setVisible(false);
            legendPanel.setVisible(false);
            NFProcessEvent processEvent = (NFProcessEvent) event;
            openProgressDialog(processEvent, true);
        }
        else if (event instanceof NFDeviceHistoricalEntryCountEvent) {
            NFDeviceHistoricalEntryCountEvent countEvent = (NFDeviceHistoricalEntryCountEvent) event;
        }
        else if (event instanceof NFTopAggregationEvent) {
            handleAggregationEvent(0, (NFTopAggregationEvent) event);
        }
        else if (event instanceof NFTimeSeriesGrabResult) {
            handleTimeSeriesEvent(0, (NFTimeSeriesGrabResult) event);
        }
    }

    /**
     * A report error closes the progress dialog and reports the error. Interface filter resolution
     * errors get a specific message shown as information. A missing throwable gets a generic error
     * text, and any other throwable shows its own message.
     */
    @Override
    public void update(ViewEvent event) {
        if(event instanceof NFReportErrorEvent) {
            closeProgressDialog();
            Throwable throwable = ((NFReportErrorEvent) event).getError();
            if(throwable instanceof InterfaceFilterResolutionException) {
                String message = DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage((InterfaceFilterResolutionException) throwable);
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.INFORMATION_MESSAGE);

            }
            else if(throwable == null) {
                String message = "An unknown error occurred.";
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            }
            else {
                String message = throwable.getMessage();
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Rebuilds the legend and a time-series chart from one result. Every group of top-N totals
     * feeds the legend, but only the first TOP_N_DATA entries over all groups get colours and
     * series. Their datasets and the merged totals are then stored, and a line chart or a stacked
     * area chart is built from that state.
     */
    public void handleTimeSeriesEvent(final int series, NFTimeSeriesGrabResult nfTimeSeriesGrabResult) {
        ValidationUtils.checkNull(nfTimeSeriesGrabResult);
        // The filter text is cleared, so the new rows are not hidden by an old search.
        filterField.setSearchingText(null);
        flexMetadata = nfTimeSeriesGrabResult.getMetadata();
        List<String> datasetNames = new ArrayList<>(nfTimeSeriesGrabResult.getDatasetNameMap().values());
        datasetName = "";
        // With zero names, or with two or more, the title stays empty.
        if (datasetNames.size() == 1) {
            datasetName = datasetNames.get(0);
        }
        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr.getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");
        Set<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();
        // The series argument picks which display fields the definition lists; both result
        // handlers are called with 0. Fields that the "ALL" configuration lacks are skipped.
        List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds(series);
        for (InfoElementId infoElementId : displayInfoElementIds) {
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }
        List<FlexDataEntry> allEntries = new ArrayList<>();
        List<UUID> ids = new ArrayList<>();
        List<FlexDataEntry> chartedEntries = new ArrayList<>();
        int index = 0;
        colorsMap = new HashMap<>();
        List<Color> colors = ColorUtils.getColors();
        boolean hasFlowCount = false;
        long totalFlowCount = 0;
        Map<Integer, List<FlexDataEntry>> totalsNew = nfTimeSeriesGrabResult.getTopNTotalData();
        flexTopNEntries.clear();

        // index counts across all groups, not within each one. With groups of 6 and 8 entries, the
        // first group's 6 and the second group's first 4 are charted.
        for (Map.Entry<Integer, List<FlexDataEntry>> entry : totalsNew.entrySet()) {
            List<FlexDataEntry> netFlowEntries = entry.getValue();
            allEntries.addAll(netFlowEntries);
            flexTopNEntries.addAll(netFlowEntries);

            for (FlexDataEntry netFlowEntry : netFlowEntries) {
                infoElementIdsFromTemplate.addAll(netFlowEntry.getTemplate());

                FFDefaultLongValue flowCount = (FFDefaultLongValue)netFlowEntry.getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP, new FFDefaultLongValue(new byte[] {0}));
                if(flowCount != null) {
                    hasFlowCount = true;
                    totalFlowCount += flowCount.getRawValue();
                }

                // Entries past the first ten still reach the legend and add their template ids,
                // but they get no colour or series.
                if (index >= TOP_N_DATA) {
                    continue;
                }
                colorsMap.put(netFlowEntry.getId(), colors.get(index));
                ids.add(netFlowEntry.getId());
                chartedEntries.add(netFlowEntry);
                index++;
            }
            // The check runs after a whole group is added, so allEntries can exceed the cap by
            // part of a group. With groups of 600, the loop stops after the second group at 1200,
            // and the table later gets the first 1000.
            if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
                break;
            }
        }

        // Kept for drilldown menus built on later right-clicks.
        flexFlowOptionsManager = nfTimeSeriesGrabResult.getFlexFlowOptionsManager();
        FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        // Derived fields are added to the legend's configuration unless the report definition
        // hides them.
        Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);
        for (FlexFlowTemplateField derivedField : derivedFields) {
            if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())) {
                dynamicConfig.addFlexFlowTemplateField(derivedField);
            }
        }
        // The legend gets the same colour map that the chart renderers read.
        if (legendTable instanceof ChartingFlexFlowTable) {
            ChartingFlexFlowTable chartingTable = (ChartingFlexFlowTable) legendTable;
            chartingTable.setColorsMap(colorsMap);
        }

        filterField.setTemplateConfig(dynamicConfig);
        
        List<FlexDataEntry> entriesForTable = new ArrayList<>();
        if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
            // subList gives a view of allEntries, and only its first 1000 entries reach the table.
            entriesForTable = allEntries.subList(0, TOTAL_DISPLAYED_ROWS);
        }
        else {
            entriesForTable = allEntries;
        }
        legendTable.updateTemplateConfigurationFlex(dynamicConfig,
                                                    nfTimeSeriesGrabResult.getFlexFlowOptionsManager(),
                                                    entriesForTable);
        boolean totalsShown = reportDefinition.isTotalsShown();
        showTotalCheckBox.setVisible(totalsShown);
        // The box starts checked on each new result, so the totals line shows by default.
        if (totalsShown) {
            String checkBoxLabel = SHOW_TOTAL + sortBy;
            showTotalCheckBox.setText(checkBoxLabel);
            showTotalCheckBox.setSelected(true);
        }
        legendPanel.setVisible(true);
        flexDatasetMap.clear();
        flexDatasetTotals.clear();
        Map<Integer, FlexAggregatorDatasets> flexDatasets = nfTimeSeriesGrabResult.getDataSets();
        // Only charted entries are looked up in each group. If an id has a dataset in more than
        // one group, the later group's dataset is kept.
        for ( Map.Entry<Integer, FlexAggregatorDatasets>  aggregationDataSets : flexDatasets.entrySet()) {
            FlexAggregatorDatasets datasets = aggregationDataSets.getValue();
            for (FlexDataEntry entry : chartedEntries) {
                FlexAggregatorDataset flexAggDataset = datasets.getDataset(entry);
                if (flexAggDataset != null) {
                    flexDatasetMap.put(entry.getId(), flexAggDataset);
                }
            }
        }
        Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = nfTimeSeriesGrabResult.getTotalDataSets();
        for (Map.Entry<Integer, Map<Long, FlexDataEntry>> entry : flexTotalDatasets.entrySet()) {
            flexDatasetTotals.putAll(entry.getValue());
        }
        // Removes the old chart and the legend panel; updateChartsPanel() below puts the legend
        // back.
        chartsPanel.removeAll();
        legendPanel.setVisible(true);
        // Must come before the chart is built, because both builders iterate chartedFlows.
        chartedFlows.clear();
        chartedFlows.addAll(ids);
        // The line chart never draws a totals line, so the totals box is hidden there.
        if (NetFlowChartPanelUtil.isLineChart(reportDefinition, sortBy)) {
            chartPanel = createLineChart(sortBy);
            showTotalCheckBox.setVisible(false);
        }
        else {
            chartPanel = createChart(datasetName, sortBy);
        }
        // Counts the rows now in the legend; the filter was cleared above.
        updateNumberOfDatasetsLabel();
        chartPanel.setVisible(true);
        chartsPanel.add(chartPanel, "cell 0 0");
        updateChartsPanel();
        currentChart = chartPanel.getChart();
        // Set after the chart is built, so later check box toggles take the time-series path.
        timeSeriesChart = true;
        closeProgressDialog();
    }

    /**
     * Rebuilds the legend and a bar chart from a top aggregation result. Only the first list in
     * the result's map is used. Its first TOP_N_DATA entries get colours and bars, with bar
     * heights computed from the entries by sortBy. The heights, ids and device name are saved so a
     * check box toggle can rebuild the chart.
     */
    public void handleAggregationEvent(final int series, NFTopAggregationEvent topAggEvent){
        ValidationUtils.checkNull(topAggEvent);
        filterField.setSearchingText(null);
        flexFlowOptionsManager = topAggEvent.getFlexFlowOptionsManager();
        flexMetadata = topAggEvent.getMetadata();
        Map<Integer, List<FlexDataEntry>> topNNetFlowEntries = topAggEvent.getTopNFlexDataEntries();
        List<String> datasetNames = new ArrayList<>(topAggEvent.getDatasetNameMap().values());
        datasetName = "";
        if (datasetNames.size() == 1) {
            datasetName = datasetNames.get(0);
        }
        Collection<List<FlexDataEntry>> netFlowEntriesLists = topNNetFlowEntries.values();
        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr.getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");
        Set<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();
        List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds(series);
        for (InfoElementId displayInfoElementId : displayInfoElementIds) {
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(displayInfoElementId);
            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }
        List<UUID> ids = new ArrayList<>();
        int index = 0;
        colorsMap = new HashMap<>();
        List<Color> colors = ColorUtils.getColors();
        boolean hasFlowCount = false;
        long totalFlowCount = 0;

        List<FlexDataEntry> entries = new ArrayList<>();
        if (!netFlowEntriesLists.isEmpty()) {
            // Only the first group from the map's values is read; any other groups are ignored.
            entries.addAll(netFlowEntriesLists.iterator().next());
            for (FlexDataEntry entry : entries) {

                FFDefaultLongValue flowCount = (FFDefaultLongValue)entry.getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP, new FFDefaultLongValue(new byte[] {0}));
                if(flowCount != null) {
                    hasFlowCount = true;
                    totalFlowCount += flowCount.getRawValue();
                }
                infoElementIdsFromTemplate.addAll(entry.getTemplate());
                // index keeps counting past ten, but only the first ten ids get a colour and enter
                // ids.
                if (index < TOP_N_DATA) {
                    colorsMap.put(entry.getId(), colors.get(index));
                    ids.add(entry.getId());
                }
                index++;
            }
        }

        FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);
        for (FlexFlowTemplateField derivedField : derivedFields) {
            if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())) {
                dynamicConfig.addFlexFlowTemplateField(derivedField);
            }
        }

        List<Number> barChartNumbers = new ArrayList<>();
        // Device name for the chart category. If several serials were queried, the all-devices
        // name is used. If one serial was queried and it differs from the parameters' serial, the
        // configured name for that serial is used when one is known. Otherwise the parameters'
        // device name stays.
        String deviceName = defaultParams.getDeviceInfo().getDeviceSystemName();
        if (topAggEvent.getDeviceSerialsQueried().size() > 1) {
            deviceName = HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSystemName();
        }
        else if (topAggEvent.getDeviceSerialsQueried().size() == 1) {
            DeviceSerial deviceSerialQueried = topAggEvent.getDeviceSerialsQueried().get(0);
            if (!deviceSerialQueried.equals(defaultParams.getDeviceSerial())) {
                DeviceInfo deviceInfoFromData = services.getSdfConfigManager().getDeviceInfo(deviceSerialQueried);
                if (deviceInfoFromData != null) {
                    deviceName = deviceInfoFromData.getSystemName();
                }
            }
        }
        if (legendTable instanceof ChartingFlexFlowTable) {
            ChartingFlexFlowTable chartingTable = (ChartingFlexFlowTable) legendTable;
            chartingTable.setColorsMap(colorsMap);
        }
        int numEntries = entries.size();
        // The legend, and the bar values computed below, both use at most the first 1000 entries.
        if (entries.size() > TOTAL_DISPLAYED_ROWS) {
            entries = entries.subList(0, TOTAL_DISPLAYED_ROWS);
        }
        filterField.setTemplateConfig(dynamicConfig);
        legendTable.updateTemplateConfigurationFlex(dynamicConfig,
                                                    topAggEvent.getFlexFlowOptionsManager(),
                                                    entries);
        updateNumberOfDatasetsLabel();
        // The totals box is hidden because the bar chart draws no totals.
        showTotalCheckBox.setVisible(false);
        legendPanel.setVisible(true);
        // With no sortBy, barChartNumbers stays empty, and the bar chart shows its no-data
        // message.
        if (sortBy != null) {
            NetFlowChartPanelUtil.processAggregationDatasets(sortBy, entries, barChartNumbers);
        }
        // Copies are kept for rebuilding the bar chart when a legend check box changes.
        barChartValues.clear();
        barChartValues.addAll(barChartNumbers);
        chartedFlows.clear();
        chartedFlows.addAll(ids);
        barChartDeviceName = deviceName;
        aggrChartPanel = createBarChart(deviceName, datasetName, ids, barChartNumbers);
        chartsPanel.removeAll();
        legendPanel.setVisible(true);
        aggrChartPanel.setVisible(true);
        chartsPanel.add(aggrChartPanel, "cell 0 0");
        updateChartsPanel();
        currentChart = aggrChartPanel.getChart();
        timeSeriesChart = false;
        closeProgressDialog();
    }



    /**
     * Shows the number of legend rows, or blank text when there are none.
     */
    private void updateNumberOfDatasetsLabel() {
        if (numDatasetsLabel != null && legendTable != null) {
            int datasets = legendTable.getRowCount();
            String msg = datasets > 0 ? "Number of datasets: " + datasets : "";
            numDatasetsLabel.setText(msg);
        }
    }

    /**
     * Undoes the constructor's listener registrations and drops every reference the panel holds.
     * The handlers, chart builders and listeners read these fields, so none of them may run after
     * close.
     */
    @Override
    public void close() {
        LOGGER.debug("Closing ChartReportPanel");
        if (closed) {
            return;
        }
        if (ipAddressProperties != null) {
            ipAddressProperties.removeChangeListener(this);
        }
        preferences.removeGeneralPreferencesListener(this, "useDnsLookup");
        preferences.removeGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.removeGeneralPreferencesListener(this, "useIpMapping");
        preferences.removeGeneralPreferencesListener(this, "useVsomMapping");
        // Empties the chart's popup menu, which holds its zoom and save items.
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
        // The only action listener this class adds to the box is the one from addLegendTablePanel,
        // so index 0 removes it.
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
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * The repaint is queued on the Swing event thread; the legend is only redrawn, not rebuilt.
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
     * Firing a data change makes the table render every row again under the new preference. The
     * chart is not rebuilt.
     */
    @Override
    public void preferenceChange(final PreferenceChangeEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
           @Override
           public void run() {
               tableModel.fireTableDataChanged();
           }
        });
    }

    /**
     * Each checked entry among the first TOP_N_DATA values becomes its own series, keyed by its
     * id, in the single category deviceName. Series are coloured in the order they were added. For
     * example, with entries A, B and C and B unchecked, series 0 is A in A's colour and series 1
     * is C in C's colour. Value index i is matched to table model row i.
     */
    protected CustomChartPanel createBarChart(String deviceName, String datasetName, List<UUID> flows, List<?> data) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        List<UUID> flowsInDataset = new ArrayList<>();
        Number n;
        UUID uuid;
        for (int index = 0; index < TOP_N_DATA && index < data.size(); index++) {
            n = (Number) data.get(index);
            // Column 0 of the table model holds each row's check state as a Boolean.
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(index, 0);
            if (visibleOnChart) {
                uuid = flows.get(index);
                dataset.addValue(n, uuid, deviceName);
                flowsInDataset.add(uuid);
            }
        }
        // The title reads like "Traffic - Top 10 Aggregation by " followed by sortBy. The chart
        // has no legend, has tooltips, and has no URLs.
        JFreeChart chart = ChartFactory.createBarChart(
                datasetName + " - Top " + TOP_N_DATA + " Aggregation by " + sortBy,
                "",
                getYAxisLabel(sortBy),
                dataset,
                PlotOrientation.VERTICAL,
                false, true, false);

        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.BLACK);
        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);
        plot.getRenderer().setBaseToolTipGenerator(new CustomAggregationToolTipGenerator());

        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        setupRangeAxis(rangeAxis);
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setBarPainter(new StandardBarPainter());
        for (int i = 0; i < flowsInDataset.size(); i++) {
            renderer.setSeriesPaint(i, colorsMap.get(flowsInDataset.get(i)));
        }

        CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(300, 250));
        // The default popup is dropped and zoom is turned off, so the only menu item is save.
        chartPanel.setPopupMenu(null);
        chartPanel.setDomainZoomable(false);
        chartPanel.setRangeZoomable(false);
        JPopupMenu popupMenu = new JPopupMenu();
        // The save item is bound to this chart instance.
        popupMenu.add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chartPanel.getChart()));
        chartPanel.setPopupMenu(popupMenu);
        return chartPanel;
    }

    /**
     * Builds a panel for the stacked area chart, with a popup menu holding reset-zoom and then
     * save. updateChart relies on save being the last item.
     */
    protected CustomChartPanel createChart(String datasetName, TotalDataSortBy dataType) {
        JFreeChart chart = setupTimeSeriesChart(datasetName, dataType);

        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(300, 250));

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

        chartPanel.getPopupMenu().add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chartPanel.getChart()));
        return chartPanel;
    }

    /**
     * The new chart goes into the existing panel, so the panel's popup menu and its reset-zoom
     * item are kept. The save item is replaced so that it saves the new chart.
     */
    private void updateChart(CustomChartPanel chartPanel, TotalDataSortBy dataType) {
        JFreeChart chart = setupTimeSeriesChart(datasetName, dataType);
        chartPanel.setChart(chart);
        JPopupMenu popupMenu = chartPanel.getPopupMenu();
        popupMenu.remove(popupMenu.getComponentCount() - 1);
        popupMenu.add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chart));
        chartPanel.zoomLast();
    }

    /**
     * Builds the stacked area chart from the checked charted entries. When totals are enabled, the
     * box is checked and at least one entry has a dataset, it also adds a dashed black totals line
     * as a separate dataset with a line renderer.
     */
    private JFreeChart setupTimeSeriesChart(String datasetName, TotalDataSortBy dataType) {
        TimeTableXYDataset dataset = createDataset(dataType);
        JFreeChart chart = ChartFactory.createStackedXYAreaChart(
                datasetName,
                "",
                getYAxisLabel(dataType),
                dataset,
                PlotOrientation.VERTICAL,
                false, true, false);
        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);
        ZoomableDateAxis dateAxis = new ZoomableDateAxis();
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);
        XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));
        if (reportDefinition.isTotalsShown() && showTotalCheckBox.isSelected() && flexDatasetMap.size() > 0) {
            TimeTableXYDataset totalDataset = createTotalDataset(dataType);
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
            // A 2-pixel line with round caps and a dash of 10 on and 6 off.
            renderer.setSeriesStroke(0, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{10f, 6f}, 0));
            renderer.setSeriesPaint(0, Color.BLACK);
            renderer.setSeriesVisible(0, true);
            // When every entry is unchecked, the area dataset is empty, so the totals line takes
            // index 0 in its place.
            if (dataset.getSeriesCount() == 0) {
                plot.setDataset(0, totalDataset);
                plot.setRenderer(0, renderer);
            }

            else {
                plot.setDataset(1, totalDataset);
                plot.setRenderer(1, renderer);
                // FORWARD draws dataset 0 first, so the totals line at index 1 is drawn over the
                // stacked areas.
                plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            }
        }

        setupRangeAxis((NumberAxis)plot.getRangeAxis());
        plot.setDomainAxis(dateAxis);
        plot.getDomainAxis().setLowerMargin(0.0);
        plot.getDomainAxis().setUpperMargin(0.0);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);
        // With no series at all, the date axis and gridlines are removed, so only the no-data
        // message shows.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }
        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);
        int seriesIndex = 0;

        // Walks the same ids in the same order as createDataset and counts only checked entries
        // that have a dataset. This keeps series k matched to the k-th drawn entry: with A and C
        // drawn and B unchecked, series 0 gets A's colour and series 1 gets C's.
        for (int i = 0; i < chartedFlows.size(); i++) {
            UUID flowId = chartedFlows.get(i);
            int rowIndex = tableModel.getRowIndexFor(flowId);
            if (rowIndex >= 0) {
                Boolean visibleOnChart = (Boolean) tableModel.getValueAt(rowIndex, 0);
                if (visibleOnChart && flexDatasetMap.containsKey(flowId)) {
                    plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
                    seriesIndex++;
                }
            }
        }
        // Tooltips show the value formatted by sortBy.
        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());
        return chart;
    }

    /**
     * Builds a line chart from the same per-entry dataset as the area chart, with 3-pixel strokes.
     * Its popup menu has the same reset-zoom and save items. It never draws a totals line.
     */
    protected CustomChartPanel createLineChart(TotalDataSortBy dataType) {
        XYDataset dataset = createDataset(dataType);
        //create chart
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
                "",
                "Time",
                getYAxisLabel(dataType),
                dataset, false, true, false);
        ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);
        XYPlot plot = chart.getXYPlot();
        plot.setDomainAxis(dateAxis);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        // An empty or null dataset hides the range gridlines behind the no-data message.
        if (DatasetUtilities.isEmptyOrNull(dataset)) {
            plot.setRangeGridlinesVisible(false);
        }
        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));
        setupRangeAxis((NumberAxis)plot.getRangeAxis());


        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        // Colours are assigned in the same order and with the same filter that the dataset used,
        // so each line matches its legend row.
        int seriesIndex = 0;
        for (int i=0; i<chartedFlows.size(); i++) {
            UUID flowId = chartedFlows.get(i);
            int rowIndex = tableModel.getRowIndexFor(flowId);
            Boolean visibleOnChart = (Boolean) tableModel.getValueAt(rowIndex, 0);
            if (visibleOnChart && flexDatasetMap.containsKey(flowId)) {
                plot.getRenderer().setSeriesPaint(seriesIndex, colorsMap.get(flowId));
                plot.getRenderer().setSeriesStroke(seriesIndex, new BasicStroke(3));
                seriesIndex++;
            }
        }

        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(300, 250));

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
        chartPanel.getPopupMenu().add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chartPanel.getChart()));
        return chartPanel;
    }

    /**
     * A custom label from the report definition wins. Otherwise the sort-by display string is
     * used, or an empty label when sortBy is null.
     */
    private String getYAxisLabel(final TotalDataSortBy sortBy) {
        String customYAxisLabel = reportDefinition.getChartYAxisLabel();
        if (customYAxisLabel != null) {
            return customYAxisLabel;
        }
        return sortBy == null ? "" : sortBy.getDisplayString();
    }

    /**
     * Adding the legend panel here moves it out of any earlier parent, because a Swing component
     * has one parent. Callers run this after removeAll(), so the legend returns to row 1 below the
     * chart.
     */
    protected void updateChartsPanel() {
        chartsPanel.add(legendPanel,"cell 0 1");
        chartsPanel.setVisible(true);
        chartsPanel.invalidate();
        chartsPanel.validate();
    }

    /**
     * The totals for the dashed line are computed by NetFlowChartPanelUtil from the merged totals
     * map, then copied point by point into the table dataset the plot uses.
     */
    private TimeTableXYDataset createTotalDataset(final TotalDataSortBy dataType) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        TimeSeries timeSeries = new TimeSeries("Totals");
        NetFlowChartPanelUtil.processTimeSeriesTotalDatasets(dataType, flexDatasetTotals.entrySet(), timeSeries);
        timeSeriesCollection.addSeries(timeSeries);
        TimeTableXYDataset dataset = new TimeTableXYDataset();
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
     * Builds one series per charted flow that has a dataset, keyed in the resulting dataset by the flow id string.
     * The values are copied into a TimeTableXYDataset because the stacked XY area chart needs a
     * table dataset.
     */
    private TimeTableXYDataset createDataset(final TotalDataSortBy dataType) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        for (UUID flowId : chartedFlows) {
            FlexAggregatorDataset flexAggregatorDataset = flexDatasetMap.get(flowId);
            if (flexAggregatorDataset == null) {
                continue;
            }
            // An entry with no table row is still charted; its check state is read only when a row
            // is found.
            int rowIndex = tableModel.getRowIndexFor(flowId);
            if (rowIndex >= 0) {
                Boolean visibleOnChart = (Boolean) tableModel.getValueAt(rowIndex, 0);
                if (!visibleOnChart) {
                    continue;
                }
            }
            // The TimeSeries key is the dataset's hash code; the series key in the table dataset
            // comes from the description set next.
            TimeSeries timeSeries = new TimeSeries(flexAggregatorDataset.hashCode());
            timeSeries.setDescription(flexAggregatorDataset.getKey().getId().toString());
            Collection<FlexDataEntry> results = flexAggregatorDataset.getResults();
            NetFlowChartPanelUtil.processTimeSeriesDatasets(dataType, results, timeSeries);
            timeSeriesCollection.addSeries(timeSeries);
        }
        TimeTableXYDataset dataset = new TimeTableXYDataset();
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
     * Limits tick sizes to powers of ten from 1 to 10^18, and labels each tick with the sortBy
     * formatting of CustomTickUnit. Sizes from 10^10 up are written as double literals because
     * they do not fit in an int.
     */
    protected void setupRangeAxis(NumberAxis rangeAxis) {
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
        standardUnits.add(new CustomTickUnit(10000000000d));
        standardUnits.add(new CustomTickUnit(100000000000d));
        standardUnits.add(new CustomTickUnit(1000000000000d));
        standardUnits.add(new CustomTickUnit(10000000000000d));
        standardUnits.add(new CustomTickUnit(100000000000000d));
        standardUnits.add(new CustomTickUnit(1000000000000000d));
        standardUnits.add(new CustomTickUnit(10000000000000000d));
        standardUnits.add(new CustomTickUnit(100000000000000000d));
        standardUnits.add(new CustomTickUnit(1000000000000000000d));
        rangeAxis.setStandardTickUnits(standardUnits);
    }

    /**
     * Returns the shared parameters, including any direction or search string a right-click
     * drilldown set.
     */
    protected NetFlowReportParameters getCurrentParameters() {
        return defaultParams;
    }

    /**
     * Returns the same object as getCurrentParameters().
     */
    protected NetFlowReportParameters getLastUsedParameters() {
        return defaultParams;
    }

    protected ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    /**
     * A tick unit whose labels are formatted for the panel's sortBy rather than as plain numbers.
     */
    class CustomTickUnit extends NumberTickUnit {
        public CustomTickUnit(double size) {
            super(size);
        }
        @Override
        public String valueToString(double value) {
            return NetFlowChartPanelUtil.getFormattedValueText(value, sortBy);
        }
    }
    /**
     * Formats the hovered point's y value for the panel's sortBy.
     */
    protected class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {
        public String generateToolTip(XYDataset dataset, int series, int item) {
            Number value = dataset.getY(series, item);
            return NetFlowChartPanelUtil.getFormattedValueText(value, sortBy);
        }
    }
    /**
     * Formats the hovered bar's value for the panel's sortBy.
     */
    protected class CustomAggregationToolTipGenerator implements CategoryToolTipGenerator {
        public String generateToolTip(CategoryDataset dataset, int row, int column) {
            Number value = dataset.getValue(row, column);
            return NetFlowChartPanelUtil.getFormattedValueText(value, sortBy);
        }
    }

    /**
     * This panel supplies no report header.
     */
    @Override
    public NetFlowReportHeader getReportHeader() {
        return null;
    }

    /**
     * This panel supplies no NetFlowEntry top-N list; its entries are kept as FlexDataEntry.
     */
    @Override
    protected List<NetFlowEntry> getTopN() {
        return null;
    }

    /**
     * This panel supplies no command result.
     */
    @Override
    protected CommandResult getResult() {
        return null;
    }

    /**
     * The table model writes the file, so the export holds the legend's rows, at most
     * TOTAL_DISPLAYED_ROWS.
     */
    @Override
    protected void exportTableDataToCsv(File file) {
        tableModel.saveData(file);
    }

    /**
     * This panel returns no controller; the drilldown manager keeps the controller passed to the
     * constructor.
     */
    @Override
    protected NFReportController getController() {
        return null;
    }
}
