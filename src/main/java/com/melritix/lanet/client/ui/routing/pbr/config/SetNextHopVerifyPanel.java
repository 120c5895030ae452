/*
 * Builds the form for a route-map entry's next-hop verification set command and turns it into
 * config changes. getPanel lays out an enable check box over a swappable sub-panel. Checking the
 * box swaps in the options panel from makeDetailPanel, and unchecking it swaps in an empty panel.
 * Each check box and field listener reruns validateInputFields and passes the result to the owning
 * dialog's OK button, so the button follows the form's state. performChange reads the same widgets
 * to build a remove op for the existing set and an add op for the new one, then hands both to
 * replaceSet.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHopVerify;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultFormatter;

public class SetNextHopVerifyPanel extends AddEditSetCommandPanel {

	/**
	 * Checks a complete IPv4 address. It runs on the finished text in validateInputFields, while
	 * the looser component validator below guards each edit.
	 */
	private static final Validator<String> IP_ADDRESS_VALIDATOR = Ipv4Address.getStringValidator();

	// used to validate IP's as the user is entering them
	private static final String IP_ADDRESS_COMP_REGEX = "[\\d\\./]*";
	/**
	 * Accepts any run of digits, dots and slashes, including an empty one. So "10.0." passes while
	 * typing and "10.a" does not.
	 */
	private static final Validator<String> IP_ADDRESS_COMP_VALIDATOR = new RegexValidator(IP_ADDRESS_COMP_REGEX);

	private JCheckBox enabledCheckBox;
	/**
	 * Layout of the outer panel, kept so showSubPanel can swap components in it.
	 */
	private GroupLayout layout;
	/**
	 * The component now placed in the outer layout, either the empty panel or the detail panel.
	 * showSubPanel reads and updates it on every swap because GroupLayout.replace needs the
	 * component that is in place now.
	 */
	private JComponent subPanel;
	private JCheckBox nextHopAddrCheck;
	private JFormattedTextField nextHopAddrField;
	private JFormattedTextField sequenceField;
	private JFormattedTextField objectField;

	public SetNextHopVerifyPanel(Dialog parent, ConfigModel model, String routeMapName, int sequence,
			RouteMapSet existingSet) {
		super(parent, model, routeMapName, sequence, existingSet);
	}

	/**
	 * Throws RuntimeException when existingSet is not a RouteMapSetNextHopVerify. The layout is
	 * built with the empty panel in place, so the detail panel appears only through showSubPanel.
	 */
	@Override
	JPanel getPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Set Next Hop Verification"));
		layout = new GroupLayout(panel);
		panel.setLayout(layout);

		JComponent nonePanel = new JPanel();
		// Built before existingSet is loaded, so the fields and their listeners already exist when
		// the values below are copied into them.
		final JComponent detailPanel = makeDetailPanel();
		subPanel = nonePanel;

		enabledCheckBox = new JCheckBox("Enable Next Hop Verification");

		layout.setHorizontalGroup(layout.createParallelGroup()
				.addComponent(enabledCheckBox).addGroup(layout.createSequentialGroup().addComponent(subPanel)));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(enabledCheckBox).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(subPanel));


		// The WEST slot of a BorderLayout gives the panel its preferred width instead of
		// stretching it across the dialog.
		JPanel parentPanel = new JPanel(new BorderLayout());
		parentPanel.add(panel, BorderLayout.WEST);

		if (existingSet != null) {
			if (!(existingSet instanceof RouteMapSetNextHopVerify)) {
				// sanity check
				throw new RuntimeException("existing set not of type RouteMapSetInterface");
			}

			// This is selected before the item listener is added, so no event fires here, and the
			// detail panel is shown by the direct call below.
			enabledCheckBox.setSelected(true);

			showSubPanel(detailPanel);
			RouteMapSetNextHopVerify set = (RouteMapSetNextHopVerify)existingSet;
			if (set.getNextHopAddress() != null) {
				// The item listener from makeDetailPanel is already attached, so this fires it,
				// which enables all three fields and updates the OK button.
				nextHopAddrCheck.setSelected(true);
				nextHopAddrField.setText(set.getNextHopAddress().format());
				nextHopAddrField.setEnabled(true);
			}
			if (set.getSequence() != null) {
				sequenceField.setText(set.getSequence().toString());
				sequenceField.setEnabled(true);
			}
			// isTrack returns a Boolean that may be null, and checking it first avoids a
			// NullPointerException when unboxing.
			if (set.isTrack() != null && set.isTrack()) {
				objectField.setText(set.getObject().toString());
				objectField.setEnabled(true);
			}
		}

		enabledCheckBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean checked = e.getStateChange() == ItemEvent.SELECTED;
				if (checked) {
					showSubPanel(detailPanel);
				} else {
					showSubPanel(nonePanel);
				}
				panel.invalidate();
				// Packing resizes the dialog to fit whichever sub-panel is now shown.
				parent.pack();

				((AddEditSetCommandDialog)parent).enableOkButton(validateInputFields());
			}

		});

		// For a new set the box is still clear, so this fires the listener above and shows the
		// detail panel. For an existing set the box is already selected and no event fires.
		enabledCheckBox.setSelected(true);
		((AddEditSetCommandDialog)parent).enableOkButton(enabledCheckBox.isSelected());

		return parentPanel;
	}

	/**
	 * The equality check makes a call for the panel already shown do nothing.
	 */
	private void showSubPanel(JComponent panel) {
		if (!subPanel.equals(panel)) {
			layout.replace(subPanel, panel);
			subPanel = panel;
		}
	}

	/**
	 * Builds the advanced options: one check box plus three fields for address, sequence and track
	 * object, each with a hint label beneath it. All three fields start disabled and are switched
	 * on or off together by the check box.
	 */
	private JComponent makeDetailPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Advanced Options"));
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);

		nextHopAddrCheck = new JCheckBox();
		// The formatter gets the component validator, which accepts partial addresses such as
		// "192.168.". The full address check is left to validateInputFields.
		DefaultFormatter formatter = Formatters.getStringFormatter(IP_ADDRESS_COMP_VALIDATOR);

		nextHopAddrField = new JFormattedTextField(formatter);
		// The value property changes when an edit is committed, not on every keystroke, so the
		// form is rechecked on each commit.
		nextHopAddrField.addPropertyChangeListener("value", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				((AddEditSetCommandDialog)parent).enableOkButton(validateInputFields());
			}
		});

		JLabel nextHopAddrFieldLabel = new JLabel("(IP Address of next hop: eg. 192.168.0.1)");

		// The bounds 1 and 65535 match the range shown in the hint label.
		sequenceField = new JFormattedTextField(Formatters.getIntegerFormatter(1, 65535, true, false));
		sequenceField.addPropertyChangeListener("value", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				((AddEditSetCommandDialog)parent).enableOkButton(validateInputFields());
			}
		});
		JLabel sequenceFieldLabel = new JLabel("(Sequence of next hops: 1-65535)");

		// The bounds 1 and 500 match the object number range in the hint label.
		objectField = new JFormattedTextField(Formatters.getIntegerFormatter(1, 500, true, false));
		objectField.addPropertyChangeListener("value", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				((AddEditSetCommandDialog)parent).enableOkButton(validateInputFields());
			}
		});
		JLabel objectFieldLabel = new JLabel("(Object number: 1-500)");


		nextHopAddrField.setColumns(12);
		sequenceField.setColumns(12);
		objectField.setColumns(12);

		nextHopAddrField.setEnabled(false);
		sequenceField.setEnabled(false);
		objectField.setEnabled(false);

		// One check box drives all three fields, so an address, sequence and object are given
		// together or not at all. performChange and validateInputFields both rely on this.
		nextHopAddrCheck.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean checked = e.getStateChange() == ItemEvent.SELECTED;
				nextHopAddrField.setEnabled(checked);
				sequenceField.setEnabled(checked);
				objectField.setEnabled(checked);
				((AddEditSetCommandDialog)parent).enableOkButton(validateInputFields());
			}
		});

		JLabel addressLabel = new JLabel("Next Hop Address");
		JLabel sequenceLabel = new JLabel("Sequence");
		JLabel trackLabel = new JLabel("Track");


		layout.setHorizontalGroup(
				layout.createSequentialGroup()
				.addComponent(nextHopAddrCheck).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup()
						.addGroup(layout.createSequentialGroup()
								.addComponent(addressLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(nextHopAddrField)
										.addComponent(nextHopAddrFieldLabel)))
						.addGroup(layout.createSequentialGroup()
								.addComponent(sequenceLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(sequenceField)
										.addComponent(sequenceFieldLabel)))
						.addGroup(layout.createSequentialGroup()
								.addComponent(trackLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(objectField)
										.addComponent(objectFieldLabel)))));


		// Fields keep their preferred height so they don't stretch vertically, and each hint label
		// sits on its own row under its field.
		layout.setVerticalGroup(
				layout.createSequentialGroup()
		        		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
		        				.addComponent(nextHopAddrCheck).addComponent(addressLabel).addComponent(nextHopAddrField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
		        		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		        		.addComponent(nextHopAddrFieldLabel)
		        		.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)

		        		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
		        				.addComponent(sequenceLabel).addComponent(sequenceField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
		        		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		        		.addComponent(sequenceFieldLabel)

		        		.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
		        		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
		        				.addComponent(trackLabel).addComponent(objectField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
		        		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		        		.addComponent(objectFieldLabel)

				);


		return panel;
	}

	/**
	 * Removes the old set, then adds the new one, in that order. If the removal throws, the add is
	 * skipped. InvalidChangeException is logged and shown, never rethrown. With enabling unchecked,
	 * only the removal happens.
	 */
	@Override
	void performChange(ConfigEditor editor) {
		RemoveRouteMapSetOp removeOp = null;
		if (existingSet != null) {
			ChangeOpFactory cfa = ChangeOpFactory.getInstance();
			removeOp = cfa.makeRemoveRouteMapSetOp(routeMapName, this.sequence, existingSet);
		}

		AddRouteMapSetOp addOp = null;
		if (enabledCheckBox.isSelected()) {
			Ipv4Address nextHopAddress = null;
			// This local shadows the field. It holds the next-hop sequence, while the route-map
			// entry's own sequence is this.sequence, which is why the ops below qualify it.
			Integer sequence = null;
			Boolean track = null;
			Integer object = null;

			// With the options box clear, all four values stay null and the set is built from four
			// nulls.
			if (nextHopAddrCheck.isSelected()) {
				nextHopAddress = new Ipv4Address(nextHopAddrField.getText());
				// Integer.valueOf throws NumberFormatException on empty or non-numeric text, so
				// these parses depend on the fields having passed validateInputFields.
				sequence = Integer.valueOf(sequenceField.getText());
				// Track is never stored as false. It is true whenever options are given and null
				// otherwise.
				track = true;
				object = Integer.valueOf(objectField.getText());
			}

			RouteMapSetNextHopVerify set = new RouteMapSetNextHopVerify(nextHopAddress, sequence, track, object);

			ChangeOpFactory cfa = ChangeOpFactory.getInstance();
			addOp = cfa.makeAddRouteMapSetOp(routeMapName, this.sequence, set);
		}
		replaceSet(editor, removeOp, addOp);

	}




	/**
	 * Returns whether the OK button may be enabled. It returns false whenever the enable box is
	 * clear. It returns true when the enable box is checked and the options box is not. Otherwise
	 * each field needs a committed value and non-empty text, and the address text must also pass
	 * the full IPv4 check, so a partial address that the component regex let through can still
	 * fail here.
	 */
	private boolean validateInputFields() {
		if (enabledCheckBox.isSelected()) {
			if (nextHopAddrCheck.isSelected()) {
				if (nextHopAddrField.getValue() == null || !IP_ADDRESS_VALIDATOR.validate(nextHopAddrField.getText())) {
					return false;
				}
				if (sequenceField.getValue() == null || sequenceField.getText().isEmpty()) {
					return false;
				}
				if (objectField.getValue() == null || objectField.getText().isEmpty()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

}
