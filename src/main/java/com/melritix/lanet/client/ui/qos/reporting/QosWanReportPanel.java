/*
 * Shows a WAN-site QoS report as a table, with a header panel above it whose execute action fills
 * the table. On execution, QosExReportAction works out the time window from the report parameters,
 * hands a QosCancellable to a progress window that queries the QoS engine, and turns the returned
 * entries into table rows. The raw entries are kept in result, which getPrintReport and
 * getFlexResult read back. The cancel flag is shared between the action and QosCancellable:
 * cancelling sets it, the action uses it to hide the table and to suppress the error dialog, and
 * the action clears it after each run.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosWanSiteMouseListener;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.report.FlexReportResult;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tagging.EntityTag;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosWanReportPanel extends QosBaseReportPanel<QosReport> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used both as the header title and as the title of the error dialog.
     */
    private static final String REPORT_TITLE = QosReportType.WAN_SITE.getDisplayName();

    private final ClientServices services;
    private QosReport qosReport;
    private QosReportParams qosReportParams;
    private QosFlexSearchReportHeader qosReportHeader;
    /**
     * Set by QosCancellable.cancel, read by the execute action, and reset at the end of every run,
     * so it only covers one run.
     */
    private boolean cancel = false;
    private QosTaggedInterfaceTable tablePanel;
    /**
     * Entries from the last run that got through the table update; null before any run and from
     * the start of each run until that point, which makes getPrintReport and getFlexResult return
     * null.
     */
    private List<FlexDataEntry> result;

    public QosWanReportPanel(final ClientServices services, final QosReport qosReport) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);
        this.services = services;
        this.qosReport = qosReport;
        this.qosReportParams = this.qosReport.getQosReportParams();

        final QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        this.qosReportHeader = new QosFlexSearchReportHeader(this.services, this.qosReport, null, QosWanReportPanel.REPORT_TITLE, qosReportHeaderConfig);
        this.tablePanel = new QosTaggedInterfaceTable(this.services);
        this.tablePanel.addTableMouseListener(new QosWanSiteMouseListener(this.services));
        this.tablePanel.setVisible(true);
        // One filling column: the header row does not grow and the table row takes the remaining
        // height.
        this.setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
        this.setBackground(Color.WHITE);

        this.add(this.qosReportHeader.getHeaderPanel(), "flowx,wrap");
        this.add(this.tablePanel, "cell 0 1, growy");
        // clickExecuteButton delegates to the header's executeReport, and the header is given this
        // action as the one to execute.
        this.qosReportHeader.setExecutionAction(new QosExReportAction());
    }

    @Override
    public void setReport(final QosReport report) {
        // The panel stays bound to the report given at construction; any attempt to replace it is
        // refused.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return this.qosReport;
    }

    @Override
    public void close() {
        // After close the references are dropped, so getReport returns null.
        if (this.qosReportHeader != null) {
            this.qosReportHeader.close();
        }
        this.tablePanel = null;
        this.qosReport = null;
        this.qosReportHeader = null;
        this.qosReportParams = null;
    }

    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    @Override
    public ReportPrintBean getPrintReport() {
        // No run has finished, so there is nothing to print.
        if (this.result == null) {
            return null;
        }

        final List<String> headers = new ArrayList<String>();
        headers.addAll(this.tablePanel.getFlexTableModel().getColumnNames());
        // indexOf gives -1 when no such column exists; since j never equals -1, no cell is blanked
        // in that case.
        final int capacityColumn = headers.indexOf("Capacity (Kbps)");

        final List<List<String>> rows = new ArrayList<List<String>>();
        // Rows are read from the table model in column order, so the printout follows the columns
        // the table shows.
        for (int i = 0; i < this.tablePanel.getFlexTableModel().getRowCount(); i++)
        {
            final List<String> col = new ArrayList<String>();
            for(int j = 0; j < this.tablePanel.getFlexTableModel().getColumnCount(); j++)
            {
                final String value = this.tablePanel.getFlexTableModel().getStringValueAt(i, j);
                if (j == capacityColumn) //use blank instead of -1 for capacity
                {
                    col.add(value.equals("-1") ? "": value);
                }
                else {
                    col.add(value);
                }
            }
            rows.add(col);
        }

        return new ReportPrintBean(this.qosReport, headers, rows);
    }

    @Override
    public QosHistoricalChartDto getResult() {
        return null;
    }

    public FlexReportResult getFlexResult()
    {
        // Wraps the same list in a new FlexReportResult on each call; null until a run finishes.
        return result == null ? null : new FlexReportResult(result);
    }

    @Override
    public void clickExecuteButton() {
        this.qosReportHeader.executeReport();
    }

    private class QosExReportAction extends AbstractAction {

        public QosExReportAction() {
            putValue(AbstractAction.NAME, "Execute Report");
            putValue(AbstractAction.SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Cleared first so a run that fails leaves no stale data for printing.
            result = null;

            final ReportRange reportRange = qosReportParams.getReportRange();
            Date startDate;
            final Date endDate;

            // A custom range uses the stored start and end; any other range ends now and starts
            // the range's duration earlier. For example, with a duration of 3,600,000 ms and a
            // current time of T ms, start is T − 3,600,000 and end is T.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // endDate is cloned before startDate is moved back, so the two are separate Date
                // objects.
                endDate = (Date) startDate.clone();
                final long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration());
                // Rolling ranges write the computed dates back, so the params hold the window that
                // was actually queried.
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }
            // Direction is forced to INPUT on every run.
            qosReportParams.setDirection(InterfaceDirection.INPUT);
            // The header's report gets the same dates, and its tags are what QosCancellable
            // receives.
            qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);
            final QosQueryEngine invoker = services.getQosQueryEngine();
            final QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();
            final Cancellable<List<FlexDataEntry>> interfaceCallable = new QosCancellable(invoker, invokerAsync, startDate.getTime(), endDate.getTime(), qosReportHeader.getReport().getQosReportParams().getTags());
            try {
                // The custom time label is cleared before the query and set again only after a
                // successful run, so a failed run leaves it cleared.
                qosReportHeader.clearCustomTimeLabel();

                // Advisories are worked out from the node manager and shown before the query
                // starts.
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);

                // First gather data
                List<FlexDataEntry> flexEntries =
                        UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(),
                                "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

                // The table layout comes from the WAN_SITE configuration for the current params,
                // and the entries are converted to SystemFlexEntry rows before display.
                final DashboardTableConfiguration dashboardTableConfiguration =
                        ReportUtils2.getTableConfig(QosReportType.WAN_SITE, qosReportParams, false);

                List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);
                tablePanel.updateFlexTable(sysEntries, dashboardTableConfiguration, new FlexFlowOptionsManager());

                if (tablePanel != null) {
                    // The model records the queried window as epoch milliseconds.
                    tablePanel.getFlexTableModel().setDataStartTime(startDate.getTime());
                    tablePanel.getFlexTableModel().setDataEndTime(endDate.getTime());
                }

                result = flexEntries;

                // cancel may have been set from the progress window while the query ran; such a
                // run ends with the table hidden.
                if (QosWanReportPanel.this.cancel) {
                    tablePanel.setVisible(false);
                }
                else {
                    tablePanel.setVisible(true);
                }

                qosReportHeader.setCustomTimeLabel();
            } catch (Exception ex) {
                // Any exception from the query or the table update ends here: the table is hidden,
                // and the error dialog appears only when the user did not cancel.
                LOGGER.error("A problem occurred generating historical charts", ex);
                tablePanel.setVisible(false);
                if (!QosWanReportPanel.this.cancel) {
                    JOptionPane.showMessageDialog(QosWanReportPanel.this,
                            "A problem occurred generating the report.", REPORT_TITLE,
                            JOptionPane.ERROR_MESSAGE);
                }
            } finally {
                // Reset in every case so the next run starts uncancelled.
                QosWanReportPanel.this.cancel = false;
            }
        }
    }
    /**
     * Runs the WAN_SITE device query for a start and end in epoch milliseconds, and can cancel it
     * by request id.
     */
    public class QosCancellable implements Cancellable<List<FlexDataEntry>>
    {
        private QosQueryEngine qosService;
        private long startDate;
        private long endDate;
        /**
         * volatile so the id written by call() is seen by cancel() when the two run on different
         * threads.
         */
        private volatile String id;
        private QosQueryEngineAsync qosServiceAsync;

        public QosCancellable(final QosQueryEngine qosService, final QosQueryEngineAsync qosServiceAsync, final long startDate, final long endDate, final Set<EntityTag> tags)
        {
            this.qosService = qosService;
            this.qosServiceAsync = qosServiceAsync;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        public List<FlexDataEntry> call() throws Exception
        {
            // A fresh id for each call ties this query to a later cancelRequest.
            id = qosService.generateId();
            Pair<List<FlexDataEntry>, FlexFlowOptionsManager> reportDeviceData = qosService.getReportDeviceData(QosReportType.WAN_SITE, id, null, startDate, endDate);
            // A null response from the engine gives null entries here rather than an exception.
            if (reportDeviceData == null)
            {
                return null;
            }
            return reportDeviceData.getFirst();
        }

        @Override
        public void cancel()
        {
            QosWanReportPanel.this.cancel = true;
            // Before call() has generated an id there is no request to cancel, so only the flag is
            // set.
            if (id != null)
            {
                qosServiceAsync.cancelRequest(id,null);
            }
        }
    }
}
