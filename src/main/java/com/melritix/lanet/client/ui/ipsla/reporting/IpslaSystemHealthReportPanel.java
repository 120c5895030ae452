/*
 * Shows an IP SLA system health report as a sortable table, with a header that holds the date
 * range, a system test selector and a collapsible threshold pane. The one-argument constructor
 * builds the components. The two-argument constructor then binds a report to them, creates the
 * execute action, fills the test combo, groups the metric columns and restores saved parameters.
 * Running the report goes through the execute action, whose callback stores the result dates and
 * fills the table model. getReport copies the current header, threshold and combo state into the
 * report on every call, and the print, result and parameter methods build their output from that
 * report and the table.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnGroup;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportDeviceInfoCellRenderer;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportTypeCellRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.data.IpslaReportDataRow;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

/**
 * Both output getters work from the table rather than from the stored result: getResult and
 * getPrintReport read rows in the current view order, so a user's sort is carried into the output.
 */
public class IpslaSystemHealthReportPanel extends IpslaTableReportPanel<IpslaSystemHealthReport, IpslaSystemReportSelection, IpslaOverallHealthResult> {

    private IpslaExecuteReportAction executeReportAction;
    private JPanel legendPanel;
    private IpslaSystemHealthTableModel tableModel;
    private JScrollPane legendScrollPane;
    private IpslaReportHeaderPanel headerPanel;
    private IpslaThresholdHeaderComponent thresholdHeaderComponent;
    private JComboBox comboSystemTests;
    /**
     * Set only when a health result is displayed; until both dates are set, getResult returns
     * null.
     */
    private Date resultStartDate;
    private Date resultEndDate;
    private SortableTable table;
    /**
     * Sole combo item when no tests exist; because it is a String and not a test, getReport stores
     * a null system test id for it.
     */
    private static final String NONE_AVAILABLE = "No System Tests Available";
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The order matters. this(services) builds the components but does not store services, so
     * setServices must run before initExecuteAction and initSystemCombo call getServices().
     * loadFields runs last so that saved parameters override the combo selection taken from the
     * report's system test id.
     */
    IpslaSystemHealthReportPanel(ClientServices services, final IpslaSystemHealthReport report) {
        this(services);
        setServices(services);
        setReport(report);
        tableModel.setServices(services);
        headerPanel.init(report);
        thresholdHeaderComponent.setSettings(report.getThresholdSettings());
        initExecuteAction();
        initSystemCombo(report);
        initTableColumns();
        loadFields();
    }

    /**
     * Only builds the UI. The layout's three rows are a fixed-height header, an empty middle row
     * and a growing table row. The table panel stays hidden until the first result arrives.
     */
    public IpslaSystemHealthReportPanel(ClientServices services) {
        ValidationUtils.checkNull(services);

        // Setup Base UI components
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][][grow,fill]"));
        setBackground(Color.WHITE);

        headerPanel = new IpslaReportHeaderPanel(IpslaReportType.SYSTEM_HEALTH.getDisplayName(), services);

        final JPanel comboPanel = new JPanel(new MigLayout("", "[]", "[]"));
        comboSystemTests = new JComboBox();
        comboSystemTests.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        comboPanel.add(comboSystemTests, "w 300");
        headerPanel.add(comboPanel, "cell 0 3");

        thresholdHeaderComponent = new IpslaThresholdHeaderComponent();
        headerPanel.add(thresholdHeaderComponent.getThresholdPane(), "cell 0 4, w 525");
        add(headerPanel, "flowx,cell 0 0");
        // If collapsing is vetoed, the threshold pane simply stays expanded and a warning is
        // logged.
        try {
            thresholdHeaderComponent.getThresholdPane().setCollapsed(true);
        } catch (PropertyVetoException e) {
            LOGGER.warn("Unable to collapse pane.", e);
        }

        legendPanel = new JPanel();
        legendPanel.setBackground(Color.WHITE);
        // The width of zero is irrelevant because the growx constraint sizes the width; only the
        // 300-pixel height matters.
        legendPanel.setPreferredSize(new Dimension(0, 300));
        add(legendPanel, "cell 0 2,growx");
        legendPanel.setLayout(new MigLayout("", "[grow,fill]", "[grow,fill][]"));

        tableModel = new IpslaSystemHealthTableModel();
        table = createTable(tableModel);
        table.setFillsViewportHeight(true);
        final TableColumnModel columnModel = table.getColumnModel();

