/*
 * Lets the user copy one route map in the configuration held by a ConfigChanger under a new name.
 * showDialog refuses when the model has no route maps; otherwise it builds a modal dialog whose
 * content panel offers a sorted source combo and a validated name field. A value listener on the
 * name field decides whether OK is enabled. OK replaces the changer's model with the result of
 * copyRouteMap and then disposes the dialog, while Cancel disposes it without changing anything.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CopyRouteMapDialog extends StandardDialog {

	private static final Logger LOGGER = LogManager.getLogger(); 

	/**
	 * Read for the current model, its route map names and its name validator, and written with the
	 * copied model; the constructors reject null, so it is never null afterwards.
	 */
	private final ConfigChanger changer;
	/**
	 * Route map to preselect; it may name a map that doesn't exist, in which case the first sorted
	 * name is chosen.
	 */
	private final String initialSourceRouteMap;
	private JComboBox sourceCombo;
	private JFormattedTextField destField;
	private Action okAction;

	// Static methods

	public static void showDialog(Window parent, String title,ConfigChanger changer,String initialSourceRouteMap) {
		// With no route maps there is nothing to copy, so a message replaces the dialog; this also
		// ensures the combo built later has an index 0 to fall back on.
		if(changer.getConfigModel().getRouteMapNames().isEmpty()) {
			String message = "There are no route maps.";
			JOptionPane.showMessageDialog(parent ,message, title, JOptionPane.INFORMATION_MESSAGE);
		} else {
			CopyRouteMapDialog dialog = makeDialog(parent,title,changer,initialSourceRouteMap);
			dialog.pack();
			dialog.setResizable(false);
			UiUtils.centerWindow(dialog);
			// The dialog is modal, so this call blocks until OK or Cancel hides it.
			dialog.setVisible(true);
		}
	}

	private static CopyRouteMapDialog makeDialog(Window parent,String title,ConfigChanger changer,String initialSourceClass) {
		// The parent must be a Frame or a Dialog: a null parent is not a Frame and goes to the
		// Dialog constructor, and any other Window type fails the cast.
		if (parent instanceof Frame) {
			return new CopyRouteMapDialog((Frame)parent,title,changer,initialSourceClass);
		} else {
			return new CopyRouteMapDialog((Dialog)parent,title,changer,initialSourceClass);
		}
	}

	// Dialog methods

	private CopyRouteMapDialog(Frame parent,String title,ConfigChanger changer,String initialSourceRouteMap) {
		// The third argument makes the dialog modal.
		super(parent,title,true);
		if(changer == null) {
			throw new IllegalArgumentException("changer is null");
		}
		this.changer = changer;
		this.initialSourceRouteMap = initialSourceRouteMap;
	}

	private CopyRouteMapDialog(Dialog parent,String title,ConfigChanger changer,String initialSourceRouteMap) {
		super(parent,title,true);
		if(changer == null) {
			throw new IllegalArgumentException("changer is null");
		}
		this.changer = changer;
		this.initialSourceRouteMap = initialSourceRouteMap;
	}

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	@Override
	public JComponent createContentPanel() {		
		JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

		final JLabel sourceLabel = new JLabel("Source route map:");
		final JLabel destLabel = new JLabel("New route map:");

		ConfigModel model = changer.getConfigModel();
		List<String> routeMaps = new ArrayList<>(model.getRouteMapNames());
		// Names are copied into a new list before sorting, so the model's own collection is left
		// untouched, and ordered with the collator from Utils.
		Collections.sort(routeMaps,Utils.getPrimaryCollator());

		DefaultComboBoxModel classModel = new DefaultComboBoxModel(routeMaps.toArray());
		int selectedClassIndex = classModel.getIndexOf(initialSourceRouteMap);
		sourceCombo = new JComboBox(routeMaps.toArray());
		// An index of -1 means the initial name is absent or null, so the first sorted name is
		// used; for example, names [a, b] with initial name c select a.
		sourceCombo.setSelectedIndex( (selectedClassIndex == -1)?0:selectedClassIndex );

		final Validator<String> validator = changer.getEntityValidator().getRouteMapNameValidator();
		DefaultFormatter formatter = Formatters.getStringFormatter(validator);
		destField = new JFormattedTextField(formatter);
		destField.setColumns(20);
		// Fires when the field commits a new value rather than on every keystroke; OK is enabled
		// only for a non-null name that passes the route map name validator and is not already a
		// route map in the current model.
		destField.addPropertyChangeListener("value",new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				String value = (String) e.getNewValue();
				okAction.setEnabled(
						value != null &&
						validator.validate(value) && 
						!changer.getConfigModel().hasRouteMap(value));
			}
		});

		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(sourceLabel,GroupLayout.Alignment.TRAILING)
						.addComponent(destLabel,GroupLayout.Alignment.TRAILING) )
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED) 
				.addGroup(layout.createParallelGroup()
						.addComponent(sourceCombo)
						.addComponent(destField)));

		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createBaselineGroup(true, true)
						.addComponent(sourceLabel)
						.addComponent(sourceCombo))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED) 
						.addGroup(layout.createBaselineGroup(true, true)
								.addComponent(destLabel )
						.addComponent(destField)));

		return panel;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

		panel.add(new JButton( okAction = new ActionBean()
		.setName("OK")
		.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					String sourceRouteMap = (String) sourceCombo.getSelectedItem();
					String destRouteMap = destField.getText();

					// copyRouteMap returns a model that is handed back to the changer only if no
					// exception is thrown; the destination name is read from the field's text.
					changer.setConfigModel(changer.getConfigModel().copyRouteMap(sourceRouteMap,destRouteMap));
					CopyRouteMapDialog.this.setVisible(false);
				} catch(IncompatibleConfigException ice) {
					// On failure the model stays as it was, the cause is logged and the user is
					// told; the dialog is disposed in both cases by the line below.
					LOGGER.warn("",ice);

					String message = "Route map could not be copied.";
					JOptionPane.showMessageDialog(CopyRouteMapDialog.this ,message, getTitle(), JOptionPane.ERROR_MESSAGE);
				}
				CopyRouteMapDialog.this.dispose();
			}
		})) ,ButtonPanel.AFFIRMATIVE_BUTTON);

		Action cancelAction;
		panel.add(new JButton( cancelAction = new ActionBean()
		.setName("Cancel")
		.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel leaves the changer's model unchanged.
				CopyRouteMapDialog.this.setVisible(false);
				CopyRouteMapDialog.this.dispose();
			}
		}) ) ,ButtonPanel.CANCEL_BUTTON);

		// the following must occur AFTER the ok button is added for the first time to avoid an NPE
		okAction.setEnabled(false);
		// Registers OK and Cancel as the dialog's default and default-cancel actions, so the
		// disabled state set above also applies to the default action.
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);
		
		return panel;
	}
}
