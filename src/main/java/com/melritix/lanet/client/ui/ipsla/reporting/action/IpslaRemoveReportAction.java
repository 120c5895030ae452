/*
 * Deletes the report selected in a report frame once the user confirms. The report is removed from
 * the frame, and a removal request is sent asynchronously, only if the report manager holds a
 * custom report with that name.
 */
package com.melritix.lanet.client.ui.ipsla.reporting.action;

import com.melritix.lanet.client.core.service.CSPReportManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportRequest;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class IpslaRemoveReportAction extends ReportAction {

    public IpslaRemoveReportAction(final ClientServices services, final ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(Action.NAME, "Delete");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CustomReport report = getReportFrame().getSelectedReport();

        String msg = String.format("Are you sure you want to delete the '%s' report?", report.getName());

        // Any other frame type leaves parent null, so the confirm dialog has no owner window.
        Component parent = null;
        if (getReportFrame() instanceof ReportingFrame) {
            parent = (ReportingFrame) getReportFrame();
        }

        int result = JOptionPane.showConfirmDialog(parent, msg, "Delete Report", JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        CSPReportManager reportManager = getServices().getReportManager();

        // Reports are matched by name. The frame is updated before the asynchronous request is
        // sent, and null is passed as the second argument.
        if (reportManager.hasCustomReport(report.getName())) {
            getReportFrame().removeCustomReport(report);
            ReportRequest request = new IpslaReportRequest(report);
            reportManager.removeReportAsync(request, null);
        }

    }
}
