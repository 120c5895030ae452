/*
 * Keeps the custom reports in a LAN reporting frame in step with custom-report events. Each event
 * is checked when it arrives and then handled later on the Swing event thread. Only LanReport
 * events are acted on, and only when the frame is a LanReportingFrame. ADD adds the report and
 * then selects it, EDIT and REMOVE pass the report to the matching frame method, and any other
 * action does nothing.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.report.CustomReport;

import javax.swing.SwingUtilities;

public class LanCustomReportListener extends SdfConfigAdapter {

    private final ReportFrame reportFrame;

    public LanCustomReportListener(final ReportFrame reportFrame) {
        ValidationUtils.checkNull(reportFrame);
        this.reportFrame = reportFrame;
    }

    @Override
    public void customReportEvent(final CustomReportEvent event) {
        ValidationUtils.checkNull(event);

        // Frame changes are queued onto the Swing event thread, because the event may come from
        // another thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final CustomReport report = event.getReport();
                if (report instanceof LanReport && LanCustomReportListener.this.reportFrame instanceof LanReportingFrame) {
                    switch(event.getReportAction()) {
                    case ADD:
                        LanCustomReportListener.this.reportFrame.addCustomReport(report);
                        LanCustomReportListener.this.reportFrame.selectReport(report);
                        break;
                    case EDIT:
                        LanCustomReportListener.this.reportFrame.editCustomReport(report);
                        break;
                    case REMOVE:
                        LanCustomReportListener.this.reportFrame.removeCustomReport(report);
                        break;
                    }
                }
            }
        });
    }

}
