/*
 * Provides the modal or modeless dialog that creates or edits one IP mapping, made of a name and a
 * whitespace-separated list of addresses. Every edit to either field reruns validateDialog, which
 * asks the parent EditIpMappingDialog about names already in use. Done is enabled only when the
 * name is nonblank and not taken by another mapping, and each address word parses as an IPv4 or
 * IPv6 range. The Done action stores a new IpMappingDefinition that callers read through
 * getDialogResults after the dialog closes. Tab, Shift-Tab and Enter in the fields go through
 * TraversableKeyListener, which trims both fields before moving focus or pressing Done.
 */
package com.melritix.lanet.client.ui.ipmapping;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.lanet.commons.core.ip.properties.IpMappingDefinition;
import com.melritix.lanet.commons.core.ip.properties.IpMappingNameRegex;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EditIpMappingDefinitionDialog extends StandardDialog {

	private final static Logger LOGGER = LogManager.getLogger();

	private JTextField nameTextField;
	private JTextArea addressesTextArea;
	private JButton doneButton;
	private Action doneAction;
	private JButton cancelButton;
	/**
	 * Null means a new mapping is being created. Otherwise its values prefill the fields, Done
	 * starts enabled, and the mapping may keep its own name.
	 */
	private final IpMappingDefinition initialDefinition;
	/**
	 * Set only by the Done action, so it stays null after Cancel or a window close.
	 */
	private IpMappingDefinition newDefinition;
	private RegexValidator nameValidator;

	public EditIpMappingDefinitionDialog(EditIpMappingDialog parent, boolean modal, IpMappingDefinition initialDefinition) {
		super(parent, "Edit IP Mapping", modal);
		// The validator backs the name field's formatter in createContentPanel.
		this.nameValidator = new RegexValidator(IpMappingNameRegex.IP_MAPPING_NAME_REGEX);
		this.initialDefinition = initialDefinition;
		init();
	}

	private void init() {
		// The packed size becomes the minimum size, so the dialog cannot shrink below its laid-out
		// size.
		pack();
		setVisible(false);
		setMinimumSize(getSize());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		// The result is built from the trimmed name and from getAddressList. RESULT_AFFIRMED is
		// set before the dialog hides, so a caller waiting on a modal dialog sees the result once
		// it returns.
		doneButton = new JButton(doneAction = new ActionBean().setName("Done").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				newDefinition = new IpMappingDefinition(nameTextField.getText().trim(), getAddressList(), true);
				setDialogResult(RESULT_AFFIRMED);
				setVisible(false);
				dispose();
			}
		}));
		// When editing, the prefilled values start out valid. For a new mapping, Done waits until
		// validateDialog enables it.
		doneButton.setEnabled(initialDefinition != null);
		panel.add(doneButton);
		Action cancelAction;
		cancelButton = new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				setDialogResult(RESULT_CANCELLED);
				dispose();
			}
		}));
		panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
		// Registers Cancel as the dialog's default cancel action, so cancelling the dialog takes
		// the same path as the button.
		setDefaultCancelAction(cancelAction);
		return panel;
	}

	@Override
	public JComponent createContentPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		JLabel nameLabel = new JLabel("Name");
		JLabel ipAddressesLabel = new JLabel("IP Addresses");
		MultilineLabel explanationLabel = new MultilineLabel("Enter a space-separated list\ne.g., \"192.168.0.1 10.0.0.0/24\"");
		// The "value" property of a JFormattedTextField changes only when the formatter commits,
		// so the name is revalidated on commit rather than on each keystroke.
		nameTextField = new JFormattedTextField(Formatters.getStringFormatter(nameValidator));
		// With traversal keys turned off, Tab reaches TraversableKeyListener instead of the focus
		// manager.
		nameTextField.setFocusTraversalKeysEnabled(false);
		nameTextField.addKeyListener(new TraversableKeyListener(this));
		nameTextField.setColumns(25);
		nameTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				validateDialog();
			}
		});
		addressesTextArea = new JTextArea();
		addressesTextArea.setColumns(20);
		addressesTextArea.setWrapStyleWord(true);
		addressesTextArea.setLineWrap(true);
		addressesTextArea.setFocusTraversalKeysEnabled(false);
		addressesTextArea.addKeyListener(new TraversableKeyListener(this));
		addressesTextArea.setRows(4);
		// All three document callbacks revalidate, so Done follows the address text keystroke by
		// keystroke.
		addressesTextArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				validateDialog();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				validateDialog();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateDialog();
			}
		});
		JScrollPane addressesScrollPane = new JScrollPane(addressesTextArea);
		if (initialDefinition != null) {
			nameTextField.setText(initialDefinition.getName());
			addressesTextArea.setText(initialDefinition.getAddressDisplayString().replaceAll(",", ""));
		}
		// Labels form one column and inputs another, with the explanation placed under the address
		// area.
		layout.setHorizontalGroup(layout
				.createSequentialGroup()
				.addGroup(layout.createParallelGroup().addComponent(nameLabel).addComponent(ipAddressesLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup().addComponent(nameTextField).addComponent(addressesScrollPane).addComponent(explanationLabel)));
		layout.setVerticalGroup(layout
				.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(ipAddressesLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(addressesScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(explanationLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))));
		return panel;
	}

	/**
	 * Splits on whitespace runs. A leading space yields an empty first token, which the empty
	 * check skips. Words that parse become range-based addresses, and any other word is kept as a
	 * raw string address.
	 */
	private List<MappingAddress> getAddressList() {
		List<MappingAddress> addressList = new ArrayList<MappingAddress>();
		String[] addresses = addressesTextArea.getText().split("\\s+");
		for (String address : addresses) {
			String addressToAdd = address.trim();
			if (!addressToAdd.equals("")) {
				try {
					IpAddressRange parse = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, addressToAdd);
					addressList.add(new MappingAddress(parse));
				} catch (ParseException pe) {
					addressList.add(new MappingAddress(addressToAdd));
				}
			}
		}
		return addressList;
	}

	/**
	 * Returns null unless Done was pressed.
	 */
	public IpMappingDefinition getDialogResults() {
		return newDefinition;
	}

	private void validateDialog() {
		// Check the name field for duplicates
		// Validate each of the address fields for legitimate IPs
		boolean enable1 = true, enable2 = true;

		// Colours are reset first, so a field that was red turns black again once its input is
		// corrected.
		nameTextField.setForeground(Color.black);
		addressesTextArea.setForeground(Color.black);
		String name = nameTextField.getText();
		name = name.trim();
		// The name fails if it is blank, or if it is held by another mapping in the parent. While
		// editing "Office", keeping "Office" passes, but renaming it to an existing "Lab" turns
		// the field red.
		if (name.equals("")
				|| (initialDefinition == null && ((EditIpMappingDialog) getParent()).hasName(name))
				|| (initialDefinition != null && !initialDefinition.getName().equals(name) && ((EditIpMappingDialog) getParent()).hasName(name))) {
			nameTextField.setForeground(Color.red);
			enable1 = false;
		}
		String input = addressesTextArea.getText();
		input = input.trim();
		// Blank addresses disable Done without colouring the field, since there is nothing wrong
		// to highlight.
		if ("".equals(input)) {
			enable2 = false;
		} else {
			MappingAddress address = null;
			boolean warn = false;
			String[] words = input.trim().split("\\s+");
			for (String word : words) {
				try {
					address = new MappingAddress(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, word));
				} catch (ParseException e) {
					addressesTextArea.setForeground(Color.red);
					enable2 = false;
					break;
				}
				if (address != null && ((EditIpMappingDialog) getParent()).hasMapping(address)) {
					warn = true;
				}
			}
		}
		// Both the name check and the address check must pass.
		doneButton.setEnabled(enable1 && enable2);
	}
	
	/**
	 * Setting the area's text fires document events, so trimming also triggers a revalidation.
	 */
	private void cleanupTextFields() {
		nameTextField.setText(nameTextField.getText().trim());
		addressesTextArea.setText(addressesTextArea.getText().trim());
	}
	
	/**
	 * Enter presses Done only when it is enabled. Otherwise Enter only trims the fields.
	 */
	private void handleEnterListener() {
		cleanupTextFields();
		if (nameTextField.hasFocus()) {
			if (doneButton.isEnabled()) {
				doneButton.doClick();
			}
		} else if (addressesTextArea.hasFocus()) {
			if (doneButton.isEnabled()) {
				doneButton.doClick();
			}
		}
	}
	
	/**
	 * Forward order runs name, then addresses, then Done, falling back to Cancel while Done is
	 * disabled.
	 */
	private void handleTabListener() {
		cleanupTextFields();
		if (nameTextField.hasFocus()) {
			addressesTextArea.requestFocus();
		} else if (addressesTextArea.hasFocus()) {
			if (doneButton.isEnabled()) {
				doneButton.requestFocus();
			} else {
				cancelButton.requestFocus();
			}
		}
	}
	
	/**
	 * Backward order runs addresses, then name, then Cancel.
	 */
	private void handleShiftTabListener() {
		cleanupTextFields();
		if (nameTextField.hasFocus()) {
			cancelButton.requestFocus();
		} else if (addressesTextArea.hasFocus()) {
			nameTextField.requestFocus();
		}
	}
	
	/**
	 * Only keyPressed acts: Tab, Shift-Tab and Enter are routed to the dialog, and other keys pass
	 * through untouched.
	 */
	private class TraversableKeyListener implements KeyListener {
		private EditIpMappingDefinitionDialog parent;

		public TraversableKeyListener(EditIpMappingDefinitionDialog parent) {
			this.parent = parent;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			switch(e.getKeyCode()) {
			case KeyEvent.VK_TAB:
				if (e.isShiftDown()) {
					parent.handleShiftTabListener();
				} else {
					parent.handleTabListener();
				}
				break;
			case KeyEvent.VK_ENTER:
				parent.handleEnterListener();
				break;
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}
	}
}
