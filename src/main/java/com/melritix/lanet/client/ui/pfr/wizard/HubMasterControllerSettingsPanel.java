package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

/**
 * A GUI panel that presents user configurable settings for the master controller on the hub
 * end of a hub-and-spoke master controller configuration.
 *
 */
public class HubMasterControllerSettingsPanel extends JPanel {

	/** The router being presented by this panel. */
	private DeviceInfo device;

	/** The text field component representing the domain name. */
	private JTextField txtDomain;
	/** The text field component representing the VRF name. */
	private JTextField txtVrf;
	/** The password field. */
	private JPasswordField txtPassword;
	/** Should the Enable PfR Netflow checkbox be ticked? */
	private JCheckBox chckbxEnablePfrNetflow;
	/** Should the Enable Load-Balance checkbox be ticked? */
	private JCheckBox chckbxLoadbalance;
	/** The combo box listing the possible source interfaces. */
	private JComboBox<InterfaceInfo> sbSourceInterface;
	/** The text field component representing the Router name. */
	private JTextField txtRouterName;
	/** The 'Router:' label. */
	private JLabel lblRouter;

	/**
	 * Create the panel.
	 */
	public HubMasterControllerSettingsPanel() {
		// Seven rows, one per field or checkbox; label column on the left, growing field column on
		// the right.
		setLayout(new MigLayout("", "[][grow]", "[][][][][][][]"));

		lblRouter = new JLabel("Router:");
		add(lblRouter, "cell 0 0,alignx trailing");

		txtRouterName = new JTextField();
		// Shows "N/A" until setRouter receives a non-null device.
		txtRouterName.setText("N/A");
		txtRouterName.setEditable(false);
		add(txtRouterName, "cell 1 0,growx");

		JLabel lblDomain = new JLabel("Domain:");
		add(lblDomain, "cell 0 1,alignx trailing");

		txtDomain = new JTextField();
		txtDomain.setText("default");
		// Domain is the only editable text field; the filter below caps it at 13 characters and
		// rejects any whitespace. The initial "default" is set before the filter exists.
		txtDomain.setColumns(13);
		((AbstractDocument) txtDomain.getDocument()).setDocumentFilter(new MaximumStringLengthFilter(13));
		add(txtDomain, "cell 1 1,growx");

		JLabel lblVrf = new JLabel("VRF:");
		add(lblVrf, "cell 0 2,alignx trailing");

		txtVrf = new JTextField();
		txtVrf.setEditable(false);
		txtVrf.setText("default");
		txtVrf.setColumns(10);
		add(txtVrf, "cell 1 2,growx");

		JLabel lblSourceInt = new JLabel("Source Int:");
		add(lblSourceInt, "cell 0 3,alignx trailing");

		sbSourceInterface = new JComboBox<>();
		sbSourceInterface.setRenderer(new InterfaceInfoRenderer());
		add(sbSourceInterface, "cell 1 3,growx");

		JLabel lblPassword = new JLabel("Password:");
		add(lblPassword, "cell 0 4,alignx trailing");

		txtPassword = new JPasswordField();
		add(txtPassword, "cell 1 4,growx");
		txtPassword.setColumns(10);

		chckbxEnablePfrNetflow = new JCheckBox("Enable PfR Netflow");
		add(chckbxEnablePfrNetflow, "cell 0 5 2 1");

		chckbxLoadbalance = new JCheckBox("Load-Balance");
		add(chckbxLoadbalance, "cell 0 6 2 1");
	}

	/**
	 * Get the router currently in use by this panel.
	 * @return the router currently in use by this panel
	 */
	public DeviceInfo getRouter() {
		return device;
	}

	/**
	 * Set the router to be used by the panel.
	 * @param device the router to be used by the panel
	 */
	public void setRouter(DeviceInfo device) {
		// Null is ignored, so the previous router and its displayed address remain.
		if (device != null) {
			this.device = device;
			txtRouterName.setText(device.getAddress().format());
		}
	}

