/*
 * Swing panel for a video IP SLA threshold report. It shows a header with range, device and
 * threshold controls, a bar chart of total Normal/Warning/Error counts, and a sortable table with
 * one row per result item. The constructor that takes a report builds the widgets, then wires the
 * execute action, devices, column groups and saved fields. Running the report delivers an
 * IpslaAggregateHealthResult to displayReport, which fills the shared chart dataset and tableModel
 * on the event thread. getReport copies the current header state into the report on each call, and
 * the params methods save and restore that state.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.swing.JidePopupMenu;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportDeviceInfoCellRenderer;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportPopupAction;
import com.melritix.lanet.client.ui.ipsla.reporting.data.IpslaReportDataRow;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.client.ui.reporting.LiveActionChartTheme;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportUtils;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationThresholdReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.ui.charts.JFreeChartUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class IpslaVideoOperationThresholdPanel extends IpslaTableReportPanel<IpslaVideoOperationThresholdReport, IpslaReportSelection, IpslaAggregateHealthResult> {
    private IpslaExecuteReportAction executeReportAction;
    private JPanel legendPanel;
    /**
     * Created at field initialisation, before either constructor body runs, so the constructor can
     * wrap it in the sortable model.
     */
    private IpslaVideoOperationThresholdTableModel tableModel = new IpslaVideoOperationThresholdTableModel();
    private JScrollPane legendScrollPane;
    private IpslaReportHeaderPanel headerPanel;
    private JComboBox comboDevices;
    private JButton openFilterDeviceDialogButton;
    private JPanel panelCharts;
    private IpslaThresholdHeaderComponent thresholdHeaderComponent;
    private ChartPanel thresholdPanel;

    /**
     * Dataset keys for the single chart series and its three categories. The renderer colours bars
     * by column index, so these keys must be added in the order Normal, Warning, Error.
     */
    private static final String ROW_KEY = "OverallSeries";
    private static final String PASS_COLUMN_KEY = "Normal";
    private static final String WARNING_COLUMN_KEY = "Warning";
    private static final String ERROR_COLUMN_KEY = "Error";
    /**
     * Lets the default PASSING sort apply only to the first displayed result, so later runs keep
     * the sort the user chose.
     */
    private boolean isFirstExecution = true;
    /**
     * Window of the last displayed result; getResult returns null until both dates are set.
     */
    private Date resultStartDate;
    private Date resultEndDate;
    private SortableTable table;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Order matters: this(services) creates headerPanel, thresholdHeaderComponent and the combo
     * before they are initialised here. loadFields runs last so the device combo is already filled
     * when it selects the saved device.
     */
    IpslaVideoOperationThresholdPanel(ClientServices services, IpslaVideoOperationThresholdReport report) {
        this(services);

        setServices(services);
        setReport(report);

        tableModel.setServices(services);

        headerPanel.init(report);
        thresholdHeaderComponent.setSettings(report.getThresholdSettings());

        initExecuteAction();
        initDevices(report);
        initTableColumns();
        loadFields();
    }

    /**
     * Builds the widget tree only. services is null-checked but not stored here; the report
     * constructor stores it.
     */
    public IpslaVideoOperationThresholdPanel(ClientServices services) {
        ValidationUtils.checkNull(services);

        // Column fills the width; rows are the header at its natural height, the chart at 35% and
        // the table taking the rest.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][35%][grow,fill]"));
        setBackground(Color.WHITE);

        headerPanel = new IpslaReportHeaderPanel(IpslaReportType.VIDEO_OPERATION_THRESHOLD.getDisplayName(), services);
        thresholdHeaderComponent = new IpslaThresholdHeaderComponent();
        headerPanel.add(thresholdHeaderComponent.getThresholdPane(), "cell 0 4, w 525");
        add(headerPanel, "flowx,cell 0 0");

        try {
            // The threshold pane starts collapsed; a vetoed collapse is only logged and the panel
            // still builds.
            thresholdHeaderComponent.getThresholdPane().setCollapsed(true);
        } catch (PropertyVetoException e) {
            LOGGER.warn("Unable to collapse pane.", e);
        }

        // ---------------------------- comboboxes

        comboDevices = new JComboBox();
        comboDevices.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        comboDevices.setRenderer(new DeviceInfoComboRenderer());
        JPanel comboPanel = new JPanel();

        headerPanel.add(comboPanel, "cell 0 3, grow");
        comboPanel.setLayout(new MigLayout("", "[]", "[]"));
        comboPanel.add(comboDevices, "cell 0 0, w 300");

        openFilterDeviceDialogButton = new JButton("...");
        openFilterDeviceDialogButton.setOpaque(false);
        comboPanel.add(openFilterDeviceDialogButton, "cell 0 0");

        add(headerPanel, "flowx,cell 0 0");

        panelCharts = new JPanel();
        panelCharts.setBackground(Color.WHITE);
        add(panelCharts, "cell 0 1,grow");
        panelCharts.setLayout(new MigLayout("", "[grow,fill]", "[]"));

        thresholdPanel = createChart();
        thresholdPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        panelCharts.add(thresholdPanel, "cell 0 0, grow");

        legendPanel = new JPanel();
        legendPanel.setBackground(Color.WHITE);
        legendPanel.setPreferredSize(new Dimension(0, 300));
        add(legendPanel, "cell 0 2,growx");
        legendPanel.setLayout(new MigLayout("", "[grow,fill]", "[74.00,grow,fill][]"));

        legendScrollPane = new JScrollPane();
        legendPanel.add(legendScrollPane, "cell 0 0,grow");

        // The sortable wrapper reorders rows for display, so view rows must be mapped back with
        // getActualRowAt before reading tableModel.
        SortableTableModel sortableModel = new SortableTableModel(tableModel);
        table = createTable(sortableModel);
        table.setFillsViewportHeight(true);

        final TableColumnModel columnModel = table.getColumnModel();

        columnModel.getColumn(IpslaVideoOperationThresholdTableModel.DEVICE_COLUMN).setCellRenderer(new IpslaReportDeviceInfoCellRenderer());

        // Both indices are columns of the unwrapped tableModel, which is the model the listener
        // reads from.
        attachVideoTimeSeriesAction(table, tableModel, IpslaVideoOperationThresholdTableModel.DEVICE_COLUMN,
                IpslaVideoOperationThresholdTableModel.ID_COLUMN);

        legendScrollPane.setViewportView(table);

        // Chart and table stay hidden until displayReport receives the first aggregate result.
        panelCharts.setVisible(false);
        legendPanel.setVisible(false);
    }

    /**
     * Right-clicking a row offers a single-test time series report for that row's test and device.
     * Both press and release are checked, since platforms report the popup trigger on either.
     */
    public void attachVideoTimeSeriesAction(final SortableTable table, final TableModel tableModel, final int deviceInfoColumn,
            final int idColumn) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Handles press like release, since isPopupTrigger is true on only one of them
                // depending on the platform.
                mouseReleased(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JTable source = (JTable) e.getSource();
                    int row = source.rowAtPoint(e.getPoint());
                    // rowAtPoint gives a view row; this converts it to the model row whose id and
                    // device are read. Only a non-negative index opens the menu.
                    int actualRow = table.getActualRowAt(row);
                    if (actualRow >= 0) {
                        Integer id = (Integer) tableModel.getValueAt(actualRow, idColumn);
                        HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) tableModel.getValueAt(actualRow, deviceInfoColumn);

                        IpslaReportType reportType = IpslaReportType.SINGLE_TEST_TIME_SERIES;
                        // getReport re-reads the header, so the drill-down uses the range and
                        // thresholds currently selected, which may differ from those of the
                        // displayed result.
                        IpslaReport report = getReport();

                        JidePopupMenu popupMenu = new JidePopupMenu();
                        IpslaTSReportSelection selection = null;
                        // A custom range passes its explicit dates. Any preset range is passed as
                        // the range itself, so the time-series report resolves its own window.
                        if (ReportRange.CUSTOM == report.getReportRange()) {
                            selection = new IpslaTSReportSelection(reportType, report.getStartDate(), report.getEndDate(),
                                    IpslaReportSortOrder.PASSING, deviceInfo.getDeviceSerial(), id.toString(),
                                    IpSla.Type.VIDEO);
                        } else {
                            selection = new IpslaTSReportSelection(reportType, report.getReportRange(),
                                    IpslaReportSortOrder.PASSING, deviceInfo.getDeviceSerial(), id.toString(), IpSla.Type.VIDEO);
                        }
                        // Carries the current thresholds over so the drill-down judges
                        // pass/warn/error the same way.
                        selection.setIpslaThresholdSettings(report.getThresholdSettings());
                        popupMenu.add(new IpslaReportPopupAction(getServices(), ReportViewConstants.SHOW_TS_REPORT, selection));
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        });
    }

    private void initExecuteAction() {
        final SortableTable table = getTable();

        executeReportAction = new IpslaExecuteReportAction(getServices(), this) {
            @Override
            public void displayReport(IpslaReportResult result) {
                // invokeLater queues every chart, table and header update onto Swing's event
                // thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // Results of any other type are ignored, and the panels keep their
                        // previous contents.
                        if (result instanceof IpslaAggregateHealthResult) {
                            resultStartDate = result.getStartDate();
                            resultEndDate = result.getEndDate();
                            headerPanel.showDateRange(result.getStartDate(), result.getEndDate());

                            // Stores the resolved window in the report, so a preset range gets
                            // concrete dates that getCurrentReportParams later saves.
                            IpslaVideoOperationThresholdPanel.this.getReport().setStartDate(result.getStartDate());
                            IpslaVideoOperationThresholdPanel.this.getReport().setEndDate(result.getEndDate());

                            IpslaAggregateHealthResult testResult = (IpslaAggregateHealthResult) result;
                            IpslaVideoOperationThresholdPanel.this.setResult(testResult);

                            List<IpslaAggregateItem> items = testResult.getItems();

                            CategoryPlot overallHealthPlot = thresholdPanel.getChart().getCategoryPlot();
                            // With no items, the chart and table are emptied and the range axis
                            // labels are hidden, so the empty plot shows no numbers.
                            if (items.isEmpty()) {
                                IpslaVideoOperationThresholdPanel.this.clearChart();
                                tableModel.clear();

                                overallHealthPlot.getRangeAxis().setTickLabelsVisible(false);
                            } else {
                                // Totals are summed over all items; for example, items with pass 3
                                // and 1, warning 0 and 2, error 1 and 0 give bars of 4, 2 and 1.
                                int passCount = 0;
                                int warningCount = 0;
                                int errorCount = 0;

                                for (IpslaAggregateItem item : items) {
                                    passCount += item.getPassCount();
                                    warningCount += item.getWarningCount();
                                    errorCount += item.getErrorCount();
                                }

                                DefaultCategoryDataset dataset = (DefaultCategoryDataset) overallHealthPlot.getDataset();
                                // setValue replaces values for existing keys; after a clear it
                                // re-adds them in this order, keeping column 0 green, 1 warning
                                // and 2 red.
                                dataset.setValue(passCount, ROW_KEY, PASS_COLUMN_KEY);
                                dataset.setValue(warningCount, ROW_KEY, WARNING_COLUMN_KEY);
                                dataset.setValue(errorCount, ROW_KEY, ERROR_COLUMN_KEY);

                                tableModel.setItems(items);
                                overallHealthPlot.getRangeAxis().setTickLabelsVisible(true);
                            }

                            panelCharts.revalidate();
                            panelCharts.setVisible(true);

                            legendPanel.setVisible(true);
                            legendScrollPane.repaint();
                            table.repaint();

                            // The first result gets the PASSING order. resort then applies the
                            // current sort, default or user's, to the new rows.
                            if (isFirstExecution) {
                                IpslaVideoOperationThresholdPanel.this.sortTable(IpslaReportSortOrder.PASSING);
                                isFirstExecution = false;
                            }

                            table.resort();
                        }
                    }
                });
            }
        };

        // The threshold component's execute control is what starts this action.
        thresholdHeaderComponent.setExecuteAction(executeReportAction);
    }

    /**
     * Removes every row and column key from the dataset; the next non-empty result re-adds them in
     * category order.
     */
    private void clearChart() {
        CategoryPlot overallHealthPlot = thresholdPanel.getChart().getCategoryPlot();

        DefaultCategoryDataset dataset = (DefaultCategoryDataset) overallHealthPlot.getDataset();
        dataset.clear();
    }

    /**
     * Groups nine consecutive columns starting at LATENCY_MIN_COLUMN into three nested headers of
     * three; for example, a first column of 2 gives latency 2-4, jitter 5-7 and loss 8-10. The
     * cast requires the table to use a NestedTableHeader.
     */
    private void initTableColumns() {
        final TableColumnModel columnModel = getTable().getColumnModel();
        int firstColumn = IpslaVideoOperationThresholdTableModel.LATENCY_MIN_COLUMN;

        NestedTableHeader header = (NestedTableHeader) getTable().getTableHeader();

        TableColumnGroup latencyGroup = new TableColumnGroup("Latency (ms)");
        latencyGroup.add(columnModel.getColumn(firstColumn));
        latencyGroup.add(columnModel.getColumn(firstColumn + 1));
        latencyGroup.add(columnModel.getColumn(firstColumn + 2));

        TableColumnGroup jitterGroup = new TableColumnGroup("Jitter (ms)");
        jitterGroup.add(columnModel.getColumn(firstColumn + 3));
        jitterGroup.add(columnModel.getColumn(firstColumn + 4));
        jitterGroup.add(columnModel.getColumn(firstColumn + 5));

        TableColumnGroup lossGroup = new TableColumnGroup("Loss (packets)");
        lossGroup.add(columnModel.getColumn(firstColumn + 6));
        lossGroup.add(columnModel.getColumn(firstColumn + 7));
        lossGroup.add(columnModel.getColumn(firstColumn + 8));

        header.addColumnGroup(lossGroup);
        header.addColumnGroup(jitterGroup);
        header.addColumnGroup(latencyGroup);
    }

    private ChartPanel createChart() {
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Create a custom bar renderer with one color per column
        final BarRenderer renderer = new BarRenderer() {
            @Override
            public Paint getItemPaint(int row, int column) {
                // Colour depends only on the column position: 0 is Normal, 1 Warning, 2 Error. Any
                // further category column throws.
                switch (column) {
                    case 0:
                        return Color.GREEN;
                    case 1:
                        return IpslaReportUtils.WARNING_COLOR;
                    case 2:
                        return Color.RED;
                    default:
                        throw new UnsupportedOperationException("Column not supported");
                }
            }
        };

        CategoryAxis xAxis = new CategoryAxis("");

        NumberAxis yAxis = new NumberAxis("Records");
        yAxis.setNumberFormatOverride(ReportViewConstants.WHOLE_NUMBER_FORMAT);

        final CategoryPlot plot = new CategoryPlot(dataset, xAxis, yAxis, renderer);
        plot.setRangeAxis(yAxis);
        // The final false creates the chart without a legend; the three coloured categories on the
        // axis take its place.
        JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);

        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(300, 400));
        JFreeChartUtils.manageScaling(chartPanel);
        new LiveActionChartTheme().apply(chart);

        // Zooming and the context menu are turned off, so clicks on the chart do nothing.
        chartPanel.setMouseZoomable(false);
        chartPanel.setPopupMenu(null);

        return chartPanel;
    }

    /**
     * Fills the combo with ALL_DEVICE_INFO followed by each viewable device, selecting the one
     * whose serial matches the report. With no viewable devices, the threshold components are
     * disabled and the combo stays empty.
     */
    private void initDevices(IpslaVideoOperationThresholdReport report) {
        ClientServices services = getServices();
        HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(getServices());

        if (devices.isEmpty()) {
            thresholdHeaderComponent.setComponentsEnabled(false);
        } else {
            comboDevices.addItem(HistoricalDeviceInfo2.ALL_DEVICE_INFO);
            HistoricalDeviceInfo2 selectedDeviceInfo = null;

            DeviceSerial serial = report.getSerial();

            for (HistoricalDeviceInfo2 deviceInfo : devices) {

                comboDevices.addItem(deviceInfo);
                // A null report serial matches nothing, so the combo keeps its first added item,
                // ALL_DEVICE_INFO, selected.
                if ((serial != null) && serial.equals(deviceInfo.getDeviceSerial())) {
                    selectedDeviceInfo = deviceInfo;
                }
            }

            if (selectedDeviceInfo != null) {
                comboDevices.setSelectedItem(selectedDeviceInfo);
            }

            // Replaces the renderer set in the widget-building constructor once devices are
            // loaded.
            comboDevices
                    .setRenderer(
                            new HistoricalDeviceInfo2ComboBoxRenderer(historicalDeviceInfoService, getServices().getClientPreferences()));
        }

        openFilterDeviceDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Window window = SwingUtilities.getWindowAncestor(IpslaVideoOperationThresholdPanel.this);
                // The dialog gets an owner frame only when the panel's window is a Frame;
                // otherwise null is passed.
                Frame frame = window != null && window instanceof Frame ? (Frame) window : null;
                // The dialog is handed the combo itself so it can act on its devices directly.
                FilterDeviceDialog.showDialog(frame, true, comboDevices, getServices());
            }
        });
        openFilterDeviceDialogButton.setVisible(true);
    }

    /**
     * Writes the header's range, dates, device and thresholds into the report held by the
     * superclass, then returns that report. Each call therefore mutates the stored report.
     */
    @Override
    public IpslaVideoOperationThresholdReport getReport() {
        ReportRange reportRange = headerPanel.getReportRange();

        IpslaVideoOperationThresholdReport report = super.getReport();
        report.setReportRange(reportRange);

        // Only a custom range copies dates from the header. Preset ranges keep the dates last set
        // by displayReport.
        if (ReportRange.CUSTOM == reportRange) {
            report.setStartDate(headerPanel.getStartDate());
            report.setEndDate(headerPanel.getEndDate());
        }

        // The ALL entry, or any non-device item, clears the serial, so the report covers all
        // devices.
        Object selectedDevice = comboDevices.getSelectedItem();
        if (selectedDevice instanceof HistoricalDeviceInfo2) {
            HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) selectedDevice;
            if (!deviceInfo.equals(HistoricalDeviceInfo2.ALL_DEVICE_INFO)) {
                report.setSerial(deviceInfo.getDeviceSerial());
            } else {
                report.setSerial(null);
            }
        } else {
            report.setSerial(null);
        }

        report.setThresholdSettings(thresholdHeaderComponent.getThresholdSettings());

        return report;
    }

    /**
     * Forwards the parent window to the execute action as well as the superclass.
     */
    @Override
    public void setParent(Window parent) {
        super.setParent(parent);
        executeReportAction.setParent(parent);
    }

    /**
     * Applies the selection's thresholds before running, because the action reads the report,
     * whose thresholds getReport takes from thresholdHeaderComponent.
     */
    @Override
    public void doExecuteReport(IpslaReportSelection selection) {
        thresholdHeaderComponent.setSettings(selection.getThresholdSettings());
        executeReportAction.actionPerformed(null);
        sortTable(selection.getSortOrder());
    }

    /**
     * Saves the params built from the current header state, then resets custom params.
     */
    @Override
    public void close() {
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
     * Builds a printable copy of the table: column names from the model, rows in displayed order
     * via getActualRowAt, null cells as empty strings and every row white. Any exception yields
     * null instead of a bean.
     */
    @Override
    public ReportPrintBean getPrintReport() {
        if (tableModel == null)
            return null;

        try {
            // Prepare the Column Headers.
            int columnCount = tableModel.getColumnCount();
            List<String> colValues = new ArrayList<>();
            for (int x = 0; x < columnCount; x++) {
                String colName = tableModel.getColumnName(x);
                colValues.add(colName);
            }

            List<IpslaReportDataRow> reportTableData = new ArrayList<>();
            int rowCount = tableModel.getRowCount();
            for (int ri = 0; ri < rowCount; ri++) {
                List<String> cellValues = new ArrayList<>();
                for (int arrCnt = 0; arrCnt < tableModel.getColumnCount(); arrCnt++) {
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

            // getReport is called twice here; both calls return the same synced report object.
            IpslaThresholdSettings thresholdSettings = getReport().getThresholdSettings();
            ReportPrintBean bean = new ReportPrintBean(getReport(), thresholdPanel.getChart(), colValues, reportTableData,
                    thresholdSettings);
            return bean;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rebuilds a result from the table in its displayed order, using the window saved by
     * displayReport; before any result it returns null.
     */
    @Override
    public IpslaAggregateHealthResult getResult() {
        if ((resultStartDate == null) || (resultEndDate == null)) {
            return null;
        }
        IpslaAggregateHealthResult healthResult = new IpslaAggregateHealthResult(resultStartDate, resultEndDate);
        int rowCount = tableModel.getRowCount();
        for (int ri = 0; ri < rowCount; ri++) {
            healthResult.addItem(tableModel.getItem(table.getActualRowAt(ri)));
        }
        return healthResult;
    }

    @Override
    public void loadFields() {
        // Uses super.getReport so the stored params are read without first being overwritten from
        // the header.
        IpslaReport report = super.getReport();
        // Returns early without touching the UI when the report is of another type or has no saved
        // params.
        if (!(report instanceof IpslaVideoOperationThresholdReport) || (report.getReportParams() == null)) {
            return;
        }
        IpslaReportParams params = report.getReportParams();
        ReportRange reportRange = params.getReportRange();
        headerPanel.highlightTimeButton(reportRange);
        if (ReportRange.CUSTOM == reportRange) {
            headerPanel.setDateRange(params.getStart(), params.getEnd());
        }

        thresholdHeaderComponent.setSettings(params.getThresholdSettings());

        // SET THE SELECTED DEVICE
        for (int index = 0; index < comboDevices.getItemCount(); index++) {
            if (comboDevices.getItemAt(index) instanceof HistoricalDeviceInfo2) {
                HistoricalDeviceInfo2 info = (HistoricalDeviceInfo2) comboDevices.getItemAt(index);
                if (info.getDeviceSerial().equals(params.getDeviceSerial())) {
                    comboDevices.setSelectedIndex(index);
                    break;
                }
            }
        }
    }

    @Override
    public void saveReportParams() {
        // getReport refreshes the report from the header before the params are built and attached.
        getReport().setReportParams(getCurrentReportParams());
    }

    /**
     * Combines the current report state with fields this panel does not edit. Without earlier
     * params those fields are null; otherwise the system test id, IP SLA info pair, protocol type
     * and chart-by value are carried over unchanged.
     */
    @Override
    public IpslaReportParams getCurrentReportParams() {
        IpslaVideoOperationThresholdReport report = getReport();
        IpslaReportParams oldParams = super.getReportParams();
        if (oldParams == null) {
            return new IpslaReportParams(report.getReportType(), report.getReportRange(), report.getStartDate(),
                    report.getEndDate(), report.getThresholdSettings(), null, report.getSerial(), null, null, null);
        }
        return new IpslaReportParams(report.getReportType(), report.getReportRange(), report.getStartDate(), report.getEndDate(),
                report.getThresholdSettings(), oldParams.getSystemTestId(), report.getSerial(), oldParams.getIpslaInfoPair(),
                oldParams.getIpslaProtocolType(), oldParams.getChartBy());
    }
}
