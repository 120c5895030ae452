/*
 * Renders report tree nodes, labelling ReportDefinition nodes by report name, CustomReport nodes
 * by name and ReportGroup nodes by display name. For a non-canned custom report it reads the
 * report manager's schedule on every render and merges the hourly, daily, weekly and monthly
 * lists. When one of those has the same name (exact, case-sensitive), the node gets the
 * historical-report icon and a tooltip. Every other node is drawn with no icon.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CustomReportTreeRenderer extends DefaultTreeCellRenderer {

	final ClientServices services;

	public CustomReportTreeRenderer(ClientServices services) {
		ValidationUtils.checkNull(services);
		this.services = services;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// The renderer component is reused from cell to cell, so any tooltip left by an earlier
		// scheduled report is cleared first.
		setToolTipText(null);
		if (value instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object userObject = node.getUserObject();

			if (userObject instanceof ReportDefinition) {
				ReportDefinition customReport = (ReportDefinition) userObject;
				setText(customReport.getReportName());
				setIcon(null);
			}

			// This branch returns early, so the final setIcon(null) below cannot remove the
			// scheduled icon.
			if (userObject instanceof CustomReport) {
				CustomReport customReport = (CustomReport) userObject;
				JLabel lbl = (JLabel) component;
				lbl.setText(customReport.getName());
				if (!customReport.isCannedReport()) {
					ImageIcon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/historical_report.png");
					ReportSchedule reportSchedule = services.getReportManager().getReportSchedule();
					List<CustomReport> custReports = new ArrayList<CustomReport>();
					// The four period lists are merged into one list so that a single loop can
					// test them all.
					custReports.addAll(new ArrayList<CustomReport>(reportSchedule.getHourlyReports()));
					custReports.addAll(new ArrayList<CustomReport>(reportSchedule.getDailyReports()));
					custReports.addAll(new ArrayList<CustomReport>(reportSchedule.getWeeklyReports()));
					custReports.addAll(new ArrayList<CustomReport>(reportSchedule.getMonthlyReports()));

					boolean isScheduled = false;
					for (CustomReport scheduledReport : custReports) {
						// Matches by exact name and stops at the first hit.
						if (customReport.getName().equals(scheduledReport.getName())) {
							isScheduled = true;
							break;
						}
					}

					if (isScheduled) {
						lbl.setIcon(icon);
					} else {
						lbl.setIcon(null);
					}

					setToolTipText("Test");

					// The tooltip is set only for scheduled reports; null removes it.
					lbl.setToolTipText(isScheduled ? "This report is scheduled to run" : null);

					return lbl;
				} else {
					lbl.setIcon(null);
					return lbl;
				}
			}

			if (userObject instanceof ReportGroup) {
				ReportGroup group = (ReportGroup) userObject;
				setText(group.getDisplayName());
				setIcon(null);
			}
		}

		// Definition, group and unrecognised nodes all end up with no icon.
		setIcon(null);
		return component;
	}

}
