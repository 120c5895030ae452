/*
 * Shows the overall health report as a header with a date range and a collapsible threshold pane
 * above a table that stays hidden until a result arrives. An execute action, run from the
 * threshold component or from doExecuteReport, delivers a result to displayReport. displayReport
 * then stores the result dates, writes them back into the report, loads the items into the table
 * model and reveals the table. getReport is not a plain getter: every call copies the header
 * range, any custom dates and the threshold settings onto the stored report. Printing and
 * getResult read the rows in the order the table shows them.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportDeviceInfoCellRenderer;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportTypeCellRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.data.IpslaReportDataRow;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaOverallHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class IpslaOverallHealthReportPanel extends IpslaTableReportPanel<IpslaOverallHealthReport, IpslaReportSelection, IpslaOverallHealthResult> {

    /**
     * Created only by initExecuteAction, so setParent and doExecuteReport rely on the two-argument
     * constructor having run.
     */
    private IpslaExecuteReportAction executeReportAction;
    private JPanel legendPanel;
    private IpslaOverallHealthTableModel tableModel;
    private JScrollPane legendScrollPane;
    private IpslaReportHeaderPanel headerPanel;
    private IpslaThresholdHeaderComponent thresholdHeaderComponent;
    /**
     * View row indexes from this table are mapped to model rows with getActualRowAt before the
     * model is read.
     */
    SortableTable table;
    /**
     * Set only when a result is displayed; getResult returns null until both dates are set.
     */
    private Date resultStartDate;
    private Date resultEndDate;
    private static final Logger LOGGER = LogManager.getLogger();


    /**
     * The services and the report must be set before initExecuteAction, which reads getServices.
     * loadFields runs last so that saved params override the threshold settings copied from the
     * report a few lines earlier.
     */
    IpslaOverallHealthReportPanel(ClientServices services, IpslaOverallHealthReport report) {
        this(services);
        this.setServices(services);
        this.setReport(report);
        this.tableModel.setServices(services);
        this.headerPanel.init(report);
        this.thresholdHeaderComponent.setSettings(report.getThresholdSettings());
        this.initExecuteAction();
        this.loadFields();
    }

    public IpslaOverallHealthReportPanel(ClientServices services) {
        ValidationUtils.checkNull(services);
        // Single column with a preferred width of 782 that grows and fills. There are three rows:
        // the header row never grows vertically, and the table row grows and fills.
        setLayout(new MigLayout("", "[782.00,grow,fill]", "[grow 0][][grow,fill]"));
        setBackground(Color.WHITE);

        headerPanel = new IpslaReportHeaderPanel(IpslaReportType.OVERALL_HEALTH.getDisplayName(), services);
        thresholdHeaderComponent = new IpslaThresholdHeaderComponent();
        headerPanel.add(thresholdHeaderComponent.getThresholdPane(), "cell 0 3, w 525");
        add(headerPanel, "flowx,cell 0 0");
        try {
            // A listener can veto the collapse; the pane then stays expanded and the panel is
            // still built.
            thresholdHeaderComponent.getThresholdPane().setCollapsed(true);
        } catch (PropertyVetoException e) {
            LOGGER.warn("Unable to collapse pane.", e);
        }

        legendPanel = new JPanel();
        legendPanel.setBackground(Color.WHITE);
        // Width 0 lets the layout's growx decide the width, while 300 fixes the preferred height.
        legendPanel.setPreferredSize(new Dimension(0, 300));
        add(legendPanel, "cell 0 2,growx");
        legendPanel.setLayout(new MigLayout("", "[grow,fill]", "[grow,fill][]"));
        tableModel = new IpslaOverallHealthTableModel();
        table = createTable(tableModel);
        table.setLayout(new BorderLayout());
        table.setFillsViewportHeight(true);

        final TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(IpslaOverallHealthTableModel.TYPE_COLUMN).setCellRenderer(new IpslaReportTypeCellRenderer());
        columnModel.getColumn(IpslaOverallHealthTableModel.DEVICE_COLUMN).setCellRenderer(new IpslaReportDeviceInfoCellRenderer());
        attachTimeSeriesAction(table,tableModel, IpslaOverallHealthTableModel.DEVICE_COLUMN, IpslaOverallHealthTableModel.ID_COLUMN, IpslaOverallHealthTableModel.TYPE_COLUMN);

        legendScrollPane = new JScrollPane(table);
        legendPanel.add(legendScrollPane, "cell 0 0,grow");
        // Made visible in displayReport once the first overall health result is shown.
        legendPanel.setVisible(false);
    }

    /**
     * Subclasses the action only to override how a returned result is shown.
     */
    private void initExecuteAction() {
        executeReportAction = new IpslaExecuteReportAction(getServices(), this) {
            @Override
            public void displayReport(final IpslaReportResult result) {
                // Every model and widget update is queued onto the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Any other result type is ignored and leaves the table unchanged.
                        if (result instanceof IpslaOverallHealthResult) {
                            final IpslaOverallHealthResult overallResult = (IpslaOverallHealthResult) result;
                            IpslaOverallHealthReportPanel.this.setResult(overallResult);
                            resultStartDate = result.getStartDate();
                            resultEndDate = result.getEndDate();
                            headerPanel.showDateRange(resultStartDate, resultEndDate);
                            // getReport first re-syncs from the header, so for a CUSTOM range the
                            // header dates are applied and then replaced by the dates the result
                            // actually covers.
                            IpslaOverallHealthReportPanel.this.getReport().setStartDate(resultStartDate);
                            IpslaOverallHealthReportPanel.this.getReport().setEndDate(resultEndDate);
                            // setItems sends no table event, so fireTableDataChanged is needed for
                            // the table to redraw and re-sort.
                            tableModel.setItems(overallResult.getItems());
                            tableModel.fireTableDataChanged();
                            legendPanel.setVisible(true);
                            legendScrollPane.repaint();
                        }
                    }
                });

            }
        };
        // Gives the threshold component the action it uses to start a run.
        thresholdHeaderComponent.setExecuteAction(executeReportAction);
    }

    @Override
    public void initColumnWidth() {
        super.initColumnWidth();
        final TableColumnModel columnModel = getTable().getColumnModel();
        columnModel.getColumn(IpslaOverallHealthTableModel.LATENCY_COLUMN).setPreferredWidth(110);
        columnModel.getColumn(IpslaOverallHealthTableModel.LOSS_COLUMN).setPreferredWidth(110);
        columnModel.getColumn(IpslaOverallHealthTableModel.JITTER_COLUMN).setPreferredWidth(90);
        columnModel.getColumn(IpslaOverallHealthTableModel.MOS_COLUMN).setPreferredWidth(60);
        columnModel.getColumn(IpslaOverallHealthTableModel.PASS_COLUMN).setPreferredWidth(60);
        columnModel.getColumn(IpslaOverallHealthTableModel.WARNING_COLUMN).setPreferredWidth(60);
        columnModel.getColumn(IpslaOverallHealthTableModel.ERROR_COLUMN).setPreferredWidth(60);
    }

    @Override
    public IpslaOverallHealthReport getReport() {
        ReportRange reportRange = headerPanel.getReportRange();
        IpslaOverallHealthReport report = super.getReport();
        report.setReportRange(reportRange);
        if (ReportRange.CUSTOM == reportRange) {
            report.setStartDate(headerPanel.getStartDate());
            report.setEndDate(headerPanel.getEndDate());
        }
        report.setThresholdSettings(thresholdHeaderComponent.getThresholdSettings());
        return report;
    }

    @Override
    public void setParent(Window parent) {
        super.setParent(parent);
        this.executeReportAction.setParent(parent);
    }

    @Override
    public void doExecuteReport(IpslaReportSelection selection) {
        thresholdHeaderComponent.setSettings(selection.getThresholdSettings());
        headerPanel.setReportRange(selection.getReportRange());
        executeReportAction.actionPerformed(null);
        sortTable(selection.getSortOrder());
    }

    @Override
    public void close() {
        this.saveReportParams();
        this.resetCustomReportParams();
    }

    @Override
    public List<NFReportDataRow> getData() {
        return null;
    }

    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    @Override
    public ReportPrintBean getPrintReport() {
        try {
            if(tableModel == null){
                return null;
            }
            int columnCount = tableModel.getColumnCount();
            List<String> colValues = new ArrayList<String>();

            for (int x = 0; x < columnCount; x++) {
                colValues.add(tableModel.getColumnName(x));
            }

            List<IpslaReportDataRow> reportTableData = new ArrayList<IpslaReportDataRow>();
            int rowCount = tableModel.getRowCount();
            for (int ri = 0; ri < rowCount; ri++) {
                List<String> cellValues = new ArrayList<String>();
                String cellValue;
                // getStringValueAt gives printable text, such as the type display name and the
                // device system name, in place of the objects the renderers use.
                for (int arrCnt = 0; arrCnt < tableModel.getColumnCount(); arrCnt++) {
                    // ri is a view row. For example, if sorting puts model row 4 first, ri 0 maps
                    // to 4, so the printout matches the screen.
                    Object val = tableModel.getStringValueAt(table.getActualRowAt(ri), arrCnt);
                    // A null cell, such as a missing tag, prints as an empty string.
                    if (val == null) {
                        cellValue = "";
                    } else {
                        cellValue = val.toString();
                    }
                    cellValues.add(cellValue);
                }
                IpslaReportDataRow row = new IpslaReportDataRow(
                        Color.white,
                        cellValues);
                reportTableData.add(row);
            }
            // Each getReport call re-syncs the report from the header and threshold widgets.
            IpslaThresholdSettings thresholdSettings = getReport().getThresholdSettings();
            List<JFreeChart> charts = new ArrayList<>();
            ReportPrintBean bean = new ReportPrintBean(
                    getReport(),
                    charts,
                    colValues,
                    reportTableData,
                    thresholdSettings
            );
            return bean;
        } catch (Exception ex) {
            LOGGER.error("an error occured generating print data", ex);
            return null;
        }
    }

    @Override
    public IpslaOverallHealthResult getResult() {
        if (resultStartDate != null && resultEndDate != null) {
            IpslaOverallHealthResult healthResult = new IpslaOverallHealthResult(resultStartDate, resultEndDate);
            int rowCount = tableModel.getRowCount();
            for (int ri = 0; ri < rowCount; ri++) {
                healthResult.addItem(tableModel.getItem(table.getActualRowAt(ri)));
            }
            return healthResult;
        } else {
            return null;
        }
    }

    @Override
    public void loadFields() {
        IpslaReport report = super.getReport();
        if (report instanceof IpslaOverallHealthReport) {
            if (report.getReportParams() != null) {
                IpslaReportParams params = report.getReportParams();
                ReportRange reportRange = params.getReportRange();
                this.headerPanel.highlightTimeButton(reportRange);
                if (ReportRange.CUSTOM == reportRange) {
                    headerPanel.setDateRange(params.getStart(), params.getEnd());
                }
                thresholdHeaderComponent.setSettings(params.getThresholdSettings());
            }
        }
    }

    @Override
    public void saveReportParams() {
        getReport().setReportParams(getCurrentReportParams());
    }

    @Override
    public IpslaReportParams getCurrentReportParams() {
        IpslaOverallHealthReport report = getReport();
        IpslaReportParams oldParams = super.getReportParams();
        if (oldParams == null) {
            return new IpslaReportParams(
                    report.getReportType(),
                    report.getReportRange(),
                    report.getStartDate(),
                    report.getEndDate(),
                    report.getThresholdSettings(),
                    null,
                    null,
                    null,
                    null,
                    null
            );
        } else {
            return new IpslaReportParams(
                    report.getReportType(),
                    report.getReportRange(),
                    report.getStartDate(),
                    report.getEndDate(),
                    report.getThresholdSettings(),
                    oldParams.getSystemTestId(),
                    oldParams.getDeviceSerial(),
                    oldParams.getIpslaInfoPair(),
                    oldParams.getIpslaProtocolType(),
                    oldParams.getChartBy()
            );
        }
    }
}
