/*
 * Saves the report currently shown in an IP SLA reporting frame when the save action fires.
 * actionPerformed first rejects two cases: no report is shown, or a single-test time-series report
 * has no test id. It then asks the report manager whether a custom report with that name exists.
 * If one does, editReport updates the report in place; if not, saveNewReport stores a copy under a
 * new name. Both paths copy the current parameters from the frame's table report panel into the
 * report, update the frame, and pass an IpslaReportRequest to the report manager's asynchronous
 * edit or save call.
 */
package com.melritix.lanet.client.ui.ipsla.reporting.action;

import com.melritix.lanet.client.core.service.CSPReportManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportingFrame;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaTableReportPanel;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.client.ui.reporting.SaveReportAction;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportRequest;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * A action to be performed when the save button is clicked.
 */
public class IpslaSaveReportAction extends SaveReportAction {

    /**
     * Construct a IpslaSaveReportAction.
     * 
     * @param services
     *            the client services
     * @param reportFrame
     *            the report frame
     */
    public IpslaSaveReportAction(ClientServices services, ReportFrame reportFrame) {
        // The frame passed here is later cast to IpslaReportingFrame, and its report panel to
        // IpslaTableReportPanel, so a save with any other frame type fails with
        // ClassCastException.
        super(services, reportFrame);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melritix.lanet.client.ui.reporting.SaveReportAction#actionPerformed
     * (java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing is saved while no report is shown, so the steps below never run on an empty
        // frame.
        if (!getReportFrame().isShowingReport()) {
            return;
        }
        CSPReportManager reportManager = getServices().getReportManager();

        CustomReport report = getReportFrame().getSelectedReport();
        // A single-test time-series report whose test id is the empty string is refused with a
        // warning dialog before any lookup or request is made.
        if(report instanceof IpslaSingleTestTimeSeriesReport
                && "".equals(((IpslaSingleTestTimeSeriesReport)report).getTestId())) {
            String msg = "Cannot save report with no configured tests";
            JOptionPane.showMessageDialog(null, msg, "IP SLA Reports",
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The report name picks the path: an existing custom report with that name is overwritten
        // through editReport, and any other name leads to a prompt for a new name.
        if (reportManager.hasCustomReport(report.getName())) {
            editReport(report);
        }
        else {
            saveNewReport(report);
        }
    }

    /**
     * Edit the given custom report.
     * 
     * @param report
     *            the report requested to edit
     */
    public void editReport(CustomReport report) {
        // Editing changes the selected report object itself, clearing its canned flag before it is
        // sent.
        report.setIsCannedReportFlag(false);
        IpslaReportingFrame frame = (IpslaReportingFrame) getReportFrame();
        IpslaTableReportPanel reportPanel = (IpslaTableReportPanel) frame.getReportPanel();

        IpslaReport ipslaReport = (IpslaReport) report;
        // Parameters are copied from the panel before the request is built, so the request is
        // created from a report that holds the panel's current settings.
        ipslaReport.setReportParams(reportPanel.getCurrentReportParams());
        frame.updateCustomReport((IpslaReport) report);

        IpslaReportRequest request = new IpslaReportRequest(report);
        CSPReportManager reportManager = getServices().getReportManager();
        reportManager.editReportAsync(request, null);
    }

    /**
     * Save a copy of the given custom report under a name entered by the user.
     * 
     * @param report
     *            the report requested to save
     */
    public void saveNewReport(CustomReport report) {
        String reportName = showInputDialog();
        // A null or empty name, such as from a cancelled dialog, ends the save with nothing
        // changed.
        if (reportName != null && !reportName.isEmpty()) {
            // The new report comes from copy() of the selected one, so the renaming and flag
            // change below act on that result rather than on the report still listed under its old
            // name.
            IpslaReport ipslaReport = ((IpslaReport) report).copy();
            ipslaReport.setName(reportName);
            ipslaReport.setIsCannedReportFlag(false);
            IpslaReportingFrame frame = (IpslaReportingFrame) getReportFrame();
            IpslaTableReportPanel reportPanel = (IpslaTableReportPanel) frame.getReportPanel();

            ipslaReport.setReportParams(reportPanel.getCurrentReportParams());
            // The copy is added to and selected in the frame before the request is sent, so the UI
            // shows it without waiting for the asynchronous save.
            frame.addCustomReport(ipslaReport);
            frame.selectReport(ipslaReport);

            IpslaReportRequest request = new IpslaReportRequest(ipslaReport);
            CSPReportManager reportManager = getServices().getReportManager();
            reportManager.saveReportAsync(request, null);
        }
    }
}
