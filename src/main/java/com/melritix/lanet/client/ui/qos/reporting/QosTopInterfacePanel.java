/*
 * Runs an interface-bandwidth QoS query and shows the top interfaces in a Swing flex table under a
 * report header. The header's execute action reads the search string, direction and device from
 * the header and works out the time window. It then runs a cancellable query behind a
 * document-modal progress window and loads the chosen direction's rows into the table.
 * Right-clicking a row offers a drill-down to a device-interface bandwidth report and a CSV
 * export. The panel and its QosCancellable share the cancel flag, results carries the table's
 * chart data for TopN callers, and close nulls the header, params, table and results.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.grid.TableModelWrapperUtils;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.qos.reporting.action.QosDrillDownReportAction;
import com.melritix.lanet.client.ui.qos.reporting.action.QosExportReportAction;
import com.melritix.lanet.client.ui.qos.reporting.tables.QosTopInterfaceBandwidthTable;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataNameMappings;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;
import com.melritix.lanet.remote.dashboard.combined.SystemFlexEntryUtils;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bound to one QosReport for its whole life: the report is final and setReport refuses any change,
 * so each report needs its own panel.
 */
public class QosTopInterfacePanel extends QosBaseReportPanel<QosReport> implements TopNReport {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String REPORT_TITLE = "Top Interface Bandwidths";

    private final ClientServices services;
    private final QosReport qosReport;
    /**
     * The report's own params object, written in place by every execute. The right-click handler
     * builds a separate params object for drill-downs.
     */
    private QosReportParams qosReportParams;
    private QosTopReportHeader qosReportHeader;
    private QosTopInterfaceBandwidthTable chartsPanel;
    /**
     * Holds the table's chart data after a run that succeeds and is not cancelled. It holds a null
     * model after a failed or cancelled run, and is null after close.
     */
    private TopNReportData results;
    /**
     * Set by QosCancellable.cancel and read after the query returns to decide whether to show the
     * table. It is cleared before and after each run so one cancellation cannot hide a later
     * result.
     */
    private boolean cancel = false;

    public QosTopInterfacePanel(final ClientServices services, QosReport qosReport){
        this.qosReport = qosReport;
        QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        qosReportHeader = new QosTopReportHeader(services, qosReport, null, QosTopInterfacePanel.class, REPORT_TITLE, qosReportHeaderConfig);
        this.services = services;
        this.qosReportParams = this.qosReport.getQosReportParams();

        // One column that fills the width. Row 0 (header) never grows and row 1 (table) takes all
        // spare height.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
        setBackground(Color.WHITE);

        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");

        // The table is built for INPUT and stays hidden until a run succeeds; getPrintReport uses
        // that visibility to decide whether any data exists.
        chartsPanel = new QosTopInterfaceBandwidthTable(services, InterfaceDirection.INPUT);
        chartsPanel.setVisible(false);

        add(chartsPanel, "cell 0 1, growy");
        qosReportHeader.setExecutionAction(new QosExReportAction2());
        results = new TopNReportData();

        final MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Only right clicks open the menu, and only when the table holds data.
                if (!SwingUtilities.isRightMouseButton(e)) {
                    return;
                }

                if (!chartsPanel.hasData()) {
                    return;
                }

                final JPopupMenu optionsMenu = new JPopupMenu();
                // The drill-down edits this new params object, built from the panel's current
                // params, with the clicked row's device and interface.
                final QosReportParams drillDownParams = new QosReportParams(qosReportParams);
                final FlexTable table = chartsPanel.getTable();
                // Maps the view row under the mouse to the model row in two steps: through the
                // table, then through the model wrappers. A result of -1 (click below the rows)
                // leaves only the export item in the menu.
                final int selectedRow = table.getActualRowAt(table.rowAtPoint(e.getPoint()));
                final FlexTableModel tableModel = chartsPanel.getTableModel();
                final int actualRow = TableModelWrapperUtils.getActualRowAt(tableModel, selectedRow);
                if (actualRow != -1) {
                    final SystemFlexEntry entry = tableModel.getEntryAt(actualRow);
                    final FlexDataEntry aggEntry = entry.getAggregateEntry();
                    // Reads the interface from the OUTPUT_SNMP field of the row's aggregate entry.
                    // When that field is absent, it falls back to a FFInterface built from a
                    // one-byte array.
                    final FFInterface ffInterface = (FFInterface) aggEntry.getFieldValue(SnmpInfoElements.OUTPUT_SNMP, new FFInterface(new byte[]{0}));
                    final FlexFlowOptionsManager flexFlowOptionsManager = tableModel.getFlexFlowOptionsManager();
                    // Attaches the mapper for all flow technologies and the output SNMP id, so
                    // getObjectValue gives the mapped interface value for the drill-down.
                    ffInterface.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId()));
                    drillDownParams.setDeviceInterface(ffInterface.getObjectValue());

