/*
 * Shows one IP SLA test of one device as a report: the user picks a device and one of its tests,
 * runs the report, and sees line charts over time plus an aggregate table. The report constructor
 * builds the widgets, binds the report, creates the execute action and fills the device combo,
 * which in turn fills the test combo. It then restores saved params. When a result arrives,
 * displayReport rebuilds the charts and the table on the Swing event thread, using the type of the
 * first returned item. getReport copies the widget state back into the report. That synced report
 * feeds the saved params, printing and doExecuteReport, which replays a saved selection. The chart
 * builders share the startDate and endDate fields, and reset zoom reads them.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.swing.JidePopupMenu;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportDeviceInfoCellRenderer;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportTypeCellRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.data.IpslaIcmpJitterAggregateTableModel;
import com.melritix.lanet.client.ui.ipsla.reporting.data.IpslaReportDataRow;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.client.ui.reporting.LiveActionChartTheme;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;
import com.melritix.lanet.commons.ui.charts.JFreeChartUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
 * Report panel typed on the single-test time-series report, its selection and its result. It keeps
 * one table model and one list of charts, both built from the latest result shown. Each new
 * non-empty result replaces both entirely.
 */
@SuppressWarnings("serial")
public class IpslaSingleTestTimeSeriesReportPanel extends IpslaTableReportPanel<IpslaSingleTestTimeSeriesReport, IpslaTSReportSelection, IpslaTimeSeriesResult> {

    /**
     * Runs the report and delivers results to displayReport. It is created only by the report
     * constructor, and setParent and doExecuteReport call it.
     */
    private IpslaExecuteReportAction executeReportAction;
    private JPanel legendPanel;
    /**
     * Model behind the aggregate table. createTable replaces it on each result with a subclass
     * matching the test type, and getPrintReport and getResult read it. It stays null until a
     * non-empty result has been shown.
     */
    private IpslaAggregateTableModel tableModel;
    /**
     * Wraps the current table inside legendPanel. The previous one is removed before a new one is
     * added, so only one table is shown at a time.
     */
    private JScrollPane legendScrollPane;
    private IpslaReportHeaderPanel headerPanel;
    /**
     * Device choices. Selecting one reloads comboIpslaInfoPair with that device's tests.
     */
    private JComboBox<HistoricalDeviceInfo2> comboDevices;
    private JButton openFilterDeviceDialogButton;
    /**
     * Tests of the selected device, sorted by id. getReport reads the selected test id and type
     * from it.
     */
    private JComboBox<IpslaInfoPair> comboIpslaInfoPair;
    private JPanel panelCharts;
    private IpslaThresholdHeaderComponent thresholdHeaderComponent;
    /**
     * Charts of the latest result in display order. getPrintReport prints only the first one.
     */
    private List<ChartPanel> generatedCharts;
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Time-axis range shared by every chart. Each chart built from two or more points overwrites
     * it with its first and last dates, and every reset-zoom action reads it when clicked.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Start and end dates of the last displayed result. getResult returns null until both are set.
     */
    private Date resultStartDate;
    private Date resultEndDate;
    /**
     * Set by createTable. Its view-to-model row mapping lets printing and getResult follow the
     * user's current sort order.
     */
    private SortableTable table;

    /**
     * Builds the widgets through the other constructor, then binds the report. The order matters.
     * headerPanel.init must run before initDevices, because selecting a device queries tests for
     * the header's range and dates. initDevices must fill comboDevices before loadFields tries to
     * select the saved device in it.
     */
    IpslaSingleTestTimeSeriesReportPanel(ClientServices services, IpslaSingleTestTimeSeriesReport report) {
        this(services);

        // Sanity checks
        ValidationUtils.checkNull(services);

        setServices(services);
        setReport(report);

        generatedCharts = new ArrayList<ChartPanel>();

        // Header range and dates come from the report and are in place before any device listener
        // fires below.
        headerPanel.init(report);
        thresholdHeaderComponent.setSettings(report.getThresholdSettings());
        initExecuteAction();
        initDevices(report);
        loadFields();
    }

    /**
     * Builds only the widget tree. The header, holding the device and test combos and the
     * threshold pane, goes in row 0, the charts in row 1 and the table in row 3. Row 3's 120
     * minimum with grow lets the table take the remaining height. No report, action or device list
     * is bound here.
     */
    public IpslaSingleTestTimeSeriesReportPanel(ClientServices services) {
        ValidationUtils.checkNull(services);
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][][][120.00,grow,fill]"));
        setBackground(Color.WHITE);

        headerPanel = new IpslaReportHeaderPanel(IpslaReportType.SINGLE_TEST_TIME_SERIES.getDisplayName(), services);

        comboDevices = new JComboBox<HistoricalDeviceInfo2>();
        comboDevices.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        comboDevices.setRenderer(new DeviceInfoComboRenderer());

        JPanel comboPanel = new JPanel();
        // Placed at column 0, row 3 of the header's grid; the threshold pane goes in row 4 below
        // it.
        headerPanel.add(comboPanel, "cell 0 3");
        comboPanel.setLayout(new MigLayout("", "[][250]", "[][]"));
        comboPanel.add(comboDevices, "cell 0 0, w 300");

        openFilterDeviceDialogButton = new JButton("...");
        openFilterDeviceDialogButton.setOpaque(false);
        // Shares cell 0 0 with the device combo, so MigLayout flows the button right beside it.
        comboPanel.add(openFilterDeviceDialogButton, "cell 0 0");

