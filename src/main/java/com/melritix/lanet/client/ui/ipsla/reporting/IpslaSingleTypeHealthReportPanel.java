/*
 * Shows a single-type IP SLA health report: a header with time range, device and probe-type
 * pickers plus a collapsible threshold pane, above a sortable aggregate table. Executing the
 * report runs IpslaExecuteReportAction, whose displayReport callback builds a table model that
 * matches the probe type of the returned items and groups its columns under nested headers.
 * getReport pulls the current picker values into the shared report object, and
 * getCurrentReportParams and saveReportParams use it to store them. loadFields later restores the
 * pickers from those stored params. The printed output and getResult both read rows in the table's
 * current sorted order.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnGroup;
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
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.jfree.chart.JFreeChart;

/**
 * Report panel for one IP SLA probe type across one device or all viewable devices; the table and
 * its model are rebuilt each time a non-empty result arrives.
 */
public class IpslaSingleTypeHealthReportPanel
        extends
        IpslaTableReportPanel<IpslaSingleTypeHealthReport, IpslaTypeReportSelection, IpslaAggregateHealthResult> {
    /**
     * Created by initExecuteAction, so it exists only after the two-argument constructor has run.
     */
    private IpslaExecuteReportAction executeReportAction;

    private JPanel legendPanel;
    /**
     * Replaced with a model of the right subclass on each non-empty result; null until the first
     * one, which makes getPrintReport and getResult return null.
     */
    private IpslaAggregateTableModel tableModel;
    private JScrollPane legendScrollPane;
    private IpslaReportHeaderPanel headerPanel;
    private IpslaThresholdHeaderComponent thresholdHeaderComponent;
    private JComboBox comboDevices;
    private JComboBox comboTypes;
    private JButton openFilterDeviceDialogButton;
    /**
     * Pending selection from doExecuteReport; the next displayed result sorts by its order and
     * then clears it, so later runs fall back to PASSING.
     */
    private IpslaReportSelection reportSelection;
    /**
     * Sortable table holding tableModel; its getActualRowAt maps a view row to a model row for
     * printing and for getResult.
     */
    private SortableTable table;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Dates of the last displayed result; getResult returns null while either is unset.
     */
    private Date resultStartDate;
    private Date resultEndDate;

    /**
     * Order matters: services must be set before initExecuteAction passes them to the action, the
     * report before the header is initialised, and both combos must be filled before loadFields
     * tries to select items in them.
     */
    IpslaSingleTypeHealthReportPanel(ClientServices services, IpslaSingleTypeHealthReport report) {
        this(services);
        setServices(services);
        setReport(report);
        headerPanel.init(report);
        thresholdHeaderComponent.setSettings(report.getThresholdSettings());
        initExecuteAction();
        initDeviceCombo(report);
        initTypeCombo(report);

        loadFields();
    }

    /**
     * Builds only the components and layout; services, report, action and combo items are set up
     * by the two-argument constructor.
     */
    public IpslaSingleTypeHealthReportPanel(ClientServices services) {
        ValidationUtils.checkNull(services);

        // One column and two rows: the header row does not grow vertically, while the legend row
        // takes the remaining height.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow,fill]"));
        setBackground(Color.WHITE);

        headerPanel = new IpslaReportHeaderPanel(IpslaReportType.SINGLE_TYPE_HEALTH.getDisplayName(), services);

        JPanel comboPanel = new JPanel();
        // Puts the device and type pickers in row 3 of the header's own layout, with the threshold
        // pane below them in row 4.
        headerPanel.add(comboPanel, "cell 0 3, grow");
        comboPanel.setLayout(new MigLayout("", "[][][100]", "[20px]"));


        this.comboDevices = new JComboBox();
        this.comboDevices.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        this.comboDevices.setRenderer(new DeviceInfoComboRenderer());
        comboPanel.add(this.comboDevices, "cell 0 0,alignx left,aligny top, w 300");


        this.openFilterDeviceDialogButton = new JButton("...");
        this.openFilterDeviceDialogButton.setOpaque(false);
        // Shares cell 0 0 with the device combo so the filter button sits right beside it.
        comboPanel.add(this.openFilterDeviceDialogButton, "cell 0 0");

        comboTypes = new JComboBox();
        comboTypes.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        comboPanel.add(comboTypes, "cell 2 0,growx");

        thresholdHeaderComponent = new IpslaThresholdHeaderComponent();
        headerPanel.add(thresholdHeaderComponent.getThresholdPane(), "cell 0 4, w 525");

        add(headerPanel, "flowx,cell 0 0");
        try {
            // The threshold pane starts collapsed; a veto is only logged and the pane stays as it
            // was.
            thresholdHeaderComponent.getThresholdPane().setCollapsed(true);
        } catch (PropertyVetoException e) {
            LOGGER.warn("Unable to collapse pane.", e);
        }
        legendPanel = new JPanel();
        legendPanel.setBackground(Color.WHITE);
        // Zero preferred width lets the growx constraint set the width, while 300 gives the table
        // area its starting height.
        legendPanel.setPreferredSize(new Dimension(0, 300));
        add(legendPanel, "cell 0 1,growx");
        legendPanel.setLayout(new MigLayout("", "[grow,fill]", "[grow,fill][]"));
    }

    private void initExecuteAction() {
        // The callback may run off the event thread, so all component updates are posted with
        // invokeLater.
        executeReportAction = new IpslaExecuteReportAction(getServices(), this) {
            @Override
            public void displayReport(final IpslaReportResult result) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Other result types are ignored, leaving the panel as it was.
                        if (result instanceof IpslaAggregateHealthResult) {
                            resultStartDate = result.getStartDate();
                            resultEndDate = result.getEndDate();

                            headerPanel.showDateRange(resultStartDate, resultEndDate);
                            // Writes the dates actually used back into the report so that saved
                            // params and the printout match what is shown.
                            getReport().setStartDate(resultStartDate);
                            getReport().setEndDate(resultEndDate);

                            IpslaAggregateHealthResult overallResult =
                                    (IpslaAggregateHealthResult) result;

                            setResult(overallResult);

                            // Clears the old rows first, so an empty result leaves the old table
                            // visible with no rows.
                            if (tableModel != null) {
                                tableModel.clear();
                            }

                            List<IpslaAggregateItem> items = overallResult.getItems();
                            if (items.size() > 0) {
                            	legendPanel.revalidate();
                                // The first item's type picks the model and column layout, so the
                                // code assumes all items share one probe type.
                                IpSla.Type type = items.get(0).getType();
                                JTable table = createTable(type, items);

                                // Removes the previous scroll pane so that only one table occupies
                                // the legend cell.
                                if (legendScrollPane != null) {
                                    legendPanel.remove(legendScrollPane);
                                }
                                legendScrollPane = new JScrollPane(table);
                                legendPanel.add(legendScrollPane, "cell 0 0,grow");

                            	// initTableColumns reads getTable(), so it must run after
                            	// createTable has made the new table.
                            	initColumnWidth();
                            	
                                initTableColumns(type);
                                tableModel.fireTableDataChanged();

                                // A selection from doExecuteReport sets the sort order once and is
                                // then cleared; plain runs sort by PASSING.
                                if (reportSelection != null) {
                                    sortTable(reportSelection.getSortOrder());
                                    reportSelection = null;
                                } else {
                                    sortTable(IpslaReportSortOrder.PASSING);
                                }
                            }

                            // getTable() is null when no non-empty result has been shown yet.
                            if (getTable() != null) {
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
     * Each case picks a model and the indices of its device, id and type columns. Those three
     * columns get dedicated renderers and drive the time-series action, and every other column
     * shares one IpslaReportTableCellRenderer. For example, if the three columns were 0, 1 and 2
     * in a ten-column model, columns 3 to 9 would get the shared renderer.
     */
    private JTable createTable(IpSla.Type type, List<IpslaAggregateItem> items) {
        // Drops the reference to the previous table before a new one is built from the new model.
        table = null;

        int deviceColumn;
        int idColumn;
        int typeColumn;

        switch (type) {
            case JITTER: {
                tableModel = new IpslaJitterAggregateTableModel();
                deviceColumn = IpslaJitterAggregateTableModel.DEVICE_COLUMN;
                idColumn = IpslaJitterAggregateTableModel.ID_COLUMN;
                typeColumn = IpslaJitterAggregateTableModel.TYPE_COLUMN;
            }
            break;

            case ICMP_JITTER: {
                tableModel = new IpslaIcmpJitterAggregateTableModel();
                deviceColumn = IpslaJitterAggregateTableModel.DEVICE_COLUMN;
                idColumn = IpslaJitterAggregateTableModel.ID_COLUMN;
                typeColumn = IpslaJitterAggregateTableModel.TYPE_COLUMN;
            }
            break;

            case VIDEO: {
                tableModel = new IpslaVideoAggregateTableModel();
                deviceColumn = IpslaVideoAggregateTableModel.DEVICE_COLUMN;
                idColumn = IpslaVideoAggregateTableModel.ID_COLUMN;
                typeColumn = IpslaVideoAggregateTableModel.TYPE_COLUMN;
            }
            break;

            // Any type not matched above, for example a data-app probe, uses the data-app model.
            default: {
                tableModel = new IpslaDataAppAggregateTableModel();
                deviceColumn = IpslaDataAppAggregateTableModel.DEVICE_COLUMN;
                idColumn = IpslaDataAppAggregateTableModel.ID_COLUMN;
                typeColumn = IpslaDataAppAggregateTableModel.TYPE_COLUMN;
            }
            break;
        }

        tableModel.setItems(items);

        // Services must be on the model before the table is built from it.
        tableModel.setServices(getServices());
        table = super.createTable(tableModel);
        table.setFillsViewportHeight(true);

        // Renderers
        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(typeColumn).setCellRenderer(new IpslaReportTypeCellRenderer());
        columnModel.getColumn(deviceColumn).setCellRenderer(
                new IpslaReportDeviceInfoCellRenderer());
        // Receives the same three column indices so the action can tell which device, probe and
        // type a row is for.
        attachTimeSeriesAction(table, tableModel, deviceColumn, idColumn, typeColumn);

        IpslaReportTableCellRenderer renderer = new IpslaReportTableCellRenderer();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            if (i != deviceColumn && i != idColumn && i != typeColumn) {
                TableColumn column = columnModel.getColumn(i);
                column.setCellRenderer(renderer);
            }
        }
        return table;
    }

    /**
     * Groups adjacent model columns under nested header captions. The indices are offsets from
     * each model's first column of a metric, so changing a model's column order means changing
     * these offsets too.
     */
    private void initTableColumns(IpSla.Type type) {
        TableColumnModel columnModel = getTable().getColumnModel();
        NestedTableHeader header = (NestedTableHeader) getTable().getTableHeader();

        TableColumnGroup lossGroup = new TableColumnGroup("Loss (packets)");
        TableColumnGroup jitterGroup = new TableColumnGroup("Jitter (ms)");
        TableColumnGroup latencyGroup = new TableColumnGroup("Latency (ms)");

        int mosColumn;
        TableColumnGroup mosGroup;
        int latencyColumn;
        switch (type) {
            // Jitter probes show an average and standard-deviation pair for latency, jitter and
            // loss, then three MOS columns; the groups created above are replaced with ones that
            // have "Average" captions.
            case JITTER: {

                latencyGroup = new TableColumnGroup("Average Latency (ms)");
                latencyColumn = IpslaJitterAggregateTableModel.LATENCY_AVG_SD_COLUMN;
                latencyGroup.add(columnModel.getColumn(latencyColumn));
                latencyGroup.add(columnModel.getColumn(latencyColumn + 1));
                header.addColumnGroup(latencyGroup);

                jitterGroup = new TableColumnGroup("Average Jitter (ms)");
                latencyColumn = IpslaJitterAggregateTableModel.JITTER_AVG_SD_COLUMN;
                jitterGroup.add(columnModel.getColumn(latencyColumn));
                jitterGroup.add(columnModel.getColumn(latencyColumn + 1));
                header.addColumnGroup(jitterGroup);

                lossGroup = new TableColumnGroup("Average Loss (packets)");
                latencyColumn = IpslaJitterAggregateTableModel.LOSS_AVG_SD_COLUMN;
                lossGroup.add(columnModel.getColumn(latencyColumn));
                lossGroup.add(columnModel.getColumn(latencyColumn + 1));
                header.addColumnGroup(lossGroup);

                mosColumn = IpslaJitterAggregateTableModel.MOS_MIN_COLUMN;

                mosGroup = new TableColumnGroup("MOS");
                mosGroup.add(columnModel.getColumn(mosColumn));
                mosGroup.add(columnModel.getColumn(mosColumn + 1));
                mosGroup.add(columnModel.getColumn(mosColumn + 2));
                header.addColumnGroup(mosGroup);

                break;
            }

            case ICMP_JITTER: {

                latencyGroup = new TableColumnGroup("Average Latency (ms)");
                latencyColumn = 3 + 2;
                latencyGroup.add(columnModel.getColumn(latencyColumn));
                latencyGroup.add(columnModel.getColumn(latencyColumn + 1));
                header.addColumnGroup(latencyGroup);

                jitterGroup = new TableColumnGroup("Average Jitter (ms)");
                jitterGroup.add(columnModel.getColumn(latencyColumn + 2));
                jitterGroup.add(columnModel.getColumn(latencyColumn + 3));
                header.addColumnGroup(jitterGroup);

                lossGroup = new TableColumnGroup("Average Loss (packets)");
                header.addColumnGroup(lossGroup);
                break;
            }

            // Video probes have nine consecutive columns starting at LATENCY_MIN_COLUMN, in three
            // groups of three; if that index were n, latency covers n to n+2, jitter n+3 to n+5
            // and loss n+6 to n+8.
            case VIDEO: {
                latencyColumn = IpslaVideoAggregateTableModel.LATENCY_MIN_COLUMN;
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

            // Remaining types group only their three latency columns, starting at
            // LATENCY_MIN_COLUMN.
            default: {
                latencyColumn = IpslaDataAppAggregateTableModel.LATENCY_MIN_COLUMN;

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
     * Fills the device picker with an "all devices" entry at index 0 followed by each viewable
     * device. It preselects the device whose serial matches the report, or index 0 when the report
     * has no serial or no device matches.
     */
    public void initDeviceCombo(IpslaSingleTypeHealthReport entity) {

        ClientServices services = getServices();
        List<HistoricalDeviceInfo2> devices =
                UserDeviceUtils.getViewableHistoricalDevices(getServices());

        // With no viewable devices the combo stays empty and the threshold controls are disabled,
        // but the filter button is still wired below.
        if (devices.isEmpty()) {
            thresholdHeaderComponent.setComponentsEnabled(false);
        } else {
            comboDevices.addItem(HistoricalDeviceInfo2.ALL_DEVICE_INFO);

            HistoricalDeviceInfo2 selectedDeviceInfo = null;
            DeviceSerial serial = entity.getSerial();

            for (HistoricalDeviceInfo2 deviceInfo : devices) {
                comboDevices.addItem(deviceInfo);

                // If several devices share the serial, the last match is the one selected.
                if (serial != null && serial.equals(deviceInfo.getDeviceSerial())) {
                    selectedDeviceInfo = deviceInfo;
                }
            }
            if (selectedDeviceInfo != null) {
                comboDevices.setSelectedItem(selectedDeviceInfo);
            } else {
                comboDevices.setSelectedIndex(0);
            }
            // Set after the items are added, replacing the DeviceInfoComboRenderer installed by
            // the constructor.
            comboDevices.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(),
                    services.getClientPreferences()));
        }
        openFilterDeviceDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Window window =
                        SwingUtilities.getWindowAncestor(IpslaSingleTypeHealthReportPanel.this);
                Frame frame = null;
                // The dialog gets a Frame owner only when the panel's window is a Frame; otherwise
                // it is passed null.
                if (window != null && window instanceof Frame) {
                    frame = (Frame) window;
                }
                FilterDeviceDialog.showDialog(frame, true,
                        IpslaSingleTypeHealthReportPanel.this.comboDevices, getServices());
            }
        });
        this.openFilterDeviceDialogButton.setVisible(true);

    }

    /**
     * Lists every probe type except UNKNOWN and BASIC in enum order, and preselects the report's
     * type or the first listed one.
     */
    public void initTypeCombo(IpslaSingleTypeHealthReport entity) {
        for (IpSla.Type type : IpSla.Type.values()) {
            if (IpSla.Type.UNKNOWN == type || IpSla.Type.BASIC == type) {
                continue;
            }
            comboTypes.addItem(type);
        }

        IpSla.Type selectedReportType = entity.getIpslaType();
        if (selectedReportType != null) {
            comboTypes.setSelectedItem(selectedReportType);
        } else {
            comboTypes.setSelectedIndex(0);
        }
        comboTypes.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof IpSla.Type) {
                    IpSla.Type type = (IpSla.Type) value;
                    this.setText(type.getDisplayName());
                } else if (value != null) {
                    this.setText(value.toString());
                }

                // Unselected rows get a fixed white background and black text instead of the
                // list's own colours.
                setBackground(isSelected ? list.getSelectionBackground() : Color.white);
                setForeground(isSelected ? list.getSelectionForeground() : Color.black);

                return this;
            }
        });
    }

    /**
     * Copies the current picker values into the report held by the superclass each time it is
     * called, so every caller sees the report as it stands in the UI.
     */
    @Override
    public IpslaSingleTypeHealthReport getReport() {
        ReportRange reportRange = headerPanel.getReportRange();

        IpslaSingleTypeHealthReport report = super.getReport();
        report.setReportRange(reportRange);
        // Explicit dates are taken only for a CUSTOM range; other ranges keep the dates already on
        // the report.
        if (ReportRange.CUSTOM == reportRange) {
            report.setStartDate(headerPanel.getStartDate());
            report.setEndDate(headerPanel.getEndDate());
        }
        report.setThresholdSettings(thresholdHeaderComponent.getThresholdSettings());

        Object selectedDevice = comboDevices.getSelectedItem();
        if (selectedDevice instanceof HistoricalDeviceInfo2) {
            HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) selectedDevice;
            // A null serial means all devices, both for the "all devices" entry and for any
            // selection that is not a device.
            if (!deviceInfo.equals(HistoricalDeviceInfo2.ALL_DEVICE_INFO)) {
                report.setSerial(deviceInfo.getDeviceSerial());
            } else {
                report.setSerial(null);
            }
        } else {
            report.setSerial(null);
        }
        report.setIpslaType((IpSla.Type) comboTypes.getSelectedItem());

        return report;
    }

    @Override
    public void setParent(Window parent) {
        super.setParent(parent);
        executeReportAction.setParent(parent);
    }

    /**
     * Applies a selection's thresholds, range and type to the UI, stores it so the result is
     * sorted by its order, and then runs the report with a null event.
     */
    @Override
    public void doExecuteReport(IpslaTypeReportSelection reportSelection) {
        thresholdHeaderComponent.setSettings(reportSelection.getThresholdSettings());
        headerPanel.setReportRange(reportSelection.getReportRange());

        this.reportSelection = reportSelection;

        IpslaTypeReportSelection typeSelection = reportSelection;
        comboTypes.setSelectedItem(typeSelection.getType());

        executeReportAction.actionPerformed(null);
    }

    @Override
    public void close() {
        // Params are saved before the custom params are reset, so the last UI state is kept.
        saveReportParams();
        resetCustomReportParams();
    }

    /**
     * This panel provides no NetFlow rows or chart, so both return null.
     */
    @Override
    public List<NFReportDataRow> getData() {
        return null;
    }

    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    /**
     * Builds print data from the column names and from every row in the table's current sort
     * order. Null cells print as empty strings, every row is white and the chart list is empty.
     * Any exception is logged and gives a null bean.
     */
    @Override
    public ReportPrintBean getPrintReport() {

        if (tableModel == null) {
            return null;
        }

        try {
            int columnCount = tableModel.getColumnCount();
            List<String> colValues = new ArrayList<String>();
            for (int x = 0; x < columnCount; x++) {
                colValues.add(tableModel.getColumnName(x));
            }

            List<IpslaReportDataRow> reportTableData = new ArrayList<IpslaReportDataRow>();
            int rowCount = tableModel.getRowCount();	
            for (int ri = 0; ri < rowCount; ri++) {
                List<String> cellValues = new ArrayList<String>();
                for (int arrCnt = 0; arrCnt < tableModel.getColumnCount(); arrCnt++) {
                 	// For example, if sorting puts model row 3 at the top, the first printed row
                 	// comes from model row 3.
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

            // getReport() also syncs the report from the UI, so the thresholds are the ones
            // currently shown.
            IpslaThresholdSettings thresholdSettings = getReport().getThresholdSettings();

            List<JFreeChart> charts = new ArrayList<JFreeChart>();

            ReportPrintBean bean =
                    new ReportPrintBean(getReport(), charts, colValues, reportTableData,
                            thresholdSettings);
            return bean;
        } catch (Exception ex) {
            LOGGER.error("an error occured generating print data", ex);
            return null;
        }
    }

    /**
     * Rebuilds a result from the table rows in displayed order rather than returning the stored
     * result, so sorting carries over.
     */
    @Override
    public IpslaAggregateHealthResult getResult() {
        if (resultStartDate == null || resultEndDate == null || tableModel == null) {
            return null;
        }
        IpslaAggregateHealthResult healthResult =
                new IpslaAggregateHealthResult(resultStartDate, resultEndDate);
        int rowCount = tableModel.getRowCount();
        for (int ri = 0; ri < rowCount; ri++) {
            healthResult.addItem(tableModel.getItem(table.getActualRowAt(ri)));
        }

        return healthResult;
    }

    @Override
    public void loadFields() {
        final IpslaReport report = super.getReport();
        // Nothing is restored unless the report is a single-type health report that has saved
        // params.
        if (!(report instanceof IpslaSingleTypeHealthReport) || report.getReportParams() == null) {
            return;
        }

        IpslaReportParams params = report.getReportParams();

        ReportRange reportRange = params.getReportRange();

        headerPanel.highlightTimeButton(reportRange);
        if (ReportRange.CUSTOM == reportRange) {
            headerPanel.setDateRange(params.getStart(), params.getEnd());
        }
        
        thresholdHeaderComponent.setSettings(params.getThresholdSettings());
        

        // Selects the first device whose serial equals the saved one; if none matches, the current
        // selection stays.
        for (int index = 0; index < comboDevices.getItemCount(); index++) {
            if (comboDevices.getItemAt(index) instanceof HistoricalDeviceInfo2) {
                HistoricalDeviceInfo2 info =
                        (HistoricalDeviceInfo2) comboDevices.getItemAt(index);
                if (info.getDeviceSerial().equals(params.getDeviceSerial())) {
                    comboDevices.setSelectedIndex(index);
                    break;
                }
            }
        }
        // A null saved type leaves the type chosen by initTypeCombo.
        if (params.getIpslaProtocolType() != null) {
            comboTypes.setSelectedItem(params.getIpslaProtocolType());
        }
    }

    @Override
    public void saveReportParams() {
        getReport().setReportParams(getCurrentReportParams());
    }

    /**
     * Builds params from the UI state through getReport(). The system test id, IP SLA info pair
     * and chart-by value are not edited here, so they come from the previous params, or are null
     * when none exist.
     */
    @Override
    public IpslaReportParams getCurrentReportParams() {
        final IpslaSingleTypeHealthReport report = getReport();
        final IpslaReportParams oldParams = super.getReportParams();

        if (oldParams == null) {
            return new IpslaReportParams(report.getReportType(), report.getReportRange(),
                    report.getStartDate(), report.getEndDate(), report.getThresholdSettings(),
                    null, report.getSerial(), null, report.getIpslaType(), null);
        } else {
            return new IpslaReportParams(report.getReportType(), report.getReportRange(),
                    report.getStartDate(), report.getEndDate(), report.getThresholdSettings(),
                    oldParams.getSystemTestId(), report.getSerial(), oldParams.getIpslaInfoPair(),
                    report.getIpslaType(), oldParams.getChartBy());
        }

    }
}
