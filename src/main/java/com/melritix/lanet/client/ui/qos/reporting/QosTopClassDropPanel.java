/*
 * Shows QoS top class drops as a table, with the query settings taken from a report header above
 * it. The header's execute action reads the chosen device, direction, search string, class data
 * type and default-class setting and writes them into the shared report params. It also computes
 * the time window and runs a cancellable query inside a modal progress window. The dropped-class
 * data for the chosen direction is mapped to flex entries and loaded into the table, and is stored
 * as the top-N result unless the run was cancelled. Right-clicking a filled table offers a
 * drill-down into a class drop report for the clicked row, plus CSV export; close releases the
 * header and clears the panel's references.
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
import com.melritix.lanet.client.ui.qos.reporting.tables.QosTopClassDropsTable;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassEvent;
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
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

/**
 * Serves TopNReport through getTopNResult only: getResult and getDataChart both return null, so
 * the table's chart data is the one result this report carries.
 */
public class QosTopClassDropPanel extends QosBaseReportPanel<QosReport> implements TopNReport {


    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final QosReport qosReport;
    /**
     * Written by the execute action with the query settings and time window, and copied by the
     * right-click menu for each drill-down; close sets it to null.
     */
    private QosReportParams qosReportParams;
    private QosTopReportHeader qosReportHeader;
    private QosTopClassDropsTable chartsPanel;

    private static final String REPORT_TITLE = "Top Class Drops";
    /**
     * Created empty in the constructor; after each run that is not cancelled it holds the table's
     * chart data, and after a cancelled run its model is null.
     */
    private TopNReportData results;
    /**
     * Set by QosCancellable.cancel and checked after the table is refreshed, so a cancel that
     * lands after the query returned still hides the table; it is reset to false before and after
     * each run.
     */
    private boolean cancel = false;

