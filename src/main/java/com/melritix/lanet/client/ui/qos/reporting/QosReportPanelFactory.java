/*
 * Maps a CustomReport to the QoS report panel for its report type, and carries report parameters
 * from the last closed QoS panel over to the next canned QoS report. closeReportPanel stores the
 * closing report's parameters in both plain and comparison form. getReportPanel then gives a
 * canned report holding comparison parameters the comparison form, and any other canned report the
 * plain form. Call order therefore matters: a new panel sees the parameters from the most recent
 * close. A report that is not a QosReport, or whose type has no case, raises
 * IllegalArgumentException.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.ReportPanelFactory;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.report.CustomReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosReportPanelFactory implements ReportPanelFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    /**
     * Both fields stay null until a QoS panel is closed, so until then canned reports keep their
     * own parameters.
     */
    private ComparisonReportParams comparisonReportParams = null;
    private QosReportParams qosReportParams = null;

    public QosReportPanelFactory(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public ReportPanel getReportPanel(CustomReport report) {
        if (report instanceof QosReport) {
            final QosReport qosReport = (QosReport) report;
            // Builds the comparison form from the plain one when only the plain form is held.
            if (comparisonReportParams == null && qosReportParams != null) {
                comparisonReportParams =  new ComparisonReportParams(qosReportParams);
            }
            // Only canned reports are overwritten, and the kind of parameters a report already
            // holds decides which stored form it gets. For example, after closing a report with
            // plain parameters P, a canned comparison report gets the comparison form built from
            // P.
            if (comparisonReportParams != null && qosReport.isCannedReport() &&
                    qosReport.getQosReportParams() instanceof ComparisonReportParams) {
                qosReport.setQosReportParams(comparisonReportParams);
            } else if (qosReportParams != null && qosReport.isCannedReport() &&
                    !(qosReport.getQosReportParams() instanceof ComparisonReportParams)) {
                qosReport.setQosReportParams(qosReportParams);
            }
            // Each supported type builds a new panel from the services and this report; the
            // default case falls through to the exception below.
            switch (qosReport.getReportType()) {
                case NBAR:
                    return new QosInterfaceNbarPanel(services, qosReport);
                case CLASS: //Interface Classes
                    return new QosInterfaceClassPanel(services, qosReport);
                case CLASS_DROP: // Interface Class Drops
                    return new QosInterfaceClassDropPanel(services, qosReport);
                case INTERFACE:
                    return new QosInterfaceDropPanel(services, qosReport);
                case TOP_N_CLASS: //Top class bandwidth
                    return new QosTopClassBandwidthsPanel(services, qosReport);
                case TOP_N_CLASS_DROP: //Top Classes by Drops
                    return new QosTopClassDropPanel(services, qosReport);
                case TOP_N_CPU_USAGE: // Top Devices by CPU
                    return new QosTopCPUPanel(services, qosReport);
                case TOP_N_INTERFACE:
                    return new QosTopInterfacePanel(services, qosReport);
                case TOP_N_INTERFACE_DROP: // Top Interfaces by Drops
                    return new QosTopInterfaceDropPanel(services, qosReport);
                case TOP_N_MEMORY_USAGE: //Top Devices by Memory
                    return new QosTopMemoryPanel(services, qosReport);
                case SITE:
                    return new QosSiteReportPanel(services, qosReport);
                case DEVICE_INTERFACE_BW_COMPARISON:
                    return new DeviceInterfaceBandwidthComparisonPanel(services, qosReport);
                case CLASS_COMPARISON:
                    return new QosClassComparisonPanel(services, qosReport);
                case NBAR_COMPARISON:
                    return new QosNbarComparisonPanel(services, qosReport);
                case WAN_SITE:
                    return new QosWanReportPanel(services, qosReport);
                case SITE_ALERT:
                    return new SiteAlertReportPanel(services, qosReport);
                case SITE_ALERT_DETAIL:
                    return new SiteAlertDetailReportPanel(services, qosReport);
                case DEVICE_CPU_MEMORY_USAGE:
                    return new QosCpuMemoryTimeseriesPanel(services, qosReport);
                case DEVICE_INTERFACE_BW:
                    return new QosInterfaceBandwidthPanel(services, qosReport);
                case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION:
                    return new InterfaceBandwidthUtilizationReportPanel(services, qosReport);
                case BURSTABLE_RATE:
                    return new QosBurstableRateReportPanel(services, qosReport);
                case BURSTABLE_RATE_COMPARISON:
                    return new QosBurstableRateComparisonReportPanel(services, qosReport);
                default:
                    break;
            }

        }
        // Also reached when report is not a QosReport at all.
        throw new IllegalArgumentException("Unsupported report: " + report);
    }

    @Override
    public void closeReportPanel(ReportPanel reportPanel) {
        // Only QoS panels whose report is a QosReport update the stored parameters, but every
        // panel passed in is closed below.
        if (reportPanel instanceof QosBaseReportPanel)  {
            CustomReport report = ((QosBaseReportPanel) reportPanel).getReport();
            if (report instanceof QosReport) {
                final QosReport qosReport = (QosReport) report;
                // Whichever kind the report holds is stored as it is, and the other kind is built
                // from it, so both fields are set afterwards.
                if (qosReport.getQosReportParams() instanceof ComparisonReportParams) {
                    comparisonReportParams = (ComparisonReportParams) qosReport.getQosReportParams();
                    qosReportParams = new QosReportParams(comparisonReportParams);
                } else {
                    qosReportParams = qosReport.getQosReportParams();
                    comparisonReportParams = new ComparisonReportParams(qosReportParams);
                }
            }
        }
        reportPanel.close();
    }
}
