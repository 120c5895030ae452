/*
 * Opens the routing reporting window. invokeReport builds the frame with a routing panel factory
 * and loads two sets of reports: the canned ones for the given dates and parameters, and the
 * custom ones from the routing report service. It then wires up the save, save-as, remove, print
 * and export actions. It registers a config listener for the window's lifetime, selects a report
 * and shows the frame. drillDownToReport opens that window and, when the selected panel is an
 * adjacency panel, applies the given parameters and runs the report straight away.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.RoutingCustomReportListener;
import com.melritix.lanet.client.ui.routing.RoutingReportsCollection;
import com.melritix.lanet.client.ui.routing.reporting.action.RoutingExportReportAction;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Reporting utilities
 */
public class RoutingReportingUtils {

	// FIXME : add to translation file !
	public static final String NUMBER_OF_DATASETS = "Number of datasets: ";

	/**
	 * The private constructor blocks instantiation; the class is used only through its static
	 * methods.
	 */
	private RoutingReportingUtils() {

	}

	/**
	 * Invokes reporting frame
	 * 
	 * @param clientServices
	 * @param deviceSerial
	 * @param startDate
	 * @param endDate
	 * @param routingReportparams
	 * @param reportNameToSelect
	 */
	public static RoutingReportingFrame invokeReport(final ClientServices clientServices,
													 final DeviceSerial deviceSerial,
													 final Date startDate,
													 final Date endDate,
													 RoutingReportParams routingReportparams,
													 final String reportNameToSelect
	) {
		RoutingReportPanelFactory routingReportPanelFactory = new RoutingReportPanelFactory(clientServices);
		RoutingReportingFrame reportFrame = new RoutingReportingFrame(clientServices, routingReportPanelFactory);
		// The canned reports are created for the date range and parameters passed in.
		RoutingReportsCollection routingReportsCollection = new RoutingReportsCollection(startDate, endDate, routingReportparams);
		Collection<CustomReport> cannedReports = new ArrayList<>();
		cannedReports.addAll(routingReportsCollection.getAllCannedRoutingReports());
		
		Collection<CustomReport> customReports = clientServices.getCSPRoutingReportService().getCustomReports();
		// Canned reports are added before custom ones. The frame's addCannedReports inserts only
		// the RoutingReport instances.
		reportFrame.addCannedReports(cannedReports);
		reportFrame.addCustomReports(customReports);

		// The search field is configured after both sets of reports are in the tree.
		reportFrame.configureSearchField();
		reportFrame.setSaveAction(new RoutingSaveReportAction(clientServices, reportFrame));
		reportFrame.setSaveAsAction(new RoutingSaveAsReportAction(clientServices, reportFrame));
		reportFrame.setRemoveAction(new RoutingRemoveReportAction(clientServices, reportFrame));
		reportFrame.setPrintAction(new RoutingReportPrintAction(clientServices, reportFrame));
		reportFrame.setExportAction(new RoutingExportReportAction(clientServices, reportFrame));

		final RoutingCustomReportListener	listener = new RoutingCustomReportListener(reportFrame);
		// The listener is added here and removed in windowClosing below, which ties its
		// registration to this window.
		clientServices.getSdfConfigManager().addSdfConfigListener(listener);
		CustomReport selectReport = null;
		// Without a name, the first canned report is selected, so at least one canned report must
		// exist. With a name, the last canned report matching it exactly wins, and selectReport
		// receives null when none matches.
		if (reportNameToSelect != null) {
			// select report for drill down
			for (CustomReport cannedReport : cannedReports) {
				if (cannedReport instanceof RoutingReport) {
					if (cannedReport.getName().equals(reportNameToSelect)) {
						selectReport = cannedReport;
					}
				}
			}
			reportFrame.selectReport(selectReport);
		} else {
			// default selection
			reportFrame.selectReport((CustomReport) cannedReports.toArray()[0]);
		}

		// windowClosing fires when the user asks to close the window.
		reportFrame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				clientServices.getSdfConfigManager().removeSdfConfigListener(listener);
			}
		});

		// FIXME : add to translation file !
		reportFrame.setTitle("Routing Reports");
		// The window is centred on the application's main frame.
		reportFrame.setLocationRelativeTo(clientServices.getClientActions().getMainFrame());
		reportFrame.setVisible(true);
		return reportFrame;
	}

	/**
	 * Drill down to report
	 */
	public static void drillDownToReport(final ClientServices clientServices,
										  final DeviceSerial deviceSerial,
										  final Date startDate,
										  final Date endDate,
										  final RoutingReportParams routingReportParams,
										  final String reportNameToSelect) {
		// The frame is already visible here, with the named report selected and its panel
		// installed.
		RoutingReportingFrame reportFrame = invokeReport(clientServices, deviceSerial, startDate, endDate, routingReportParams, reportNameToSelect);
		// Only adjacency panels are executed automatically; other selected panels are left idle.
		if (reportFrame.getReportPanel() instanceof RoutingAdjacencyReportPanel) {
			RoutingAdjacencyReportPanel panel = (RoutingAdjacencyReportPanel) reportFrame.getReportPanel();
			// The drill-down parameters are set on the report before the execute click, so the run
			// uses them.
			panel.getReport().setRoutingReportParams(routingReportParams);
			panel.clickExecuteButton();
		}

	}
}
