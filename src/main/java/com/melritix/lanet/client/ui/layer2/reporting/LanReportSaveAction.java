/*
 * Saves the report shown in the LAN reporting frame through the report manager. actionPerformed
 * edits the existing entry when the manager already has a custom report with that name; otherwise
 * it asks for a name and saves a copy. Both paths clear the canned flag and take the current
 * params from whichever LAN panel is shown. They update the frame before sending an asynchronous
 * request with no callback. The casts require the frame to be a LanReportingFrame and the report
 * an AbstractLanReport.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.client.core.service.CSPReportManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.client.ui.reporting.SaveReportAction;
import com.melritix.lanet.commons.core.ipsla.report.ReportRequestImpl;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class LanReportSaveAction extends SaveReportAction {
    public LanReportSaveAction(ClientServices services, ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(Action.NAME, "Save");
        putValue(Action.SHORT_DESCRIPTION, "Save custom LAN report");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!getReportFrame().isShowingReport()) {
            return;
        }
        CSPReportManager reportManager = getServices().getReportManager();
        CustomReport report = getReportFrame().getReportPanel().getReport();
        // Matching is by name only, so a report whose name is already saved as custom is updated
        // in place, not duplicated.
        if (reportManager.hasCustomReport(report.getName())) {
            editReport(report);
        } else {
            saveNewReport(report);
        }
    }

    /**
     * Changes the given report object itself. If the panel is neither LanReportPanel nor
     * BaseLanReportPanel, the params stay as they were, but the edit is still sent.
     */
    public void editReport(CustomReport report) {
        report.setIsCannedReportFlag(false);
        LanReportingFrame frame = (LanReportingFrame) getReportFrame();
        AbstractLanReport lanReport = (AbstractLanReport) report;
        if (frame.getReportPanel() instanceof LanReportPanel) {
            LanReportPanel reportPanel = (LanReportPanel) frame.getReportPanel();
            lanReport.setReportParams(reportPanel.getReportParams());
        } else if (frame.getReportPanel() instanceof BaseLanReportPanel) {
            BaseLanReportPanel reportPanel = (BaseLanReportPanel) frame.getReportPanel();
            lanReport.setReportParams(reportPanel.getReportParams());
        }
        // The frame's copy is updated before the asynchronous edit is sent, so the UI reflects the
        // change even while the request is pending.
        frame.updateCustomReport(lanReport);
        ReportRequestImpl request = new ReportRequestImpl(report);
        CSPReportManager reportManager = getServices().getReportManager();
        reportManager.editReportAsync(request, null);
    }

    /**
     * A null or empty name aborts without saving anything.
     */
    public void saveNewReport(CustomReport report) {
        String reportName = showInputDialog();
        if (reportName == null || reportName.isEmpty()) {
            return;
        }
        // Works on a copy, so the shown report, which may be canned, keeps its name and flag; the
        // copy gets the new name and the panel's current params.
        AbstractLanReport reportCopy = ((AbstractLanReport) report).copy();
        reportCopy.setName(reportName);
        reportCopy.setIsCannedReportFlag(false);
        LanReportingFrame frame = (LanReportingFrame) getReportFrame();
        if (frame.getReportPanel() instanceof LanReportPanel) {
            LanReportPanel reportPanel = (LanReportPanel) frame.getReportPanel();
            reportCopy.setReportParams(reportPanel.getReportParams());
        } else if (frame.getReportPanel() instanceof BaseLanReportPanel) {
            BaseLanReportPanel reportPanel = (BaseLanReportPanel) frame.getReportPanel();
            reportCopy.setReportParams(reportPanel.getReportParams());
        }
        frame.addCustomReport(reportCopy);
        // The copy is added and selected before the save request is sent; selecting it runs
        // LanReportingFrame.selectReport, which first caches the current panel's params.
        frame.selectReport(reportCopy);
        ReportRequestImpl request = new ReportRequestImpl(reportCopy);
        CSPReportManager reportManager = getServices().getReportManager();
        reportManager.saveReportAsync(request, null);
    }
}
