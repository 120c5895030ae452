package com.melritix.lanet.client.nbar.custom.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.nbar.custom.NBARPortMap;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Maps an NBAR protocol to other ports of its layer 4 protocol. The new ports replace the ports
 * the protocol used so far; Restore Defaults in the ports tab undoes the mapping.
 */
public class RemapPortDialog extends StandardDialog {
	private static final long serialVersionUID = 1L;

	private final ClientServices clientServices;
	private final Window parentWindow;
	private final PortMapInfo portMapInfo;
	private final NBARPortMap nbarPortMap;
	private final boolean haveCapabilityAccess;

	private final JTextField portsField = new JTextField(20);

	private int result = JOptionPane.CANCEL_OPTION;

	private RemapPortDialog(ClientServices clientServices, Window parent, PortMapInfo portMapInfo, NBARPortMap nbarPortMap,
			boolean haveCapabilityAccess) {
		super(parent, "Remap Port", Dialog.ModalityType.DOCUMENT_MODAL);
		this.clientServices = clientServices;
		this.parentWindow = parent;
		this.portMapInfo = portMapInfo;
		this.nbarPortMap = nbarPortMap;
		this.haveCapabilityAccess = haveCapabilityAccess;
		portsField.setText(portMapInfo.getPortsString());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
	}

	/**
	 * @return JOptionPane.OK_OPTION when the device took the new ports, otherwise
	 *         JOptionPane.CANCEL_OPTION
	 */
	public static int showDialog(ClientServices clientServices, Window parent, PortMapInfo portMapInfo, NBARPortMap nbarPortMap,
			boolean haveCapabilityAccess) {
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(portMapInfo);
		ValidationUtils.checkNull(nbarPortMap);
		final RemapPortDialog dialog = new RemapPortDialog(clientServices, parent, portMapInfo, nbarPortMap, haveCapabilityAccess);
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
		final JLabel protocolLabel = new JLabel("Protocol");
		final JLabel protocolValue = new JLabel(portMapInfo.getProtocolName());
		final JLabel l4ProtocolLabel = new JLabel("Layer 4 Protocol");
		final JLabel l4ProtocolValue = new JLabel(portMapInfo.getL4protocol().getDisplayName());
		final JLabel portsLabel = new JLabel("Ports");
		final JLabel portsHint = new JLabel("Up to " + CreateCustomProtocolDialog.MAX_PORTS + " ports separated by commas");

		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		final GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup().addComponent(protocolLabel).addComponent(l4ProtocolLabel).addComponent(portsLabel))
						.addGroup(layout.createParallelGroup().addComponent(protocolValue).addComponent(l4ProtocolValue).addComponent(portsField)))
				.addComponent(portsHint));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createBaselineGroup(false, false).addComponent(protocolLabel).addComponent(protocolValue))
				.addGroup(layout.createBaselineGroup(false, false).addComponent(l4ProtocolLabel).addComponent(l4ProtocolValue))
				.addGroup(layout.createBaselineGroup(false, false).addComponent(portsLabel).addComponent(portsField))
				.addComponent(portsHint));
		return panel;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final AbstractAction okAction = new AbstractAction("OK") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				remapPorts();
			}
		};
		final AbstractAction cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				result = JOptionPane.CANCEL_OPTION;
				dispose();
			}
		};
		final JButton okButton = new JButton(okAction);
		okButton.setEnabled(haveCapabilityAccess);
		buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.addButton(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);
		setDefaultCancelAction(cancelAction);
		getRootPane().setDefaultButton(okButton);
		return buttonPanel;
	}

	private void remapPorts() {
		final List<Integer> ports;
		try {
			ports = CreateCustomProtocolDialog.parsePorts(portsField.getText());
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}

		final NbarProtocol protocol;
		try {
			protocol = nbarPortMap.getConfigModel().getNbarProtocol(portMapInfo.getProtocolName());
		} catch (NoSuchObjectException e) {
			JOptionPane.showMessageDialog(this, "The device no longer has the protocol " + portMapInfo.getProtocolName() + ".", getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		final NbarProtocol remapped = portMapInfo.getL4protocol() == StandardIpProtocol.TCP
				? protocol.setRemappedTcpPorts(ports)
				: protocol.setRemappedUdpPorts(ports);

		if (CreateCustomProtocolDialog.saveChange(clientServices, parentWindow, nbarPortMap,
				ManageApplicationPortsTab.OP_FACTORY.makeReplaceNbarProtocolOp(remapped), "Remap NBAR Port")) {
			result = JOptionPane.OK_OPTION;
			dispose();
		}
	}
}
