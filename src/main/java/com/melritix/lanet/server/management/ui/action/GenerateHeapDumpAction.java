/*
 * Asks the server for a sanitized heap dump and reports where the file was written. The request
 * runs under a progress window, and any failure is logged and shown as an error dialog.
 */
package com.melritix.lanet.server.management.ui.action;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Allows an administrator to initiate a generation of a heap dump on the server.
 */
public class GenerateHeapDumpAction extends ManagementAction {
	private static final Logger LOGGER = LogManager.getLogger();

	public GenerateHeapDumpAction(ManagementServices services) {
		super(services);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		final Window parent = getServices().getParentWindow();

		String location = null;
		try {
			// The Callable's return value, the absolute path of the dump file, becomes the
			// location shown in the success message.
			location = UiUtils.runWithProgressWindow(new Callable<String>() {
				@Override
				public String call() throws Exception {
					// A null argument is passed to the debug service as it stands.
					return getServices().getManagementDebugService().sanitizedHeapDump(null).getAbsolutePath();
				}
			}, parent, "Generating heap dump...");
		} catch (Exception e) {
			LOGGER.error("failed to generate heap dump", e);

			String message = "Failed to generate heap dump.";
			JOptionPane.showMessageDialog(getServices().getParentWindow(), message, "Generate Heap Dump", JOptionPane.ERROR_MESSAGE);
			// Returns so the success message below is not shown after a failure.
			return;
		}

		// The HTML wrapper lets the message use line breaks inside the dialog.
		final String message = String.format("<html><head></head><body>A heap (memory) dump of the LiveNX Server has been generated.<br />For your security, the heap dump has been sanitized (all data values<br />in the heap dump have been zeroed out).  The heap dump may be<br />found at:<br /><br />%s</body></html>", location);
		JOptionPane.showMessageDialog(parent, message, "Generate Heap Dump", JOptionPane.INFORMATION_MESSAGE);
	}
}
