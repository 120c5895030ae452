/*
 * Shows a top-N memory usage report for devices as a Swing panel with a header and a flex table.
 * The header's execute action works out the time range and runs a cancellable query under a
 * document-modal progress window. It converts the returned usage data into flex entries and loads
 * them into the table. A right-click menu on the table offers a CPU/memory drill-down for the
 * clicked device and CSV export. A shared cancel flag is set by the query task and checked after
 * the query returns; it decides whether the table is shown and whether the event is stored for
 * getTopNResult.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.qos.reporting.action.QosDrillDownReportAction;
import com.melritix.lanet.client.ui.qos.reporting.action.QosExportReportAction;
import com.melritix.lanet.client.ui.qos.reporting.tables.QosTopMemoryUsageTable;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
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
import com.melritix.lanet.commons.domain.device.DeviceInfo;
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
 * The panel implements TopNReport through getTopNResult. Its chart-oriented methods return null,
 * and its address-change callback does nothing.
 */
public class QosTopMemoryPanel extends QosBaseReportPanel<QosReport> implements IpAddressPropertiesChangeListener, TopNReport {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String REPORT_TITLE = "Top Memory Usage";

    private final ClientServices services;

    private final QosReport qosReport;
    /**
     * Taken from the report in the constructor and changed in place by the execute action and by
     * right-clicks, which set the device serial before handing it to the drill-down action.
     */
    private QosReportParams qosReportParams;
    private QosTopReportHeader qosReportHeader;
    private QosTopMemoryUsageTable chartsPanel;

    /**
     * Starts empty, so getTopNResult returns an empty TopNReportData until a run completes without
     * being cancelled.
     */
    private TopNReportData results;

    /**
     * Set to true by QosCancellable.cancel, and reset to false both before and after each
     * execution.
     */
    private boolean cancel = false;

