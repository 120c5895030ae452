/*
 * Runs a burstable-rate QoS report and shows its rows in a tagged-interface table under a search
 * header. The header's execute action copies the direction and search string into the report
 * parameters and works out the time window. It then runs a QosCancellable query inside a
 * document-modal progress window and loads the returned entries into the table. The result field
 * keeps the latest entries for printing and export, and both of those return null until a run has
 * stored it. The cancel flag is shared between the query's cancel method and the action, which
 * hides the table after a cancelled run.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosBurstableRateMouseListener;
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

import javax.swing.AbstractAction;
import javax.swing.Action;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosBurstableRateReportPanel extends QosBaseReportPanel<QosReport> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String REPORT_TITLE = QosReportType.BURSTABLE_RATE.getDisplayName();
    private QosReport qosReport;
    /**
     * Holds the object returned by qosReport.getQosReportParams(), so the action's writes to it go
     * into the report's own parameters.
     */
    private QosReportParams qosReportParams;
    private QosFlexSearchReportHeader qosReportHeader;
    private QosTaggedInterfaceTable tablePanel;
    private ClientServices services;
    /**
     * Entries from the latest completed run. Each run first resets it to null, and it is assigned
     * only after the table update succeeds.
     */
    private List<FlexDataEntry> result;
    /**
     * Set by QosCancellable.cancel during a run, then read by the action after the progress window
     * returns.
     */
    private boolean cancel = false;

    public QosBurstableRateReportPanel(ClientServices services, QosReport qosReport) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);

        this.services = services;
        this.qosReport = qosReport;
        this.qosReportParams = this.qosReport.getQosReportParams();

        QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        qosReportHeader = new QosFlexSearchReportHeader(services, qosReport, null, REPORT_TITLE, qosReportHeaderConfig);
        tablePanel = new QosTaggedInterfaceTable(services);
        tablePanel.addTableMouseListener(new QosBurstableRateMouseListener(services));
        tablePanel.setVisible(true);

        // Uses one filling column: the header row keeps its natural height and the table row takes
        // the remaining vertical space.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
        setBackground(Color.WHITE);

        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
        add(tablePanel, "cell 0 1, growy");

        // The header fires QosExReportAction when a report is executed, and the action relies on
        // the table and parameters set up above.
        qosReportHeader.setExecutionAction(new QosExReportAction());
    }

    @Override
    public void setReport(QosReport report) {
        // The panel stays bound to the report it was built with, which the header also received at
        // construction.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    @Override
    public void close() {
        // The null check lets close run twice, since the header field is cleared on the first
        // call.
        if (qosReportHeader != null) {
            qosReportHeader.close();
        }

        qosReport = null;
        qosReportHeader = null;
        qosReportParams = null;
        services = null;
    }

    public JFreeChart getDataChart() {
        return null;
    }

    public ReportPrintBean getPrintReport() {
        // No run has stored a result yet, so there is nothing to print.
        if (result == null) return null;

        List<String> headers = new ArrayList<>();
        headers.addAll(tablePanel.getFlexTableModel().getColumnNames());

        List<List<String>> rows = new ArrayList<>();
        // Rows are read from the table model rather than from result, so the printout follows the
        // table's columns and order.
        for (int i = 0; i < tablePanel.getFlexTableModel().getRowCount(); i++) {
            List<String> col = new ArrayList<>();
            for (int j = 0; j < tablePanel.getFlexTableModel().getColumnCount(); j++) {
                String value = tablePanel.getFlexTableModel().getStringValueAt(i, j);
                // Cells holding "-1" print as blank, so a row of "a" and "-1" becomes "a" and "".
                col.add(value.equals("-1") ? "" : value);
            }
            rows.add(col);
        }
        return new ReportPrintBean(qosReport, headers, rows);
    }

    public QosHistoricalChartDto getResult() {
        return null;
    }

    public FlexReportResult getFlexResult() {
        // Builds a new wrapper around the stored entries on each call.
        return result == null ? null : new FlexReportResult(result);
    }
    
    public void clickExecuteButton() {
        // Goes through the header, which calls the execution action registered in the constructor.
        qosReportHeader.executeReport();
    }

    private class QosExReportAction extends AbstractAction {

        public QosExReportAction() {
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        public void actionPerformed(ActionEvent e) {
            // Clearing both first means a failed run leaves no stale result and a cancel from an
            // earlier run is not carried over.
            result = null;
            cancel = false;

            /*
             * Get direction.
             */
            String directionExpanded = qosReportHeader.getDirectionExpanded();
            qosReportParams.setDirectionExpanded(directionExpanded);
            /*
             * Get FlexSearch string
             */
            String flexSearchString = qosReportHeader.getSearchString();
            qosReportParams.setFlexSearchString(flexSearchString);
            /*
             * Get report range dates
             */
            ReportRange reportRange = qosReportParams.getReportRange();
            Date startDate;
            Date endDate;
            // CUSTOM keeps the stored dates. Any other range ends at the time service's current
            // date and starts getDuration() milliseconds earlier. For example, a duration of
            // 3,600,000 with a current time of 10:00 gives 09:00 to 10:00, and this window is
            // written back into the parameters.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                endDate = services.getTimeService().getCurrentDate();
                // Cloning keeps the start and end as separate Date objects, so setTime on the
                // start leaves the end unchanged.
                startDate = (Date) endDate.clone();
                long time = endDate.getTime();
                startDate.setTime(time - reportRange.getDuration());
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }

            // The same window is pushed into the header's report parameters and into the report,
            // so all of them hold matching dates.
            qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

            qosReport.setStartDate(startDate);
            qosReport.setEndDate(endDate);

            /*
             * Run query.
             */
            QosQueryEngine invoker = services.getQosQueryEngine();
            QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();
            // The query takes millisecond bounds, the header's current search string and the
            // expanded direction.
            Cancellable<List<FlexDataEntry>> interfaceCallable = new QosCancellable(invoker, invokerAsync, startDate.getTime(), endDate.getTime(), qosReportHeader.getSearchString(), directionExpanded);
            try {
                qosReportHeader.clearCustomTimeLabel();

                /*
                 * Determine if data availability warning is necessary.
                 */
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);

                // Blocks here until the query returns or is cancelled, while a progress window
                // stays modal to the panel's document.
                List<FlexDataEntry> flexEntries = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

                // The column setup comes from the report type and the current parameters.
                DashboardTableConfiguration burstableRateTableConfiguration = ReportUtils2.getTableConfig(QosReportType.BURSTABLE_RATE, qosReportParams, false);

                // Converts the raw entries into the entry type the table accepts.
                List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);

                /*
                 * Put converted back in the table.
                 */
                tablePanel.updateFlexTable(sysEntries, burstableRateTableConfiguration, new FlexFlowOptionsManager());
                // Stores the window bounds in the table model alongside the rows.
                tablePanel.getFlexTableModel().setDataStartTime(startDate.getTime());
                tablePanel.getFlexTableModel().setDataEndTime(endDate.getTime());

                result = flexEntries;

                // A cancelled run still loads whatever the query returned, but the table is
                // hidden.
                if (cancel) {
                    tablePanel.setVisible(false);
                } else {
                    tablePanel.setVisible(true);
                }

                cancel = false;
                qosReportHeader.setCustomTimeLabel();

            } catch (Exception ex) {
                // Any failure in the advisories, the query or the table update is only logged, and
                // result stays null.
                LOGGER.error("A problem occurred generating historical charts", ex);
            }
        }
    }

    /**
     * Runs the burstable-rate query synchronously and lets the progress window abort it through
     * the async engine, using the request id.
     */
    public class QosCancellable implements Cancellable<List<FlexDataEntry>> {

        private QosQueryEngine qosService;
        private long startDate;
        private long endDate;
        /**
         * Volatile because call writes it on the worker thread while cancel may read it from
         * another thread.
         */
        private volatile String id;
        private QosQueryEngineAsync qosServiceAsync;
        private String flexSearchString;
        private String directionExpanded;

        public QosCancellable(QosQueryEngine qosService, QosQueryEngineAsync qosServiceAsync, long startDate, long endDate, String flexSearchString, String directionExpanded) {
            this.qosService = qosService;
            this.qosServiceAsync = qosServiceAsync;
            this.startDate = startDate;
            this.endDate = endDate;
            this.flexSearchString = flexSearchString;
            this.directionExpanded = directionExpanded;
        }

        @Override
        public List<FlexDataEntry> call() throws Exception {
            // A fresh id for each call ties the server request to this run, so cancel can target
            // it.
            id = qosService.generateId();
            return qosService.getBurstableRateData(id, startDate, endDate, flexSearchString, null, directionExpanded, false, null, null);
        }

        @Override
        public void cancel() {
            // Marks the outer panel so the action hides the table once the window returns.
            cancel = true;

            // If cancel comes before call has produced an id, only the flag is set and no server
            // request is cancelled.
            if (id != null) {
                LOGGER.debug("Cancelling burstable rate report...");
                qosServiceAsync.cancelRequest(id, null);
            }
        }
    }
}
