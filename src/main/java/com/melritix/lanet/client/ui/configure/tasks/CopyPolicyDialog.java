/*
 * Modal dialog that copies one policy of the changer's config model under a new name. showDialog
 * shows a message instead of the dialog when the model has no policies; otherwise makeDialog
 * builds it against a Frame or Dialog owner. createContentPanel builds a sorted source combo and a
 * validated name field. createButtonPanel creates okAction, which the field's listener enables or
 * disables, so that listener depends on the button panel existing before the user edits the field.
 * OK replaces the changer's model with one holding a shallow copy of the chosen policy.
 */
package com.melritix.lanet.client.ui.configure.tasks;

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

/** Dialog that lets user copy a policy in order to create a new one. */
@SuppressWarnings("serial")
public class CopyPolicyDialog extends StandardDialog {
	static private final Logger LOGGER = LogManager.getLogger();

	private final ConfigChanger changer;
	private final String initialSourcePolicy;
	private JComboBox sourceCombo;
	private JFormattedTextField destField;
	private Action okAction;

	/** Shows a modal dialog (relative to parent) for copying a policy. */
	static public void showDialog(final Window parent, final String title, final ConfigChanger changer,
			final String initialSourcePolicy) {

		// Shows an information message and returns without building the dialog when the model
		// holds no policies.
		if (changer.getConfigModel().getPolicies().isEmpty()) {
			final String message = "There are no policies.";
			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
		} else {
			final CopyPolicyDialog dialog = makeDialog(parent, title, changer, initialSourcePolicy);
			dialog.pack();
			dialog.setResizable(false);
			UiUtils.centerWindow(dialog);
			dialog.setVisible(true);
		}
	}

	@SuppressWarnings("null")
	private static CopyPolicyDialog makeDialog(Window parent, String title, ConfigChanger changer, String initialSourcePolicy) {

		// A Frame owner goes to the Frame constructor and a Dialog owner to the Dialog
		// constructor; any other window, or null, passes a null Dialog, giving a dialog with no
		// owner.
		if (parent instanceof Frame) {
			return new CopyPolicyDialog((Frame) parent, title, changer, initialSourcePolicy);
		}
		Dialog dialog = null;
		if (parent instanceof Dialog) {
			dialog = (Dialog) parent;
		}
		return new CopyPolicyDialog(dialog, title, changer, initialSourcePolicy);
	}

	private CopyPolicyDialog(final Frame parent, final String title, final ConfigChanger changer, final String initialSourcePolicy) {
		super(parent, title, true);

		// The check comes after super because the superclass constructor call must be the first
		// statement.
		if (changer == null) {
			throw new IllegalArgumentException("changer is null");
		}

		this.changer = changer;
		this.initialSourcePolicy = initialSourcePolicy;
	}

	private CopyPolicyDialog(final Dialog parent, final String title, final ConfigChanger changer, final String initialSourcePolicy) {
		super(parent, title, true);

		if (changer == null) {
			throw new IllegalArgumentException("changer is null");
		}

		this.changer = changer;
		this.initialSourcePolicy = initialSourcePolicy;
	}

	@Override
	public JComponent createBannerPanel() {
		// No banner
		return null;
	}

	@Override
	public JComponent createContentPanel() {
		final JPanel panel = new JPanel();
		final GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		final JLabel sourceLabel = new JLabel("Source policy:");
		final JLabel destLabel = new JLabel("New policy:");

		final ConfigModel model = changer.getConfigModel();
		final List<String> policies = new ArrayList<>(model.getPolicyNames());
		Collections.sort(policies, Utils.getPrimaryCollator());

		// This model serves only to find the position of initialSourcePolicy in the sorted list;
		// getIndexOf gives -1 when the name is absent.
		final DefaultComboBoxModel policyModel = new DefaultComboBoxModel(policies.toArray());
		final int selectedPolicyIndex = policyModel.getIndexOf(initialSourcePolicy);

		sourceCombo = new JComboBox(policies.toArray());
		// Falls back to the first sorted name when the initial policy isn't found, e.g. names [b,
		// a] sort to [a, b], and an initial "c" gives -1, so "a" is selected.
		sourceCombo.setSelectedIndex((selectedPolicyIndex == -1) ? 0 : selectedPolicyIndex);

		// The formatter is built from the same policy-name validator that the listener below
		// checks.
		final Validator<String> validator = changer.getEntityValidator().getPolicyNameValidator();
		final DefaultFormatter formatter = Formatters.getStringFormatter(validator);
		destField = new JFormattedTextField(formatter);
		destField.setColumns(20);
		destField.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent e) {
				final String value = (String) e.getNewValue();
				// OK is enabled only for a non-null name that passes the validator and isn't
				// already a policy, so copying "a" to the existing name "a" leaves OK disabled.
				okAction.setEnabled((value != null) && validator.validate(value) && !changer.getConfigModel().hasPolicy(value));
			}
		});

		// Labels share a right-aligned first column and the combo and field share the second; each
		// row is baseline-aligned.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(sourceLabel, GroupLayout.Alignment.TRAILING)
						.addComponent(destLabel, GroupLayout.Alignment.TRAILING))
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
						.addComponent(destLabel)
						.addComponent(destField)));

		return panel;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		// okAction is assigned inline here; the destination field's listener reads this field.
		panel.add(new JButton(okAction = new ActionBean()
				.setName("OK")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent event) {
						try {
							final String sourcePolicy = (String) sourceCombo.getSelectedItem();
							final String destPolicy = destField.getText();
							// copyPolicyShallow returns a model that the changer then holds in
							// place of the old one.
							changer.setConfigModel(changer.getConfigModel().copyPolicyShallow(sourcePolicy, destPolicy));
							setVisible(false);
						}
						catch (final IncompatibleConfigException ice) {
							LOGGER.warn("", ice);
							final String message = "Policy contains unsupported elements which could not be copied.";
							JOptionPane.showMessageDialog(CopyPolicyDialog.this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
						}

						// Runs after both success and failure, so the dialog closes either way.
						dispose();
					}
				})), ButtonPanel.AFFIRMATIVE_BUTTON);

		final Action cancelAction;
		panel.add(new JButton(cancelAction = new ActionBean()
				.setName("Cancel")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						setVisible(false);
						dispose();
					}
				})), ButtonPanel.CANCEL_BUTTON);

		// OK starts disabled until the field commits a valid new name.
		okAction.setEnabled(false);

		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);

		return panel;
	}
}
