/*
 * Shows one device's CPU and memory usage over a time range as a chart in a white Swing panel
 * under a report header. The constructor builds the header and gives it the execute action. Each
 * run of that action works out the date range, writes it into the report and its params, runs the
 * query behind a progress window, keeps the resulting event and swaps in a new chart panel. The
 * kept event feeds the printable table and the top-N result. close() unregisters the
 * address-properties listener, releases the header and drops the params, which disables later
 * runs.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosCpuMemoryTimeseriesPanel extends QosBaseReportPanel<QosReport> implements IpAddressPropertiesChangeListener, TopNReport {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String REPORT_TITLE = QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName();
    private final ClientServices services;
    private final IpAddressProperties ipAddressProperties;
    private final QosReport qosReport;
    /**
     * Read from the report at construction and nulled by close(); the execute action checks it for
     * null before touching anything else.
     */
    private QosReportParams qosReportParams;
    private QosTopReportHeader qosReportHeader;
    /**
     * Result of the latest run. It is stored before it is checked, so a failed or empty run still
     * replaces the previous result used for printing and top-N output.
     */
    private QosQueryEvent qosQueryEventReportData;
    /**
     * Chart currently shown in row 1 of the layout; it is removed at the start of every run.
     */
    private JPanel dataPanel;
    private JPanel interfaceDropsPanel;

    public QosCpuMemoryTimeseriesPanel(ClientServices services, final QosReport qosReport) {
        this.qosReport = qosReport;
        final QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        // Built from the constructor argument because the services field is not assigned until two
        // lines later.
        this.qosReportHeader = new QosTopReportHeader(services, qosReport, null, QosCpuMemoryTimeseriesPanel.class, REPORT_TITLE, qosReportHeaderConfig);

        this.services = services;
        this.qosReportParams = this.qosReport.getQosReportParams();

        // Registers this panel as a listener; close() removes the same registration when the
        // properties object exists.
        this.ipAddressProperties = services.getIpAddressProperties();
        if (ipAddressProperties != null) {
            this.ipAddressProperties.addChangeListener(this);
        }

        // One column that grows and fills; row 0 holds the header without growing and row 1 takes
        // the remaining height, which is where the chart is added as "cell 0 1".
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 100, fill]"));
        setBackground(Color.WHITE);
        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");

        qosReportHeader.setExecutionAction(new QosExReportAction2());
    }


    @Override
    public ReportPrintBean getPrintReport() {
        // Returns null unless a run produced a non-empty usage list.
        if (qosQueryEventReportData != null && qosQueryEventReportData.getUsage() != null && !qosQueryEventReportData.getUsage().isEmpty()) {

            final List<String> tableHeaders = new ArrayList<String>();
            tableHeaders.add("Name");
            tableHeaders.add("Average");
            tableHeaders.add("Peak");

            // Only the first usage entry is read, and it is cast to the CPU/memory timeseries
            // type.
            final QosCpuMemoryTimeseriesData qosQueryData = (QosCpuMemoryTimeseriesData) qosQueryEventReportData.getUsage().get(0);

            final List<List<String>> data = new ArrayList<List<String>>();

            List<String> cells = new ArrayList<String>();
            cells.add("CPU Usage");
            // Values are printed as-is with a percent sign appended, so an average of 42 becomes
            // "42%".
            cells.add(qosQueryData.getData().getCpuUsedPercentAvg() + "%");
            cells.add(qosQueryData.getData().getCpuUsedPeak() + "%");
            data.add(cells);

            cells = new ArrayList<String>();
            cells.add("Memory Usage");
            cells.add(qosQueryData.getData().getMemUsedPercentAvg() + "%");
            cells.add(qosQueryData.getData().getMemUsedPeak() + "%");
            data.add(cells);

            final ReportPrintBean bean = new ReportPrintBean(qosReport, tableHeaders, data);

            return bean;
        }
        return null;

    }

    @Override
    public void close() {
        if (ipAddressProperties != null) {
            ipAddressProperties.removeChangeListener(this);
        }

        // The params are nulled as well, so a later execute click stops at the null check before
        // it reaches the nulled header.
        if (this.qosReportHeader != null) {
            this.qosReportHeader.close();
        }
        this.qosReportHeader = null;
        this.qosReportParams = null;

    }

    @Override
    public void setReport(QosReport report) {
        // The report is fixed at construction, and the header was built around it.
        throw new UnsupportedOperationException("report cannot be changed");

    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    public QosTopReportHeader getQosReportHeader() {
        return qosReportHeader;
    }

    // Execute report button action
    @SuppressWarnings("serial")
    private class QosExReportAction2 extends AbstractAction {

        public QosExReportAction2() {
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        @SuppressWarnings("unchecked")
        @Override
        public void actionPerformed(ActionEvent e) {
            if (qosReportParams == null) {
                final Exception ex = new RuntimeException("Qos report params are null!");
                LOGGER.error("Qos report params are null!", ex);
                return;
            }

            final ReportRange reportRange = qosReportParams.getReportRange();

            Date startDate;
            Date endDate;
            // A custom range uses the stored dates unchanged. Any other range is a window that
            // ends now and is written back into the params.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // The end date is cloned before setTime shifts the start date back; without the
                // clone both would point at the same shifted instant. For example, now 10:00 with
                // a one-hour duration gives start 09:00 and end 10:00.
                endDate = (Date) startDate.clone();
                final long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration());
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }

            final DeviceSerial deviceSerial = qosReportHeader.getDeviceSerial();
            qosReportParams.setDeviceSerial(deviceSerial);
            // store search settings
            qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);
            qosReport.setStartDate(startDate);
            qosReport.setEndDate(endDate);

            final QosQueryEngine queryService = services.getQosQueryEngine();
            final QosQueryEngineAsync cancelService = services.getQosQueryEngineAsync();

            // call() records the request id that cancel() passes to the async engine, so a cancel
            // that arrives before call() has run passes a null id.
            final Cancellable<QosQueryEvent> interfaceCallable = new Cancellable<QosQueryEvent>() {

                private String generateId;

                @Override
                public QosQueryEvent call() {
                    generateId = queryService.generateId();
                    return queryService.getReportDataQuery(generateId, deviceSerial.getSerialString(), "", null, null,
                            QosQueryType.CPU_MEMORY_USAGE_TIMESERIES, startDate.getTime(), endDate.getTime(), 2000,
                            true);

                }

                @Override
                public void cancel() {
                    cancelService.cancelRequest(generateId, null);
                }
            };

            try {
                // The time label is cleared before the run and only set again after a chart is
                // shown.
                qosReportHeader.getCustomTimeLabel().setText("");
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);

                // Blocks in a document-modal progress window while the callable runs and returns
                // its event.
                final QosQueryEvent qosQueryEvent = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true,
                        Dialog.ModalityType.DOCUMENT_MODAL);

                qosQueryEventReportData = qosQueryEvent;

                // Old panels are removed before the result is checked, so any failed or empty run
                // leaves the chart area blank.
                if (dataPanel != null) {
                    remove(dataPanel);
                }
                if (interfaceDropsPanel != null) {
                    remove(interfaceDropsPanel);
                }
                revalidate();
                repaint();

                // Return here because there is an error with the returned data
                if (qosQueryEvent == null) {
                    return;
                }

                if (qosQueryEvent.getException() != null) {
                    LOGGER.error("A problem occurred generating historical charts", qosQueryEvent.getException());
                    return;
                }

                if (qosQueryEvent.getUsage().isEmpty()) {
                    return;
                }

                final QosCpuMemoryTimeseriesData qosQueryData = (QosCpuMemoryTimeseriesData) qosQueryEvent.getUsage().get(0);

                if (qosQueryData != null) {
                    // Uses the report's dates, which the steps above have just set for this run.
                    dataPanel = createChartPanel(qosQueryData, qosReport.getStartDate(), qosReport.getEndDate());
                    // The preferred height of 400 fixes the chart's starting size within the
                    // growing row.
                    dataPanel.setPreferredSize(new Dimension(200, 400));
                    add(dataPanel, "cell 0 1");

                    qosReportHeader.setCustomTimeLabel();
                    revalidate();
                    repaint();

                }

            } catch (final Exception ex) {
                // Any exception from the advisories, the query or the panel build is only logged,
                // and the panel stays as it was at that point.
                LOGGER.error("A problem occurred generating historical charts", ex);
            }

        }
    }

    private JPanel createChartPanel(QosCpuMemoryTimeseriesData timeseriesData, Date startTime, Date endTime) {

        return new QosReportCpuMemoryDataPanel(timeseriesData, startTime, endTime, services);
    }

    /**
     * This report has no historical chart result or single chart to expose, so both accessors
     * return null.
     */
    @Override
    public QosHistoricalChartDto getResult() {
        return null;
    }

    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    @Override
    public void clickExecuteButton() {
        // Runs the report through the header, which holds the execute action set in the
        // constructor.
        qosReportHeader.executeReport();

    }

    /**
     * The registration is kept, but property changes do not alter this panel.
     */
    @Override
    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {

    }

    @Override
    public TopNReportData getTopNResult() {
        // Wraps the latest event, or returns null before the first run.
        return qosQueryEventReportData == null? null : new TopNReportData(qosQueryEventReportData);
    }

}
