/*
 * Static helpers for QoS audit report files: copying the CSS and image resources the pages use
 * into css and images subfolders, deleting a generated report folder, formatting time stamps for
 * file names, suggesting export paths and running a file chooser that confirms overwrites. The two
 * export methods chain getSuggestedReportFileName and getUserSelectedFile, then store the chosen
 * file's folder under a preference key for the export type, which the next suggestion reads back.
 * Nothing holds state apart from the shared date format.
 */
package com.melritix.lanet.client.ui.qos.audit;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.qos.audit.QosAuditReportExportType;
import com.melritix.lanet.commons.core.qos.audit.QosAuditReportType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.reporting.ui.CsvFileFilter;
import com.melritix.lanet.reporting.ui.HtmlFileFilter;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

public class QosAuditReportUtils {

	/**
	 * Pattern yyyyMMdd_HHmm gives the date, an underscore and the 24-hour time, so 14:05 ends in
	 * _1405. SimpleDateFormat keeps mutable state, so this shared instance suits one thread at a
	 * time.
	 */
	public static final SimpleDateFormat TIME_STAMP_STRING_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmm"); //$NON-NLS-1$

	/**
	 * Copies the one stylesheet into directory/css; the resource path is joined with the jar
	 * separator from ReportUtils.
	 */
	private static void copyInternalReportCssFiles(File directory) throws IOException {
		File destFolder = new File(directory, "css"); //$NON-NLS-1$
		String resource = "resources" + ReportUtils.getJarFileSeparator() + "css";
		ReportUtils.copyResource(destFolder, resource, "qos_audit_la21.css");
	}

	/**
	 * Copies the five images the pages use into directory/images.
	 */
	private static void copyInternalReportImageFiles(File directory) throws IOException {
		File destFolder = new File(directory, "images"); //$NON-NLS-1$
		String resource = "resources" + ReportUtils.getJarFileSeparator() + "images";
		ReportUtils.copyResource(destFolder, resource, "apn_background.png");
		ReportUtils.copyResource(destFolder, resource, "apn_header.png");
		ReportUtils.copyResource(destFolder, resource, "apn_menubackground.png");
		ReportUtils.copyResource(destFolder, resource, "la_logo.gif");
		ReportUtils.copyResource(destFolder, resource, "spacer.gif");
	}

	/**
	 * Stylesheet first, then images, into the given report folder.
	 */
	public static void copyInternalReportResourceFiles(File directory) throws IOException {
		copyInternalReportCssFiles(directory);
		copyInternalReportImageFiles(directory);
	}

	/**
	 * Copies the same stylesheet as the internal report.
	 */
	private static void copyExternalReportCssFiles(File directory) throws IOException {
		File destFolder = new File(directory, "css"); //$NON-NLS-1$
		String resource = "resources" + ReportUtils.getJarFileSeparator() + "css";
		ReportUtils.copyResource(destFolder, resource, "qos_audit_la21.css");
	}

	/**
	 * Copies the same five images as the internal report.
	 */
	private static void copyExternalReportImageFiles(File directory) throws IOException {
		File destFolder = new File(directory, "images"); //$NON-NLS-1$
		String resource = "resources" + ReportUtils.getJarFileSeparator() + "images";
		ReportUtils.copyResource(destFolder, resource, "apn_background.png");
		ReportUtils.copyResource(destFolder, resource, "apn_header.png");
		ReportUtils.copyResource(destFolder, resource, "apn_menubackground.png");
		ReportUtils.copyResource(destFolder, resource, "la_logo.gif");
		ReportUtils.copyResource(destFolder, resource, "spacer.gif");
	}

	public static void copyExternalReportResourceFiles(File directory) throws IOException {
		copyExternalReportCssFiles(directory);
		copyExternalReportImageFiles(directory);
	}

	/**
	 * Deletes a whole report by emptying and removing the folder of whichever file the map yields
	 * first, so all files must share one folder; a null or empty map, or a null first file, does
	 * nothing.
	 */
	public static void cleanupExistingReportFiles(Map<QosAuditReportType, File> reports) {
		if (reports != null && reports.keySet().iterator().hasNext()) {
			File existingFile = reports.values().iterator().next();
			if (existingFile != null) {
				ReportUtils.cleanUpDirectory(existingFile.getParentFile());
				existingFile.getParentFile().delete();
			}
		}
	}

	/**
	 * Formats epoch milliseconds in the JVM's default time zone with TIME_STAMP_STRING_FORMAT.
	 */
	public static String getFileNameTimestampString(long dateLong) {
		Date date = new Date(dateLong);
		return TIME_STAMP_STRING_FORMAT.format(date);
	}

	/**
	 * Builds folder + separator + stamp + "_" + page name + "." + the export type's extension; for
	 * PERFORMANCE at 14:05 that is folder/yyyyMMdd_1405_qos_performance.extension. The folder is
	 * the last one remembered for the export type, and a null preference is concatenated as the
	 * text null.
	 */
	public static String getSuggestedReportFileName(ClientPreferences preferences, QosAuditReportType reportType, QosAuditReportExportType exportType, long reportTimestamp) {

		File lastSelectedLocation = null;

		switch (exportType) {
			case HTML:
				lastSelectedLocation = preferences.getDirectoryPreference(DefaultDirectory.DIR_QOS_AUDIT_HTML_EXPORT.name());
				break;
			case CSV:
				lastSelectedLocation = preferences.getDirectoryPreference(DefaultDirectory.DIR_QOS_AUDIT_CSV_EXPORT.name());
				break;
			default:
				// Only HTML and CSV have a remembered folder; other export types are rejected
				// before any name is built.
				throw new IllegalArgumentException(exportType + " is not currently supported"); //$NON-NLS-1$
		}

		String timestamp = getFileNameTimestampString(reportTimestamp);

		String suggestedFileName = lastSelectedLocation + File.separator + timestamp + "_"; //$NON-NLS-1$

		switch (reportType) {
			case MAIN:
				return suggestedFileName + "qos_audit." + exportType.getDefaultFileExtension(); //$NON-NLS-1$
			case PERFORMANCE:
				return suggestedFileName + "qos_performance." + exportType.getDefaultFileExtension(); //$NON-NLS-1$
			case ISSUES:
				return suggestedFileName + "qos_issues." + exportType.getDefaultFileExtension(); //$NON-NLS-1$
			case POLICIES:
				return suggestedFileName + "qos_policies." + exportType.getDefaultFileExtension(); //$NON-NLS-1$
			default:
				throw new IllegalArgumentException(reportType + " is not currently supported"); //$NON-NLS-1$
		}
	}