        columnModel.getColumn(IpslaSystemHealthTableModel.TYPE_COLUMN).setCellRenderer(new IpslaReportTypeCellRenderer());
        columnModel.getColumn(IpslaSystemHealthTableModel.DEVICE_COLUMN).setCellRenderer(new IpslaReportDeviceInfoCellRenderer());

        // Gives the base class the device, ID and type column indices of this table's model.
        attachTimeSeriesAction(table, tableModel, IpslaSystemHealthTableModel.DEVICE_COLUMN, IpslaSystemHealthTableModel.ID_COLUMN,
                IpslaSystemHealthTableModel.TYPE_COLUMN);

        legendScrollPane = new JScrollPane(table);
        legendPanel.add(legendScrollPane, "cell 0 0,grow");

        legendPanel.setVisible(false);
    }


    /**
     * Loads the tests behind a progress window if needed, copies and sorts them by name, and fills
     * the combo. With no tests it adds only NONE_AVAILABLE and disables the threshold controls.
     */
    private void initSystemCombo(IpslaSystemHealthReport report) {
        final IpSlaSystemTestClientManager ipslaSystemTestManager = getServices().getIpSlaSystemTestManager();
        if (!ipslaSystemTestManager.isLoaded()) {
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    ipslaSystemTestManager.load();
                }
            }, SwingUtilities.getWindowAncestor(this), "Loading...", false);
        }
        final List<IpSlaSystemTest> tests = new ArrayList<IpSlaSystemTest>(ipslaSystemTestManager.getTests());
        // Sorting uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(tests, new Comparator<IpSlaSystemTest>() {
            @Override
            public int compare(IpSlaSystemTest lhs, IpSlaSystemTest rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        if (tests.isEmpty()) {
            comboSystemTests.addItem(NONE_AVAILABLE);
            thresholdHeaderComponent.setComponentsEnabled(false);
        } else {
            IpSlaSystemTest selectedSystemTest = null;
            // The first item added to a JComboBox becomes the selection, so "All System Tests"
            // stays selected unless a matching test is found below.
            comboSystemTests.addItem("All System Tests");
            for (IpSlaSystemTest systemTest : tests) {
                comboSystemTests.addItem(systemTest);
                // A null report id never matches, which leaves "All System Tests" selected.
                if (systemTest.getUuid().equals(report.getSystemTestId())) {
                    selectedSystemTest = systemTest;
                }
            }
            if (selectedSystemTest != null) {
                comboSystemTests.setSelectedItem(selectedSystemTest);
            }
        }

        // Test objects show their name and the String placeholders show themselves; a null value
        // keeps whatever text the renderer last had.
        comboSystemTests.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof IpSlaSystemTest) {
                    IpSlaSystemTest systemTest = (IpSlaSystemTest) value;
                    setText(systemTest.getName());
                } else if (value != null) {
                    setText(value.toString());
                }

                setBackground(isSelected ? list.getSelectionBackground() : Color.white);
                setForeground(isSelected ? list.getSelectionForeground() : Color.black);

                return this;
            }
        });
        // The combo already holds the test objects added above. Both initSystemCombo and
        // doExecuteReport reload the manager themselves when isLoaded() returns false.
        ipslaSystemTestManager.clear();
    }

    private void initExecuteAction() {
        // The action may call displayReport off the event thread, so the UI update is posted with
        // invokeLater. Results that are not an IpslaOverallHealthResult are ignored.
        executeReportAction = new IpslaExecuteReportAction(getServices(), this) {
            @Override
            public void displayReport(final IpslaReportResult result) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof IpslaOverallHealthResult) {
                            IpslaOverallHealthResult _result = (IpslaOverallHealthResult) result;
                            setResult(_result);

                            resultStartDate = result.getStartDate();
                            resultEndDate = result.getEndDate();
                            headerPanel.showDateRange(resultStartDate, resultEndDate);

                            // getReport() also refreshes range, thresholds and test id from the UI
                            // before the result dates are written.
                            getReport().setStartDate(resultStartDate);
                            getReport().setEndDate(resultEndDate);

                            // Clearing first keeps rows from a previous run from mixing with the
                            // new items; fireTableDataChanged then tells the sorted table to
                            // rebuild.
                            tableModel.clear();
                            tableModel.setItems(_result.getItems());
                            tableModel.fireTableDataChanged();
                            legendPanel.setVisible(true);
                            legendScrollPane.repaint();
                        }
                    }
                });
            }
        };
        thresholdHeaderComponent.setExecuteAction(executeReportAction);
    }

    /**
     * Only the name, ID, tag, device and destination columns get preferred widths; the metric
     * columns keep the table defaults.
     */
    @Override
    public void initColumnWidth() {
        TableColumnModel columnModel = getTable().getColumnModel();
        columnModel.getColumn(IpslaSystemHealthTableModel.NAME_COLUMN).setPreferredWidth(125);
        columnModel.getColumn(IpslaSystemHealthTableModel.ID_COLUMN).setPreferredWidth(35);
        columnModel.getColumn(IpslaSystemHealthTableModel.TAG_COLUMN).setPreferredWidth(125);
        columnModel.getColumn(IpslaSystemHealthTableModel.DEVICE_COLUMN).setPreferredWidth(200);
        columnModel.getColumn(IpslaSystemHealthTableModel.DEST_COLUMN).setPreferredWidth(175);
    }

    /**
     * Groups nine consecutive columns starting at LATENCY_MIN_COLUMN under three spanning headers:
     * offsets 0 to 2 go to latency, 3 to 5 to jitter and 6 to 8 to loss. This depends on the model
     * keeping that column order. The cast requires the table's header to be a NestedTableHeader.
     */
    private void initTableColumns() {
        TableColumnModel columnModel = getTable().getColumnModel();
        int firstColumn = IpslaSystemHealthTableModel.LATENCY_MIN_COLUMN;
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

        header.addColumnGroup(latencyGroup);
        header.addColumnGroup(jitterGroup);
        header.addColumnGroup(lossGroup);
    }

    /**
     * Mutates and returns the base report rather than a copy, so every call writes the current UI
     * state into it. Only the CUSTOM range takes dates from the header; other ranges keep the
     * report's existing dates, such as those set by the last displayed result.
     */
    @Override
    public IpslaSystemHealthReport getReport() {
        ReportRange reportRange = headerPanel.getReportRange();

        IpslaSystemHealthReport report = super.getReport();
        report.setReportRange(reportRange);
        if (ReportRange.CUSTOM == reportRange) {
            report.setStartDate(headerPanel.getStartDate());
            report.setEndDate(headerPanel.getEndDate());
        }

        report.setThresholdSettings(thresholdHeaderComponent.getThresholdSettings());
        Object selectedSystemTest = comboSystemTests.getSelectedItem();
        // A String item ("All System Tests" or NONE_AVAILABLE) clears the test id.
        if (selectedSystemTest instanceof IpSlaSystemTest) {
            IpSlaSystemTest systemTest = (IpSlaSystemTest) selectedSystemTest;
            report.setSystemTestId(systemTest.getUuid());
        } else {
            report.setSystemTestId(null);
        }

        return report;
    }

    /**
     * Forwards the parent window to the execute action as well.
     */
    @Override
    public void setParent(Window parent) {
        super.setParent(parent);
        executeReportAction.setParent(parent);
    }

    /**
     * Replays a saved selection. It applies thresholds and range, loads the tests if needed, and
     * selects a test whose name equals the selection's name. With duplicate names the last match
     * wins. It then runs the action with a null event and applies the selection's sort order.
     */
    @Override
    public void doExecuteReport(IpslaSystemReportSelection selection) {
        thresholdHeaderComponent.setSettings(selection.getThresholdSettings());

        final IpslaSystemReportSelection systemSelection = selection;
        headerPanel.setReportRange(selection.getReportRange());

        // load system tests
        final IpSlaSystemTestClientManager ipslaSystemTestManager = getServices().getIpSlaSystemTestManager();
        if (!ipslaSystemTestManager.isLoaded()) {
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    ipslaSystemTestManager.load();
                }
            }, SwingUtilities.getWindowAncestor(this), "Loading...", false);
        }
        for (IpSlaSystemTest systemTest : ipslaSystemTestManager.getTests()) {
            if (systemTest.getName().equals(systemSelection.getSystemTestName())) {
                comboSystemTests.setSelectedItem(systemTest);
            }
        }
        executeReportAction.actionPerformed(null);
        sortTable(selection.getSortOrder());
    }

    /**
     * Parameters are saved before the custom parameters are reset.
     */
    @Override
    public void close() {
        saveReportParams();
        resetCustomReportParams();
    }

    /**
     * This report has no NetFlow data rows, so it returns null.
     */
    @Override
    public List<NFReportDataRow> getData() {
        return null;
    }

    /**
     * This report has no chart, so it returns null.
     */
    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    /**
     * Builds print data from the column names and each row's string values, read in view order
     * through getActualRowAt. Null cells become empty strings and each row gets a white
     * background. The chart list is empty. Any exception is logged and yields null.
     */
    @Override
    public ReportPrintBean getPrintReport() {

        if (tableModel == null) {
            return null;
        }

        try {
            //table model info
            int columnCount = tableModel.getColumnCount();
            List<String> colValues = new ArrayList<>();
            for (int x = 0; x < columnCount; x++) {
                colValues.add(tableModel.getColumnName(x));
            }

            List<IpslaReportDataRow> reportTableData = new ArrayList<>();
            int rowCount = tableModel.getRowCount();
            String cellValue;
            Object val;
            for (int ri = 0; ri < rowCount; ri++) {
                List<String> cellValues = new ArrayList<>();
                for (int arrCnt = 0; arrCnt < tableModel.getColumnCount(); arrCnt++) {
                    val = tableModel.getStringValueAt(table.getActualRowAt(ri), arrCnt);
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

            IpslaThresholdSettings thresholdSettings = getReport().getThresholdSettings();

            List<JFreeChart> charts = new ArrayList<>();

            ReportPrintBean bean = new ReportPrintBean(getReport(), charts, colValues, reportTableData, thresholdSettings);
            return bean;

        } catch (Exception ex) {
            LOGGER.error("an error occured generating print data", ex);
            return null;
        }
    }    
    
    /**
     * Rebuilds a result from the table rather than returning the stored one, so items follow the
     * current sort. For example, after sorting by latency the first item is the row shown on top.
     */
    @Override
    public IpslaOverallHealthResult getResult() {
        if (resultStartDate != null && resultEndDate != null) {
            IpslaOverallHealthResult healthResult = new IpslaOverallHealthResult(resultStartDate, resultEndDate);
            int rowCount = tableModel.getRowCount();
            for (int ri = 0; ri < rowCount; ri++) {
                healthResult.addItem(tableModel.getItem(table.getActualRowAt(ri)));
            }
            return healthResult;
        }
        return null;
    }

    /**
     * Applies saved parameters only when the base report is a system health report with
     * parameters. The combo falls back to its first item, which is "All System Tests" or
     * NONE_AVAILABLE, unless a test's uuid equals the saved id. A null saved id never matches.
     */
    @Override
    public void loadFields() {
        IpslaReport report = super.getReport();
        if (report instanceof IpslaSystemHealthReport && report.getReportParams() != null) {
            IpslaReportParams params = report.getReportParams();

            ReportRange reportRange = params.getReportRange();
            headerPanel.highlightTimeButton(reportRange);
            if (ReportRange.CUSTOM == reportRange) {
                headerPanel.setDateRange(params.getStart(), params.getEnd());
            }
            thresholdHeaderComponent.setSettings(params.getThresholdSettings());
            Object selectedItem = comboSystemTests.getItemCount() > 0 ? comboSystemTests.getItemAt(0) : null;
            for (int i = 0; i < comboSystemTests.getItemCount(); i++) {
                Object item = comboSystemTests.getItemAt(i);
                if (item instanceof IpSlaSystemTest && ((IpSlaSystemTest) item).getUuid().equals(params.getSystemTestId())) {
                    selectedItem = item;
                }
            }
            comboSystemTests.setSelectedItem(selectedItem);
        }
    }

    /**
     * getCurrentReportParams calls getReport, so the saved parameters reflect the UI at this
     * moment.
     */
    @Override
    public void saveReportParams() {
        getReport().setReportParams(getCurrentReportParams());
    }

    /**
     * Rebuilds the parameters from the current report state. The device serial, info pair,
     * protocol type and chart-by fields are not edited here, so they are carried over from the
     * previous parameters, or set to null when there are none.
     */
    @Override
    public IpslaReportParams getCurrentReportParams() {
        IpslaSystemHealthReport report = getReport();
        IpslaReportParams oldParams = super.getReportParams();
        if (oldParams == null) {
            return new IpslaReportParams(report.getReportType(), report.getReportRange(), report.getStartDate(), report.getEndDate(), report.getThresholdSettings(),
                    report.getSystemTestId(), null, null, null, null);
        }
        return new IpslaReportParams(report.getReportType(), report.getReportRange(), report.getStartDate(), report.getEndDate(), report.getThresholdSettings(),
                report.getSystemTestId(), oldParams.getDeviceSerial(), oldParams.getIpslaInfoPair(), oldParams.getIpslaProtocolType(), oldParams.getChartBy());
    }
}
