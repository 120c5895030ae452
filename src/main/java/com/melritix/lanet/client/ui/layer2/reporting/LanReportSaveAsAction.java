/*
 * Saves the shown report as a new named copy every time, even when a custom report with that name
 * exists, which the inherited actionPerformed would edit instead. The prompting, copying and
 * sending all happen in the inherited saveNewReport.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.event.ActionEvent;

public class LanReportSaveAsAction extends LanReportSaveAction {
    public LanReportSaveAsAction(ClientServices services, ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(NAME, "Save As");
        putValue(SHORT_DESCRIPTION, "Save custom LAN report");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!getReportFrame().isShowingReport()) {
            return;
        }
        CustomReport report = getReportFrame().getReportPanel().getReport();
        saveNewReport(report);
    }
}