    public QosTopClassDropPanel(ClientServices services, QosReport qosReport) {
        this.qosReport = qosReport;
        final QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        // The header gets this panel's class, the title and a default header config; its execute
        // button is wired to QosExReportAction2 further down.
        this.qosReportHeader = new QosTopReportHeader(services, this.qosReport, null, QosTopClassDropPanel.class, REPORT_TITLE, qosReportHeaderConfig);
        this.services = services;
        this.qosReportParams = this.qosReport.getQosReportParams();

        // Setup report layout
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
        setBackground(Color.WHITE);

        add(this.qosReportHeader.getHeaderPanel(), "flowx,wrap");

        chartsPanel = new QosTopClassDropsTable(services, 10, InterfaceDirection.INPUT);
        // Hidden until a run completes without cancel, so no empty table shows before the first
        // execution.
        this.chartsPanel.setVisible(false);
        add(chartsPanel, "cell 0 1, growy");

        qosReportHeader.setExecutionAction(new QosExReportAction2());
        this.results = new TopNReportData();

        // Added to both the table and its scroll pane, so a right click on a row or on the empty
        // area below the rows opens the same menu.
        MouseListener mouseListener = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent event) {
                if (!SwingUtilities.isRightMouseButton(event)) {
                    return;
                }
                // No menu at all while the table has no data, so export is offered only when there
                // is something to export.
                if (!QosTopClassDropPanel.this.chartsPanel.hasData()) {
                    return;
                }
                JPopupMenu optionsMenu = new JPopupMenu();

                // A copy, so the interface and device set for the drill-down do not change this
                // report's own params.
                QosReportParams drillDownParams = new QosReportParams(qosReportParams);
                FlexTable table = QosTopClassDropPanel.this.chartsPanel.getTable();
                int selectedRow = table.rowAtPoint(event.getPoint());
                FlexTableModel tableModel = QosTopClassDropPanel.this.chartsPanel.getTableModel();
                // The view row is mapped to the model row because the table model may be wrapped;
                // a click below the last row makes rowAtPoint return -1, and the drill-down item
                // is added only when the mapped row is not -1.
                int actualRow = TableModelWrapperUtils.getActualRowAt(tableModel, selectedRow);
                if (actualRow != -1) {
                    SystemFlexEntry entry = tableModel.getEntryAt(actualRow);
                    FlexDataEntry aggEntry = entry.getAggregateEntry();
                    // The row's interface is read from the output SNMP field of its aggregate
                    // entry, with a one-byte FFInterface passed as the second argument of the
                    // lookup.
                    FFInterface ffInterface = (FFInterface) aggEntry.getFieldValue(SnmpInfoElements.OUTPUT_SNMP, (FlexFlowFieldValue) new FFInterface(new byte[] {0}));
                    FlexFlowOptionsManager flexFlowOptionsManager = tableModel.getFlexFlowOptionsManager();
                    // The options mapping for that field, taken from the table model's manager
                    // under the ALL technology, is attached before getObjectValue is read for the
                    // drill-down params.
                    ffInterface.setFlexFlowOptionsMapper(
                            flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId()));
                    drillDownParams.setDeviceInterface(ffInterface.getObjectValue());
                    drillDownParams.setDeviceSerial(aggEntry.getDeviceSerial());

                    String actionName = QosReportType.CLASS_DROP.getDisplayName() + " Report";
                    JMenuItem drillDown = new JMenuItem(actionName);
                    QosDrillDownReportAction drillDownAction =
                            new QosDrillDownReportAction(actionName, drillDownParams, services, QosReportType.CLASS_DROP);
                    drillDown.addActionListener(drillDownAction);
                    optionsMenu.add(drillDown);
                }
                JMenuItem export = new JMenuItem("Export to CSV");
                // The enclosing ReportFrame is found by walking up the component tree; it is null
                // when the panel sits in no ReportFrame.
                ReportFrame reportFrame = (ReportFrame) SwingUtilities.getAncestorOfClass(ReportFrame.class, QosTopClassDropPanel.this);
                QosExportReportAction action = new QosExportReportAction(services, reportFrame);
                export.addActionListener(action);
                optionsMenu.add(export);
                // Shown at the click position relative to whichever component got the click, the
                // table or the scroll pane.
                optionsMenu.show(event.getComponent(), event.getX(), event.getY());
            }
        };
        this.chartsPanel.getTable().addMouseListener(mouseListener);
        this.chartsPanel.getScrollPane().addMouseListener(mouseListener);
    }

    /**
     * While the table is hidden (before any run, or after a cancelled one) the bean has empty
     * headers and rows; otherwise it gets the model's column names and every cell's string value,
     * row by row.
     */
    @Override
    public ReportPrintBean getPrintReport() {
        if (!chartsPanel.isVisible()) {
            return new ReportPrintBean(qosReport, new ArrayList<>(), new ArrayList<>());
        }
        List<String> headers = new ArrayList<>();
        headers.addAll(chartsPanel.getTableModel().getColumnNames());

        List<List<String>> rows = new ArrayList<>();
        // Addition of the data
        FlexTableModel chartedData = chartsPanel.getTableModel();
        for (int i = 0; i < chartedData.getRowCount(); i++) {
            List<String> col = new ArrayList<>();
            for (int j = 0; j < chartedData.getColumnCount(); j++) {
                col.add(chartsPanel.getTableModel().getStringValueAt(i, j));
            }
            rows.add(col);
        }

        return new ReportPrintBean(qosReport, headers, rows);
    }

    /**
     * Closes the header and drops the params, table and results, so the panel must not be used
     * afterwards; getTopNResult then returns null.
     */
    @Override
    public void close() {
        if (qosReportHeader != null) {
            qosReportHeader.close();
        }
        qosReportHeader = null;
        qosReportParams = null;
        chartsPanel = null;
        this.results = null;
    }

    /**
     * The report is fixed at construction, and any attempt to replace it throws.
     */
    @Override
    public void setReport(QosReport report) {
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    /**
     * Runs one class-drops query and lets the progress window cancel it on the server by the id
     * the query was given. The class data type is turned into a query type up front: PACKET_RATE
     * selects the packet-rate query, and every other value selects the bit-rate query.
     */
    public class QosCancellable implements Cancellable<QosQueryEvent> {
        private final QosQueryEngine qosService;
        private final Date startDate;
        private final Date endDate;
        private final int numResults;
        private final DeviceSerial deviceSerial;
        private final String flexSearchString;
        private final InterfaceDirection direction;
        private final boolean includeDefaultClass;
        /**
         * Written by call and read by cancel, which may run on another thread; volatile so that
         * cancel sees the id once call has set it. While it is null, cancel only sets the panel's
         * flag.
         */
        private volatile String id;
        private final QosQueryEngineAsync qosServiceAsync;
        private final QosQueryType qosQueryType;

        public QosCancellable(QosQueryEngine qosService, QosQueryEngineAsync qosServiceAsync, Date startDate, Date endDate,
                QosClassDataType classDataType, int numResults, DeviceSerial deviceSerial, String flexSearchString,
                InterfaceDirection direction, boolean includeDefaultClass) {
            this.qosService = qosService;
            this.qosServiceAsync = qosServiceAsync;
            this.startDate = startDate;
            this.endDate = endDate;
            this.numResults = numResults;
            this.deviceSerial = deviceSerial;
            this.flexSearchString = flexSearchString;
            this.direction = direction;
            this.includeDefaultClass = includeDefaultClass;
            qosQueryType = classDataType == QosClassDataType.PACKET_RATE ? QosQueryType.CLASS_DROPS_PACKET_RATE : QosQueryType.CLASS_DROPS_BIT_RATE;
        }

        @Override
        public QosQueryEvent call() {
            // A new id for each call, stored before the blocking query starts so a cancel during
            // the query can name it.
            this.id = qosService.generateId();
            // A null device serial is sent as an empty serial string, and both dates are sent as
            // epoch milliseconds.
            return qosService.getReportDataQuery(
                    id,
                    deviceSerial == null ? "" : deviceSerial.getSerialString(),
                    flexSearchString,
                    null, direction,
                    qosQueryType,
                    startDate.getTime(),
                    endDate.getTime(),
                    numResults, includeDefaultClass);
        }

        @Override
        public void cancel() {
            // The panel flag is set first, so the execute action discards the results even when no
            // id exists yet and no server request can be cancelled.
            cancel = true;
            if (id != null) {
                qosServiceAsync.cancelRequest(id, null);
            }
        }
    }

    /**
     * Builds the query from the header's current choices, runs it, and fills the table when the
     * header's execute button fires.
     */
    private class QosExReportAction2 extends AbstractAction {

        public QosExReportAction2() {
            putValue(NAME, "Execute Report");
            putValue(SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String flexSearchString = qosReportHeader.getSearchString();
            qosReportParams.setFlexSearchString(flexSearchString);
            InterfaceDirection direction = qosReportHeader.getDirection();
            // The query always asks for 200 results, and the same count is stored in the params.
            int numResultsToDisplay = 200; //default behaviour
            QosClassDataType classDataType = qosReportHeader.getClassDataType();
            boolean showDefault = qosReportHeader.isShowDefaultClass();
            HistoricalDeviceInfo2 selectedDevice = qosReportHeader.getSelectedDevice();
            qosReportParams.setDirection(direction);
            qosReportParams.setNumResults(numResultsToDisplay);
            // The params store the inverse of the header's show-default choice, while the query
            // itself takes showDefault as is.
            qosReportParams.setExcludeDefaultClass(!showDefault);
            ReportRange reportRange = qosReportParams.getReportRange();
            Date startDate;
            Date endDate;
            // CUSTOM uses the dates already in the params; any other range ends now and starts the
            // range's duration earlier, e.g. a one-hour range run at 10:00 covers 09:00 to 10:00,
            // and those dates are written back into the params.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // The end date is cloned before the start is moved back, because setTime changes
                // the Date in place and would otherwise shift both ends.
                endDate = (Date) startDate.clone();
                long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration()); // set the millis of date from here.
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }

            qosReportParams.setDirection(direction);
            // The same window is also written through the header's report, so both hold the dates
            // used for this run.
            qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

            QosQueryEngine invoker = services.getQosQueryEngine();
            QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();
            Cancellable<QosQueryEvent> interfaceCallable = new QosCancellable(
                    invoker,
                    invokerAsync,
                    startDate,
                    endDate,
                    classDataType, numResultsToDisplay,
                    selectedDevice == null ? new DeviceSerial("") : selectedDevice.getDeviceSerial(),
                    flexSearchString,
                    direction,
                    showDefault);

            try {
                // Cleared before the run so a cancel left over from an earlier run does not hide
                // these results.
                cancel = false;
                QosTopClassDropPanel.this.qosReportHeader.getCustomTimeLabel().setText("");

                // Set the report advisory for prequery warnings
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);

                // Waits in a document-modal progress window until the callable returns or the user
                // cancels.
                QosQueryEvent qosQueryEvent = UiUtils.runWithFlexibleModalityProgressWindow(
                        interfaceCallable, getParentWindow(),
                        "Gathering Data...",
                        true,
                        Dialog.ModalityType.DOCUMENT_MODAL);
                if (qosQueryEvent == null) {
                    return; // null means user clicked cancel.
                }
                // A failed query is only logged; the table and results keep whatever the previous
                // run left.
                if (qosQueryEvent.getException() != null) {
                    LOGGER.error("A problem occurred querying class drops", qosQueryEvent.getException());
                    return;
                }
                // The class-drops query is expected to return a QosClassEvent; any other type
                // throws ClassCastException, which the catch below logs.
                QosClassEvent classEvent = (QosClassEvent) qosQueryEvent;
                // Only the dropped data for the selected direction is shown: INPUT picks inbound
                // data, and any other direction picks outbound data.
                List<QosQueryData> data = direction == InterfaceDirection.INPUT ? classEvent.getInboundDroppedData() : classEvent.getOutboundDroppedData();

                // process the data to determine flex option constants
                QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(services.getHierarchyMonitorModel());
                // The data is processed first; the same mappings then drive the conversion and
                // supply the options manager that the table and the right-click menu use.
                qosQueryDataNameMappings.process(data);

                final List<FlexDataEntry> flexEntries = QosQueryDataFlexHelper.convertWithMapping(data, qosQueryDataNameMappings);
                final List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);
                // The table columns come from the report type and the current params.
                DashboardTableConfiguration dashboardTableConfiguration = ReportUtils2.getTableConfig(qosReport.getReportType(),
                        qosReportParams, false);
                FlexFlowOptionsManager flexFlowOptionsManager = qosQueryDataNameMappings.getFlexFlowOptionsManager();
                chartsPanel.updateFlexTable(sysEntries, dashboardTableConfiguration, flexFlowOptionsManager);

                // A cancel that arrived after the query returned still hides the table and clears
                // the top-N model, even though the table was already refreshed.
                if (cancel) {
                    chartsPanel.setVisible(false);
                    results.setModel(null);
                } else {
                    chartsPanel.setVisible(true);
                    results.setModel(chartsPanel.getChartData());
                }
                cancel = false;
                // The custom time label, blanked before the run, is set again only when the run
                // gets this far.
                qosReportHeader.setCustomTimeLabel();
            } catch (Exception ex) {
                LOGGER.error("A problem occurred generating historical charts", ex);
            }
        }
    }

    public QosTopReportHeader getQosReportHeader() {
        return qosReportHeader;
    }

    /**
     * This report has no historical chart, so there is no chart result.
     */
    @Override
    public QosHistoricalChartDto getResult() {
        return null;
    }

    /**
     * Holds the table's chart data from the last run that was not cancelled, a null model after a
     * cancel, or null after close.
     */
    @Override
    public TopNReportData getTopNResult() {
        return results;
    }

    /**
     * No JFreeChart is built for this report.
     */
    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    /**
     * Delegates to the header, whose execution action was set to QosExReportAction2 in the
     * constructor.
     */
    @Override
    public void clickExecuteButton() {
        qosReportHeader.executeReport();
    }
}
