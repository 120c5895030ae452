/*
 * Lets the user pick a directory to mount, and enables the Mount button only after a background
 * check finds the chosen path mountable. A selection change or a typed key disables the button. If
 * no check is running, it records the path in selectedFile and starts a CheckMountStatusTask on a
 * shared executor. The task asks the flow store mount whether that path is mountable, then on the
 * Swing event thread compares the answer with the text field's current path: it applies the answer
 * and clears selectedFile, or it starts a fresh check. A non-null selectedFile marks a check in
 * flight, so at most one task runs at a time.
 */
package com.melritix.lanet.server.management.ui.mounts;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreMount;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.ExecutorService;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MountFileChooser extends JFileChooser {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String OK_BUTTON_TEXT = "Mount";
	private static final String DIALOG_TITLE = "Mount Directory";
	private final ManagementServices services;
	private final ExecutorService executor = ThreadManagement.getSharedExecutorService();
	private final JButton openButton;
	private final JTextField textField;
	/**
	 * Null when no check is running; otherwise the path the running check is testing.
	 */
	private File selectedFile;

	public MountFileChooser(ManagementServices services, File savedParentDirectory) {
		super(savedParentDirectory);

		ValidationUtils.checkNull(services);
		this.services = services;

		// Must come before the button lookup, which finds the button by this text.
		setApproveButtonText(OK_BUTTON_TEXT);
		openButton = getOpenButton(this);
		if (openButton == null) {
			throw new IllegalArgumentException("openButton is null");
		}

		textField = getTextField(this);
		if (textField == null) {
			throw new IllegalArgumentException("textField is null");
		}

		setDialogTitle(DIALOG_TITLE);
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		addPropertyChangeListener(new PropertyChangeListenerImpl());
		textField.addKeyListener(new KeyListenerImpl());

		selectedFile = new File(textField.getText());
		// Starts the first check; the button stays disabled until its result arrives.
		executor.execute(new CheckMountStatusTask());

		setAcceptAllFileFilterUsed(false);
		setFileFilter(new DirectoryFileFilter());
	}

	/**
	 * Keeps regular files out of the list, since only directories can be mounted.
	 */
	private static class DirectoryFileFilter extends FileFilter {
		@Override
		public boolean accept(File f) {
			return f.isDirectory();
		}

		@Override
		public String getDescription() {
			return "Directories only";
		}
	}

	private class PropertyChangeListenerImpl implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (!SELECTED_FILE_CHANGED_PROPERTY.equals(event.getPropertyName())) {
				return;
			}

			if (!(event.getNewValue() instanceof File)) {
				return;
			}

			// Any change invalidates the last result until a check for the new path finishes.
			openButton.setEnabled(false);
			// If a check is already running, its callback sees the changed text and rechecks, so
			// no second task is started here.
			if (selectedFile == null) {
				selectedFile = (File) event.getNewValue();
				executor.execute(new CheckMountStatusTask());
			}
		}
	}

	private static JButton getOpenButton(Container c) {
		ValidationUtils.checkNull(c);

		for (Component comp : c.getComponents()) {
			if (comp instanceof JButton) {
				JButton mountButton = (JButton) comp;
				if (OK_BUTTON_TEXT.equals(mountButton.getText())) {
					return mountButton;
				}

			} else if (comp instanceof Container) {
				// Depth-first search, so the first button with the Mount text in component order
				// wins.
				JButton button = getOpenButton((Container) comp);
				if (button != null) {
					return button;
				}
			}
		}

		return null;
	}

	private static JTextField getTextField(Container c) {
		ValidationUtils.checkNull(c);

		for (Component comp : c.getComponents()) {
			// The first text field found depth-first is taken as the file-name field.
			if (comp instanceof JTextField) {
				return (JTextField) comp;

			} else if (comp instanceof Container) {
				JTextField textField = getTextField((Container) comp);
				if (textField != null) {
					return textField;
				}
			}
		}

		return null;
	}

	private class KeyListenerImpl extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent event) {
			openButton.setEnabled(false);
			if (selectedFile == null) {
				selectedFile = new File(textField.getText());
				executor.execute(new CheckMountStatusTask());
			}
		}
	}

	private class CheckMountStatusTask implements Runnable {
		private boolean isMountable;

		@Override
		public void run() {
			services.getFlowStoreManager();
			services.getAlertStore();
			services.getSnmpStoreManager();
			FlowStoreMount mount = services.getFlowStoreMount();
			// Any exception from the check is logged and counts as not mountable.
			try {
				isMountable = mount.isMountable(selectedFile);
			} catch (Exception e) {
				LOGGER.error("Unable to mount " + selectedFile + ".", e);
				isMountable = false;
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Re-check if the text changed while the check was running
					File file = new File(textField.getText());
					// A relative name such as "data" is resolved against the current directory
					// before the comparison.
					if (!file.isAbsolute()) {
						file = new File(getCurrentDirectory(), textField.getText());
					}
					// If the user changed "/a" to "/b" during the check, "/b" differs from "/a",
					// so "/b" is checked next and the button stays disabled.
					if (file.equals(selectedFile)) {
						openButton.setEnabled(isMountable);
						selectedFile = null;
					} else {
						selectedFile = file;
						executor.execute(new CheckMountStatusTask());
					}
				}
			});
		}
	}
}
