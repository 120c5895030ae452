/*
 * Shows a non-modal dialog wrapping a MibViewerTab for one device and, optionally, one VLAN,
 * opened through showVlanDialog. Construction checks its arguments, turns the VLAN name into a
 * number and builds the tab; if the node is unavailable the tab stays null, an error box is
 * queued, and showVlanDialog disposes the dialog instead of showing it. The buttons act on the
 * shared tab. Closing by button or window frame goes through one routine that saves window
 * preferences, closes the tab and disposes the dialog.
 */
package com.melritix.lanet.cbqosviewer.viewer;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class MibViewerDialog extends StandardDialog {

	private static final Logger LOGGER = LogManager.getLogger();

	private DeviceInfo deviceInfo;

	/**
	 * Zero when no VLAN name is given, otherwise the digits that end the name.
	 */
	private int vlanNumber;

	/**
	 * Null only when the node was unavailable during construction; showVlanDialog never shows a
	 * dialog in that state.
	 */
	private final MibViewerTab tab;

	private final ClientPreferences preferences;

	private static final Dimension MIN_SIZE = new Dimension(880, 600);

	/**
	 * Used for Frame parents; it repeats every step of the Dialog-parent constructor below, so a
	 * change to one needs the same change in the other.
	 */
	private MibViewerDialog(Frame parent, String title, ClientServices services,
			DeviceInfo deviceInfo, String vlanName) {
		super(parent, title, false);
		if (services == null) {
			throw new IllegalArgumentException("services is null.");
		}
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo is null.");
		}
	
		preferences = services.getClientPreferences();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				processWindowClosing();
			}
		});
		if (vlanName == null) {
			vlanNumber = 0;
		} else {
			// Requires at least one non-space character followed by trailing digits, with no
			// spaces anywhere; the lazy prefix leaves every trailing digit to the group, so
			// "Vlan10" gives 10, while "10" gives 0 because its first digit is taken as the
			// prefix. A digit run too long for an int makes parseInt throw, and showVlanDialog
			// catches that.
			Matcher vlanMatcher = Pattern.compile("^\\S+?(\\d+)$").matcher(vlanName);
			if (!vlanMatcher.matches()) {
				throw new IllegalArgumentException("vlanName is invalid: " + vlanName);
			}
			vlanNumber = Integer.parseInt(vlanMatcher.group(1));
		}
		this.deviceInfo = deviceInfo;

		MibViewerTab tab = null;
		// The message box is queued rather than shown at once, so it appears after the constructor
		// returns and showVlanDialog has disposed the dialog.
		try {
			tab = new MibViewerTab(services, deviceInfo, vlanNumber);
		} catch (NodeUnavailableException e1) {
			final String errorMessage = e1.getMessage();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(MibViewerDialog.this, errorMessage,
							"Error accessing interface stats", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
		this.tab = tab;
	}

	/**
	 * Same steps as the Frame-parent constructor, for Dialog parents.
	 */
	private MibViewerDialog(Dialog parent, String title, ClientServices services,
			DeviceInfo deviceInfo, String vlanName) {
		super(parent, title, false);
		if (services == null) {
			throw new IllegalArgumentException("services is null.");
		}
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo is null.");
		}
	
		preferences = services.getClientPreferences();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				processWindowClosing();
			}
		});
		if (vlanName == null) {
			vlanNumber = 0;
		} else {
			Matcher vlanMatcher = Pattern.compile("^\\S+?(\\d+)$").matcher(vlanName);
			if (!vlanMatcher.matches()) {
				throw new IllegalArgumentException("vlanName is invalid: " + vlanName);
			}
			vlanNumber = Integer.parseInt(vlanMatcher.group(1));
		}
		this.deviceInfo = deviceInfo;

		MibViewerTab tab = null;

		try {
			tab = new MibViewerTab(services, deviceInfo, vlanNumber);
		} catch (NodeUnavailableException e1) {
			final String errorMessage = e1.getMessage();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(MibViewerDialog.this, errorMessage,
							"Error accessing interface stats", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
		this.tab = tab;
	}

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	/**
	 * The button actions call tab directly and rely on it being non-null. The "ALTERNATIVE" and
	 * "HELP" strings are ButtonPanel placement constraints.
	 */
	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		panel.add(new JButton(new ActionBean().setName("Refresh Hierarchy").setActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				tab.refreshAll();
			}
		})));
		panel.add(new JButton(new ActionBean().setName("Reset Errors").setActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				tab.resetHistory();
			}
		})), "ALTERNATIVE");
		// Shares the same save-and-dispose path as closing the window frame.
		panel.add(new JButton(new ActionBean().setName("Close").setActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				processWindowClosing();
			}
		})), "ALTERNATIVE");
		panel.add(new JButton(new ActionBean().setName("Help").setActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				SdfHelpUtil.getInstance().showHelp("Help");
			}
		})), "HELP");

		return panel;
	}

	@Override
	public JComponent createContentPanel() {
		return tab;
	}

	/**
	 * Picks the constructor by parent type; any parent that is not a Dialog is cast to Frame.
	 */
	public static void showVlanDialog(final Window parent, String title,
			ClientServices services, DeviceInfo deviceInfo, String vlanName) {
		MibViewerDialog dialog = null;
		try {
			if (parent instanceof Dialog) {
				dialog = new MibViewerDialog((Dialog) parent, title, services, deviceInfo, vlanName);
			} else {
				dialog = new MibViewerDialog((Frame) parent, title, services, deviceInfo, vlanName);
			}
			dialog.pack();
			// A null tab means the constructor has already queued its error, so the dialog is
			// dropped without being shown.
			if (dialog.tab == null) {
				// The constructor has already reported the error.
				dialog.dispose();
				return;
			}
			dialog.tab.refreshAll();
	
			ClientPreferences preferences = services.getClientPreferences();
			// Stored window preferences are applied before the minimum size and before the dialog
			// becomes visible.
			ClientPreferencesUtils.loadWindowPreferences(preferences, dialog);
	
			dialog.setResizable(true);

			Insets insets = dialog.getInsets();
			// The minimum size covers the content area, so the frame insets are added; insets of
			// 30 top and 8 on each other side give 896 by 638.
			dialog.setMinimumSize(new Dimension(insets.left + insets.right + MIN_SIZE.width,
					insets.top + insets.bottom + MIN_SIZE.height));

			dialog.setVisible(true);
		} catch (Exception ex) {
			if (dialog != null) {
				dialog.dispose();
			}
			LOGGER.warn("Unable to open VLAN dialog", ex);
			JOptionPane.showMessageDialog(parent, "Unable to open VLAN dialog.\n" + ex.getMessage());
		}
	}

	/**
	 * Preferences are saved first, while the window still has its bounds; the tab is then closed
	 * before the window is hidden and disposed.
	 */
	private void processWindowClosing() {
		ClientPreferencesUtils.saveWindowPreference(preferences, this);
		this.tab.closeTab();
		setVisible(false);
		dispose();
	}

	private static final long serialVersionUID = 1L;

}
