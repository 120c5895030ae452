/*
 * Builds a Swing report panel that compares interface bandwidth, either between two device
 * interfaces over one time window or for one interface over two time windows. The header's execute
 * action copies the chosen directions and dates into the shared comparison parameters and builds
 * two historical chart requests. It runs them as one cancellable task behind a progress window.
 * Successful results are kept as primary and comparison fields, then drawn as one combined chart
 * or as two stacked charts, depending on the comparison type. The same stored results feed the
 * print bean, which tabulates average and peak bandwidth for each side.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ComparisonReportDataPanelDataContainer;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class DeviceInterfaceBandwidthComparisonPanel extends QosBaseReportPanel<QosReport> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final long serialVersionUID = 1L;

    private static final String REPORT_TITLE = "Interface Bandwidth Comparison";

    private final ClientServices services;

    /**
     * Fixed for the panel's whole life. Its params are cast to ComparisonReportParams in the
     * constructor, so a report carrying any other params type fails there.
     */
    private final QosReport qosReport;

    /**
     * Shared state between the header and the execute action: the action writes the directions
     * and, for preset ranges, the computed dates back into it before building requests.
     */
    private ComparisonReportParams comparisonReportParams;

    private ComparisonReportHeader qosReportHeader;

    /**
     * Primary result of the last fully successful run. A cancelled or failed run leaves it at its
     * previous value, and close clears it.
     */
    private QosHistoricalChartDto qosHistoricalChartDto;

    /**
     * Comparison counterpart of qosHistoricalChartDto, replaced and cleared together with it.
     */
    private QosHistoricalChartDto qosHistoricalChartDtoComparison;

    /**
     * chartOne and chartTwo are filled only by time comparison runs; comparisonPanel only by
     * device comparison runs.
     */
    private ComparisonReportDataPanel chartOne;

    private ComparisonReportDataPanel chartTwo;

    private ComparisonReportDataPanel comparisonPanel;

    public DeviceInterfaceBandwidthComparisonPanel(ClientServices services, QosReport qosReport) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);
        this.services = services;
        this.qosReport = qosReport;

        QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        qosReportHeader = new ComparisonReportHeader(services, qosReport, null, REPORT_TITLE, qosReportHeaderConfig);
        comparisonReportParams = (ComparisonReportParams) qosReport.getQosReportParams();

        // Four rows: the header, a non-growing row, then two rows that split extra height 50/50
        // and fill; result charts are added later into rows 2 and 3.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 0][grow 50, fill][grow 50, fill]"));
        setBackground(Color.WHITE);

        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
        // Execution is driven from the header, which holds this action; results only appear after
        // it runs.
        qosReportHeader.setExecutionAction(new QosExReportAction2());
    }

    @Override
    public ReportPrintBean getPrintReport() {
        ReportPrintBean bean;
        // Returns null until a run has succeeded, since the bean is built only from stored
        // results.
        if (qosHistoricalChartDto != null) {
            List<String> tableHeaders = new ArrayList<>();
            tableHeaders.add("Name");
            tableHeaders.add("Average");
            tableHeaders.add("Peak");
            QosDatasetDto band = null;
            QosDatasetDto comparisonband = null;
            Map<QosChartType, QosChartDto> chartMap;
            Map<QosChartType, QosChartDto> comparisonChartMap;
            // Both modes take the pre-policy interface bandwidth from the primary and comparison
            // results, each for the direction chosen for it.
            switch (comparisonReportParams.getComparisonType()) {
                case DEVICE_COMPARISON:
                    // In device comparison the two sides pick their policy side independently,
                    // e.g. INPUT for the primary and OUTPUT for the comparison reads IN_PRE_POLICY
                    // from one result and OUT_PRE_POLICY from the other.
                    if (InterfaceDirection.INPUT.equals(comparisonReportParams.getDirection())) {
                        chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                        band = chartMap.get(QosChartType.IN_PRE_POLICY).getInterfaceBw();
                    } else {
                        chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                        band = chartMap.get(QosChartType.OUT_PRE_POLICY).getInterfaceBw();
                    }
                    if (InterfaceDirection.INPUT.equals(comparisonReportParams.getComparisonDirection())) {
                        comparisonChartMap = qosHistoricalChartDtoComparison.getInPolicyDto().getChartMap();
                        comparisonband = comparisonChartMap.get(QosChartType.IN_PRE_POLICY).getInterfaceBw();
                    } else {
                        comparisonChartMap = qosHistoricalChartDtoComparison.getOutPolicyDto().getChartMap();
                        comparisonband = comparisonChartMap.get(QosChartType.OUT_PRE_POLICY).getInterfaceBw();
                    }
                    break;
                case TIME_COMPARISON:
                    // Time comparison uses one direction for both windows, so both datasets come
                    // from the same policy side.
                    if (InterfaceDirection.INPUT.equals(comparisonReportParams.getDirection())) {
                        chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                        comparisonChartMap = qosHistoricalChartDtoComparison.getInPolicyDto().getChartMap();
                        band = chartMap.get(QosChartType.IN_PRE_POLICY).getInterfaceBw();
                        comparisonband = comparisonChartMap.get(QosChartType.IN_PRE_POLICY).getInterfaceBw();
                    } else {
                        chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                        comparisonChartMap = qosHistoricalChartDtoComparison.getOutPolicyDto().getChartMap();
                        band = chartMap.get(QosChartType.OUT_PRE_POLICY).getInterfaceBw();
                        comparisonband = comparisonChartMap.get(QosChartType.OUT_PRE_POLICY).getInterfaceBw();
                    }
                    break;
            }
            // Table layout: primary row, empty spacer row, a title row, then the comparison row,
            // each data row holding name, average and peak.
            List<List<String>> data = new ArrayList<>();
            List<String> cells = new ArrayList<>();
            cells.add(band.getName());
            int counter = 0;
            float total = 0;
            // Average is the plain mean of the y values, e.g. points 10, 20, 30 give total 60 over
            // 3 and print "20.0"; with no points the cell is "-". Each y must be a Float for the
            // cast to succeed.
            for (DataPointDto dp : band.getDataPoints()) {
                counter++;
                total += ((Float) dp.getY()).floatValue();
            }
            if (counter > 0) {
                cells.add(Float.toString(total / counter));
            } else {
                cells.add("-");
            }
            // Peak is taken from the dataset's own max, not recomputed from the points.
            cells.add(band.getMax().toString());
            data.add(cells);

            List<String> titleList = new ArrayList<>();
            titleList.add("Comparison Data Below");
            data.add(new ArrayList<>());
            data.add(titleList);

            cells = new ArrayList<>();
            // Same mean-and-peak computation as the primary row, with the counters reset first.
            cells.add(comparisonband.getName());
            counter = 0;
            total = 0;
            for (DataPointDto dp : comparisonband.getDataPoints()) {
                counter++;
                total += ((Float) dp.getY()).floatValue();
            }
            if (counter > 0) {
                cells.add(Float.toString(total / counter));
            } else {
                cells.add("-");
            }
            cells.add(comparisonband.getMax().toString());
            data.add(cells);
            bean = new ReportPrintBean(qosReport, tableHeaders, data);
        } else {
            bean = null;
        }
        return bean;
    }

    @Override
    public void close() {
        // The header is closed once and then nulled, so a repeated close skips it instead of
        // closing it again.
        if (qosReportHeader != null) {
            this.qosReportHeader.close();
            this.qosReportHeader = null;
        }
        comparisonReportParams = null;
        qosHistoricalChartDtoComparison = null;
        qosHistoricalChartDto = null;
    }

    @Override
    public void setReport(QosReport report) {
        // The report is bound at construction, so replacing it is refused.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    @Override
    public JFreeChart getDataChart() {
        // This panel exposes its charts through getChartOne, getChartTwo and getComparisonChart
        // instead.
        return null;
    }

    public ComparisonReportHeader getQosReportHeader() {
        return qosReportHeader;
    }

    /**
     * Gathers inputs from the header, fetches both datasets, and rebuilds the chart area on the
     * Swing side.
     */
    private class QosExReportAction2 extends AbstractAction {
        public QosExReportAction2() {
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            final InterfaceDirection direction = qosReportHeader.getDirection();
            // The direction is written into the params before any request, so print output and
            // later runs read the same value the queries used.
            comparisonReportParams.setDirection(direction);
            final QoSHistoricalChartType qosHistoricalChartType = QoSHistoricalChartType.DEVICE_BW_COMPARISON;

            QosHistoricalChartRequest dataRequest = null;
            QosHistoricalChartRequest dataRequest2 = null;
            InterfaceDirection comparisonDirection = null;
            QosReportType reportType = qosReport.getReportType();
            switch (comparisonReportParams.getComparisonType()) {
                case DEVICE_COMPARISON:
                    comparisonDirection = qosReportHeader.getComparisonDirection();
                    comparisonReportParams.setComparisonDirection(comparisonDirection);
                    ReportRange reportRange = comparisonReportParams.getReportRange();
                    Date startDate;
                    Date endDate;
                    // CUSTOM uses the stored dates. Any other range ends now and starts
                    // getDuration milliseconds earlier, e.g. 3,600,000 gives a one-hour window.
                    // The computed dates are written back to the params.
                    if (reportRange == ReportRange.CUSTOM) {
                        startDate = comparisonReportParams.getStartDate();
                        endDate = comparisonReportParams.getEndDate();
                    } else {
                        startDate = services.getTimeService().getCurrentDate();
                        // The end date is cloned before the start is moved back, so shifting the
                        // start leaves the end at the current time.
                        endDate = (Date) startDate.clone();
                        long time = startDate.getTime();
                        startDate.setTime(time - reportRange.getDuration());
                        comparisonReportParams.setStartDate(startDate);
                        comparisonReportParams.setEndDate(endDate);
                    }
                    // Both devices are queried over the same window, each with its own serial,
                    // interface and direction.
                    dataRequest = new QosHistoricalChartRequest(getClass().getName(), comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(), direction, startDate, endDate, qosHistoricalChartType, null, reportType);
                    dataRequest2 = new QosHistoricalChartRequest(getClass().getName(), comparisonReportParams.getComparisonDeviceSerial(), comparisonReportParams.getComparisonDeviceInterface(), comparisonDirection, startDate, endDate, qosHistoricalChartType, null, reportType);
                    break;
                case TIME_COMPARISON:
                    Date startDate1 = comparisonReportParams.getStartDate();
                    Date endDate1 = comparisonReportParams.getEndDate();
                    Date comparisonStartDate = comparisonReportParams.getComparisonStartDate();
                    Date comparisonEndDate = comparisonReportParams.getComparisonEndDate();
                    dataRequest = new QosHistoricalChartRequest(getClass().getName(), comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(), direction, startDate1, endDate1, qosHistoricalChartType, null, reportType);
                    // Same device, interface and direction for both requests; only the two time
                    // windows differ.
                    dataRequest2 = new QosHistoricalChartRequest(getClass().getName(), comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(), direction, comparisonStartDate, comparisonEndDate, qosHistoricalChartType, null, reportType);
                    break;
            }

            QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();
            // The task returns the primary result at index 0 and the comparison result at index 1,
            // which the code below relies on.
            Cancellable<List<QosHistoricalChartDto>> interfaceCallable = new DeviceCancellable(invoker, dataRequest, dataRequest2);

            java.util.List<QosHistoricalChartDto> qosHistoricalChartDtoList;
            try {
                // Check report advisories for review
                final List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                // Advisories are computed and shown before the query runs, so they reflect state
                // at request time.
                updateReportAdvisoryFrame(advisories);
                // Check for cancellation
                qosHistoricalChartDtoList = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true,
                        Dialog.ModalityType.DOCUMENT_MODAL);
                // If either side was cancelled, return at once, leaving the previous charts and
                // stored results on screen.
                if (qosHistoricalChartDtoList.get(0).isCancelled() || qosHistoricalChartDtoList.get(1).isCancelled()) {
                    return;
                }

                // Errors and warnings on each side are reported to the user before deciding
                // whether to draw anything.
                QosReportUtils.handleErrorWarning(qosHistoricalChartDtoList.get(0), getParentWindow());
                QosReportUtils.handleErrorWarning(qosHistoricalChartDtoList.get(1), getParentWindow());

                // Old chart panels are removed before the error check, so a failed run clears the
                // chart area while the stored results keep their previous values.
                if (comparisonPanel != null) {
                    DeviceInterfaceBandwidthComparisonPanel.this.remove(comparisonPanel);
                }
                if (chartOne != null) {
                    DeviceInterfaceBandwidthComparisonPanel.this.remove(chartOne);
                }
                if (chartTwo != null) {
                    DeviceInterfaceBandwidthComparisonPanel.this.remove(chartTwo);
                }

                if (qosHistoricalChartDtoList.get(0).hasThrowable() || qosHistoricalChartDtoList.get(1).hasThrowable()) {
                    // Components were removed, so the layout must be revalidated and repainted to
                    // show the empty chart area.
                    DeviceInterfaceBandwidthComparisonPanel.this.revalidate();
                    DeviceInterfaceBandwidthComparisonPanel.this.repaint();
                    return;
                }

                // Results are stored only once both sides have neither been cancelled nor failed.
                qosHistoricalChartDto = qosHistoricalChartDtoList.get(0);
                qosHistoricalChartDtoComparison = qosHistoricalChartDtoList.get(1);

                ComparisonReportDataPanelDataContainer dataContainerOne = null;
                ComparisonReportDataPanelDataContainer dataContainerTwo = null;

                switch (comparisonReportParams.getComparisonType()) {
                    case DEVICE_COMPARISON:

                        // One combined panel receives both results and both directions; the second
                        // row stays empty in this mode.
                        comparisonPanel = new ComparisonReportDataPanel(QosDataType.INTERFACE_BANDWIDTH.getDisplayName(), null, qosHistoricalChartDto, qosHistoricalChartDtoComparison, direction, comparisonDirection, QosDataType.INTERFACE_BANDWIDTH, comparisonReportParams, qosHistoricalChartType, services);

                        // The small preferred size lets the grow-and-fill row constraints set the
                        // real size.
                        comparisonPanel.setPreferredSize(new Dimension(200, 200));
                        add(comparisonPanel, "cell 0 2");

                        break;
                    case TIME_COMPARISON:
                        dataContainerOne = new ComparisonReportDataPanelDataContainer(QosDataType.INTERFACE_BANDWIDTH, qosHistoricalChartDto, direction, comparisonReportParams, false, qosHistoricalChartType);
                        dataContainerTwo = new ComparisonReportDataPanelDataContainer(QosDataType.INTERFACE_BANDWIDTH, qosHistoricalChartDtoComparison, direction, comparisonReportParams, true, qosHistoricalChartType);

                        // Both containers go through the shared color step before panels are built
                        // from them, so they are colored together.
                        ColorUtils.colorCombinedDatasets(dataContainerOne, dataContainerTwo);
                        chartOne = new ComparisonReportDataPanel(dataContainerOne, services);
                        chartTwo = new ComparisonReportDataPanel(dataContainerTwo, services);

                        chartOne.setPreferredSize(new Dimension(200, 200));
                        chartTwo.setPreferredSize(new Dimension(200, 200));

                        // The two windows stack in rows 2 and 3, each taking half the extra
                        // height.
                        add(chartOne, "cell 0 2");
                        add(chartTwo, "cell 0 3");
                        break;
                }

                // Refreshes the layout so newly added chart panels become visible.
                DeviceInterfaceBandwidthComparisonPanel.this.revalidate();
                DeviceInterfaceBandwidthComparisonPanel.this.repaint();
            } catch (Exception ex) {
                // Any exception is logged only; the panel stays in whatever state it reached,
                // possibly with old charts already removed.
                LOGGER.error("A problem occurred generating historical charts", ex);
            }
        }
    }

    @Override
    public QosHistoricalChartDto getResult() {
        return qosHistoricalChartDto;
    }

    public QosHistoricalChartDto getComparisonResult() {
        return qosHistoricalChartDtoComparison;
    }

    /**
     * Wraps the two remote calls so the progress window can run them as one task and cancel them
     * through the shared invoker.
     */
    private class DeviceCancellable implements Cancellable<List<QosHistoricalChartDto>> {
        private QoSSyncServiceInvoker invoker;
        private QosHistoricalChartRequest request2;
        private QosHistoricalChartRequest request;

        public DeviceCancellable(QoSSyncServiceInvoker invoker, QosHistoricalChartRequest request, QosHistoricalChartRequest request2) {
            ValidationUtils.checkNull(invoker);
            ValidationUtils.checkNull(request);
            ValidationUtils.checkNull(request2);
            this.invoker = invoker;
            this.request = request;
            this.request2 = request2;
        }

        @Override
        public List<QosHistoricalChartDto> call() throws Exception {
            List<QosHistoricalChartDto> allDtos = new ArrayList<>();
            allDtos.add((QosHistoricalChartDto) invoker.getRemote(request));
            allDtos.add((QosHistoricalChartDto) invoker.getRemote(request2));
            return allDtos;
        }

        @Override
        public void cancel() {
            // Cancellation goes to the invoker shared by both requests, whichever one is in
            // flight.
            invoker.cancel();
        }
    }

    @Override
    public void clickExecuteButton() {
        // Starts a run through the header, not by calling the action directly.
        qosReportHeader.executeReport();
    }

    public JFreeChart getChartOne() {
        // chartOne is assigned only by a successful time comparison run; before that it is null.
        return chartOne.getChart();
    }

    public JFreeChart getChartTwo() {
        return chartTwo.getChart();
    }

    public JFreeChart getComparisonChart() {
        // Returns null until a device comparison run has succeeded.
        if (comparisonPanel == null) {
            return null;
        }
        return comparisonPanel.getChart();
    }
}
