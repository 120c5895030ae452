/*
 * Lets the user define a custom NBAR protocol and writes it to the device. The constructor offers
 * only the predefined names the port map does not already use. createProtocol validates the name
 * and parses the port text through parseEntry, parsePorts and parsePort. It then builds an add or
 * replace change and hands it to saveChange, which applies it locally and then sends it to the
 * device under a progress window. showDialog blocks until the dialog is disposed and returns
 * result, which only a successful save sets to OK.
 */
package com.melritix.lanet.client.nbar.custom.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.nbar.custom.CustomXX;
import com.melritix.lanet.client.nbar.custom.NBARPortMap;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a custom NBAR protocol on a device: under one of the free predefined names custom-01 to
 * custom-10, or under a name of the user's own. The protocol matches one layer 4 protocol on a
 * list of ports or on a port range, in the chosen direction.
 */
public class CreateCustomProtocolDialog extends StandardDialog {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The most ports a protocol entry may list.
	 */
	static final int MAX_PORTS = 16;

	private final ClientServices clientServices;
	/**
	 * During a save, progress and error windows are parented to the window that opened this
	 * dialog, not to the dialog itself.
	 */
	private final Window parentWindow;
	private final NBARPortMap nbarPortMap;
	private final boolean haveCapabilityAccess;

	private final JRadioButton predefinedNameButton = new JRadioButton("Predefined name");
	private final JRadioButton customNameButton = new JRadioButton("Custom name");
	private final JComboBox<CustomXX> predefinedNameCombo = new JComboBox<>();
	private final JTextField customNameField = new JTextField(20);
	private final JComboBox<StandardIpProtocol> l4ProtocolCombo = new JComboBox<>(new StandardIpProtocol[] {StandardIpProtocol.TCP, StandardIpProtocol.UDP});
	private final JComboBox<NbarProtocolEntry.MatchDirection> directionCombo = new JComboBox<>(NbarProtocolEntry.MatchDirection.values());
	private final JTextField portsField = new JTextField(20);

	/**
	 * Stays CANCEL unless a save succeeds, so Cancel and the window close box both report cancel.
	 */
	private int result = JOptionPane.CANCEL_OPTION;

	private CreateCustomProtocolDialog(ClientServices clientServices, Window parent, NBARPortMap nbarPortMap, boolean haveCapabilityAccess) {
		super(parent, "Create Custom Protocol", Dialog.ModalityType.DOCUMENT_MODAL);
		this.clientServices = clientServices;
		this.parentWindow = parent;
		this.nbarPortMap = nbarPortMap;
		this.haveCapabilityAccess = haveCapabilityAccess;

		// Names already on the device are skipped. If all are taken, the combo is empty and
		// createProtocol tells the user to use a custom name.
		final List<String> usedNames = nbarPortMap.getProtocolList();
		final DefaultComboBoxModel<CustomXX> freeNames = new DefaultComboBoxModel<>();
		for (CustomXX name : CustomXX.values()) {
			if (!usedNames.contains(name.getDisplayName())) {
				freeNames.addElement(name);
			}
		}
		predefinedNameCombo.setModel(freeNames);
		directionCombo.setSelectedItem(NbarProtocolEntry.MatchDirection.BOTH);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
	}

	/**
	 * @return JOptionPane.OK_OPTION when the protocol was created on the device, otherwise
	 *         JOptionPane.CANCEL_OPTION
	 */
	public static int showDialog(ClientServices clientServices, Window parent, NBARPortMap nbarPortMap, boolean haveCapabilityAccess) {
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(nbarPortMap);
		final CreateCustomProtocolDialog dialog = new CreateCustomProtocolDialog(clientServices, parent, nbarPortMap, haveCapabilityAccess);
		UiUtils.centerWindow(dialog);
		// For a modal dialog, setVisible returns only once the dialog is closed, so result is
		// final when it is read below.
		dialog.setVisible(true);
		return dialog.result;
	}

