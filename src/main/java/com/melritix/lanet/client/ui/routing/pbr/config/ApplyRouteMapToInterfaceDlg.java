/*
 * Applies one chosen route map to a single fixed interface through a modal dialog. showDialog
 * checks that the interface is in the config model or is the "local" name, and shows only an
 * information message when no route maps exist. Otherwise it builds, sizes, centers and shows the
 * dialog. The content panel holds a sorted route map combo box with a placeholder at index 0, and
 * OK is enabled only while a real route map is selected. OK performs a single add-route-map change
 * through the ConfigChanger and closes the dialog whether or not the change succeeds.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplyRouteMapToInterfaceDlg extends StandardDialog {
	// ----------------------------------------------------------------------------
	// Static fields
	// ----------------------------------------------------------------------------

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Shared factory for the add-route-map operation performed on OK.
	 */
	private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

	/**
	 * Accepted as an interface name, ignoring case, even when the config model does not list it.
	 */
	private static final String LOCAL_INTERFACE = "local";

	// ----------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------

	private Action okAction;

	/**
	 * Supplies the model for route map names and performs the change on OK.
	 */
	private ConfigChanger changer;
	/**
	 * Null or a name that is not in the model leaves the placeholder selected.
	 */
	private String initialRouteMapName;
	/**
	 * Fixed target of the change; the dialog offers no way to pick a different interface.
	 */
	private String interfaceName;

	private JComboBox routeMapCombo;

	// ----------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------

	public static void showDialog(Window parent, String title, ConfigChanger changer, String initialRouteMapName, String interfaceName) {
		if (changer == null) {
			throw new IllegalArgumentException("changer is null");
		}

		ConfigModel model = changer.getConfigModel();

		// Rejects names unknown to the model unless they equal "local", ignoring case.
		if (!model.hasInterface(interfaceName) && !interfaceName.equalsIgnoreCase(LOCAL_INTERFACE)) {
            throw new IllegalArgumentException("config model does not have an interface with the name " + interfaceName);
		}

		// No route maps means there is nothing to pick, so only a message is shown and no dialog
		// is built.
		if ( model.getRouteMapNames().isEmpty()) {
			String message = "There are no existing route maps on this device.";
			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
		} else {
			ApplyRouteMapToInterfaceDlg dialog = makeDialog(parent, title, changer, initialRouteMapName, interfaceName);
			dialog.setSize(300, 150);
			dialog.setResizable(false);
			UiUtils.centerWindow(dialog);
			// The dialog is modal, so this returns once it is hidden or disposed.
			dialog.setVisible(true);
		}
	}

	private static ApplyRouteMapToInterfaceDlg makeDialog(Window parent, String title, ConfigChanger changer, String initialRouteMapName, String interfaceName) {
		// A parent that is neither a Frame nor a Dialog, or a null parent, is passed on as a null
		// Dialog owner.
		if (parent instanceof Frame) {
			return new ApplyRouteMapToInterfaceDlg((Frame) parent, title, changer, initialRouteMapName, interfaceName);
		} else {
			Dialog d = (parent instanceof Dialog)? (Dialog) parent: null;
			return new ApplyRouteMapToInterfaceDlg(d, title, changer, initialRouteMapName, interfaceName);
		}
	}

	private ApplyRouteMapToInterfaceDlg(Frame parent, String title, ConfigChanger changer, String initialRouteMapName, String interfaceName) {
		// True makes the dialog modal.
		super(parent, true);
		init(title, changer, initialRouteMapName, interfaceName);
	}

	private ApplyRouteMapToInterfaceDlg(Dialog parent, String title, ConfigChanger changer, String initialRouteMapName, String interfaceName) {
		super(parent, true);
		init(title, changer, initialRouteMapName, interfaceName);
	}

	private void init(String title, ConfigChanger changer, String initialRouteMapName, String interfaceName) {
		if (changer == null) {
			throw new IllegalArgumentException("changer is null");
		}
		// The OK action and its error message use the stored name directly, so it must be present.
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		this.changer = changer;
		this.initialRouteMapName = initialRouteMapName;
		this.interfaceName = interfaceName;
		setTitle(title);

		// Closing from the title bar disposes the dialog without applying a change.
		addWindowListener(
				new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						dispose();
					}
				}
		);
	}

	// ----------------------------------------------------------------------------
	// StandardDialog methods
	// ----------------------------------------------------------------------------

	public JComponent createBannerPanel() {
		return null;
	}

	public JComponent createContentPanel() {
		// Sorting a copy leaves the order of the model's list untouched.
		List<String> routeMapNames = new ArrayList<String>(changer.getConfigModel().getRouteMapNames());
		Collections.sort(routeMapNames, Utils.getPrimaryCollator());

		routeMapCombo = new JComboBox(routeMapNames.toArray());
		routeMapCombo.setPreferredSize(new Dimension(200, 25));
		routeMapCombo.insertItemAt("Select a route map", 0);
		// The placeholder at 0 shifts the real names up by one, so a missing or null initial name
		// yields -1 + 1 = 0; for sorted names [A, B] and initial B, the combo selects index 2.
		int index = routeMapNames.indexOf(initialRouteMapName) + 1;
		routeMapCombo.setSelectedIndex(index);
		// The button panel is built before this one, so OK already exists and is enabled here when
		// a real route map is preselected.
		updateOkAction();

		// Registered after the initial selection. Only the OK state depends on the combo here.
		routeMapCombo.addItemListener(
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent ie) {
						updateOkAction();
					}
				}
		);


		JPanel routeMapPanel = new JPanel();
		routeMapPanel.setBorder(BorderFactory.createCompoundBorder(new JideTitledBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), "Select a route map:", JideTitledBorder.LEADING, JideTitledBorder.ABOVE_TOP), BorderFactory.createEmptyBorder(6, 5, 0, 5)));
		routeMapPanel.add(routeMapCombo, BorderLayout.CENTER);



		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(routeMapPanel, BorderLayout.CENTER);

		return contentPanel;
	}

	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		Action cancelAction;

		panel.add(new JButton(okAction = new ActionBean()
				.setName("OK").setActionListener(
						new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								String routeMapName = getSelectedRouteMapName();
								try {
									// updateOkAction keeps OK disabled while the placeholder is
									// selected, so this is reached with a name taken from index 1
									// or above.
									changer.performChange(opFactory.makeAddRouteMapInstanceOp(interfaceName, routeMapName));
								} catch (InvalidChangeException ice) {
									// On failure the error is logged and reported with a generic
									// message, and the dialog then closes just as it does on
									// success.
									LOGGER.error("failed to add route map instance", ice);
									JOptionPane.showMessageDialog(ApplyRouteMapToInterfaceDlg.this, "The route map could not be applied to " + interfaceName + ".", getTitle(), JOptionPane.ERROR_MESSAGE);
									setVisible(false);
									dispose();
									return;
								}
								setVisible(false);
								dispose();
							}
						}
				)
		), ButtonPanel.AFFIRMATIVE_BUTTON);
		// Starts disabled; from here on updateOkAction decides whether OK is enabled.
		okAction.setEnabled(false);

		panel.add(new JButton(cancelAction = new ActionBean()
				.setName("Cancel").setActionListener(
						new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								setVisible(false);
								dispose();
							}
						}
				)
		), ButtonPanel.CANCEL_BUTTON);

		// Makes OK and Cancel the dialog's default and cancel actions.
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);

		return panel;
	}

	// ----------------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------------

	private void updateOkAction() {
		// Greater than 0 excludes both the placeholder at 0 and the no-selection value -1.
		okAction.setEnabled(routeMapCombo.getSelectedIndex() > 0);
	}

	private String getSelectedRouteMapName() {
		int index = routeMapCombo.getSelectedIndex();
		// -1 gives null; any other index returns that item's text.
		return (index >= 0)? (String) routeMapCombo.getItemAt(index): null;
	}
}