	/**
	 * Get the domain in use.
	 * @return the domain in use
	 */
	public String getDomain() {
		return txtDomain.getText();
	}

	/**
	 * Set the domain in use.
	 * @param domain the domain in use
	 */
	public void setDomain(final String domain) {
		// Goes through the length filter: a value over 13 characters or containing whitespace is
		// refused with a beep and the old text stays.
		txtDomain.setText(domain);
	}

	/**
	 * Get the VRF in use.
	 * @return the VRF in use
	 */
	public String getVrf() {
		return txtVrf.getText();
	}

	/**
	 * Set the VRF in use.
	 * @param vrf the VRF to use
	 */
	public void setVrf(final String vrf) {
		txtVrf.setText(vrf);
	}

	/**
	 * Gets the password currently in use by the panel.
	 * @return the password currently in use by the panel or <code>null</code> if no password has been provided
	 */
	public String getPassword() {
		// An empty field yields null so callers can tell "no password" from a value.
		char[] password = txtPassword.getPassword();
		if (password.length > 0) {
			return String.valueOf(password);
		}
		return null;
	}

	/**
	 * Set the password currently in use by the panel.
	 * @param password the password to be used by the panel
	 */
	public void setPassword(final String password) {
		// Null clears the field.
		txtPassword.setText(password);
	}

	/**
	 * Was the Enable PfR Netflow checkbox checked?
	 * @return <code>true</code> if the Enable PfR Netflow checkbox was checked
	 */
	public boolean getEnablePfrNetflow() {
		return chckbxEnablePfrNetflow.isSelected();
	}

	/**
	 * Set the Enable PfR Netflow checkbox value.
	 * @param checked <code>true</code> if the Enable PfR Netflow checkbox should be checked
	 */
	public void setEnablePfrNetflow(final boolean checked) {
		chckbxEnablePfrNetflow.setSelected(checked);
	}

	/**
	 * Was the Load-Balance checkbox checked?
	 * @return <code>true</code> if the Load-Balance checkbox was checked
	 */
	public boolean getEnableLoadBalance() {
		return chckbxLoadbalance.isSelected();
	}

	/**
	 * Set the Load-Balance checkbox value.
	 * @param checked <code>true</code> if the Enable Load-Balance checkbox should be checked
	 */
	public void setEnableLoadBalance(final boolean checked) {
		chckbxLoadbalance.setSelected(checked);
	}

	/**
	 * Set the list of interface values that the user can select from for the source interface drop down.
	 * @param values the list of interface values that the user can select from for the source interface drop down
	 */
	public void setSourceInterfaceValues(Collection<? extends InterfaceInfo> values) {
		// Copied into a new list because the source may be a view that cannot be sorted in place.
		List<InterfaceInfo> interfacesList = new ArrayList<>();
		for (InterfaceInfo value : values) {
			interfacesList.add(value);
		}

		// sort the interfaces such that loopbacks are first followed by alphabetic order
		Collections.sort(interfacesList, new Comparator<InterfaceInfo>() {
			@Override
			public int compare(InterfaceInfo o1, InterfaceInfo o2) {
				String firstString = o1.getInterfaceName();
				String secondString = o2.getInterfaceName();

				boolean firstIsTunnel = firstString.startsWith("Loopback");
				boolean secondIsTunnel = secondString.startsWith("Loopback");

				if (firstIsTunnel) {
					if (secondIsTunnel) {
						return firstString.compareTo(secondString);
					}
					return -1;
				}

				if (secondIsTunnel) {
					return 1;
				}

				return firstString.compareTo(secondString);
			}
		});

		InterfaceInfo[] interfacesArray = new InterfaceInfo[interfacesList.size()];
		interfacesList.toArray(interfacesArray);

		/*
		 * Update the model with the appropriate data from the sorted list.
		 */
		sbSourceInterface.setModel(new DefaultComboBoxModel<>(interfacesArray));
		if (interfacesArray.length > 0) {
			sbSourceInterface.setSelectedIndex(0);  // select the first entry in the list
		}
	}

