/*
 * Saves the report shown in the frame through the CSP QoS report service. actionPerformed chooses
 * between editReport, which updates an existing saved report in place, and saveNewReport, which
 * first asks for a name. Both update the frame and send an asynchronous request with no callback.
 */
package com.melritix.lanet.client.ui.qos.reporting.action;

import com.melritix.lanet.client.core.qos.CSPQosReportService;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.client.ui.reporting.SaveReportAction;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportRequest;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.event.ActionEvent;

public class QosSaveReportAction extends SaveReportAction {
    private static final long serialVersionUID = 1L;

    public QosSaveReportAction(ClientServices services, ReportFrame reportFrame) {
        super(services, reportFrame);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (this.getReportFrame().isShowingReport()) {
            CSPQosReportService reportService = this.getServices().getCSPQosReportService();
            QosReport report = (QosReport)this.getReportFrame().getSelectedReport();
            // Canned reports always go to saveNewReport, so this action never edits their stored
            // definition, even if a custom report with the same name exists.
            if (reportService.hasCustomReport(report.getName()) && !report.isCannedReport()) {
                this.editReport(report);
            } else {
                this.saveNewReport(report);
            }
        }
    }

    public void editReport(CustomReport report) {
        // The flag is cleared before the request is built so that the request carries the
        // non-canned state.
        report.setIsCannedReportFlag(false);
        QosReportRequest request = new QosReportRequest(report);
        CSPQosReportService reportService = this.getServices().getCSPQosReportService();
        reportService.editReportAsync(request, null);
        this.getReportFrame().updateCustomReport(report);
    }

    public void saveNewReport(CustomReport report) {
        String reportName = this.showInputDialog();
        // A cancelled or empty name leaves both the report and the frame unchanged.
        if (reportName != null && reportName.length() > 0) {
            report.setName(reportName);
            report.setIsCannedReportFlag(false);
            this.getReportFrame().addCustomReport(report);
            this.getReportFrame().selectReport(report);
            QosReportRequest request = new QosReportRequest(report);
            CSPQosReportService reportService = this.getServices().getCSPQosReportService();
            reportService.saveReportAsync(request, null);
        }
    }
}
