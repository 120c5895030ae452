/*
 * Saves the selected routing report. If the routing service already holds a custom report with
 * that name, the report is sent as an edit. Otherwise the user is asked for a name and the report
 * is stored as new. Both paths clear the canned flag, send a RoutingReportRequest asynchronously
 * with a null second argument, and update the frame.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.client.core.routing.CSPRoutingReportService;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.client.ui.reporting.SaveReportAction;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.remote.request.RoutingReportRequest;

import java.awt.event.ActionEvent;

/**
 * Action for saving Routing reports.
 */
public class RoutingSaveReportAction extends SaveReportAction {

	public RoutingSaveReportAction(ClientServices services, ReportFrame reportFrame) {
		super(services, reportFrame);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (getReportFrame().isShowingReport()) {
			CSPRoutingReportService reportService = this.getServices().getCSPRoutingReportService();
			// The selected report must be a RoutingReport, or the cast throws.
			RoutingReport report = (RoutingReport) getReportFrame().getSelectedReport();

			if (reportService.hasCustomReport(report.getName())) {
				editReport(report);
			} else {
				saveNewReport(report);
			}
		}
	}

	/**
	 * Means save AS
	 * @param currentReport
	 */
	public void saveNewReport(CustomReport currentReport) {
		// A null or empty name, for example after cancelling, leaves the report untouched and
		// sends no request.
		String newReportName = showInputDialog();
		if (newReportName != null && !newReportName.isEmpty()) {
			// The passed report object itself is renamed and marked as not canned, so the selected
			// report now carries the new identity.
			currentReport.setName(newReportName);
			currentReport.setIsCannedReportFlag(false);

			ReportPanel panel = getReportFrame().getReportPanel();
			// The panel's current parameters are stored on the report via copy() only when both
			// the panel and the report are routing types.
			if (panel instanceof RoutingBaseReportPanel) {
				RoutingBaseReportPanel reportPanel = (RoutingBaseReportPanel) panel;

				if (currentReport instanceof RoutingReport) {
					((RoutingReport) currentReport).setRoutingReportParams(reportPanel.getReportParams().copy());
				}
			}
			// The frame adds and selects the report before the asynchronous save is sent, so the
			// UI shows it whatever the outcome.
			getReportFrame().addCustomReport(currentReport);
			getReportFrame().selectReport(currentReport);

			RoutingReportRequest request = new RoutingReportRequest(currentReport);
			CSPRoutingReportService reportService = this.getServices().getCSPRoutingReportService();
			reportService.saveReportAsync(request, null);
		}
	}

	/**
	 * Means just save
	 * @param report
	 */
	public void editReport(CustomReport report) {
		// The canned flag is cleared first, so both the request and the frame update see the
		// report as custom.
		report.setIsCannedReportFlag(false);
		RoutingReportRequest request = new RoutingReportRequest(report);

		CSPRoutingReportService reportService = this.getServices().getCSPRoutingReportService();
		reportService.editReportAsync(request, null);

		// The frame entry is updated right after the edit request is queued, without waiting for
		// its result.
		getReportFrame().updateCustomReport(report);
	}

}
