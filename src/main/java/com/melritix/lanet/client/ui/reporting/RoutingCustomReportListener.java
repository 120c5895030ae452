/*
 * Keeps a routing reporting frame in step with custom-report add, edit and remove events from the
 * configuration layer. Handling is queued onto the Swing event thread with invokeLater, so the
 * frame is only changed there. Events whose report is not a RoutingReport, or that reach a frame
 * that is not a RoutingReportingFrame, are ignored.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.routing.reporting.RoutingReportingFrame;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;

import javax.swing.SwingUtilities;

public class RoutingCustomReportListener extends SdfConfigAdapter {

    private final ReportFrame reportFrame;

    public RoutingCustomReportListener(final ReportFrame reportFrame) {
        ValidationUtils.checkNull(reportFrame);

        this.reportFrame = reportFrame;
    }

    @Override
    public void customReportEvent(final CustomReportEvent event) {
        ValidationUtils.checkNull(event);

        // The event is captured by the Runnable and read only when it runs on the event thread,
        // not when it arrives.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                final CustomReport report = event.getReport();
                // ReportFrame also serves QoS reports, so both the report type and the frame type
                // must match. A mismatch drops the event without any message.
                if (report instanceof RoutingReport && RoutingCustomReportListener.this.reportFrame instanceof RoutingReportingFrame) {
                    switch (event.getReportAction()) {
                    case ADD:
                        RoutingCustomReportListener.this.reportFrame.addCustomReport(report);
                        // Adding also selects the new report in the frame; edit and remove leave
                        // the selection to the frame's own methods.
                        RoutingCustomReportListener.this.reportFrame.selectReport(report);
                        break;
                    case EDIT:
                        RoutingCustomReportListener.this.reportFrame.editCustomReport(report);
                        break;
                    case REMOVE:
                        RoutingCustomReportListener.this.reportFrame.removeCustomReport(report);
                        break;
                    // Any action other than ADD, EDIT or REMOVE changes nothing.
                    default:
                        break;
                    }
                }
            }
        });

    }
}
