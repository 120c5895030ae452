/*
 * Runs a historical QoS report of interface traffic and interface drops for one device interface
 * in one direction, and shows the result as two stacked charts under a selection header. The
 * header's execute action reads device, interface and direction, resolves the date window, writes
 * the selection into the report parameters, then fetches one QosHistoricalChartDto through the QoS
 * sync invoker while a document-modal progress window is shown. A successful result replaces both
 * chart panels and is kept, with its direction, for getResult and getPrintReport. close detaches
 * the address listener and the header and clears both references, so it must be the last call on
 * the panel.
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
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

/**
 * Report panel bound to a single QosReport for its whole life; it also listens to IP address
 * property changes, but the handler does nothing.
 */
public class QosInterfaceDropPanel extends QosBaseReportPanel<QosReport> implements IpAddressPropertiesChangeListener {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used both as the header title and as the title of the error dialog shown when a run fails.
     */
    private static final String REPORT_TITLE = "Interface/Interface Drops";

    private final ClientServices services;
    private final IpAddressProperties ipAddressProperties;
    private final QosReport qosReport;
    /**
     * Parameters object of the report; each execution overwrites its dates, direction, device and
     * interface in place.
     */
    private QosReportParams qosReportParams;
    private QosReportDeviceInterfaceDirectionHeader qosReportHeader;
    /**
     * Last successful query result; null until the first run completes without being cancelled.
     */
    private QosHistoricalChartDto reportData;
    // The direction reportData was queried for; the header writes its direction into the params
    // as soon as the user picks it.
    private InterfaceDirection reportDirection;

    /**
     * Chart panels from the latest run, kept so the next run can remove them before adding
     * replacements.
     */
    private JPanel interfacePanel;
    private JPanel interfaceDropsPanel;

    /**
     * Builds the header first, passing this panel, then registers the address listener only when
     * the services supply address properties.
     */
    public QosInterfaceDropPanel(ClientServices services, QosReport qosReport) {
        this.qosReport = qosReport;
        QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        qosReportHeader = new QosReportDeviceInterfaceDirectionHeader(this, services, qosReport, QosInterfaceDropPanel.class, REPORT_TITLE,
                qosReportHeaderConfig);
        this.services = services;
        this.qosReportParams = this.qosReport.getQosReportParams();
        ipAddressProperties = services.getIpAddressProperties();
        if (ipAddressProperties != null) {
            ipAddressProperties.addChangeListener(this);
        }

        // One column filling the width; row 0 holds the header at natural height, rows 1 and 2
        // hold the two charts and share any extra height equally.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 50, fill][grow 50, fill]"));
        setBackground(Color.WHITE);
        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
        // The header runs this action to execute the report.
        qosReportHeader.setExecutionAction(new QosExReportAction2());
    }

    @Override
    public ReportPrintBean getPrintReport() {
        if (reportData != null) {
            List<String> tableHeaders = new ArrayList<>();
            tableHeaders.add("Name");
            tableHeaders.add("Average");
            tableHeaders.add("Peak");
            QosChartDto chartDto;
            QosChartDto chartDto2;
            // Uses the direction stored with the data rather than the header's current choice, so
            // the table matches the charts that were fetched; any direction other than INPUT
            // selects the output charts.
            if (reportDirection == InterfaceDirection.INPUT) {
                chartDto = reportData.getChartMap().get(QosChartType.IN_INTERFACE);
                chartDto2 = reportData.getChartMap().get(QosChartType.IN_INTERFACE_DROP);
            } else {
                chartDto = reportData.getChartMap().get(QosChartType.OUT_INTERFACE);
                chartDto2 = reportData.getChartMap().get(QosChartType.OUT_INTERFACE_DROP);
            }
            Collection<QosDatasetDto> ds = chartDto.getDatasets();
            List<List<String>> data = new ArrayList<>();
            for (QosDatasetDto dto : ds) {
                List<String> cells = new ArrayList<>();
                cells.add(dto.getName());
                // A dataset without a one-hour average prints "-" instead.
                if (dto.getOneHourAverage() == null) {
                    cells.add("-");
                } else {
                    cells.add(dto.getOneHourAverage().toString());
                }
                cells.add(dto.getMax().toString());
                data.add(cells);
            }
            ds = chartDto2.getDatasets();
            // An empty row separates the interface rows from the drop rows; for example, two
            // interface datasets and one drop dataset give four rows, the third one blank.
            data.add(new ArrayList<>());
            for (QosDatasetDto dto : ds) {
                List<String> cells = new ArrayList<>();
                cells.add(dto.getName());
                if (dto.getOneHourAverage() == null) {
                    cells.add("-");
                } else {
                    cells.add(dto.getOneHourAverage().toString());
                }
                cells.add(dto.getMax().toString());
                data.add(cells);
            }
            ReportPrintBean bean = new ReportPrintBean(qosReport, tableHeaders, data);
            return bean;
        }
        return null;
    }

    @Override
    public void close() {
        if (ipAddressProperties != null) {
            ipAddressProperties.removeChangeListener(this);
        }
        qosReportHeader.close();
        qosReportHeader = null;
        qosReportParams = null;
    }

    @Override
    public void setReport(QosReport report) {
        // The report is fixed at construction, so replacing it is refused.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    public QosReportDeviceInterfaceDirectionHeader getQosReportHeader() {
        return qosReportHeader;
    }

    private class QosExReportAction2 extends AbstractAction {

