/*
 * Copies a local heap dump file into a sanitized file chosen by the user. One file chooser is used
 * twice, first for the source and then for the target, with checks after each pick. The copy runs
 * under a progress window. Errors found before the copy show simple dialogs. Errors during the
 * copy show a dialog with the stack trace.
 */
package com.melritix.lanet.server.management.ui.action;

import com.melritix.commons.debug.tools.JavaHeapSanitizer;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.commons.core.advisory.Severity;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SanitizeHeapDumpAction implements ActionListener {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used as the owner of the chooser and of every dialog.
	 */
	private final Component parent;

	public SanitizeHeapDumpAction(Component parent) {
		this.parent = parent;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Select source file.
		final File appDataDir = FileManagement.getAppDataDir();
		// The chooser opens in the application data directory.
		final JFileChooser chooser = new JFileChooser(appDataDir);
		if (chooser.showDialog(parent, "Read Heap") != JFileChooser.APPROVE_OPTION) {
			return;
		}

		final File sourceFile = chooser.getSelectedFile();
		// A name typed into the chooser may not exist, so the file is checked before use.
		if (!sourceFile.exists()) {
			showErrorMessage("The selected source file does not exist: " + sourceFile);
			return;
		}

		if (!sourceFile.canRead()) {
			showErrorMessage("The selected source file is not readable: " + sourceFile);
			return;
		}

		// Select target file.
		chooser.setSelectedFile(suggestSanitizedFile(sourceFile));
		if (chooser.showDialog(parent, "Write Heap") != JFileChooser.APPROVE_OPTION) {
			return;
		}

		final File destFile = chooser.getSelectedFile();
		// Absolute paths are compared so that a relative and an absolute path to the same file are
		// still caught.
		if (destFile.getAbsoluteFile().equals(sourceFile.getAbsoluteFile())) {
			showErrorMessage("The selected target file is the same as the selected source file.");
			return;
		}

		if (destFile.exists()) {
			if (!promptOk("The selected target file already exists.  Overwrite?")) {
				return;
			}

			// Checked again after the prompt, since the file may have been removed while the
			// prompt was open.
			if (destFile.exists() && !destFile.canWrite()) {
				showErrorMessage("The selected target file is not writable: " + destFile);
				return;
			}
		}

		// Sanitize.
		UiUtils.runWithProgressWindow(new Runnable() {
			@Override
			public void run() {
				// Any exception during the copy is caught here, inside the task.
				try {
					JavaHeapSanitizer.sanitize(sourceFile, destFile);
				} catch (final Exception e) {
					LOGGER.error("failed to sanitize heap dump", e);
					// The partial target file is removed, so a failed run does not leave a
					// half-written dump behind.
					destFile.delete();
					// The dialog is posted to the event dispatch thread, since Swing components
					// are meant to be used from that thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							showErrorMessage("An error occurred.  Check file permissions and \nensure that the selected file is a heap dump.", e);
						}
					});
				}
			}
		}, UiUtils.getParentWindow(parent), "Writing sanitized heap dump...");
	}

	private void showErrorMessage(String message) {
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		JOptionPane.showMessageDialog(parent, message, "Sanitize Heap Dump", JOptionPane.ERROR_MESSAGE);
	}

	private void showErrorMessage(String message, Throwable t) {
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		if (t == null) {
			throw new IllegalArgumentException("t is null");
		}

		// The stack trace is written into a string buffer and passed as the expandable detail text
		// of an error-severity dialog.
		Window parentWindow = UiUtils.getParentWindow(parent);

		StringWriter detailBuffer = new StringWriter();
		PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
		t.printStackTrace(detailPrintWriter);
		detailPrintWriter.close();
		String detail = detailBuffer.toString();

		Icon icon = Severity.getIcon(Severity.ERROR);

		ExpandableDetailsDialog.showDetailsDlg(parentWindow, "Sanitize Heap Dump", message, detail, icon);
	}

	private boolean promptOk(String message) {
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		int result = JOptionPane.showConfirmDialog(parent, message, "Sanitize Heap Dump",
				JOptionPane.OK_CANCEL_OPTION);
		// Cancel and closing the prompt both count as a refusal.
		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * Inserts "-sanitized" before the last dot of the name. For example, "dump.hprof" becomes
	 * "dump-sanitized.hprof" and "a.b.hprof" becomes "a.b-sanitized.hprof". A name with no dot,
	 * such as "dump", becomes "dump-sanitized.hprof".
	 */
	private static File suggestSanitizedFile(File file) {
		if (file == null) {
			throw new IllegalArgumentException("file is null");
		}

		String filename = file.getName();
		final int indexOfSuffix = filename.lastIndexOf('.');
		if (indexOfSuffix >= 0) {
			filename = filename.substring(0, indexOfSuffix) + "-sanitized" + filename.substring(indexOfSuffix);
		} else {
			filename = filename + "-sanitized.hprof";
		}

		// Placed in the same folder as the source file.
		return new File(file.getParentFile(), filename);
	}

}