                    drillDownParams.setDeviceSerial(aggEntry.getDeviceSerial());

                    final String actionName = QosReportType.DEVICE_INTERFACE_BW.getDisplayName() + " Report";
                    final JMenuItem drillDown = new JMenuItem(actionName);
                    final QosDrillDownReportAction drillDownAction = new QosDrillDownReportAction(actionName, drillDownParams, services, QosReportType.DEVICE_INTERFACE_BW);

                    drillDown.addActionListener(drillDownAction);
                    optionsMenu.add(drillDown);
                }

                JMenuItem export = new JMenuItem("Export to CSV");
                // getAncestorOfClass returns null when no ReportFrame encloses this panel, and
                // that null is passed to the export action as is.
                final ReportFrame reportFrame = (ReportFrame) SwingUtilities.getAncestorOfClass(ReportFrame.class, QosTopInterfacePanel.this);
                final QosExportReportAction action = new QosExportReportAction(services, reportFrame);
                export.addActionListener(action);
                optionsMenu.add(export);

                optionsMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        };

        chartsPanel.addMouseListenerToFlexTable(mouseListener);

    }

    @Override
    public ReportPrintBean getPrintReport() {
        // A hidden table means no successful result, so the print bean gets empty header and row
        // lists.
        if (!chartsPanel.isVisible()) {
            return new ReportPrintBean(qosReport, new ArrayList<String>(), new ArrayList<List<String>>());
        }
        List<String> headers = new ArrayList<>();
        headers.addAll(chartsPanel.getTableModel().getColumnNames());

        List<List<String>> rows = new ArrayList<>();
        FlexTableModel chartedData = chartsPanel.getTableModel();

        // Each model row becomes a list of cell strings in column order, matching the header list
        // taken from the same model.
        for (int i = 0; i < chartedData.getRowCount(); i++) {
            List<String> col = new ArrayList<>();
            for (int j = 0; j < chartedData.getColumnCount(); j++) {
                col.add(chartsPanel.getTableModel().getStringValueAt(i,j));
            }
            rows.add(col);
        }
        return new ReportPrintBean(qosReport, headers, rows);
    }

    @Override
    public void close() {
        // After this the header, params, table and results are all null, so methods that use them
        // can no longer run.
        if(qosReportHeader != null) {
            qosReportHeader.close();
        }
        qosReportHeader = null;
        qosReportParams = null;
        chartsPanel = null;
        results = null;
    }

    @Override
    public void setReport(QosReport report) {
        // The report is fixed at construction.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    public QosTopReportHeader getQosReportHeader() {
        return qosReportHeader;
    }

    /**
     * Execute action installed on the header: it builds the query from header and params state,
     * runs it, then shows or hides the table depending on failure and cancellation.
     */
    private class QosExReportAction2 extends AbstractAction {

        public QosExReportAction2() {
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // TODO  perhaps it would be better to just set everything that is held in the
            // header before generating the report
            final String flexSearchString = qosReportHeader.getSearchString();
            qosReportParams.setFlexSearchString(flexSearchString);
            final InterfaceDirection direction = qosReportHeader.getDirection();
            // Every run asks the query engine for at most 200 rows.
            final int numResultsToDisplay = 200;
            final HistoricalDeviceInfo2 selectedDevice = qosReportHeader.getSelectedDevice();
            final ReportRange reportRange = qosReportParams.getReportRange();

            Date startDate;
            Date endDate;
            // CUSTOM takes the stored dates. Any other range ends at the time service's current
            // date and starts one range duration earlier. With now = T ms and a duration of
            // 3,600,000, start = T − 3,600,000 and end = T, and both are written back to the
            // params.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // The end must be a clone because setTime below moves startDate; sharing one Date
                // would make start and end equal.
                endDate = (Date) startDate.clone();
                long time =  startDate.getTime();
                long duration = reportRange.getDuration();
                long newTime = time - duration;
                startDate.setTime(newTime);
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }

            qosReportParams.setDirection(direction);
            // Keeps the header's report params in step with the resolved window.
            qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

            QosQueryEngine invoker = services.getQosQueryEngine();
            QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();

            // With no device selected, an empty DeviceSerial is sent.
            Cancellable<QosQueryEvent> interfaceCallable = new QosCancellable(invoker, invokerAsync, startDate.getTime(),
                    endDate.getTime(), numResultsToDisplay, selectedDevice == null ? new DeviceSerial("") : selectedDevice.getDeviceSerial(), flexSearchString, direction);

            try {
                // The custom time label is blank while the query runs and is set again only after
                // a run that is not cancelled and raises no exception.
                qosReportHeader.getCustomTimeLabel().setText("");
                //update report advisories before running query
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);

                cancel = false;
                // Blocks on a document-modal progress window until the callable returns or is
                // cancelled. A null event returns here and leaves the previous table and results
                // untouched.
                final QosQueryEvent qosQueryEvent = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);
                //check if you have received data, or if it is cancelled
                if (qosQueryEvent == null) {
                    return;
                }

                // A failed query is logged and the previous table is hidden before returning.
                if (qosQueryEvent.getException() != null) {
                    LOGGER.error("A problem occurred running the interface bandwidth query", qosQueryEvent.getException());
                    chartsPanel.setVisible(false);
                    results.setModel(null);
                    return;
                }
                final DashboardTableConfiguration dashboardTableConfiguration = ReportUtils2.getTableConfig(
                        qosReport.getReportType(), qosReportParams, false);

                List<QosQueryData> data = null;
                // Only the selected direction's data is shown; any direction other than INPUT
                // reads the outbound list.
                if (direction == InterfaceDirection.INPUT) {
                    data = qosQueryEvent.getInboundData();
                } else {
                    data = qosQueryEvent.getOutboundData();
                }
                // The same query data feeds both the flex entries and the name mappings. The
                // mappings' options manager supplies the labels the table uses to render
                // interfaces, which the right-click handler then reads back from the model.
                final List<FlexDataEntry> flexEntries = QosQueryDataFlexHelper.convert(data, services.getHierarchyMonitorModel());
                final QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(
                        services.getHierarchyMonitorModel());
                qosQueryDataNameMappings.process(data);
                final FlexFlowOptionsManager flexFlowOptionsManaer = qosQueryDataNameMappings.getFlexFlowOptionsManager();
                final List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);
                chartsPanel.updateFlexTable(sysEntries, dashboardTableConfiguration, flexFlowOptionsManaer);
                // A cancel can arrive after data has been loaded into the table; in that case the
                // loaded table is hidden and results is cleared anyway.
                if (cancel) {
                    chartsPanel.setVisible(false);
                    results.setModel(null);
                } else {
                    chartsPanel.setVisible(true);
                    results.setModel(chartsPanel.getChartData());
                }
                cancel = false;
                qosReportHeader.setCustomTimeLabel();
            } catch (Exception e1) {
                LOGGER.error("A problem occurred generating historical charts", e1);
            }
        }
    }

    /**
     * Wraps one synchronous interface-bandwidth query so the progress window can run it with
     * call() and stop it with cancel().
     */
    public class QosCancellable implements Cancellable<QosQueryEvent> {

        private QosQueryEngine qosService;
        private long startDate;
        private long endDate;
        private int numResults;
        private DeviceSerial deviceSerial;
        private String flexSearchString;
        private InterfaceDirection direction;
        /**
         * Written by call and read by cancel, which can run on another thread. volatile makes sure
         * cancel sees the id once call has set it.
         */
        private volatile String id;
        private QosQueryEngineAsync qosServiceAsync;

        public QosCancellable(QosQueryEngine qosService, QosQueryEngineAsync qosServiceAsync, long startDate, long endDate,
                       int numResults, DeviceSerial deviceSerial, String flexSearchString, InterfaceDirection direction) {
            this.qosService = qosService;
            this.qosServiceAsync = qosServiceAsync;
            this.startDate = startDate;
            this.endDate = endDate;
            this.numResults = numResults;
            this.deviceSerial = deviceSerial;
            this.flexSearchString = flexSearchString;
            this.direction = direction;
        }

        @Override
        public QosQueryEvent call() {
            // Each call gets a fresh request id before it starts the query, so cancel can name
            // that exact request.
            id = qosService.generateId();
            // A null device serial becomes an empty string. The query never uses the boolean
            // option, and the null argument is passed unchanged.
            return qosService.getReportDataQuery(id, deviceSerial == null ? "" : deviceSerial.getSerialString(), flexSearchString, null, direction,
                    QosQueryType.INTERFACE_BANDWIDTH, startDate, endDate, numResults, false);
        }

        @Override
        public void cancel() {
            // The panel flag is set at once. The server request is cancelled only if call has
            // already stored an id; before that, only the flag takes effect.
            cancel = true;
            if (id != null) {
                qosServiceAsync.cancelRequest(id, null);
            }
        }
    }

    @Override
    public QosHistoricalChartDto getResult() {
        // This panel has no historical chart DTO, so it always returns null.
        return null;
    }

    // Not Applicable
    @Override
    public org.jfree.chart.JFreeChart getDataChart() {
        return null;
    }

    @Override
    public TopNReportData getTopNResult() {
        // Returns the shared TopNReportData, whose model is null until a successful run and after
        // a failed or cancelled one.
        return results;
    }

    @Override
    public void clickExecuteButton() {
        // Delegates to the header, which owns the execute action installed in the constructor.
        qosReportHeader.executeReport();
    }
}
