/*
 * Deletes the report selected in the frame after the user confirms with Yes. The frame's list is
 * updated first, and then the removal request is sent asynchronously to the CSP QoS report service
 * with no callback. Nothing happens unless that service knows a custom report with the selected
 * name.
 */
package com.melritix.lanet.client.ui.qos.reporting.action;

import com.melritix.lanet.client.core.qos.CSPQosReportService;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.qos.report.QosReportRequest;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class QosRemoveReportAction extends ReportAction
{
    private static final long serialVersionUID = 1L;

    public QosRemoveReportAction(final ClientServices services, final ReportFrame reportFrame) {
        super(services, reportFrame);
        this.putValue(Action.NAME, "Delete");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // A selection is required, since its name is read immediately.
        final CustomReport report = this.getReportFrame().getSelectedReport();
        final String msg = String.format("Are you sure you want to delete the '%s' report?", report.getName());
        Component parent = null;
        // Only a ReportingFrame is used as the dialog owner; otherwise the dialog gets no parent.
        if (this.getReportFrame() instanceof ReportingFrame) {
            parent = (ReportingFrame)this.getReportFrame();
        }
        // Option type 0 is YES_NO_OPTION and answer 0 is YES_OPTION; choosing No or closing the
        // dialog ends here.
        final int result = JOptionPane.showConfirmDialog(parent, msg, "Delete Report", 0);
        if (result != 0) {
            return;
        }
        if (this.getServices().getCSPQosReportService().hasCustomReport(report.getName())) {
            this.getReportFrame().removeCustomReport(report);
            final QosReportRequest request = new QosReportRequest(report);
            final CSPQosReportService reportService = this.getServices().getCSPQosReportService();
            reportService.removeReportAsync(request, null);
        }
    }
}