	/**
	 * Lets the user pick a file and confirms overwriting an existing one; if the overwrite is rejected the
	 * chooser is shown again. Returns the chosen file, or NULL if the chooser is cancelled.
	 */
	public static File getUserSelectedFile(Component parent, String title, FileFilter fileFilter, String defaultFileName, String approveButtonLabel) {

		// Only title is validated here.
		ValidationUtils.checkEmptyString(title);

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(title);
		fileChooser.setFileFilter(fileFilter);
		fileChooser.setSelectedFile(new File(defaultFileName));

		File selectedFile = null;
		int result;
		int confirmResult;
		boolean exitLoop = false;
		// Each pass shows the chooser once; the loop ends on a new file, an accepted overwrite or
		// any result other than approve.
		while (!exitLoop) {
			result = fileChooser.showDialog(parent, approveButtonLabel);
			if (result == JFileChooser.APPROVE_OPTION) {
				selectedFile = fileChooser.getSelectedFile();
				if (selectedFile.exists()) {
					// A wrapping, read-only text area 450 pixels wide keeps long paths readable,
					// and it takes the parent's colours, or a plain JPanel's when there is no
					// parent, so it looks like dialog text.
					JTextArea messageBox = new JTextArea();
					messageBox.setLineWrap(true);
					messageBox.setWrapStyleWord(true);

					if (parent != null) {
						messageBox.setBackground(parent.getBackground());
						messageBox.setForeground(parent.getForeground());
					} else {
						JPanel panel = new JPanel();
						messageBox.setBackground(panel.getBackground());
						messageBox.setForeground(panel.getForeground());
						panel = null;
					}

					messageBox.setEditable(false);
					messageBox.setFocusable(false);
					messageBox.setText("\"" + selectedFile.toString() + "\" already exists. Do you want to replace it?"); //$NON-NLS-1$ //$NON-NLS-2$
					messageBox.setSize(450, 10);
					// The confirmation is owned by the chooser so it appears over it.
					confirmResult = JOptionPane.showConfirmDialog(fileChooser, messageBox, "Overwrite File?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
					if (confirmResult == JOptionPane.YES_OPTION) {
						selectedFile = fileChooser.getSelectedFile();
						exitLoop = true;
					} else {
						// Rejecting the overwrite clears the choice, and the chooser is shown
						// again with its state kept.
						selectedFile = null;
					}
				} else {
					selectedFile = fileChooser.getSelectedFile();
					exitLoop = true;
				}
			} else {
				// Cancel, close or error end the loop; selectedFile is null here, because every
				// path that sets a file also exits.
				exitLoop = true;
			}
		}

		return selectedFile;
	}

	/**
	 * Asks the user for the HTML export file and remembers its folder. Returns NULL if no file was chosen.
	 */
	public static File getReportExportFile(ClientPreferences preferences, Component parent, QosAuditReportType reportType, long reportTimestamp) {
		File result = getUserSelectedFile(
				parent,
				"Export QoS Audit Report",
				new HtmlFileFilter(),
				getSuggestedReportFileName(preferences, reportType, QosAuditReportExportType.HTML, reportTimestamp),
				"Export"); //$NON-NLS-1$
		// The folder is remembered only when a file was chosen, so a cancel keeps the previous
		// one.
		if (result != null) {
			preferences.putDirectoryPreference(DefaultDirectory.DIR_QOS_AUDIT_HTML_EXPORT.name(), result.getParentFile());
		}

		return result;
	}

	/**
	 * Asks the user for the CSV export file and remembers its folder. Returns NULL if no file was chosen.
	 */
	public static File getReportExportCsvFile(ClientPreferences preferences, Component parent, QosAuditReportType reportType, long reportTimestamp) {
		File result = getUserSelectedFile(
				parent,
				"Export QoS Audit Report",
				new CsvFileFilter(),
				getSuggestedReportFileName(preferences, reportType, QosAuditReportExportType.CSV, reportTimestamp),
				"Export"); //$NON-NLS-1$
		// Stored under the CSV key, kept apart from the HTML export folder.
		if (result != null) {
			preferences.putDirectoryPreference(DefaultDirectory.DIR_QOS_AUDIT_CSV_EXPORT.name(), result.getParentFile());
		}

		return result;
	}

	/**
	 * Joins items in iteration order with ", " between them, so [a, b, c] gives "a, b, c"; null or
	 * empty input gives an empty string, and a null item appears as the text null.
	 */
	public static String getCommaDelimitedString(Collection<String> collection) {
		if (collection != null) {
			StringBuilder result = new StringBuilder();
			Iterator<String> iterator = collection.iterator();
			while (iterator.hasNext()) {
				result.append(iterator.next());
				if (iterator.hasNext()) {
					result.append(", "); //$NON-NLS-1$
				}
			}
			return result.toString();
		}
		return ""; //$NON-NLS-1$
	}
}
