/*
 * Shows a QoS report of NBAR and post-policy traffic for one device interface and direction, as
 * two stacked charts under a header panel. The header collects the device, interface and
 * direction, and its execute action is the inner QosExecReportAction. That action works out the
 * time window and writes the selections back into the report parameters. It then fetches
 * historical chart data through the QoS invoker under a modal progress window and swaps in fresh
 * chart panels. The fetched DTO is kept in one field that both getResult and getPrintReport read,
 * so both return null until a run completes without being cancelled.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.qos.interfce.QosChartGroup;
import com.melritix.lanet.common.domain.device.DeviceSerial;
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
import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosInterfaceNbarPanel extends QosBaseReportPanel<QosReport> {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    private final static String REPORT_TITLE = "NBAR and Post-Policy";

    private final ClientServices services;
    private final QosReport qosReport;
    private QosReportParams qosReportParams;
    private QosReportDeviceInterfaceDirectionHeader qosReportHeader;

    /**
     * Last fetched result. It is replaced on every run that is not cancelled, including runs whose
     * result carries a throwable.
     */
    private QosHistoricalChartDto qosHistoricalChartDtoData;

    /**
     * Hidden until the first run that draws charts; each current chart panel is registered as one
     * of its action listeners.
     */
    private JCheckBox showTotalBandwidthCheckBox;
    private QosReportDataPanel nbarPanel;
    private QosReportDataPanel postPolicyPanel;

    public QosInterfaceNbarPanel(ClientServices services, QosReport qosReport) {
        this.qosReport = qosReport;
        QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        qosReportHeader = new QosReportDeviceInterfaceDirectionHeader(this, services, qosReport, QosInterfaceNbarPanel.class, REPORT_TITLE, qosReportHeaderConfig);
        this.services = services;
        this.qosReportParams = this.qosReport.getQosReportParams();

        // One growing column. Rows 0 and 1 (header, checkbox) do not grow, and rows 2 and 3 split
        // the extra height 50/50 between the NBAR and post-policy charts.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 0][grow 50, fill][grow 50, fill]"));
        setBackground(Color.WHITE);

        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");

        showTotalBandwidthCheckBox = new JCheckBox("Show Total Bandwidth");
        showTotalBandwidthCheckBox.setBackground(Color.white);
        showTotalBandwidthCheckBox.setSelected(true);
        showTotalBandwidthCheckBox.setVisible(false);

        add(showTotalBandwidthCheckBox, "cell 0 1");
        // The header's execute control runs this action; clickExecuteButton also goes through the
        // header rather than calling the action directly.
        qosReportHeader.setExecutionAction(new QosExecReportAction());
    }

    @Override
    public ReportPrintBean getPrintReport() {
        // With no data yet, there is nothing to print and null is returned.
        if (qosHistoricalChartDtoData != null) {
            List<String> tableHeaders = new ArrayList<String>();
            tableHeaders.add("Name");
            tableHeaders.add("Average");
            tableHeaders.add("Peak");

            // Print rows come only from the IN_NBAR chart, whatever direction was queried.
            QosChartDto chartDto = qosHistoricalChartDtoData.getChartMap().get(QosChartType.IN_NBAR);
            Collection<QosDatasetDto> ds = chartDto.getDatasets();

            List<List<String>> data = new ArrayList<List<String>>();
            // One row per dataset: name, one-hour average and max. A dataset with no average
            // prints "-", so a dataset "web" with a null average and a max of 120 becomes ["web",
            // "-", "120"].
            for (QosDatasetDto dto : ds) {
                List<String> cells = new ArrayList<String>();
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
        // Releases the header first, then drops the header and parameter references held here.
        qosReportHeader.close();
        qosReportHeader = null;
        qosReportParams = null;
    }

    @Override
    public void setReport(QosReport report) {
        // The report is fixed for the life of the panel, because the constructor builds the header
        // around it.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    @Override
    public JFreeChart getDataChart() {
        // No single chart is exposed; the charts live inside the two data panels.
        return null;
    }

    public QosReportDeviceInterfaceDirectionHeader getQosReportHeader() {
        return qosReportHeader;
    }

    private class QosExecReportAction extends AbstractAction {

        public QosExecReportAction() {
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            InterfaceDirection direction = qosReportHeader.getDirection();
            DeviceSerial deviceSerial = qosReportHeader.getDeviceSerial();
            String interfaceName = qosReportHeader.getSelectedInterface();
            ReportRange reportRange = qosReportParams.getReportRange();
            Date startDate;
            Date endDate;

            // A CUSTOM range uses the stored dates as they are. Any other range ends now and
            // starts one range duration earlier. For example, a duration of 3,600,000 ms with the
            // current time 10:00 gives 09:00 to 10:00.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // The clone is needed because setTime below mutates startDate in place; sharing
                // one Date would move the end back as well.
                endDate = (Date) startDate.clone();

                long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration());
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }

            qosReportParams.setDirection(direction);
            // Mirrors the selections and window into the parameters of the report the header
            // holds, so the header works from the same values as the request.
            qosReportHeader.getReport().getQosReportParams().setDeviceSerial(deviceSerial);
            qosReportHeader.getReport().getQosReportParams().setDeviceInterface(interfaceName);
            qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

            // The group is fixed at NBAR_CLASS, so the chain below always settles on
            // APPLICATION_CLASS. Each other branch maps a chart group to its historical chart
            // type.
            QosChartGroup gp = QosChartGroup.NBAR_CLASS;
            QoSHistoricalChartType qosHistoricalChartType = QoSHistoricalChartType.APPLICATION_CLASS;

            if (gp == QosChartGroup.NBAR_CLASS) {
                qosHistoricalChartType = QoSHistoricalChartType.APPLICATION_CLASS;
            } else if (gp == QosChartGroup.CLASS_CLASS) {
                qosHistoricalChartType = QoSHistoricalChartType.CLASS_CLASS;
            } else if (gp == QosChartGroup.CLASS_DROP) {
                qosHistoricalChartType = QoSHistoricalChartType.CLASS_CLASS_DROPS;
            } else if (gp == QosChartGroup.INTERFACE) {
                qosHistoricalChartType = QoSHistoricalChartType.INTERFACE_DROPS_INTERFACE;
            }

            // The request carries this action's class name, the current selection, the computed
            // window, the chart type and the report type.
            final QosHistoricalChartRequest dataRequest = new QosHistoricalChartRequest(getClass().getName(), deviceSerial, interfaceName, direction, startDate, endDate, qosHistoricalChartType, null, qosReport.getReportType());
            final QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();

            // Wrapping the remote call lets the progress window's cancel reach the invoker's
            // cancel.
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

                // The time label is cleared before the query and filled again by
                // setCustomTimeLabel only once new charts are shown.
                qosReportHeader.getCustomTimeLabel().setText("");
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);

                // Blocks behind a document-modal progress window until the remote call returns or
                // is cancelled.
                QosHistoricalChartDto qosHistoricalChartDto = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

                // A cancelled run returns here, so the previous charts and stored result stay in
                // place.
                if (qosHistoricalChartDto.isCancelled()) {
                    return;
                }

                QosReportUtils.handleErrorWarning(qosHistoricalChartDto, getParentWindow());

                qosHistoricalChartDtoData = qosHistoricalChartDto;

                // Old panels are unregistered from the checkbox as well as removed, so listeners
                // do not pile up across runs.
                if (nbarPanel != null) {
                    showTotalBandwidthCheckBox.removeActionListener(nbarPanel);
                    remove(nbarPanel);
                }

                if (postPolicyPanel != null) {
                    showTotalBandwidthCheckBox.removeActionListener(postPolicyPanel);
                    remove(postPolicyPanel);
                }

                // On an error result, the old charts are already gone and nothing replaces them.
                // Revalidating relays out the now-empty rows.
                if (qosHistoricalChartDto.hasThrowable()) {
                    revalidate();
                    repaint();
                    return;
                }

                // Both panels read the same DTO and differ only in the data type they draw.
                nbarPanel = createChartPanel(qosHistoricalChartType, qosHistoricalChartDtoData, direction, QosDataType.NBAR);
                postPolicyPanel = createChartPanel(qosHistoricalChartType, qosHistoricalChartDtoData, direction, QosDataType.POST_POLICY);

                // The checkbox is reset to selected so it matches the state of the newly built
                // panels.
                showTotalBandwidthCheckBox.setSelected(true);
                showTotalBandwidthCheckBox.setVisible(true);
                showTotalBandwidthCheckBox.addActionListener(nbarPanel);
                showTotalBandwidthCheckBox.addActionListener(postPolicyPanel);

                // The small preferred size is a minimum request; the growing layout rows stretch
                // both panels to fill.
                nbarPanel.setPreferredSize(new Dimension(200, 200));
                postPolicyPanel.setPreferredSize(new Dimension(200, 200));

                add(nbarPanel, "cell 0 2");
                add(postPolicyPanel, "cell 0 3");

                qosReportHeader.setCustomTimeLabel();
                revalidate();
                repaint();

            } catch (Exception ex) {
                LOGGER.error("A problem occurred generating qos reports", ex);
            }

        }

    }

    @Override
    public QosHistoricalChartDto getResult() {
        return qosHistoricalChartDtoData;
    }

    /**
     * Builds one chart panel from the shared services for the given chart type, result, direction
     * and data type.
     */
    private QosReportDataPanel createChartPanel(QoSHistoricalChartType qosHistoricalChartType, QosHistoricalChartDto ifDto, InterfaceDirection dir, QosDataType dataType) {
        return new QosReportDataPanel(qosHistoricalChartType, ifDto, dir, dataType, services);
    }

    @Override
    public void clickExecuteButton() {
        qosReportHeader.executeReport();
    }
}