	/**
	 * Same as the other showDialog, with the layer 4 protocol and the port filled in, for instance
	 * from an unclassified port.
	 */
	public static int showDialog(ClientServices clientServices, Window parent, NBARPortMap nbarPortMap, StandardIpProtocol l4Protocol,
			int portNumber, boolean haveCapabilityAccess) {
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(nbarPortMap);
		final CreateCustomProtocolDialog dialog = new CreateCustomProtocolDialog(clientServices, parent, nbarPortMap, haveCapabilityAccess);
		// The combo holds only TCP and UDP; any other protocol leaves its first item, TCP,
		// selected.
		if (l4Protocol == StandardIpProtocol.TCP || l4Protocol == StandardIpProtocol.UDP) {
			dialog.l4ProtocolCombo.setSelectedItem(l4Protocol);
		}
		// The port is not checked here; it goes through parsePort when the user presses OK.
		dialog.portsField.setText(Integer.toString(portNumber));
		UiUtils.centerWindow(dialog);
		dialog.setVisible(true);
		return dialog.result;
	}

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	@Override
	public JComponent createContentPanel() {
		final ButtonGroup nameGroup = new ButtonGroup();
		nameGroup.add(predefinedNameButton);
		nameGroup.add(customNameButton);
		predefinedNameButton.addActionListener(e -> updateNameFields());
		customNameButton.addActionListener(e -> updateNameFields());
		// Starting on the predefined name and syncing the fields keeps the custom name field
		// disabled until the user switches.
		predefinedNameButton.setSelected(true);
		updateNameFields();

		final JLabel l4ProtocolLabel = new JLabel("Layer 4 Protocol");
		final JLabel directionLabel = new JLabel("Direction");
		final JLabel portsLabel = new JLabel("Ports");
		final JLabel portsHint = new JLabel("Up to " + MAX_PORTS + " ports separated by commas, or one range such as 9000-9010");
		portsField.setToolTipText(portsHint.getText());

		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		final GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		// Two columns, with the radio buttons and labels on the left and the inputs on the right;
		// the hint spans the full width below.
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup()
								.addComponent(predefinedNameButton)
								.addComponent(customNameButton)
								.addComponent(l4ProtocolLabel)
								.addComponent(directionLabel)
								.addComponent(portsLabel))
						.addGroup(layout.createParallelGroup()
								.addComponent(predefinedNameCombo)
								.addComponent(customNameField)
								.addComponent(l4ProtocolCombo)
								.addComponent(directionCombo)
								.addComponent(portsField)))
				.addComponent(portsHint));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createBaselineGroup(false, false).addComponent(predefinedNameButton).addComponent(predefinedNameCombo))
				.addGroup(layout.createBaselineGroup(false, false).addComponent(customNameButton).addComponent(customNameField))
				.addGroup(layout.createBaselineGroup(false, false).addComponent(l4ProtocolLabel).addComponent(l4ProtocolCombo))
				.addGroup(layout.createBaselineGroup(false, false).addComponent(directionLabel).addComponent(directionCombo))
				.addGroup(layout.createBaselineGroup(false, false).addComponent(portsLabel).addComponent(portsField))
				.addComponent(portsHint));

		final JPanel content = new JPanel(new BorderLayout());
		content.add(panel, BorderLayout.CENTER);
		return content;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final AbstractAction okAction = new AbstractAction("OK") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				createProtocol();
			}
		};
		final AbstractAction cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				result = JOptionPane.CANCEL_OPTION;
				// Disposing ends the modal setVisible in showDialog, which then returns result.
				dispose();
			}
		};
		final JButton okButton = new JButton(okAction);
		// Without capability access OK stays disabled, so the dialog can only be cancelled.
		okButton.setEnabled(haveCapabilityAccess);
		buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.addButton(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);
		setDefaultCancelAction(cancelAction);
		getRootPane().setDefaultButton(okButton);
		return buttonPanel;
	}

	/**
	 * Both radio buttons call this, and they share a ButtonGroup, so only the input that matches
	 * the selected button is enabled.
	 */
	private void updateNameFields() {
		predefinedNameCombo.setEnabled(predefinedNameButton.isSelected());
		customNameField.setEnabled(customNameButton.isSelected());
	}

	private void createProtocol() {
		final String name;
		final NbarProtocol.Type type;
		// A predefined name becomes a built-in custom slot. A typed name becomes a user-defined
		// protocol and must not clash with a name already on the device.
		if (predefinedNameButton.isSelected()) {
			final CustomXX selected = (CustomXX) predefinedNameCombo.getSelectedItem();
			if (selected == null) {
				showError("All predefined custom protocol names are in use; use a custom name.");
				return;
			}
			name = selected.getDisplayName();
			type = NbarProtocol.Type.BUILT_IN_CUSTOM;
		} else {
			name = customNameField.getText().trim();
			// The name is trimmed first. For example "my_app2" passes, while "my-app" or a
			// 25-character name is refused.
			if (!name.matches("[a-zA-Z0-9_]{1,24}")) {
				showError("A custom name is 1 to 24 letters, digits or underscores.");
				return;
			}
			if (nbarPortMap.getProtocolList().contains(name)) {
				showError("The device already has a protocol named " + name + ".");
				return;
			}
			type = NbarProtocol.Type.USER_DEFINED;
		}

		final NbarProtocolEntry entry;
		try {
			// Any input error comes back as an IllegalArgumentException with a message for the
			// user; the dialog stays open so the input can be corrected.
			entry = parseEntry(portsField.getText(), (NbarProtocolEntry.MatchDirection) directionCombo.getSelectedItem());
		} catch (IllegalArgumentException e) {
			showError(e.getMessage());
			return;
		}

		final boolean tcp = l4ProtocolCombo.getSelectedItem() == StandardIpProtocol.TCP;
		// The entry goes into the TCP slot or the UDP slot depending on the combo, the other slot
		// is null, and both trailing lists are empty.
		final NbarProtocol protocol = new NbarProtocol(name, type, tcp ? entry : null, tcp ? null : entry,
				Collections.<Integer>emptyList(), Collections.<Integer>emptyList());
		// A protocol of the same name already in the config model is replaced; otherwise the
		// protocol is added.
		final ChangeOp change = nbarPortMap.getConfigModel().hasNbarProtocol(name)
				? ManageApplicationPortsTab.OP_FACTORY.makeReplaceNbarProtocolOp(protocol)
				: ManageApplicationPortsTab.OP_FACTORY.makeAddNbarProtocolOp(protocol);
		// On failure saveChange has already shown the error, and the dialog stays open with result
		// unchanged.
		if (saveChange(clientServices, parentWindow, nbarPortMap, change, "Create Custom NBAR Protocol")) {
			result = JOptionPane.OK_OPTION;
			// Disposing returns control to showDialog, which reads OK.
			dispose();
		}
	}

	/**
	 * Reads "80, 8080" as a list of ports or "9000-9010" as a range.
	 *
	 * @throws IllegalArgumentException with a message for the user if the text is not valid
	 */
	static NbarProtocolEntry parseEntry(String text, NbarProtocolEntry.MatchDirection direction) {
		final String trimmed = text.trim();
		// Any hyphen makes the text a range. So "80,-1" is read as a range: split gives "80," and
		// "1", and parsePort rejects "80," as not a port number.
		if (trimmed.contains("-")) {
			final String[] bounds = trimmed.split("-");
			// split drops trailing empty parts, so "9000-" gives one part and is refused here.
			// "-9000" gives an empty first part, which parsePort rejects.
			if (bounds.length != 2) {
				throw new IllegalArgumentException("A port range is written as first-last, for example 9000-9010.");
			}
			final int from = parsePort(bounds[0]);
			final int to = parsePort(bounds[1]);
			if (from > to) {
				throw new IllegalArgumentException("The first port of the range must not be above the last.");
			}
			// The difference is compared, not the number of ports covered: "9000-9010" has a
			// difference of 10 and passes whenever MAX_DIFFERENCE is above 10.
			if (to - from >= NBARPortMap.MAX_DIFFERENCE) {
				throw new IllegalArgumentException("A port range may cover at most " + NBARPortMap.MAX_DIFFERENCE + " ports.");
			}
			// A range entry carries an empty port list, and a list entry below carries a null
			// range, so each entry sets only one form.
			return new NbarProtocolEntry(Collections.<Integer>emptyList(), new PortRange(from, to), direction);
		}
		return new NbarProtocolEntry(parsePorts(trimmed), null, direction);
	}

	/**
	 * Reads a comma separated list of 1 to 16 distinct ports.
	 */
	static List<Integer> parsePorts(String text) {
		final List<Integer> ports = new ArrayList<>();
		for (String part : text.split(",")) {
			// Empty parts are skipped, so "80,,8080," gives 80 and 8080; only text with no port at
			// all reaches the error below.
			if (part.trim().isEmpty()) {
				continue;
			}
			final int port = parsePort(part);
			// Duplicates are dropped before counting, so "80, 80, 443" yields [80, 443] and counts
			// as two ports toward MAX_PORTS.
			if (!ports.contains(port)) {
				ports.add(port);
			}
		}
		if (ports.isEmpty()) {
			throw new IllegalArgumentException("Enter at least one port.");
		}
		if (ports.size() > MAX_PORTS) {
			throw new IllegalArgumentException("At most " + MAX_PORTS + " ports can be given.");
		}
		return ports;
	}

	private static int parsePort(String text) {
		final int port;
		try {
			// Trimming lets "80, 8080" parse. parseInt also accepts a sign such as "+80", which is
			// then bounds-checked like any other port.
			port = Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("\"" + text.trim() + "\" is not a port number.");
		}
		// Both bounds are inclusive, and the limits come from NBARPortMap.
		if (port < NBARPortMap.MIN_PORT_NUMBER || port > NBARPortMap.MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Ports are numbered " + NBARPortMap.MIN_PORT_NUMBER + " to " + NBARPortMap.MAX_PORT_NUMBER + ".");
		}
		return port;
	}

	private void showError(String message) {
		// Errors appear over this dialog under its title and leave it open.
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Applies one change to the device's configuration, with a progress window. The change is
	 * made on the port map's current configuration. Failures are shown to the user.
	 *
	 * @return whether the device took the change
	 */
	static boolean saveChange(final ClientServices clientServices, final Window parent, final NBARPortMap nbarPortMap, final ChangeOp change,
			final String label) {
		// The change is first applied to an editor over the port map's current config model. An
		// invalid change throws here and nothing is sent to the device.
		final ConfigEditor editor = new ConfigEditor(ManageApplicationPortsTab.CONFIG_CHANGE_KIT, nbarPortMap.getConfigModel());
		try {
			editor.performChange(change);
		} catch (Exception e) {
			LOGGER.error("invalid NBAR protocol change", e);
			JOptionPane.showMessageDialog(parent, "The change is not valid for this device.\n" + e.getMessage(), label, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		final DeviceSerial deviceSerial = nbarPortMap.getDeviceSerial();
		try {
			UiUtils.runWithProgressWindowDocumentModal(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Both the clean model and the edited one are passed, so the config manager
					// receives the state before and after the change.
					clientServices.getDeviceConfigManager().updateConfig(label, parent, deviceSerial, editor.getCleanConfigModel(),
							editor.getConfigModel(), false, false, false);
					return null;
				}
			}, parent, "Saving to device...");
			// Reached only when the task finished without an exception; any exception from it
			// lands in the catch below and the save counts as failed.
			return true;
		} catch (Exception e) {
			LOGGER.error("failed to save NBAR protocol change to device", e);
			JOptionPane.showMessageDialog(parent, "Could not save changes to the device.\n" + e.getMessage(), label, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
