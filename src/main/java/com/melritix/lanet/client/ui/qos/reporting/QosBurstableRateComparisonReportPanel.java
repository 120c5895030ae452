/*
 * A Swing panel that runs a QoS burstable-rate comparison between two interface/time selections
 * and shows the combined rows in one table. The constructor builds the header and table and
 * registers QosExReportAction as the header's execution action. Each run reads the header's
 * directions into ComparisonReportParams and builds two InterfaceBurstableRateRequest objects. It
 * then runs QosComparisonCancellable in a modal progress window, which fetches both data sets one
 * after the other and concatenates them. The merged list is kept in result for the print and
 * flex-result getters, and a cancel sets the shared cancel flag and cancels server requests by id.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.FlexReportResult;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

/***
 * This panel shows the comparison between burstable rate report.
 * 
 */
@SuppressWarnings("serial")
public class QosBurstableRateComparisonReportPanel extends QosBaseReportPanel<QosReport> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The report type's display name, used as the header title.
     */
    private static final String REPORT_TITLE = QosReportType.BURSTABLE_RATE_COMPARISON.getDisplayName();

    /**
     * Source of the time service, query engines and node manager used during execution; cleared by
     * close.
     */
    private ClientServices services;

    private QosReport qosReport;

    /**
     * The report's params cast to the comparison type; each execution writes the chosen directions
     * and, for non-custom ranges, the computed dates back into this object.
     */
    private ComparisonReportParams comparisonReportParams;

    /**
     * Supplies the selected directions and the execute trigger, and formats the time label after
     * each run.
     */
    private ComparisonReportHeader qosReportHeader;

    /** The table panel that displays the report. */
    private QosTaggedInterfaceTable tablePanel;

    /** The Report results. */
    private List<FlexDataEntry> result;

    /**
     * Set by QosComparisonCancellable.cancel and reset at the start of each execution; when true
     * after a run, the table is hidden.
     */
    private boolean cancel = false;
    private FlexFlowOptionsManager optionsManager;

    /**
     * Both arguments must be non-null, and the report's params must be ComparisonReportParams or
     * the cast below throws ClassCastException.
     */
    public QosBurstableRateComparisonReportPanel(final ClientServices services, final QosReport qosReport) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);

        this.services = services;
        this.qosReport = qosReport;
        this.comparisonReportParams = (ComparisonReportParams) this.qosReport.getQosReportParams();

        QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        qosReportHeader = new ComparisonReportHeader(services, qosReport, null, REPORT_TITLE, qosReportHeaderConfig);

        tablePanel = new QosTaggedInterfaceTable(services);
        tablePanel.setVisible(true);

        // One filled, growing column; row 0 (header) keeps its height and row 1 (table) takes all
        // extra vertical space.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
        setBackground(Color.WHITE);

        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
        add(tablePanel, "cell 0 1, growy");

        // The action is attached last, once the header, table and params it reads are all in
        // place.
        qosReportHeader.setExecutionAction(new QosExReportAction());
    }

    @Override
    public void setReport(QosReport report) {
        // The report is fixed at construction, so replacing it is refused.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return this.qosReport;
    }

    @Override
    public void close() {

        if (qosReportHeader != null) {
            qosReportHeader.close();
        }

        qosReport = null;
        qosReportHeader = null;
        comparisonReportParams = null;
        services = null;
    }

    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    @Override
    public ReportPrintBean getPrintReport() {
        // Returns null until an execution has completed and stored its result.
        if (result == null) {
            return null;
        }

        List<String> headers = new ArrayList<String>();
        // Headers come from the table model, so the print output mirrors the columns the table
        // displays.
        headers.addAll(tablePanel.getFlexTableModel().getColumnNames());

        // Get location of "Capacity (Kbps)" column
        int capacityColumn = headers.indexOf("Capacity (Kbps)");

        List<List<String>> rows = new ArrayList<List<String>>();

        // Cells are read as strings from the table model rather than from result, so values are
        // printed as formatted in the table.
        for (int i = 0; i < tablePanel.getFlexTableModel().getRowCount(); i++) {
            List<String> col = new ArrayList<String>();

            for (int j = 0; j < tablePanel.getFlexTableModel().getColumnCount(); j++) {
                String value = tablePanel.getFlexTableModel().getStringValueAt(i, j);
                // If this is the capacity column, suppress the -1 value in the print report
                if (j == capacityColumn) {
                    // If no column has that exact name, indexOf gives -1, no index matches, and
                    // every value is printed unchanged.
                    col.add(value.equals("-1") ? "" : value);
                } else {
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

    /**
     * Returns the data associated with this report
     * 
     * @return - the flex result, null if no data
     */
    public FlexReportResult getFlexResult() {
        // Builds a new wrapper around the current list on each call.
        return result == null ? null : new FlexReportResult(result);
    }

    @Override
    public void clickExecuteButton() {
        // Delegates to the header, which was given QosExReportAction in the constructor.
        this.qosReportHeader.executeReport();
    }

    /**
     * Action generating the burstable rate comparison report.
     */
    private class QosExReportAction extends AbstractAction {

        /** Constructor. */
        public QosExReportAction() {
            this.putValue(Action.NAME, "Execute Report");
            this.putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        public void actionPerformed(final ActionEvent e) {

            // Clearing result first means that if this run throws, the print and flex-result
            // getters return null rather than stale data.
            result = null;
            cancel = false;
            InterfaceDirection direction = qosReportHeader.getDirection();

            comparisonReportParams.setDirection(direction);

            Date startDate = null;
            Date endDate = null;

            Date comparisonStartDate, comparisonEndDate;

            QosBurstableRateComparisonReportPanel.InterfaceBurstableRateRequest dataRequest1 = null, dataRequest2 = null;

            InterfaceDirection comparisonDirection = null;

            // Only the two listed comparison types build requests; any other type leaves both
            // requests null.
            switch (comparisonReportParams.getComparisonType()) {
                case DEVICE_COMPARISON:
                    comparisonDirection = qosReportHeader.getComparisonDirection();
                    comparisonReportParams.setComparisonDirection(comparisonDirection);

                    ReportRange reportRange = comparisonReportParams.getReportRange();
                    // CUSTOM uses the stored dates; otherwise the window ends now and spans the
                    // range's duration, e.g. a duration of 3,600,000 ms at 12:00 gives 11:00 to
                    // 12:00. endDate is a clone so that moving startDate with setTime does not
                    // move it too.
                    if(reportRange == ReportRange.CUSTOM) {                        
                        startDate = comparisonReportParams.getStartDate();
                        endDate = comparisonReportParams.getEndDate();
                    } else {
                        startDate = services.getTimeService().getCurrentDate();
                        endDate = (Date) startDate.clone();
                        long time = startDate.getTime();
                        startDate.setTime(time - reportRange.getDuration());
                        comparisonReportParams.setStartDate(startDate);
                        comparisonReportParams.setEndDate(endDate);                        
                    }

                    // Device comparison uses one time window for two interfaces, each with its own
                    // direction.
                    dataRequest1 = new QosBurstableRateComparisonReportPanel.InterfaceBurstableRateRequest(startDate, endDate, comparisonReportParams.getDeviceSerial(),
                            comparisonReportParams.getDeviceInterface(), comparisonReportParams.getDirection());

                    dataRequest2 = new QosBurstableRateComparisonReportPanel.InterfaceBurstableRateRequest(startDate, endDate, comparisonReportParams.getComparisonDeviceSerial(),
                            comparisonReportParams.getComparisonDeviceInterface(), comparisonReportParams.getComparisonDirection());
                    break;

                case TIME_COMPARISON:
                    startDate = comparisonReportParams.getStartDate();
                    endDate = comparisonReportParams.getEndDate();
                    comparisonStartDate = comparisonReportParams.getComparisonStartDate();
                    comparisonEndDate = comparisonReportParams.getComparisonEndDate();

                    dataRequest1 = new QosBurstableRateComparisonReportPanel.InterfaceBurstableRateRequest(startDate, endDate, comparisonReportParams.getDeviceSerial(),
                            comparisonReportParams.getDeviceInterface(), comparisonReportParams.getDirection());

                    // Time comparison uses one interface over two windows; the second request
                    // takes the comparison direction already stored in the params.
                    dataRequest2 = new QosBurstableRateComparisonReportPanel.InterfaceBurstableRateRequest(comparisonStartDate, comparisonEndDate, comparisonReportParams.getDeviceSerial(),
                            comparisonReportParams.getDeviceInterface(), comparisonReportParams.getComparisonDirection());
                    break;
            }

            QosQueryEngine invoker = services.getQosQueryEngine();
            QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();

            Cancellable<List<FlexDataEntry>> interfaceCallable = new QosBurstableRateComparisonReportPanel.QosComparisonCancellable(invoker, invokerAsync, dataRequest1, dataRequest2);

            try {
                {
                    // Generate Report Advisories in case any
                    List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                    // Advisories are shown before the query starts.
                    updateReportAdvisoryFrame(advisories);
                }
                // Blocks this document's windows behind a progress dialog while the callable runs,
                // and returns its merged list.
                List<FlexDataEntry> flexEntries = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true,
                        Dialog.ModalityType.DOCUMENT_MODAL);

                // Uses the plain BURSTABLE_RATE table layout, so rows from both requests share the
                // same columns.
                DashboardTableConfiguration burstableRateTableConfiguration = ReportUtils2.getTableConfig(QosReportType.BURSTABLE_RATE, comparisonReportParams, false);

                // Convert the flex result entry to SystemFlexEntry in order to display the system name in the interface column
                List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);

                // Entries from both requests go into one table, first request's rows before the
                // second's.
                tablePanel.updateFlexTable(sysEntries, burstableRateTableConfiguration, new FlexFlowOptionsManager());

                if (tablePanel != null) {
                }

                // Stored only after the table update succeeds, so result and the table agree.
                result = flexEntries;

                // A cancelled run still fills the table and result but hides the table.
                if (cancel) {
                    tablePanel.setVisible(false);
                } else {
                    tablePanel.setVisible(true);
                }
                qosReportHeader.setCustomTimeLabel();
            } catch (Exception ex) {
                // Any failure is logged and leaves result null from the reset above.
                LOGGER.error("A problem occurred generating historical charts", ex);
            }
        }
    }

    /**
     * A non-static inner class, so cancel writes the enclosing panel's cancel flag.
     */
    public class QosComparisonCancellable implements Cancellable<List<FlexDataEntry>> {

        private QosQueryEngine qosService;
        /**
         * Volatile so an id written in call is visible to cancel when it runs on another thread.
         */
        private volatile String id1;
        private volatile String id2;
        /**
         * Used only to cancel requests by id; the data calls go through qosService.
         */
        private QosQueryEngineAsync qosServiceAsync;

        private InterfaceBurstableRateRequest request1, request2;

        /**
         * Constructor
         */
        public QosComparisonCancellable(final QosQueryEngine qosService, final QosQueryEngineAsync qosServiceAsync, final InterfaceBurstableRateRequest request1, final InterfaceBurstableRateRequest request2) {
            this.qosService = qosService;
            this.qosServiceAsync = qosServiceAsync;
            this.request1 = request1;
            this.request2 = request2;
        }

        @Override
        public List<FlexDataEntry> call() throws Exception {
            // Generate a client id and keep it locally so that we can give it to the async interface in case of a cancel request
            id1 = qosService.generateId();
            FlexFilterEntity interfaceEntity1 = new FlexFilterEntity(request1.deviceSerial, request1.interfaceName);
            List<FlexDataEntry> burstableRateData1 = qosService.getBurstableRateData(id1, request1.getStartDate().getTime(), request1.getEndDate().getTime(),
                    Collections.singleton(interfaceEntity1), request1.getDirection().getDisplayName(), false, null);

            id2 = qosService.generateId();
            FlexFilterEntity interfaceEntity2 = new FlexFilterEntity(request2.deviceSerial, request2.interfaceName);
            List<FlexDataEntry> burstableRateData2 = qosService.getBurstableRateData(id2, request2.getStartDate().getTime(), request2.getEndDate().getTime(),
                    Collections.singleton(interfaceEntity2), request2.getDirection().getDisplayName(), false, null);

            // Merge both data set
            List<FlexDataEntry> burstableRateData = new ArrayList<FlexDataEntry>();
            // Request 1's rows come first; a null list from either call is skipped, so two nulls
            // give an empty list.
            if (burstableRateData1 != null) {
                burstableRateData.addAll(burstableRateData1);
            }

            if (burstableRateData2 != null) {
                burstableRateData.addAll(burstableRateData2);
            }
            return burstableRateData;
        }

        @Override
        public void cancel() {
            // Set cancelled variable to true.
            cancel = true;
            // Cancel both request
            if (id1 != null) {
                qosServiceAsync.cancelRequest(id1, null);
            }
            if (id2 != null) {
                qosServiceAsync.cancelRequest(id2, null);
            }
        }
    }

    /**
     * Immutable holder for one query: a time window, a device serial, an interface name and a
     * direction.
     */
    class InterfaceBurstableRateRequest {

        private final Date startDate;
        private final Date endDate;
        private final DeviceSerial deviceSerial;
        private final String interfaceName;
        private final InterfaceDirection direction;

        public InterfaceBurstableRateRequest(final Date startDate, final Date endDate, final DeviceSerial deviceSerial, final String interfaceName, final InterfaceDirection direction) {

            // Only the serial and interface are checked; a null date or direction passes here and
            // fails later when call reads getTime or getDisplayName.
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(interfaceName);

            this.startDate = startDate;
            this.endDate = endDate;
            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
            this.direction = direction;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public InterfaceDirection getDirection() {
            return direction;
        }
    }
}
