/*
 * Extends the generic reporting frame so that only routing reports from a canned collection are
 * placed under the reports node of the tree, in the order they are iterated.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportPanelFactory;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;

import java.util.Collection;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * Reporting frame for Routing reports. Responsible to display reports and
 * report categories in a tree.
 */
public class RoutingReportingFrame extends ReportingFrame {

	private static final long serialVersionUID = 1L;

	public RoutingReportingFrame(ClientServices services, ReportPanelFactory reportPanelFactory) {
		super(services, reportPanelFactory);
	}
	
	/*
	 * Adds the Routing reports of the given collection to the tree.
	 */
	@Override
	public void addCannedReports(Collection<CustomReport> cannedReports) {
		// The counter advances only for routing reports, so they are inserted next to each other.
		// For example, [routing, other, routing] gives indices 0 and 1. insertNodeInto fires model
		// events, so the tree refreshes without a reload.
		DefaultTreeModel model = (DefaultTreeModel) getReportsTree().getModel();
		int counter = 0;

		for (CustomReport report : cannedReports) {
			if (report instanceof RoutingReport) {
				MutableTreeNode node = null;
				RoutingReport routingReport = (RoutingReport) report;
				node = new DefaultMutableTreeNode(routingReport);
				model.insertNodeInto(node, getReportsNode(), counter++);
			}
		}
	}
	
}
