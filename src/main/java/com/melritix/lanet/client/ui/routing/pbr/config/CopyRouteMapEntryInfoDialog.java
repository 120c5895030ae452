/*
 * Asks the user for a target route map and a sequence number for copying a route map entry, and
 * returns the choice as a NewEntryInfo or null. showDialog blocks on the modal dialog and then
 * reads returnValue, which only the OK action sets. Choosing a route map refills the sequence
 * field with the next multiple of ten above that map's highest entry. A value listener enables OK
 * only for a number that isn't already an entry of the selected map and that passes both optional
 * validators.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class CopyRouteMapEntryInfoDialog extends StandardDialog {

	private JLabel routeMapNameLabel = new JLabel("Route Map");
	private JComboBox routeMapNamesCombo;
	private JLabel sequenceNumberLabel = new JLabel("Sequence Number");
	private JFormattedTextField sequenceNumberField;

	private String initialRouteMapName;
	/**
	 * Stays null unless OK is pressed, so Cancel or closing the window both make showDialog return
	 * null.
	 */
	private NewEntryInfo returnValue = null;
	private Action okAction;
	private ConfigModel configModel;
	/**
	 * Optional; when present it also supplies the field's integer formatter.
	 */
	private Validator<Integer> inputValidator;
	/**
	 * Optional check used only to decide whether OK is enabled, not by the formatter.
	 */
	private Validator<Integer> submitValidator;

	private CopyRouteMapEntryInfoDialog(
			Dialog dialog,
			ConfigModel configModel,
			String initialRouteMapName,
			Validator<Integer> inputValidator,
			Validator<Integer> submitValidator) {
		super(dialog,"Copy Route Map Entry",true);
		this.configModel = configModel;
		this.initialRouteMapName = initialRouteMapName;
		this.inputValidator = inputValidator;
		this.submitValidator = submitValidator;
	}

	public static NewEntryInfo showDialog(
			Dialog parent,
			ConfigModel configModel,
			String initialRouteMapName,
			Validator<Integer> inputValidator,
			Validator<Integer> submitValidator) {
		CopyRouteMapEntryInfoDialog dialog = new CopyRouteMapEntryInfoDialog(parent,configModel,initialRouteMapName,inputValidator,submitValidator);
		dialog.pack();
		UiUtils.centerWindow(dialog);
		// Blocks until OK or Cancel hides the modal dialog; the result is read afterwards, and
		// this dispose also covers a window closed without either button.
		dialog.setVisible(true);
		dialog.dispose();
		return dialog.returnValue;
	}

	// StandardDialog methods

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

		panel.add(new JButton( okAction = new ActionBean()
		.setName("OK")
		.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the field's text rather than its committed value and parses it with
				// Integer.parseInt.
				returnValue = new NewEntryInfo( (String) routeMapNamesCombo.getSelectedItem(), 
						Integer.parseInt(sequenceNumberField.getText()) );
				setVisible(false);
				dispose();
			}
		}) ), ButtonPanel.AFFIRMATIVE_BUTTON);

		panel.add(new JButton( new ActionBean()
		.setName("Cancel")
		.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				returnValue = null;
				setVisible(false);
				dispose();
			}
		}) ), ButtonPanel.CANCEL_BUTTON);

		// OK starts disabled, and only the value listener can enable it.
		okAction.setEnabled(false);

		return panel;
	}

	@Override
	public JComponent createContentPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);

		List<String> routeMapNames = new ArrayList<String>();
		routeMapNames.addAll(configModel.getRouteMapNames());

		Collections.sort(routeMapNames,Utils.getPrimaryCollator());
		routeMapNamesCombo = new JComboBox(routeMapNames.toArray());
		// Each selection change recomputes a default sequence number for the newly chosen map;
		// when that number differs from the current one, the value listener runs again and
		// re-checks OK against that map.
		routeMapNamesCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				sequenceNumberField.setValue(findNextSequenceNumber( (String) routeMapNamesCombo.getSelectedItem() ) );
			}
		});

		// Without an input validator the field uses its default formatter; with one, it uses the
		// integer formatter built from it.
		sequenceNumberField = (inputValidator != null) ? new JFormattedTextField(Formatters.getIntegerFormatter(inputValidator)):new JFormattedTextField();
		sequenceNumberField.setColumns(20);
		// OK requires a non-null committed number that is not an existing entry in the selected
		// route map and that passes whichever validators were given; a null validator counts as
		// passing.
		sequenceNumberField.addPropertyChangeListener("value",new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				Integer value = (Integer) e.getNewValue();
				okAction.setEnabled(
						value != null &&
						!configModel.hasRouteMapEntry((String)routeMapNamesCombo.getSelectedItem(),value) &&
						(submitValidator == null || submitValidator.validate(value))	&&
						(inputValidator == null || inputValidator.validate(value) ) );
			}
		});

		int selectedIndex = routeMapNames.indexOf(initialRouteMapName);
		// Selection happens only after the field exists because the item listener writes to it; an
		// absent or null initial name falls back to the first map.
		routeMapNamesCombo.setSelectedIndex(selectedIndex == -1?0:selectedIndex);

		// Set explicitly because the combo already selects its first item when built, so choosing
		// index 0 fires no item event.
		sequenceNumberField.setValue(findNextSequenceNumber( (String) routeMapNamesCombo.getSelectedItem()));
		sequenceNumberField.setColumns(15);

		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
						.addComponent(routeMapNameLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(routeMapNamesCombo) )
						.addGroup(layout.createSequentialGroup()
								.addComponent(sequenceNumberLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(sequenceNumberField) ) );
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createBaselineGroup(true, true)
						.addComponent(routeMapNameLabel)
						.addComponent(routeMapNamesCombo) )
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createBaselineGroup(true, true)
								.addComponent(sequenceNumberLabel)
								.addComponent(sequenceNumberField) ) );		

		return panel;
	}

	// Non-private static classes

	public static class NewEntryInfo {
		private String routeMapName;
		private int sequenceNumber;

		public NewEntryInfo(String routeMapName,int sequenceNumber) {
			this.routeMapName = routeMapName;
			this.sequenceNumber = sequenceNumber;
		}

		public String getRouteMapName() {
			return routeMapName;
		}

		public int getSequenceNumber() {
			return sequenceNumber;
		}
	}

	// Private methods

	private Integer findNextSequenceNumber(String routeMapName) {
		Integer nextSequence;

		TreeMap<Integer,RouteMapEntry> entries = configModel.getRouteMapEntries(routeMapName);
		try {
			Integer highestSequence = entries.lastKey();
			Integer sequencePlusTen = highestSequence + 10;
			nextSequence = sequencePlusTen - sequencePlusTen%10;
		} catch(Exception ex) {
			nextSequence = 10;
		}

		return nextSequence;
	}
}
