/*
 * Creates the panel for an IP SLA report by dispatching on its report type, and carries report
 * parameters from one canned report to the next. When a canned table panel is closed, its
 * parameters are kept. The next canned report opened through this factory receives them before its
 * panel is built.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportPanelFactory;
import com.melritix.lanet.commons.core.ipsla.report.IpslaOverallHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationThresholdReport;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;

public class IpslaReportPanelFactory implements ReportPanelFactory {

    private final ClientServices services;

    // Report params kept from the last closed canned table report and
    // handed to the next canned report that is opened.
    private IpslaReportParams reportParams;

    public IpslaReportPanelFactory(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ReportPanel getReportPanel(CustomReport report) {

        // Only IpslaReport instances are handled. Any other report, or a report type with no case
        // below, ends in the IllegalArgumentException.
        if (report instanceof IpslaReport) {

            IpslaReport ipslaReport = (IpslaReport) report;

            // reportParams is null until a canned table panel has been closed, so the first canned
            // report is handed null here.
            if (ipslaReport.isCannedReport()) {
                ipslaReport.setReportParams(reportParams);
            }

            // Each case casts to the matching report class, so a report whose type disagrees with
            // its class fails with ClassCastException.
            switch (ipslaReport.getReportType()) {
                case OVERALL_HEALTH:
                    return new IpslaOverallHealthReportPanel(services, (IpslaOverallHealthReport) report);
                case SINGLE_TYPE_HEALTH:
                    return new IpslaSingleTypeHealthReportPanel(services, (IpslaSingleTypeHealthReport) report);
                case SYSTEM_HEALTH:
                    return new IpslaSystemHealthReportPanel(services, (IpslaSystemHealthReport) report);
                case SINGLE_TEST_TIME_SERIES:
                    return new IpslaSingleTestTimeSeriesReportPanel(services, (IpslaSingleTestTimeSeriesReport) report);
                case VIDEO_OPERATION_TIME_SERIES:
                    return new IpslaVideoOperationTSPanel(services, (IpslaVideoOperationTSReport) report);
                case VIDEO_OPERATION_THRESHOLD:
                    return new IpslaVideoOperationThresholdPanel(services, (IpslaVideoOperationThresholdReport) report);
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("Unsupported report: " + report);
    }

    @Override
    public void closeReportPanel(ReportPanel reportPanel) {

        // The panel is closed first. Its parameters are read afterwards and outlive it in
        // reportParams.
        reportPanel.close();

        // Only table panels showing canned reports update reportParams. Closing any other panel
        // keeps the previous value.
        if (reportPanel instanceof IpslaTableReportPanel) {

            // Keep the report params of the canned report
            // (the panel instance will be destroyed but the values maintained)

            if (reportPanel.getReport().isCannedReport()) {
                reportParams = ((IpslaTableReportPanel) reportPanel).getReportParams();
            }
        }
    }
}
