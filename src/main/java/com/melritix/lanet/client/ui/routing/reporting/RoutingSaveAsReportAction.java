/*
 * Performs "save as" by always storing the selected report as a new custom report under a name the
 * user enters, even when a custom report of the same name exists. It reuses the parent's
 * saveNewReport and changes only the action label.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Routing save report as action
 */
public class RoutingSaveAsReportAction extends RoutingSaveReportAction {

	private static final long serialVersionUID = 1L;

	public RoutingSaveAsReportAction(ClientServices services, ReportFrame reportFrame) {
		super(services, reportFrame);
		this.putValue(Action.NAME, ReportViewConstants.SAVE_AS_ACTION);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// When no report is showing, nothing happens.
		if (getReportFrame().isShowingReport()) {
			CustomReport report = getReportFrame().getSelectedReport();
			saveNewReport(report);
		}		
	}

}
