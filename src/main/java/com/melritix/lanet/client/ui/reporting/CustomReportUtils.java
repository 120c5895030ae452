package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;

import java.awt.Component;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog and lookup helpers for custom reports.
 */
public class CustomReportUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The NO_DATA message.
	 */
	public static final String NO_DATA_MSG = "No data has been generated for report.";

	/**
	 * Returns the JOptionPane result, such as YES_OPTION, NO_OPTION, or CLOSED_OPTION if the
	 * dialog is closed. A null parent centres the dialog on screen.
	 */
	public static int showOverwriteFileDialog(String filename) {
		ValidationUtils.checkNull(filename);
		return JOptionPane.showConfirmDialog(null, String.format("%s already exists. Do you want to overwrite it?", filename), "Save Report as PDF File", JOptionPane.YES_NO_OPTION);

	}

	/**
	 * Same as the method above, but the dialog is placed relative to parent.
	 */
	public static int showOverwriteFileDialog(String filename, Component parent) {
		ValidationUtils.checkNull(filename);
		return JOptionPane.showConfirmDialog(parent, String.format("%s already exists. Do you want to overwrite it?", filename), "Save Report as PDF File", JOptionPane.YES_NO_OPTION);

	}

	/**
	 * Displays the error message. Returns <code>true</code> if a report exists with identical name but with different case.
	 * 
	 * @param component
	 *            the component to be used as parent in the {@link JOptionPane#showMessageDialog(java.awt.Component, Object, String, int)} call.
	 * @param services
	 *            The client services.
	 * @param report
	 *            The reference <link>CustomReport</link>.
	 * @return <code>true</code> if reference report name exists with identical name but a different case.
	 */
	public static boolean hasScheduledReportWithSameNameButDifferentCase(Component component, ClientServices services, CustomReport report) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(report);

		// Stops at the first conflict, so at most one message is shown.
		for (CustomReport cr : services.getReportManager().getCustomReports()) {
			// A conflict needs a scheduled report of the same technology whose name matches only
			// when case is ignored. "Daily" against "daily" conflicts, but "Daily" against "Daily"
			// does not.
			if (isScheduled(services, cr) && report.getTechnology() == cr.getTechnology() && !report.getName().equals(cr.getName()) && report.getName().equalsIgnoreCase(cr.getName())) {
				final String msg = "Another report that is already scheduled has the same name as this report.\n\n" + "Scheduled report names cannot be the same, regardless of case.\n\n"
						+ "To schedule this report, please rename it using different characters\n" + "and then click on the Schedule button again.";
				JOptionPane.showMessageDialog(component, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the name matches exactly, case-sensitively, in the hourly, daily, weekly or
	 * monthly list. The lists are checked in that order and the first hit returns.
	 */
	private static boolean isScheduled(ClientServices services, CustomReport report) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(report);

		ReportSchedule rs = services.getReportManager().getReportSchedule();

		for (CustomReport cs : rs.getHourlyReports()) {
			if (cs.getName().equals(report.getName())) {
				return true;
			}
		}

		for (CustomReport cs : rs.getDailyReports()) {
			if (cs.getName().equals(report.getName())) {
				return true;
			}
		}

		for (CustomReport cs : rs.getWeeklyReports()) {
			if (cs.getName().equals(report.getName())) {
				return true;
			}
		}

		for (CustomReport cs : rs.getMonthlyReports()) {
			if (cs.getName().equals(report.getName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets the report branding header.
	 * 
	 * @return Returns report header image or null if it cannot be read.
	 */

	public static Image getHeader() {
		try {
			// A read failure is logged and null is returned, so callers must cope with a missing
			// header.
			return ImageIO.read(ReportPanel.class.getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
		} catch (IOException e) {
			LOGGER.fatal("Failed to retrieve header image", e);
			return null;
		}
	}
}
