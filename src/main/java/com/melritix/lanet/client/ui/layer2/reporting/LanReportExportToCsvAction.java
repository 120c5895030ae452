/*
 * Menu action that exports the LAN report on screen to a CSV file. The constructor sets its label
 * and tooltip. When the action fires, it does nothing unless the frame is showing a report.
 * Otherwise it passes the client preferences, the historical device info service and the frame to
 * LanReportingUtils, which shows the file dialog.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;

import java.awt.event.ActionEvent;

/**
 * Export to CSV file action that will present to the user a dialog box to select a file.
 */
public class LanReportExportToCsvAction extends ReportAction {

    public LanReportExportToCsvAction(final ClientServices services, final ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(NAME, "Export to CSV");
        putValue(SHORT_DESCRIPTION, "Export current report data to CSV file");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        if (getReportFrame().isShowingReport()) {
            // The cast requires the frame given to the constructor to be a LanReportingFrame.
            LanReportingUtils.displayExportToCsvDialogBox(super.getServices().getClientPreferences(), super.getServices().getHistoricalDeviceInfoService(), (LanReportingFrame)getReportFrame());
        }
    }

}