        public QosExReportAction2() {
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Selections are read at the moment of execution, not when they were changed.
            InterfaceDirection direction = qosReportHeader.getDirection();
            DeviceSerial deviceSerial = qosReportHeader.getDeviceSerial();
            String interfaceName = qosReportHeader.getSelectedInterface();
            Date startDate;
            Date endDate;

            ReportRange reportRange = QosInterfaceDropPanel.this.qosReportParams.getReportRange();
            // CUSTOM uses the dates already stored in the parameters; any other range ends now and
            // starts the range's duration earlier, e.g. now = 10,000,000 ms and a duration of
            // 3,600,000 ms give a start of 6,400,000 ms.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = QosInterfaceDropPanel.this.qosReportParams.getStartDate();
                endDate = QosInterfaceDropPanel.this.qosReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // End is cloned before start is shifted with setTime; without the clone both
                // variables would share one Date and the window would be empty.
                endDate = (Date) startDate.clone();
                long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration());
                // Computed dates are stored back so the parameters describe the window actually
                // queried.
                QosInterfaceDropPanel.this.qosReportParams.setStartDate(startDate);
                QosInterfaceDropPanel.this.qosReportParams.setEndDate(endDate);
            }
            QosInterfaceDropPanel.this.qosReportParams.setDirection(direction);
            QosInterfaceDropPanel.this.qosReportParams.setDeviceSerial(deviceSerial);
            QosInterfaceDropPanel.this.qosReportParams.setDeviceInterface(interfaceName);
            // The header's report parameters receive the same device, interface and dates, so the
            // header reflects the executed selection.
            QosInterfaceDropPanel.this.qosReportHeader.getReport().getQosReportParams().setDeviceSerial(deviceSerial);
            QosInterfaceDropPanel.this.qosReportHeader.getReport().getQosReportParams().setDeviceInterface(interfaceName);
            QosInterfaceDropPanel.this.qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            QosInterfaceDropPanel.this.qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

            QoSHistoricalChartType qosHistoricalChartType = QoSHistoricalChartType.INTERFACE_DROPS_INTERFACE;
            // The request is built from the parameters just written, so it uses the same device,
            // interface and window as above.
            final QosHistoricalChartRequest dataRequest = new QosHistoricalChartRequest(getClass().getName(),
                    QosInterfaceDropPanel.this.qosReportParams.getDeviceSerial(), QosInterfaceDropPanel.this.qosReportParams.getDeviceInterface(),
                    direction, startDate, endDate, qosHistoricalChartType, null, QosInterfaceDropPanel.this.qosReport.getReportType());

            final QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();
            // Wraps the remote call so cancelling the progress window cancels the invoker's call.
            Cancellable<QosHistoricalChartDto> interfaceCallable = new Cancellable<QosHistoricalChartDto>() {
                @Override
                public QosHistoricalChartDto call() {
                    return invoker.getRemote(dataRequest);
                }

                @Override
                public void cancel() {
                    invoker.cancel();
                }
            };

            try {
                // Cleared before the query and set again only after a successful run.
                qosReportHeader.getCustomTimeLabel().setText("");
                // Show the pre-query report advisories before gathering data
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);
                // Blocks this handler until the call returns or is cancelled, while the modal
                // progress window is shown.
                final QosHistoricalChartDto ifDto = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(),
                        "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

                // A cancelled run returns early and leaves the previous charts and stored result
                // unchanged.
                if (ifDto.isCancelled()) {
                    return;
                }
                // Warnings or errors in the result are shown but do not stop the charts from being
                // displayed.
                QosReportUtils.handleErrorWarning(ifDto, getParentWindow()); // Shows warning or error if needed

                reportData = ifDto;
                // Stored alongside the data for getPrintReport.
                reportDirection = direction;

                // Old panels are removed first so the fixed layout cells never hold two charts.
                if (interfacePanel != null) {
                    remove(interfacePanel);
                }
                if (interfaceDropsPanel != null) {
                    remove(interfaceDropsPanel);
                }

                // Both panels render the same result, one for interface traffic and one for
                // interface drops.
                interfacePanel = createChartPanel(qosHistoricalChartType, reportData, direction, QosDataType.INTERFACE);
                interfaceDropsPanel = createChartPanel(qosHistoricalChartType, reportData, direction, QosDataType.INTERFACE_DROP);
                interfacePanel.setPreferredSize(new Dimension(200, 200));
                interfaceDropsPanel.setPreferredSize(new Dimension(200, 200));

                // Fills the two grow rows declared in the layout, below the header in row 0.
                add(interfacePanel, "cell 0 1");
                add(interfaceDropsPanel, "cell 0 2");
                qosReportHeader.setCustomTimeLabel();
                // Components were swapped at runtime, so the layout has to be recomputed and the
                // panel redrawn.
                revalidate();
                repaint();
            } catch (Exception ex) {
                LOGGER.error("A problem occurred generating historical charts", ex);
                JOptionPane.showMessageDialog(getParentWindow(), "A problem occurred generating the report.", REPORT_TITLE,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private JPanel createChartPanel(QoSHistoricalChartType qosHistoricalChartType, QosHistoricalChartDto ifDto, InterfaceDirection dir,
            QosDataType dataType) {
        return new QosReportDataPanel(qosHistoricalChartType, ifDto, dir, dataType, services);
    }

    @Override
    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
        // Address property changes do not affect this report
    }

    @Override
    public QosHistoricalChartDto getResult() {
        return reportData;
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
