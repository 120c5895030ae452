/*
 * Keeps a QoS reporting frame in step with custom-report events from the configuration layer. Each
 * event is queued onto the Swing event thread, and the frame is changed only there. Events whose
 * report is not a QosReport, or that reach a frame that is not a QosReportingFrame, are dropped.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.qos.reporting.QosReportingFrame;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.report.CustomReport;

import javax.swing.SwingUtilities;

public class QosCustomReportListener extends SdfConfigAdapter {

	private final ReportFrame reportFrame;

	public QosCustomReportListener(final ReportFrame reportFrame) {
		ValidationUtils.checkNull(reportFrame);

		this.reportFrame = reportFrame;
	}

	@Override
	public void customReportEvent(final CustomReportEvent event) {
		ValidationUtils.checkNull(event);

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				final CustomReport report = event.getReport();
				// Both checks are needed because ReportFrame also serves routing reports. A
				// mismatch drops the event silently.
				if (report instanceof QosReport && QosCustomReportListener.this.reportFrame instanceof QosReportingFrame) {
					switch (event.getReportAction()) {
					// An added report is also selected in the frame; edits and removals leave the
					// selection to the frame.
					case ADD:
						QosCustomReportListener.this.reportFrame.addCustomReport(report);
						QosCustomReportListener.this.reportFrame.selectReport(report);
						break;
					case EDIT:
						QosCustomReportListener.this.reportFrame.editCustomReport(report);
						break;
					case REMOVE:
						QosCustomReportListener.this.reportFrame.removeCustomReport(report);
						break;
					// Any other action value is ignored.
					default:
						break;
					}
				}
			}
		});

	}
}