        comboIpslaInfoPair = new JComboBox<IpslaInfoPair>();
        comboIpslaInfoPair.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        // Each test is rendered as id, type display name and trimmed tag. An id of 5 with tag "
        // core " shows as "5 - " + type name + ": core". Anything else, including the null shown
        // by an empty combo, renders blank.
        comboIpslaInfoPair.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof IpslaInfoPair) {
                    IpslaInfoPair infoPair = (IpslaInfoPair) value;
                    setText(infoPair.getId() + " - " + infoPair.getType().getDisplayName() + ": " + infoPair.getTag().trim());
                } else {
                    setText("");
                }

                // Unselected rows are forced to white with black text rather than the list's own
                // colours.
                setBackground(isSelected ? list.getSelectionBackground() : Color.white);
                setForeground(isSelected ? list.getSelectionForeground() : Color.black);
                return this;
            }
        });
        comboPanel.add(comboIpslaInfoPair, "cell 1 0,growx");

        thresholdHeaderComponent = new IpslaThresholdHeaderComponent();
        headerPanel.add(thresholdHeaderComponent.getThresholdPane(), "cell 0 4, w 525");

        add(headerPanel, "flowx,cell 0 0");

        try {
            // The threshold pane starts collapsed. If a listener vetoes, the veto is only logged
            // and the pane stays as it was.
            thresholdHeaderComponent.getThresholdPane().setCollapsed(true);
        } catch (PropertyVetoException e) {
            LOGGER.warn("Unable to collapse pane.", e);
        }

        panelCharts = new JPanel();
        panelCharts.setBackground(Color.WHITE);
        add(panelCharts, "cell 0 1,grow");
        panelCharts.setLayout(new MigLayout("", "[grow,fill]", "[]"));

        legendPanel = new JPanel();
        legendPanel.setBackground(Color.WHITE);
        // Width 0 leaves the width to the layout while asking for 300 pixels of height for the
        // table.
        legendPanel.setPreferredSize(new Dimension(0, 300));
        add(legendPanel, "cell 0 3,growx");
        legendPanel.setLayout(new MigLayout("", "[grow,fill]", "[74.00,grow,fill][]"));
    }

    /**
     * Creates the action that runs the report. Its displayReport override is the only place in
     * this panel where charts and table are rebuilt. It is also handed to the threshold component,
     * so that component can start a run.
     */
    private void initExecuteAction() {
        executeReportAction = new IpslaExecuteReportAction(getServices(), this) {

            @Override
            public void displayReport(final IpslaReportResult result) {
                // All widget changes are queued onto the Swing event thread with invokeLater,
                // because Swing components must only be changed there.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        // Results of any other type are ignored and the current display is left
                        // untouched.
                        if (result instanceof IpslaTimeSeriesResult) {
                            resultStartDate = result.getStartDate();
                            resultEndDate = result.getEndDate();

                            headerPanel.showDateRange(result.getStartDate(), result.getEndDate());
                            // getReport() first re-syncs the report from the widgets, and for a
                            // CUSTOM range that includes the header dates. These setters then
                            // replace them with the dates the result actually covers.
                            getReport().setStartDate(result.getStartDate());
                            getReport().setEndDate(result.getEndDate());

                            IpslaTimeSeriesResult testResult = (IpslaTimeSeriesResult) result;
                            setResult(testResult);

                            List<IpslaTimeSeriesItem> items = testResult.getItems();
                            // An empty result changes the report's dates but leaves the previous
                            // charts and table in place.
                            if (items.size() > 0) {

                                // Only the first item is charted and tabled. Its test type picks
                                // both the chart set and the table model.
                                IpslaTimeSeriesItem item = items.get(0);

                                // The report takes the returned item's type, which also drives
                                // createTable and initTableColumns below.
                                getReport().setType(item.getType());
                                // Old charts are removed from both the panel and generatedCharts,
                                // so printing sees only the new ones.
                                panelCharts.removeAll();

                                generatedCharts.clear();

                                // JITTER gets four charts: latency, jitter and loss, each in both
                                // directions, plus MOS. ICMP_JITTER gets three, with loss as a
                                // single series. VIDEO gets three single-series charts built from
                                // the S->D series only. Any other type gets one latency chart.
                                switch (item.getType()) {
                                    case JITTER: {
                                        // Only the first chart of each stack carries a legend, so
                                        // the S->D / D->S key appears once, at the top.
                                        ChartPanel chartPanel = createBiDirectionalChart("Latency", "ms", item.getLatencySDTimeSeries(), item.getLatencyDSTimeSeries(), true);
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 0, grow");
                                        generatedCharts.add(chartPanel);

                                        chartPanel = createBiDirectionalChart("Jitter", "ms", item.getJitterSDTimeSeries(), item.getJitterDSTimeSeries(), false);
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 1, grow");
                                        generatedCharts.add(chartPanel);

                                        chartPanel = createBiDirectionalChart("Loss", "packets", item.getLossSDTimeSeries(), item.getLossDSTimeSeries(), false);
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 2, grow");
                                        generatedCharts.add(chartPanel);

                                        chartPanel = createChart("MOS", "Score", item.getMosTimeSeries());
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 3, grow");
                                        generatedCharts.add(chartPanel);
                                        break;
                                    }
                                    case ICMP_JITTER: {
                                        ChartPanel chartPanel = createBiDirectionalChart("Latency", "ms", item.getLatencySDTimeSeries(), item.getLatencyDSTimeSeries(), true);
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 0, grow");
                                        generatedCharts.add(chartPanel);

                                        chartPanel = createBiDirectionalChart("Jitter", "ms", item.getJitterSDTimeSeries(), item.getJitterDSTimeSeries(), false);
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 1, grow");
                                        generatedCharts.add(chartPanel);

                                        chartPanel = createChart("Loss", "packets", item.getLossTimeSeries());
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 2, grow");
                                        generatedCharts.add(chartPanel);
                                        break;
                                    }
                                    case VIDEO: {
                                        ChartPanel chartPanel = createChart("Latency", "ms", item.getLatencySDTimeSeries());
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 0, grow");
                                        generatedCharts.add(chartPanel);

                                        chartPanel = createChart("Jitter", "ms", item.getJitterSDTimeSeries());
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 1, grow");
                                        generatedCharts.add(chartPanel);

                                        chartPanel = createChart("Loss", "packets", item.getLossSDTimeSeries());
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        panelCharts.add(chartPanel, "cell 0 2, grow");
                                        generatedCharts.add(chartPanel);
                                        break;
                                    }
                                    default: {
                                        ChartPanel chartPanel = createChart("Latency", "ms", item.getLatencySDTimeSeries());
                                        chartPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                                        // No cell constraint is given; as the only chart, it takes
                                        // the first cell of the one-column layout.
                                        panelCharts.add(chartPanel);
                                        generatedCharts.add(chartPanel);
                                        break;
                                    }
                                }
                                // Needed because children were swapped after the panel had been
                                // laid out.
                                panelCharts.revalidate();

                                // createTable replaces both the tableModel and table fields before
                                // the steps below use them.
                                JTable table = createTable(item);

                                // legendScrollPane is null on the first result. After that the old
                                // scroll pane is removed, so legendPanel never holds two tables.
                                if (legendScrollPane != null) {
                                    legendPanel.remove(legendScrollPane);
                                }

                                legendScrollPane = new JScrollPane(table);
                                legendPanel.add(legendScrollPane, "cell 0 0,grow");
                                // initTableColumns must receive the same type that chose the model
                                // in createTable, because it addresses columns by that model's
                                // indexes.
                                initColumnWidth();
                                initTableColumns(item.getType());

                                // Notifies the table that the newly set item is its data,
                                // repaints, and makes sure the table panel is visible.
                                tableModel.fireTableDataChanged();
                                getTable().repaint();
                                legendPanel.setVisible(true);
                                legendScrollPane.repaint();
                            }
                        }
                    }
                });
            }
        };
        thresholdHeaderComponent.setExecuteAction(executeReportAction);
    }

    /**
     * Turns tick labels on both axes on or off. Charts with no points hide them, so an empty chart
     * shows no scale.
     */
    private void setTickLabelsVisible(ChartPanel chartPanel, boolean isVisible) {
        XYPlot plot = chartPanel.getChart().getXYPlot();

        plot.getRangeAxis().setTickLabelsVisible(isVisible);
        plot.getDomainAxis().setTickLabelsVisible(isVisible);
        
    }

    /**
     * Picks the aggregate model for the test type and notes which columns hold the device, id and
     * type. Those three get dedicated renderers, and every other column shares one report
     * renderer. ICMP_JITTER uses fixed indexes (device 3, id 0, type 1) instead of model
     * constants.
     */
    private JTable createTable(IpslaTimeSeriesItem item) {
        table = null;
        int deviceColumn = 0;
        int idColumn = 0;
        int typeColumn = 0;

        switch (item.getType()) {
            case JITTER: {
                tableModel = new IpslaJitterAggregateTableModel();

                deviceColumn = IpslaJitterAggregateTableModel.DEVICE_COLUMN;
                idColumn = IpslaJitterAggregateTableModel.ID_COLUMN;
                typeColumn = IpslaJitterAggregateTableModel.TYPE_COLUMN;
                break;
            }
            case ICMP_JITTER: {
                tableModel = new IpslaIcmpJitterAggregateTableModel();

                deviceColumn = 3;
                idColumn = 0;
                typeColumn = 1;
                break;
            }
            case VIDEO: {
                tableModel = new IpslaVideoAggregateTableModel();

                deviceColumn = IpslaVideoAggregateTableModel.DEVICE_COLUMN;
                idColumn = IpslaVideoAggregateTableModel.ID_COLUMN;
                typeColumn = IpslaVideoAggregateTableModel.TYPE_COLUMN;
                break;
            }
            default: {
                tableModel = new IpslaDataAppAggregateTableModel();

                deviceColumn = IpslaDataAppAggregateTableModel.DEVICE_COLUMN;
                idColumn = IpslaDataAppAggregateTableModel.ID_COLUMN;
                typeColumn = IpslaDataAppAggregateTableModel.TYPE_COLUMN;
                break;
            }
        }
        // The model gets its item and services before the table is built around it.
        tableModel.setItem(item);
        tableModel.setServices(getServices());
        table = super.createTable(tableModel);
        // Stretches the table to fill the scroll pane's height even when there are few rows.
        table.setFillsViewportHeight(true);

        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(typeColumn).setCellRenderer(new IpslaReportTypeCellRenderer());
        columnModel.getColumn(deviceColumn).setCellRenderer(new IpslaReportDeviceInfoCellRenderer());

        // One renderer instance is shared by all remaining columns.
        IpslaReportTableCellRenderer renderer = new IpslaReportTableCellRenderer();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            // The three special columns are skipped so their renderers are not overwritten. For
            // ICMP_JITTER, columns 0, 1 and 3 keep theirs, while 2 and every column from 4 on get
            // the report renderer.
            if (!(i == deviceColumn || i == idColumn || i == typeColumn)) {
                TableColumn column = columnModel.getColumn(i);
                column.setCellRenderer(renderer);
            }
        }
        return table;
    }

    /**
     * Adds a second header level that groups the value columns of the current table, counted from
     * start indexes in its model. JITTER gets two-column average groups for latency, jitter and
     * loss, plus a three-column MOS group. ICMP_JITTER groups latency at 5–6 and jitter at 7–8.
     * VIDEO gets three-column latency, jitter and loss groups. Any other type gets one
     * three-column latency group.
     */
    private void initTableColumns(IpSla.Type type) {
        TableColumnModel columnModel = getTable().getColumnModel();

        // The cast requires the table's header to be a NestedTableHeader; otherwise a
        // ClassCastException is thrown here.
        NestedTableHeader header = (NestedTableHeader) getTable().getTableHeader();

        // Grouping "latency" columns
        TableColumnGroup latencyGroup = new TableColumnGroup("Latency (ms)");

        // Grouping "jitter" columns
        TableColumnGroup jitterGroup = new TableColumnGroup("Jitter (ms)");

        // Grouping "loss" columns
        TableColumnGroup lossGroup = new TableColumnGroup("Loss (packets)");

        // VIDEO reuses the generic groups created above. JITTER and ICMP_JITTER replace them with
        // "Average" titles.
        switch (type) {
        case JITTER:
        {
            latencyGroup = new TableColumnGroup("Average Latency (ms)");

            // Each average group spans the named column and the one right after it, so the model
            // must keep each pair of columns adjacent.
            int latencyColumn = IpslaJitterAggregateTableModel.LATENCY_AVG_SD_COLUMN;
            latencyGroup.add(columnModel.getColumn(latencyColumn));
            latencyGroup.add(columnModel.getColumn(latencyColumn + 1));
            header.addColumnGroup(latencyGroup);

            jitterGroup = new TableColumnGroup("Average Jitter (ms)");

            int jitterColumn = IpslaJitterAggregateTableModel.JITTER_AVG_SD_COLUMN;
            jitterGroup.add(columnModel.getColumn(jitterColumn));
            jitterGroup.add(columnModel.getColumn(jitterColumn + 1));
            header.addColumnGroup(jitterGroup);

            lossGroup = new TableColumnGroup("Average Loss (packets)");

            int lossColumn = IpslaJitterAggregateTableModel.LOSS_AVG_SD_COLUMN;
            lossGroup.add(columnModel.getColumn(lossColumn));
            lossGroup.add(columnModel.getColumn(lossColumn + 1));
            header.addColumnGroup(lossGroup);

            // The MOS group spans three consecutive columns starting at MOS_MIN_COLUMN.
            int mosColumn = IpslaJitterAggregateTableModel.MOS_MIN_COLUMN;
            TableColumnGroup mosGroup = new TableColumnGroup("MOS");
            mosGroup.add(columnModel.getColumn(mosColumn));
            mosGroup.add(columnModel.getColumn(mosColumn + 1));
            mosGroup.add(columnModel.getColumn(mosColumn + 2));
            header.addColumnGroup(mosGroup);
            break;
        }
        case ICMP_JITTER:
        {
            latencyGroup = new TableColumnGroup("Average Latency (ms)");
            // A fixed index, like the fixed device, id and type indexes createTable uses for this
            // model. Jitter continues at 7 and 8.
            int latencyColumn = 5;
            latencyGroup.add(columnModel.getColumn(latencyColumn));
            latencyGroup.add(columnModel.getColumn(latencyColumn + 1));
            header.addColumnGroup(latencyGroup);

            jitterGroup = new TableColumnGroup("Average Jitter (ms)");
            jitterGroup.add(columnModel.getColumn(latencyColumn + 2));
            jitterGroup.add(columnModel.getColumn(latencyColumn + 3));
            header.addColumnGroup(jitterGroup);

            lossGroup = new TableColumnGroup("Average Loss (Packets)");
            header.addColumnGroup(lossGroup);
            break;

        }
        case VIDEO:
        {
            // All nine value columns are counted from LATENCY_MIN_COLUMN: offsets 0–2 are latency,
            // 3–5 jitter and 6–8 loss. If the start were 4, latency would be 4–6, jitter 7–9 and
            // loss 10–12.
            int latencyColumn = IpslaVideoAggregateTableModel.LATENCY_MIN_COLUMN;
            latencyGroup.add(columnModel.getColumn(latencyColumn));
            latencyGroup.add(columnModel.getColumn(latencyColumn + 1));
            latencyGroup.add(columnModel.getColumn(latencyColumn + 2));
            jitterGroup.add(columnModel.getColumn(latencyColumn + 3));
            jitterGroup.add(columnModel.getColumn(latencyColumn + 4));
            jitterGroup.add(columnModel.getColumn(latencyColumn + 5));
            lossGroup.add(columnModel.getColumn(latencyColumn + 6));
            lossGroup.add(columnModel.getColumn(latencyColumn + 7));
            lossGroup.add(columnModel.getColumn(latencyColumn + 8));
            header.addColumnGroup(latencyGroup);
            header.addColumnGroup(jitterGroup);
            header.addColumnGroup(lossGroup);
            break;

        }
        default:
        {
            // Three latency columns from LATENCY_MIN_COLUMN form the only group.
            int latencyColumn = IpslaDataAppAggregateTableModel.LATENCY_MIN_COLUMN;
            TableColumnGroup rttGroup = new TableColumnGroup("Latency (ms)");
            rttGroup.add(columnModel.getColumn(latencyColumn));
            rttGroup.add(columnModel.getColumn(latencyColumn + 1));
            rttGroup.add(columnModel.getColumn(latencyColumn + 2));
            header.addColumnGroup(rttGroup);
            break;
        }
           
        }
    }

    /**
     * Builds a single-series line chart with no legend. A null collection is treated as empty,
     * which also hides the tick labels. With at least two points, the time axis is pinned to the
     * first and last dates, and those dates overwrite the shared startDate and endDate.
     */
    private ChartPanel createChart(String title, String yAxisTitle, Collection<IpslaTimeSeriesPoint> items) {
        TimeSeries timeSeries = new TimeSeries(title);
        if (items == null) {
            items = new ArrayList<IpslaTimeSeriesPoint>();
        }
        for (IpslaTimeSeriesPoint item : items) {

            // Error points are plotted as 0 rather than skipped, so failures appear as drops to
            // zero.
            if (item.isError()) {
                // TimeSeries.add rejects a second point in the same millisecond, so duplicate
                // dates in the input throw here.
                timeSeries.add(new FixedMillisecond(item.getDate()), 0);
            } else {
                timeSeries.add(new FixedMillisecond(item.getDate()), item.getValue());
            }
        }

        final ZoomableDateAxis timeAxis = new ZoomableDateAxis("");

        // Copied to a list to reach the first and last elements. The range comes from their
        // positions, not from a min and max, so items are expected in time order.
        List<IpslaTimeSeriesPoint> pointList = new ArrayList<>(items);
        // With zero or one point the axis range stays automatic, and startDate and endDate keep
        // whatever an earlier chart set.
        if (pointList.size() > 1) {
            startDate = pointList.get(0).getDate();
            endDate = pointList.get(pointList.size() - 1).getDate();
            timeAxis.setRange(startDate, endDate);
        }

        NumberAxis valueAxis = new NumberAxis(yAxisTitle);
        valueAxis.setNumberFormatOverride(ReportViewConstants.FLOAT_FORMAT);

        TimeSeriesCollection dataset = new TimeSeriesCollection(timeSeries);
        // No renderer is passed here; the line renderer is set just below.
        XYPlot plot = new XYPlot(dataset, timeAxis, valueAxis, null);

        // Lines on, shapes off: a plain line without point markers.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setSeriesPaint(0, ReportViewConstants.AREA_CHART_OUTLINE_COLOR);
        renderer.setSeriesStroke(0, ReportViewConstants.CHART_LINE_STROKE);

        plot.setRenderer(renderer);

        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);

        // The x value is turned back into milliseconds through its string form for the date. If it
        // cannot be parsed, the tooltip is empty instead of throwing.
        renderer.setBaseToolTipGenerator(new XYToolTipGenerator() {
            @Override
            public String generateToolTip(XYDataset dataset, int series, int item) {
                try {
                    Double xValue = Double.valueOf(dataset.getX(series, item).toString());
                    Date date = new Date(xValue.longValue());

                    Number value = dataset.getY(series, item);

                    return ReportViewConstants.DATE_FORMAT.format(date) + " - " + ReportViewConstants.DECIMAL_FORMAT.format(value);

                } catch (NumberFormatException nfe) {
                    return "";
                }
            }
        });

        final ChartPanel chartPanel = new ChartPanel(chart);

        JFreeChartUtils.manageScaling(chartPanel);

        JidePopupMenu popupMenu = new JidePopupMenu();
        // Reset zoom restores automatic bounds, then pins the time axis to startDate and endDate
        // as they are when clicked. Those hold the values from the last chart that set them, and
        // both must be non-null for anything to happen.
        popupMenu.add(new AbstractAction(ReportViewConstants.RESET_ZOOM) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (IpslaSingleTestTimeSeriesReportPanel.this.startDate != null && IpslaSingleTestTimeSeriesReportPanel.this.endDate != null) {
                    chartPanel.restoreAutoBounds();
                    timeAxis.setRange(IpslaSingleTestTimeSeriesReportPanel.this.startDate, IpslaSingleTestTimeSeriesReportPanel.this.endDate);
                }
            }
        });
        
        chartPanel.setPopupMenu(popupMenu);

        // Sets a 300x200 preferred size; the grow constraints let the layout stretch the chart
        // beyond it.
        chartPanel.setPreferredSize(new Dimension(300, 200));

        new LiveActionChartTheme().apply(chart);

        // Tick labels are shown only when there is at least one point.
        if (items.isEmpty()) {
            setTickLabelsVisible(chartPanel, false);
        } else {
            setTickLabelsVisible(chartPanel, true);
        }

        return chartPanel;
    }

    /**
     * Same as createChart, but draws two series, S->D and D->S, in one plot. The time range and
     * the shared dates come only from the S->D points. Tick labels are hidden only when both sides
     * are empty. showLegend decides whether a legend is drawn, placed top right.
     */
    private ChartPanel createBiDirectionalChart(String title, String yAxisTitle, Collection<IpslaTimeSeriesPoint> sd, Collection<IpslaTimeSeriesPoint> ds, boolean showLegend) {
        TimeSeries timeSeriesSd = new TimeSeries("S->D");
        if (sd == null) {
            sd = new ArrayList<IpslaTimeSeriesPoint>();
        }
        for (IpslaTimeSeriesPoint item : sd) {

            if (item.isError()) {
                timeSeriesSd.add(new FixedMillisecond(item.getDate()), 0);
            } else {
                timeSeriesSd.add(new FixedMillisecond(item.getDate()), item.getValue());
            }
        }

        if (ds == null) {
            ds = new ArrayList<IpslaTimeSeriesPoint>();
        }

        TimeSeries timeSeriesDs = new TimeSeries("D->S");
        for (IpslaTimeSeriesPoint item : ds) {
            if (item.isError()) {
                timeSeriesDs.add(new FixedMillisecond(item.getDate()), 0);
            } else {
                timeSeriesDs.add(new FixedMillisecond(item.getDate()), item.getValue());
            }
        }

        final ZoomableDateAxis timeAxis = new ZoomableDateAxis("");

        // Only S->D points set the range, so D->S points outside it are in the dataset but start
        // out of view.
        List<IpslaTimeSeriesPoint> pointList = new ArrayList<>(sd);
        if (pointList.size() > 1) {
            startDate = pointList.get(0).getDate();
            endDate = pointList.get(pointList.size() - 1).getDate();
            timeAxis.setRange(startDate, endDate);
        }

        NumberAxis valueAxis = new NumberAxis(yAxisTitle);
        valueAxis.setNumberFormatOverride(ReportViewConstants.FLOAT_FORMAT);

        // D->S is added first and so becomes series 0 (dashed line), and S->D becomes series 1
        // (solid line). The renderer settings below depend on that order.
        TimeSeriesCollection dataset = new TimeSeriesCollection(timeSeriesDs);
        dataset.addSeries(timeSeriesSd);

        XYPlot plot = new XYPlot(dataset, timeAxis, valueAxis, null);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setSeriesPaint(0, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_DS);
        renderer.setSeriesStroke(0, ReportViewConstants.CHART_LINE_STROKE_DASHED);

        renderer.setSeriesPaint(1, ReportViewConstants.AREA_CHART_OUTLINE_COLOR_SD);
        renderer.setSeriesStroke(1, ReportViewConstants.CHART_LINE_STROKE);

        plot.setRenderer(renderer);

        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);

        // getLegend returns null when the chart was built with showLegend false.
        LegendTitle legend = chart.getLegend();
        if (legend != null) {
            legend.setPosition(RectangleEdge.TOP);
            legend.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        }

        renderer.setBaseToolTipGenerator(new XYToolTipGenerator() {
            @Override
            public String generateToolTip(XYDataset dataset, int series, int item) {
                try {
                    Double xValue = Double.valueOf(dataset.getX(series, item).toString());
                    Date date = new Date(xValue.longValue());

                    Number value = dataset.getY(series, item);

                    return ReportViewConstants.DATE_FORMAT.format(date) + " - " + ReportViewConstants.DECIMAL_FORMAT.format(value);

                } catch (NumberFormatException nfe) {
                    return "";
                }
            }
        });

        final ChartPanel chartPanel = new ChartPanel(chart);

        JFreeChartUtils.manageScaling(chartPanel);

        JidePopupMenu popupMenu = new JidePopupMenu();
        popupMenu.add(new AbstractAction(ReportViewConstants.RESET_ZOOM) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (IpslaSingleTestTimeSeriesReportPanel.this.startDate != null && IpslaSingleTestTimeSeriesReportPanel.this.endDate != null) {
                    chartPanel.restoreAutoBounds();
                    timeAxis.setRange(IpslaSingleTestTimeSeriesReportPanel.this.startDate, IpslaSingleTestTimeSeriesReportPanel.this.endDate);
                }
            }
        });

        chartPanel.setPopupMenu(popupMenu);

        chartPanel.setPreferredSize(new Dimension(300, 200));

        new LiveActionChartTheme().apply(chart);

        if (sd.isEmpty() && ds.isEmpty()) {
            setTickLabelsVisible(chartPanel, false);
        } else {
            setTickLabelsVisible(chartPanel, true);
        }

        return chartPanel;
    }

    /**
     * Wires the device combo to reload the test combo, then fills it with the devices this user
     * may view and preselects the report's device. It also hooks up the filter dialog button. The
     * listener is registered before items are added, so selecting the first device already loads
     * its tests.
     */
    private void initDevices(final IpslaSingleTestTimeSeriesReport report) {
        final ClientServices services = getServices();

        // Add listener on devices
        comboDevices.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent event) {
                // Acts only on SELECTED events; the DESELECTED event for the old device is
                // ignored.
                if (ItemEvent.SELECTED == event.getStateChange()) {
                    // Cleared first so tests from the previous device never remain.
                    comboIpslaInfoPair.removeAllItems();
                    HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) event.getItem();

                    DeviceSerial serial = deviceInfo.getDeviceSerial();

                    // A blocking lookup behind a progress window, repeated on every device change.
                    List<IpslaInfoPair> infos = retrieveIpslaInfoPairs(serial);

                    if (!infos.isEmpty()) {
                        // Threshold controls are enabled only while the selected device has tests.
                        thresholdHeaderComponent.setComponentsEnabled(true);
                        // Defaults to the first test, which has the lowest id after sorting. It is
                        // replaced by a test matching both the report's test id and its type.
                        IpslaInfoPair selectedIpslaInfoPair = infos.get(0);

                        for (IpslaInfoPair ipslaInfoPair : infos) {
                            comboIpslaInfoPair.addItem(ipslaInfoPair);

                            if (ipslaInfoPair.getId().equals(report.getTestId()) && ipslaInfoPair.getType() == report.getType()) {
                                selectedIpslaInfoPair = ipslaInfoPair;
                            }
                        }

                        if (selectedIpslaInfoPair != null) {
                            comboIpslaInfoPair.setSelectedItem(selectedIpslaInfoPair);
                        }
                    } else {
                        thresholdHeaderComponent.setComponentsEnabled(false);
                    }
                }
            }
        });

        // Programmatically load available devices
        services.getHistoricalDeviceInfoService();
        // An empty list disables the threshold controls and leaves the combo empty with its
        // initial renderer.
        List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(getServices());
        HistoricalDeviceInfo2 selectedDeviceInfo = null;

        if (devices.isEmpty()) {
            thresholdHeaderComponent.setComponentsEnabled(false);
        } else {
            // Defaults to the first device; replaced by the device whose serial matches the
            // report's serial, when there is one.
            selectedDeviceInfo = devices.get(0);

            DeviceSerial serial = report.getSerial();

            for (HistoricalDeviceInfo2 deviceInfo : devices) {

                // A default combo model selects the first item added, which fires the listener
                // above for that device.
                comboDevices.addItem(deviceInfo);

                if (serial != null && serial.equals(deviceInfo.getDeviceSerial())) {
                    selectedDeviceInfo = deviceInfo;
                }
            }

            if (selectedDeviceInfo != null) {
                comboDevices.setSelectedItem(selectedDeviceInfo);
            }
            // The renderer is replaced only after the items are loaded. The constructor's
            // DeviceInfoComboRenderer stays in use when no devices exist.
            comboDevices.setRenderer(
                    new HistoricalDeviceInfo2ComboBoxRenderer(
                        getServices().getHistoricalDeviceInfoService(),
                        getServices().getClientPreferences()
                    )
                );
        }

        openFilterDeviceDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog's owner is the enclosing Frame, or null when the panel sits in any
                // other kind of window or in none.
                Window window = SwingUtilities.getWindowAncestor(IpslaSingleTestTimeSeriesReportPanel.this);
                Frame frame = window != null && window instanceof Frame ? (Frame) window : null;
                FilterDeviceDialog.showDialog(frame, true, comboDevices, getServices());
            }
        });

        openFilterDeviceDialogButton.setVisible(true);
    }

    /**
     * Fetches test info for every device over the header's current range and dates, then keeps
     * only the given serial's tests. An unknown serial yields an empty list. The results go into a
     * final holder because the anonymous Runnable cannot assign locals.
     */
    private List<IpslaInfoPair> retrieveIpslaInfoPairs(final DeviceSerial serial) {
        Window parent = SwingUtilities.getWindowAncestor(this);

        final IpslaInfoDto ipslaInfo = new IpslaInfoDto();

        UiUtils.runWithProgressWindow(new Runnable() {
            public void run() {
                ipslaInfo.putAll(getServices().getCSPIpslaReportService().getCurrentTestInfo(headerPanel.getReportRange(), headerPanel.getStartDate(), headerPanel.getEndDate()));
            }
        }, parent, "Loading...", false);

        // Null when this serial has no tests in the fetched info.
        Collection<IpslaInfoPair> infoPairs = ipslaInfo.getSerialToInfos().get(serial);

        List<IpslaInfoPair> infos = new ArrayList<IpslaInfoPair>();
        if (infoPairs != null) {
            infos.addAll(infoPairs);
        }

        if (infos.size() > 0) {

            Collections.sort(infos, new Comparator<IpslaInfoPair>() {
                public int compare(IpslaInfoPair left, IpslaInfoPair right) {
                    // Ids are compared as Integer values, so tests are ordered numerically,
                    // ascending.
                    Integer leftId = new Integer(left.getId());
                    Integer rightId = new Integer(right.getId());
                    return leftId.compareTo(rightId);
                }
            });
        }
        return infos;
    }

    /**
     * Syncs the report from the widgets on every call, then returns it. Dates are copied only for
     * CUSTOM; other ranges keep whatever dates were last set, such as those of the last result.
     * Serial, test id and type change only while the combos have a selection, so an empty combo
     * keeps the old values.
     */
    @Override
    public IpslaSingleTestTimeSeriesReport getReport() {

        ReportRange reportRange = headerPanel.getReportRange();

        IpslaSingleTestTimeSeriesReport report = super.getReport();
        report.setReportRange(reportRange);
        if (ReportRange.CUSTOM == reportRange) {
            report.setStartDate(headerPanel.getStartDate());
            report.setEndDate(headerPanel.getEndDate());
        }

        report.setThresholdSettings(thresholdHeaderComponent.getThresholdSettings());

        Object selectedDevice = comboDevices.getSelectedItem();
        if (null != selectedDevice) {
            HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) selectedDevice;
            report.setSerial(deviceInfo.getDeviceSerial());
        }

        Object selectedIpslaInfoPair = comboIpslaInfoPair.getSelectedItem();
        if (null != selectedIpslaInfoPair) {
            IpslaInfoPair ipslaInfoPair = (IpslaInfoPair) selectedIpslaInfoPair;

            report.setTestId(ipslaInfoPair.getId());
            report.setType(ipslaInfoPair.getType());
        }

        return report;
    }

    /**
     * executeReportAction is created only by the report constructor, so this must not run on a
     * panel built with the services-only constructor.
     */
    @Override
    public void setParent(Window parent) {
        super.setParent(parent);
        executeReportAction.setParent(parent);
    }

    /**
     * Replays a saved selection: thresholds, device, test and range, then runs the report and
     * sorts. Selecting the device can fire the device listener, which rebuilds the test combo, so
     * the test is chosen only after the device.
     */
    @Override
    public void doExecuteReport(IpslaTSReportSelection selection) {

        thresholdHeaderComponent.setSettings(selection.getThresholdSettings());

        ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos
                = getServices().getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
        
        HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfos.get(selection.getSerial());

        // Device combo box selection
        comboDevices.setSelectedItem(deviceInfo);

        // The test is first matched by equals against id and type. If that fails, the loop below
        // falls back to matching the id alone.
        IpslaInfoPair ipslaInfoPair = new IpslaInfoPair(selection.getIpslaId(), selection.getIpslaType());
        //Make sure that the correct item is selected in the Test Case combo box
        comboIpslaInfoPair.setSelectedItem(ipslaInfoPair);

        // With an empty test combo nothing is selected, and the report is not run.
        if (comboIpslaInfoPair.getSelectedItem() == null) {
            return;
        }

        if (!comboIpslaInfoPair.getSelectedItem().equals(ipslaInfoPair)) {
            //If we are here it means the selectedItem could not match what we need ('ipslaInfoPair').
            //If that happens it means that the new combo box loaded due to other events (see comboDevices 'ItemListener') and
            //the selectedItem could not be found anymore. 
            //So here we use a shallow check and as soon as an item has the same ID than what we need we can assume that it's the good one.
            for (int i = 0; i < comboIpslaInfoPair.getItemCount(); i++) {
                final IpslaInfoPair itemAt = comboIpslaInfoPair.getItemAt(i);
                //we check that the item is the item we want via ID.
                if (itemAt.getId().equals(selection.getIpslaId())) {
                    //Now we can select it 
                    comboIpslaInfoPair.setSelectedIndex(i);
                    //and we can get out of the loop as our item is found.
                    break;
                }
            }
        }

        ReportRange reportRange = selection.getReportRange();
        //lets take care of the time button highlighting
        //and let's make sure that the dates are correct
        headerPanel.highlightTimeButton(reportRange);
        // Explicit dates are applied only for CUSTOM; the other ranges set their own dates.
        if (ReportRange.CUSTOM == reportRange) {
            headerPanel.setDateRange(selection.getStartDate(), selection.getEndDate());
        }

        // Runs the report with no event object, since no user action triggered it.
        executeReportAction.actionPerformed(null);
        // Restores the sort order saved in the selection.
        sortTable(selection.getSortOrder());
    }

    @Override
    public void close() {
        // Params are saved before the reset, so the state on screen is captured first.
        saveReportParams();
        resetCustomReportParams();
    }

    @Override
    public List<NFReportDataRow> getData() {
        return null;
    }

    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    /**
     * Builds a print bean from the table in its current sort order: column names, then each row's
     * string values, with null cells printed as empty. Only the first chart is included. Returns
     * null before any table exists, and any exception is logged and also yields null.
     */
    @Override
    public ReportPrintBean getPrintReport() {
        if (tableModel == null) {
            return null;
        }
        try {
            // List of values for the table
            int columnCount = tableModel.getColumnCount();
            List<String> colValues = new ArrayList<String>();
            for (int x = 0; x < columnCount; x++) {
                colValues.add(tableModel.getColumnName(x));
            }

            // List of rows for the table
            List<IpslaReportDataRow> reportTableData = new ArrayList<IpslaReportDataRow>();

            int rowCount = tableModel.getRowCount();
            for (int ri = 0; ri < rowCount; ri++) {
                List<String> cellValues = new ArrayList<String>();
                for (int arrCnt = 0; arrCnt < tableModel.getColumnCount(); arrCnt++) {
                    // getActualRowAt maps view rows to model rows. If the user sorted so that view
                    // row 0 is model row 3, row 3 prints first.
                    Object val = tableModel.getStringValueAt(table.getActualRowAt(ri), arrCnt);
                    String cellValue;

                    if (val == null) {
                        cellValue = "";
                    } else {
                        cellValue = val.toString();
                    }

                    cellValues.add(cellValue);
                }
                IpslaReportDataRow row = new IpslaReportDataRow(Color.white, cellValues);
                reportTableData.add(row);
            }

            // getReport() re-syncs from the widgets, so the printed thresholds are those currently
            // set in the threshold pane.
            IpslaThresholdSettings thresholdSettings = getReport().getThresholdSettings();

            JFreeChart chart = generatedCharts.get(0).getChart();

            ReportPrintBean bean = new ReportPrintBean(getReport(), chart, colValues, reportTableData, thresholdSettings);
            return bean;
        }
        catch (Exception ex) {
            LOGGER.error("an error occured generating print data", ex);
            return null;
        }
    }

    /**
     * Rebuilds a result from the stored result dates and the table rows in view order. Returns
     * null until a result has been shown. With no table, it returns the dates with no items.
     */
    @Override
    public IpslaTimeSeriesResult getResult() {
        if (resultStartDate == null || resultEndDate == null) {
            return null;
        }
        IpslaTimeSeriesResult healthResult = new IpslaTimeSeriesResult(resultStartDate, resultEndDate);
        int rowCount = tableModel == null ? 0 : tableModel.getRowCount();
        for (int ri = 0; ri < rowCount; ri++) {
            healthResult.addItem((IpslaTimeSeriesItem) tableModel.getItem(table.getActualRowAt(ri)));
        }

        return healthResult;
    }

    /**
     * Restores the widgets from saved params. It does nothing when the report is another type or
     * has no params. The device is selected by serial match, which fires the device listener and
     * reloads that device's tests.
     */
    @Override
    public void loadFields() {
        IpslaReport report = super.getReport();

        if (!(report instanceof IpslaSingleTestTimeSeriesReport) || report.getReportParams() == null) {
            return;
        }

        IpslaReportParams params = report.getReportParams();

        ReportRange reportRange = params.getReportRange();
        headerPanel.highlightTimeButton(reportRange);
        if (ReportRange.CUSTOM == reportRange) {
            headerPanel.setDateRange(params.getStart(), params.getEnd());
        }

        thresholdHeaderComponent.setSettings(params.getThresholdSettings());

        for (int index = 0; index < comboDevices.getItemCount(); index++) {
            if (comboDevices.getItemAt(index) instanceof HistoricalDeviceInfo2) {
                HistoricalDeviceInfo2 info = comboDevices.getItemAt(index);
                // Selecting the device first repopulates the test combo, which is why the test is
                // selected only afterwards.
                if (info.getDeviceSerial().equals(params.getDeviceSerial())) {
                    comboDevices.setSelectedIndex(index);
                    break;
                }
            }
        }

        if (params.getIpslaInfoPair() != null) {
            // On this non-editable combo, setSelectedItem keeps the current selection if no equal
            // item is present.
            comboIpslaInfoPair.setSelectedItem(params.getIpslaInfoPair());
        }
    }

    @Override
    public void saveReportParams() {
        // getReport syncs from the widgets first, so the saved params reflect what is on screen.
        getReport().setReportParams(getCurrentReportParams());
    }

    /**
     * Takes a snapshot of the synced report. The test pair is included only when both test id and
     * type are set. System test id, protocol type and chart-by are not held by this panel. They
     * are carried over from the previous params, or are null when there are none.
     */
    @Override
    public IpslaReportParams getCurrentReportParams() {
        IpslaSingleTestTimeSeriesReport report = getReport();
        IpslaInfoPair infoPair = null;
        if (report.getTestId() != null && report.getType() != null) {
            infoPair = new IpslaInfoPair(report.getTestId(), report.getType());
        }

        IpslaReportParams oldParams = super.getReportParams();

        if (oldParams == null) {
            return new IpslaReportParams(
                    report.getReportType(),
                    report.getReportRange(),
                    report.getStartDate(),
                    report.getEndDate(),
                    report.getThresholdSettings(),
                    null,
                    report.getSerial(),
                    infoPair,
                    null,
                    null
            );
        }

        return new IpslaReportParams(
                report.getReportType(),
                report.getReportRange(),
                report.getStartDate(),
                report.getEndDate(),
                report.getThresholdSettings(),
                oldParams.getSystemTestId(),
                report.getSerial(),
                infoPair,
                oldParams.getIpslaProtocolType(),
                oldParams.getChartBy()
        );
    }
}
