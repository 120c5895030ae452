/*
 * Holds static helpers for flow reports: a modal prompt for naming a saved report, the name rules
 * it applies, and two entry points that open the report window. Both openers first check the
 * license for historical flow support and do nothing without it. Each then builds a
 * NetFlowReportFrame, expands its tree, places it relative to the main frame and shows it. The
 * drill-down path also runs the report right away.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.util.JTextFieldLimit;
import com.melritix.lanet.client.ui.reporting.ReportInputPanel;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.report.ReportUtils2;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;

public final class ClientNetFlowReportUtils {
	public static final String NUMBER_OF_DATASETS = "Number of datasets: ";

	private ClientNetFlowReportUtils() {
	}

	/**
	 * Shows a modal dialog and blocks until it closes, then returns the trimmed field text. Cancel,
	 * Escape and the close button clear the field first. OK stays disabled until the text is a
	 * valid name not already used by a custom report.
	 */
	public static String showReportNameInputDialog(Frame owner, ClientServices services) {
		final JDialog dialog = new JDialog(owner, "Save Report As");
		dialog.setSize(new Dimension(250, 120));
		dialog.setModal(true);
		final ReportInputPanel inputPanel = new ReportInputPanel();
		dialog.add(inputPanel);
		Action okAction = new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		inputPanel.setOKAction(okAction);
		// Starts disabled because the field is empty, and only the key listener below can turn it
		// on.
		okAction.setEnabled(false);

		Action cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				inputPanel.getTextField().setText("");
				dialog.dispose();
			}
		};
		inputPanel.setCancelAction(cancelAction);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window goes through Cancel, so the field is cleared and the caller
				// gets an empty name, as with the Cancel button.
				cancelAction.actionPerformed(null);
			}
		});
		// Limits typing to the 25 characters returned by getReportNameLimit.
		inputPanel.getTextField().setDocument(new JTextFieldLimit(getReportNameLimit()));
		inputPanel.getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter confirms only when the text already passed the checks made on an
					// earlier key release.
					if (okAction.isEnabled()) {
						okAction.actionPerformed(null);
					}
				} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelAction.actionPerformed(null);
				} else {
					String text = inputPanel.getTextField().getText();
					// Every other key rechecks the text; the duplicate lookup gets the raw text,
					// while isValidReportName trims it first.
					boolean hasReportWithName = services.getReportManager().hasCustomReport(text);
					if (!hasReportWithName && isValidReportName(text)) {
						okAction.setEnabled(true);
					} else {
						okAction.setEnabled(false);
					}
				}
			}
		});
		UiUtils.centerWindow(dialog);
		// Blocks here, because the dialog is modal, until OK, Cancel, Escape or closing disposes
		// it.
		dialog.setVisible(true);
		return inputPanel.getValue().trim();
	}

	public static int getReportNameLimit() {
		return 25;
	}

	public static boolean isValidReportName(String text) {
		if (text == null) {
			return false;
		}
		text = text.trim();
		// Example: "  q1 " trims to "q1" and passes; "   " trims to empty and fails, as does any
		// name over 30 characters or with characters ReportUtils2 rejects.
		return !(text.isEmpty() || ReportUtils2.hasIllegalChars(text) || text.length() > 30 || isAllSpaces(text));
	}

	/**
	 * Returns true for an empty string, and checks only the plain space character, not other
	 * whitespace.
	 */
	private static boolean isAllSpaces(String text) {
		boolean isAllSpaces = true;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != ' ') {
				isAllSpaces = false;
				break;
			}
		}
		return isAllSpaces;
	}

	public static void invokeReport(ClientServices services, NetFlowReportParameters defaultParams, ReportDefinition reportDefinition) {
		ValidationUtils.checkNull(services);
		// Without license features or historical flow support the call returns quietly and no
		// window opens.
		if (services.getClientLicensePropertiesService().getLicenseFeatures() == null || !services.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported()) {
			return;
		}
		NetFlowReportFrame frame;
		// With no definition, the frame opens on the application report taken from a new
		// ReportConfigurationManager.
		if (reportDefinition == null) {
			frame = new NetFlowReportFrame(services, defaultParams);
			ReportConfigurationManager manager = new ReportConfigurationManager();
			frame.expandReportsNodeWithTreeListener(manager.getReportDefinition(ReportTypeDto.APPLICATION));
		} else {
			frame = new NetFlowReportFrame(services, reportDefinition, defaultParams);
			frame.expandReportsNodeWithTreeListener(reportDefinition);
		}
		JFrame mainFrame = services.getClientActions().getMainFrame();
		frame.setLocationRelativeTo(mainFrame);
		frame.expandCustomReportsNode();
		frame.setTitle("Flow Reports");
		frame.setVisible(true);
	}

	public static void invokeReport(ClientServices services, NetFlowReportParameters defaultParams) {
		invokeReport(services, defaultParams, null);
	}

	public static void drillDownToFlexReport(ClientServices services, ReportDefinition reportDefinition, NetFlowReportParameters defaultParams) {
		if (services.getClientLicensePropertiesService().getLicenseFeatures() == null || !services.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported()) {
			return;
		}

		NetFlowReportFrame frame = new NetFlowReportFrame(services, reportDefinition, defaultParams);
		// Unlike invokeReport, the node is expanded without the tree listener.
		frame.expandReportsNodeWithoutTreeListener(reportDefinition);
		frame.expandCustomReportsNode();
		JFrame mainFrame = services.getClientActions().getMainFrame();
		frame.setLocationRelativeTo(mainFrame);
		frame.setTitle("Flow Reports");
		frame.setVisible(true);
		// Runs after the frame is shown, pressing Execute so the drilled-down report loads with no
		// user action.
		frame.getReportPanel().getReportHeader().clickExecuteButton();
	}

}