	/**
	 * Gets the interface in use. The interface will be <code>null</code> if there are no
	 * interfaces on the router and no user selection is possible.
	 * @return the interface in use or <code>null</code> if no interface selection was possible
	 */
	public InterfaceInfo getInterface() {
		// Null only when the model is empty, since a non-empty list always gets its first entry
		// selected.
		Object selectedItem = sbSourceInterface.getSelectedItem();
		if (selectedItem != null) {
			return (InterfaceInfo) selectedItem;
		}
		return null;
	}

	/**
	 * Set the interface to be used by the panel.
	 * @param interfaceInfo the interface to be used by the panel
	 */
	public void setSourceInterface(InterfaceInfo interfaceInfo) {
		if (interfaceInfo != null) {
			// On this non-editable combo box the selection changes only if an equal item is in the
			// model; otherwise the current selection is kept.
			sbSourceInterface.setSelectedItem(interfaceInfo);
		}
	}

	/**
	 * A default list cell renderer that renders {@link InterfaceInfo} instances
	 * in a JComboBox.
	 *
	 */
	private class InterfaceInfoRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel listCellRendererComponent = (JLabel) super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			// Other values, such as null when nothing is selected, keep the default renderer's
			// text.
			if (value instanceof InterfaceInfo) {
				listCellRendererComponent.setText(((InterfaceInfo) value).getInterfaceName());
			}

			return listCellRendererComponent;
		}
	}

	/**
	 * A maximum length filter that prevents strings that are too long being
	 * entered into a Swing component.
	 *
	 */
	private class MaximumStringLengthFilter extends DocumentFilter {

		/** The maximum value that the string must be. */
		private final int maximumValue;

		/**
		 * A new instance.
		 * @param maximumValue the maximum value that the string must be
		 * inclusive of the currently accepted value
		 */
		public MaximumStringLengthFilter(int maximumValue) {
			this.maximumValue = maximumValue;
		}

		@Override
		public void insertString(
				DocumentFilter.FilterBypass fb, int offset, String text,
				AttributeSet attr) throws BadLocationException {

			// This rejects the entire insertion if the result
			// would be longer than the maximum value.

			// Alternatively, you could write logic to add as many
			// characters as possible such that the length is
			// always less than or equal to the maximum length.

			StringBuilder sb = new StringBuilder();
			// The whole would-be text is checked, not just the inserted piece, so the limit holds
			// wherever the cursor is.
			sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
			sb.insert(offset, text);

			// Rejection drops the entire insertion; pasting "ab cd" adds nothing.
			if (!isWithinLength(sb.toString())) {
				Toolkit.getDefaultToolkit().beep();
			} else {
				fb.insertString(offset, text, attr);
			}
		}

		@Override
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length,
				String text, AttributeSet attr) throws BadLocationException {

			// This rejects the entire replacement if the result
			// would be longer than the maximum value.

			// Alternatively, you could write logic to add as many
			// characters as possible such that the length is
			// always less than or equal to the maximum length.

			StringBuilder sb = new StringBuilder();
			sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
			// Also covers setText, which replaces the full content and so is filtered too.
			sb.replace(offset, offset + length, text);

			if (!isWithinLength(sb.toString())) {
				Toolkit.getDefaultToolkit().beep();
			} else {
				fb.replace(offset, length, text, attr);
			}
		}

		/**
		 * Is the string free of whitespace and of a length below (or equal to) the maximum value.
		 * @param text the text to check against the maximum value parameter
		 * @return <code>true</code> if the string has no whitespace and a length below (or equal to) the maximum value
		 */
		public boolean isWithinLength(String text) {
			// whitespace is not allowed
			Pattern pattern = Pattern.compile("\\s");
			// Any whitespace anywhere (space, tab, newline) fails, whatever the length.
			Matcher matcher = pattern.matcher(text);
			boolean foundWhitespace = matcher.find();

			if (foundWhitespace) {
				return false;
			}

			// Inclusive limit: with 13, a 13-character name passes and 14 fails.
			return text.length() <= maximumValue;
		}
	}
}
