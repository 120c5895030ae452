/*
 * Saves the report shown in a report frame as a new report through the inherited saveNewReport. A
 * single-test time-series report whose test ID equals the empty string is refused with a warning,
 * since it has no configured tests.
 */
package com.melritix.lanet.client.ui.ipsla.reporting.action;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class IpslaSaveAsReportAction extends IpslaSaveReportAction {

    public IpslaSaveAsReportAction(final ClientServices services, final ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(Action.NAME, ReportViewConstants.SAVE_AS_ACTION);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Has no effect when the frame shows no report.
        if (getReportFrame().isShowingReport()) {
            CustomReport report = getReportFrame().getSelectedReport();
            if ((report instanceof IpslaSingleTestTimeSeriesReport) && "".equals(((IpslaSingleTestTimeSeriesReport) report).getTestId())) {
                String msg = "Cannot save report with no configured tests";
                // The warning has no parent window, since null is passed.
                JOptionPane.showMessageDialog(null, msg, "IP SLA Reports", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Reached for every other report, including a single-test time-series report that has
            // a non-empty test ID.
            saveNewReport(report);
        }

    }

}