    public QosTopMemoryPanel(final ClientServices services, final QosReport qosReport) {
        this.qosReport = qosReport;
        final QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        qosReportHeader = new QosTopReportHeader(services, qosReport, null, QosTopMemoryPanel.class, REPORT_TITLE, qosReportHeaderConfig);
        this.services = services;
        qosReportParams = this.qosReport.getQosReportParams();

        // A single filling column; the header row does not grow, and the table row takes any extra
        // height.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
        setBackground(Color.WHITE);

        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");

        chartsPanel = new QosTopMemoryUsageTable(this.services);
        // The table stays hidden until a run succeeds, and getPrintReport uses this visibility to
        // decide whether there is anything to print.
        chartsPanel.setVisible(false);
        add(chartsPanel, "cell 0 1, growy");

        qosReportHeader.setExecutionAction(new QosExReportAction2());
        results = new TopNReportData();

        MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isRightMouseButton(event)) {
                    final JPopupMenu optionsMenu = new JPopupMenu();
                    ReportFrame reportFrame = (ReportFrame) SwingUtilities.getAncestorOfClass(ReportFrame.class, QosTopMemoryPanel.this);
                    // Converts the clicked point to a view row and then to a model row. The result
                    // is -1 when the click misses every row; the params then keep their previous
                    // device serial, but the menu is still shown.
                    int row = chartsPanel.getTable().getActualRowAt(chartsPanel.getTable().originalRowAtPoint(event.getPoint()));
                    if (row != -1) {
                        // Column 0 holds the device object, which may be one of two device types;
                        // any other value leaves the serial unchanged.
                        Object selectedDevice = chartsPanel.getTableModel().getValueAt(row, 0);
                        if (selectedDevice instanceof DeviceInfo) {
                            qosReportParams.setDeviceSerial(((DeviceInfo)selectedDevice).getSerial());
                        } else if (selectedDevice instanceof HistoricalDeviceInfo2) {
                            qosReportParams.setDeviceSerial(((HistoricalDeviceInfo2)selectedDevice).getDeviceSerial());
                        }
                    }
                    // The drill-down and export actions are created fresh on each right-click, so
                    // the drill-down always receives the params as they are after the serial
                    // update above.
                    JMenuItem drillDown = new JMenuItem(QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName() + " Report");
                    QosDrillDownReportAction drillDownAction = new QosDrillDownReportAction("View Graph", qosReportParams, services, QosReportType.DEVICE_CPU_MEMORY_USAGE);
                    drillDown.addActionListener(drillDownAction);
                    optionsMenu.add(drillDown);
                    JMenuItem export = new JMenuItem("Export to CSV");
                    QosExportReportAction action = new QosExportReportAction(services, reportFrame);
                    export.addActionListener(action);
                    optionsMenu.add(export);
                    optionsMenu.show(event.getComponent(), event.getX(), event.getY());
                }
            }
            
        };
        chartsPanel.getTable().addMouseListener(mouseListener);
        // The listener is also registered on the scroll pane, so right-clicks in its empty area
        // open the same menu.
        chartsPanel.getScrollPane().addMouseListener(mouseListener);
    }

    @Override
    public ReportPrintBean getPrintReport() {
        // Before any successful run, or after a cancelled one, this returns a bean with no headers
        // and no rows.
        if (!this.chartsPanel.isVisible()) {
            return new ReportPrintBean(qosReport, new ArrayList<String>(), new ArrayList<List<String>>());
        }

        // headings
        List<String> headers = new ArrayList<>();
        headers.addAll(this.chartsPanel.getTableModel().getColumnNames());

        // contents
        List<List<String>> rows = new ArrayList<>();

        FlexTableModel chartedData = this.chartsPanel.getTableModel();
        // Each model row becomes a list of cell strings in column order, formatted by the model's
        // getStringValueAt.
        for (int i = 0; i < chartedData.getRowCount(); i++) {
            List<String> col = new ArrayList<>();
            for (int j = 0; j < chartedData.getColumnCount(); j++) {
                col.add(this.chartsPanel.getTableModel().getStringValueAt(i,j));
            }
            rows.add(col);
        }

        return new ReportPrintBean(qosReport, headers, rows);
    }

    @Override
    public void close() {
        // The header is closed before the references are dropped. After close, methods that use
        // these fields, such as getPrintReport or clickExecuteButton, would find them null.
        if (qosReportHeader != null) {
            qosReportHeader.close();
        }
        qosReportHeader = null;
        qosReportParams = null;
        chartsPanel = null;
        results = null;
    }

    @Override
    public void setReport(QosReport report) {
        // The report is fixed at construction, because the header and params are built from it.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    @Override
    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
    }

    @Override
    public QosHistoricalChartDto getResult() {
        // This report produces only a table, so no historical chart result exists; getDataChart
        // likewise returns null.
        return null;
    }
    
    public QosTopReportHeader getQosReportHeader() {
        return this.qosReportHeader;
    }

    @Override
    public TopNReportData getTopNResult() {
        return results;
    }

    private class QosExReportAction2 extends AbstractAction {
        public QosExReportAction2() {
            putValue(NAME, "Execute Report"); //$NON-NLS-1$
            putValue(SHORT_DESCRIPTION, "Execute Report"); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            String flexSearchString = qosReportHeader.getSearchString();
            // Stored in the params before the query, so the table configuration built later from
            // the params sees the same search string.
            qosReportParams.setFlexSearchString(flexSearchString);

            // The result limit is fixed at 200; it is written to the params and also passed
            // directly to the query.
            int numResultsToDisplay = 200;
            HistoricalDeviceInfo2 selectedDevice = qosReportHeader.getSelectedDevice();
            
            qosReportParams.setNumResults(numResultsToDisplay);
            
            ReportRange reportRange = qosReportParams.getReportRange();
            Date startDate, endDate;
            // A CUSTOM range uses the stored dates as they are. Any other range is resolved
            // relative to the current time and written back to the params.
            if(reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                // relative range: end now, start the range's duration earlier
                startDate = services.getTimeService().getCurrentDate();
                // The clone is needed because startDate is changed by setTime below; without it
                // the end would move back too. For example, with a duration of one hour and a
                // current time of 12:00, the end is 12:00 and the start is 11:00.
                endDate = (Date) startDate.clone();
                long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration());
    
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }
            
            // The resolved range is copied into the report held by the header before the query
            // runs, so it matches the range the query uses.
            qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

            final QosQueryEngine invoker = services.getQosQueryEngine();
            final QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();
            // With no device selected, a DeviceSerial built from an empty string is passed instead
            // of null, so call() can always call getSerialString.
            final Cancellable<QosQueryEvent> interfaceCallable = new QosCancellable(invoker, invokerAsync, startDate.getTime(), endDate.getTime(), numResultsToDisplay, selectedDevice == null ? new DeviceSerial("") : selectedDevice.getDeviceSerial(), flexSearchString);
            try {
                qosReportHeader.getCustomTimeLabel().setText("");
                // Cleared before the query starts, so a cancel left over from an earlier run
                // cannot hide this run's results.
                cancel = false;

                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);

                // Blocks this handler until the task finishes or the progress window is cancelled.
                // A null event ends the run and leaves the table and results as they were.
                final QosQueryEvent qosQueryEvent = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

                if(qosQueryEvent == null) {
                    return;
                }
                // A query failure is logged only; the previous table contents and results stay in
                // place.
                if (qosQueryEvent.getException() != null) {
                    LOGGER.error("A problem occurred querying top memory usage", qosQueryEvent.getException());
                    return;
                }

                // Usage data is mapped to flex entries using names from the hierarchy monitor
                // model, then wrapped as system entries for the table.
                List<FlexDataEntry> flexEntries = QosQueryDataFlexHelper.convertWithMapping(qosQueryEvent.getUsage(), new QosQueryDataNameMappings(services.getHierarchyMonitorModel()));
                List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);
                final DashboardTableConfiguration dashboardTableConfiguration = ReportUtils2.getTableConfig(qosReport.getReportType(), qosReportParams, false);

                // A separate mappings instance is created here only to supply the options manager
                // that the table needs.
                final QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(services.getHierarchyMonitorModel());
                final FlexFlowOptionsManager flexFlowOptionsManager = qosQueryDataNameMappings.getFlexFlowOptionsManager();
                
                chartsPanel.updateFlexTable(sysEntries, dashboardTableConfiguration, flexFlowOptionsManager);

                // The table is refreshed even after a cancel, but it is then hidden and the stored
                // results are not replaced.
                if (cancel) {
                    chartsPanel.setVisible(false);
                } else {
                    chartsPanel.setVisible(true);
                    results.setEvent(qosQueryEvent);
                }
                qosReportHeader.setCustomTimeLabel();
            } catch (Exception ex) {
                LOGGER.error("A problem occurred generating historical charts", ex);
            }
            cancel = false;
        }

    }

    /**
     * An inner, non-static class, so cancel() writes the enclosing panel's flag that
     * actionPerformed checks after the query returns.
     */
    public class QosCancellable implements Cancellable<QosQueryEvent> {

        private QosQueryEngine qosService;
        private long startDate;
        private long endDate;
        private int numResults;
        private DeviceSerial deviceSerial;
        private String flexSearchString;
        /**
         * Written by call() and read by cancel(), which may run on another thread. It is null
         * until call() starts, so an earlier cancel only sets the flag.
         */
        private volatile String id;
        private QosQueryEngineAsync qosServiceAsync;

        public QosCancellable(final QosQueryEngine qosService, final QosQueryEngineAsync qosServiceAsync, final long startDate, final long endDate, final int numResults, final DeviceSerial deviceSerial, final String flexSearchString) {
            this.qosService = qosService;
            this.qosServiceAsync = qosServiceAsync;
            this.startDate = startDate;
            this.endDate = endDate;
            this.numResults = numResults;
            this.deviceSerial = deviceSerial;
            this.flexSearchString = flexSearchString;
        }

        @Override
        public QosQueryEvent call() {
            // The id is generated before the query is sent, so cancel() can name this request when
            // cancelling it on the server.
            id = qosService.generateId();
            // Requests memory usage between the start and end times in epoch milliseconds, limited
            // to numResults entries.
            return qosService.getReportDataQuery(id, deviceSerial.getSerialString(), flexSearchString, null, null, QosQueryType.MEMORY_USAGE, startDate, endDate, numResults, false);
        }

        @Override
        public void cancel() {
            cancel = true;

            // cancel query server side
            if (id != null) {
                // Cancels the request on the server through the async engine, using the id
                // generated in call().
                qosServiceAsync.cancelRequest(id, null);
            }
        }

    }
    
    @Override
    public JFreeChart getDataChart() {
        return null;
    }
    
    @Override
    public void clickExecuteButton() {
        qosReportHeader.executeReport();
    }

}
