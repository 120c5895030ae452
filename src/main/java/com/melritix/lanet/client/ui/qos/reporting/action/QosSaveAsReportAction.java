/*
 * Handles Save As by always asking for a new name and storing the selected report as a new custom
 * report through the inherited saveNewReport, even when it was already saved under another name.
 */
package com.melritix.lanet.client.ui.qos.reporting.action;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class QosSaveAsReportAction extends QosSaveReportAction {
    private static final long serialVersionUID = 1L;

    public QosSaveAsReportAction(ClientServices services, ReportFrame reportFrame) {
        super(services, reportFrame);
        this.putValue(Action.NAME, ReportViewConstants.SAVE_AS_ACTION);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // When no report is on display, nothing happens.
        if (this.getReportFrame().isShowingReport()) {
            CustomReport report = this.getReportFrame().getSelectedReport();
            this.saveNewReport(report);
        }
    }
}
