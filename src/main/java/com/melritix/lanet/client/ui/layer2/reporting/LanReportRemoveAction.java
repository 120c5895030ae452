/*
 * Deletes the report selected in the report frame after a yes/no confirmation. Only a report that
 * the report manager holds as custom is removed. It is taken out of the frame first and then out
 * of the manager through an asynchronous request with no callback. Declining the dialog, or
 * selecting any other report, changes nothing.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.client.core.service.CSPReportManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.ipsla.report.ReportRequestImpl;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class LanReportRemoveAction extends ReportAction {
    public LanReportRemoveAction(ClientServices services, ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(Action.NAME, "Delete");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CustomReport report = getReportFrame().getSelectedReport();
        String msg = String.format("Are you sure you want to delete the '%s' report?", report.getName());
        // The dialog is parented to the frame only when the frame is a ReportingFrame; otherwise
        // the parent stays null and Swing uses its default owner.
        Component parent = null;
        if (getReportFrame() instanceof ReportingFrame) {
            parent = (ReportingFrame) getReportFrame();
        }
        int result = JOptionPane.showConfirmDialog(parent, msg, "Delete Report", JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        CSPReportManager reportManager = getServices().getReportManager();
        // A report the manager does not hold as custom is left untouched, even after the user
        // confirms.
        if (reportManager.hasCustomReport(report.getName())) {
            getReportFrame().removeCustomReport(report);
            ReportRequestImpl request = new ReportRequestImpl(report);
            // With a null callback, nothing here runs when the removal finishes; the frame was
            // already updated before the request was sent.
            reportManager.removeReportAsync(request, null);
        }
    }
}
