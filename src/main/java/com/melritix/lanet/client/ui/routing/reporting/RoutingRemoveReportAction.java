/*
 * Action labelled Delete that removes the report selected in the report frame after the user
 * confirms. It acts only when the routing report service knows a custom report of that name. In
 * that case it removes the report from the frame and then asks the service to remove it
 * asynchronously.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.client.core.routing.CSPRoutingReportService;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.request.RoutingReportRequest;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class RoutingRemoveReportAction extends ReportAction {

    private static final long serialVersionUID = 1L;

    public RoutingRemoveReportAction(ClientServices services, ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(Action.NAME, "Delete");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A report must be selected, since its name is read at once for the message.
        CustomReport report = getReportFrame().getSelectedReport();
        String msg = String.format("Are you sure you want to delete the '%s' report?", report.getName());
        // The dialog is parented to the frame only when the frame is a ReportingFrame component;
        // with null, JOptionPane uses its default frame.
        Component parent = null;
        if(getReportFrame() instanceof ReportingFrame){
            parent = (ReportingFrame)getReportFrame();
        }
        int result = JOptionPane.showConfirmDialog(parent, msg, "Delete Report", JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, cancels without changes.
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        boolean hasCustomReport;
        hasCustomReport = getServices().getCSPRoutingReportService().hasCustomReport(report.getName());
        // A report the service does not know as custom is left untouched, both in the frame and on
        // the service.
        if(hasCustomReport){
            getReportFrame().removeCustomReport(report);
            RoutingReportRequest request = new RoutingReportRequest(report);
            CSPRoutingReportService reportService = getServices().getCSPRoutingReportService();
            // No callback is passed, so the outcome of the asynchronous removal is not handled
            // here; the frame entry is already gone before the request is sent.
            reportService.removeReportAsync(request, null);
        }
    }
}
