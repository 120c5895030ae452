package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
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

/**
 * Presents a dialog that prompts the user to select a policy to rename and a
 * unique replacement policy name.
 * 
 */
@SuppressWarnings("serial")
public class RenamePolicyDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shows a modal rename-policy dialog. The specified owner remains blocked
     * (its input methods do nothing) until this dialog is disposed of.
     * 
     * @param parent the parent of this dialog.
     * @param title the text to display in the title bar of the dialog.
     * @param changer the object for managing changes to the configuration.
     * @param initialSourcePolicy the initially selected policy to rename, or
     *            {@code null} for no initially selected policy.
     */
    public static void showDialog(Window parent, String title, ConfigChanger changer,
            String initialSourcePolicy) {
        // The content panel selects index 0 of the policy list, which needs at least one entry. An
        // empty model gets a message instead of the dialog.
        if (changer.getConfigModel().getPolicies().isEmpty()) {
            final String message = "There are no policies.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            // No dispose here; the OK and Cancel handlers dispose the dialog themselves.
            final RenamePolicyDialog dialog = makeDialog(parent, title, changer, initialSourcePolicy);
            dialog.pack();
            dialog.setResizable(false);
            UiUtils.centerWindow(dialog);
            // Modal, so this blocks until a button handler hides the dialog.
            dialog.setVisible(true);
        }
    }

    private static RenamePolicyDialog makeDialog(Window parent, String title, ConfigChanger changer,
            String initialSourcePolicy) {
        // A Frame parent uses the Frame constructor and a Dialog parent the Dialog one. Any other
        // window, or null, gives a dialog with no owner.
        if (parent instanceof Frame) {
            return new RenamePolicyDialog((Frame) parent, title, changer, initialSourcePolicy);
        }
        Dialog dialog = null;
        if (parent instanceof Dialog) {
            dialog = (Dialog) parent;
        }
        return new RenamePolicyDialog(dialog, title, changer, initialSourcePolicy);
    }

    private final ConfigChanger changer;
    private final String initialSourcePolicy;

    private JComboBox sourceCombo;
    private JFormattedTextField destField;

    /**
     * Assigned in createButtonPanel. The value listener from createContentPanel reads it, so the
     * button panel must exist before a name can be committed.
     */
    private Action okAction;

    /**
     * Instantiates a modal rename-policy dialog.
     * 
     * @param parent dialog's parent; typically this is the main frame.
     * @param title dialog's title bar caption.
     * @param changer the object for managing changes to the configuration.
     * @param initialSourcePolicy dialog's initially selected policy; may be
     *            {@code null}.
     */
    private RenamePolicyDialog(Frame parent, String title, ConfigChanger changer,
            String initialSourcePolicy) {
        super(parent, title, true);

        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        this.changer = changer;
        this.initialSourcePolicy = initialSourcePolicy;
    }

    /**
     * Instantiates a modal rename-policy dialog.
     * 
     * @param parent dialog's parent.
     * @param title dialog's title bar caption.
     * @param changer the object for managing changes to the configuration.
     * @param initialSourcePolicy dialog's initially selected policy; may be
     *            {@code null}.
     */
    private RenamePolicyDialog(Dialog parent, String title, ConfigChanger changer,
            String initialSourcePolicy) {
        super(parent, title, true);

        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        this.changer = changer;
        this.initialSourcePolicy = initialSourcePolicy;
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        final JPanel panel = new JPanel();
        final GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JLabel sourceLabel = new JLabel("Old policy name:");
        final JLabel destLabel = new JLabel("New policy name:");

        final ConfigModel model = changer.getConfigModel();

        // Sort the policy names.
        final List<String> policies = new ArrayList<String>(model.getPolicyNames());
        // Sorted with the collator from Utils rather than by plain String order.
        Collections.sort(policies, Utils.getPrimaryCollator());
        // Find the policy name to init the combo box.
        final DefaultComboBoxModel policyModel = new DefaultComboBoxModel(policies.toArray());
        int selectedPolicyIndex = policyModel.getIndexOf(initialSourcePolicy);
        sourceCombo = new JComboBox(policies.toArray());
        // An index of -1 means the initial policy is null or absent, and the first name is
        // selected instead.
        sourceCombo.setSelectedIndex(selectedPolicyIndex == -1 ? 0 : selectedPolicyIndex);

        // Add a native JFormattedTextField
        final Validator<String> validator = changer.getEntityValidator().getPolicyNameValidator();
        // The formatter is built from the same validator that gates the OK button below.
        final DefaultFormatter formatter = Formatters.getStringFormatter(validator);
        destField = new JFormattedTextField(formatter);
        destField.setColumns(20);

        // A listener to enable the okAction button
        destField.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // OK is enabled only for a non-null value that passes the validator and names no
                // existing policy. The model is queried on each change, so the current name itself
                // is also refused.
                final String value = (String) e.getNewValue();
                okAction.setEnabled(value != null && validator.validate(value)
                        && !changer.getConfigModel().hasPolicy(value));
            }
        });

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
        // set the border
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // add the okay button
        panel.add(new JButton(okAction = new ActionBean()
                .setName("OK")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        try {
                            final String sourcePolicy = (String) sourceCombo.getSelectedItem();
                            final String destPolicy = destField.getText();
                            // performChange may reject the rename with InvalidChangeException, and
                            // the dialog is hidden only on success.
                            changer.performChange(new RenamePolicyOp(sourcePolicy, destPolicy));
                            setVisible(false);
                        } catch (InvalidChangeException ice) {
                            // A failure is logged and shown to the user instead of propagating out
                            // of the handler.
                            LOGGER.warn("", ice);
                            final String message = "Policy could not be renamed.";
                            JOptionPane.showMessageDialog(RenamePolicyDialog.this, message, getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        // Runs after both success and failure, so the dialog closes either way. A
                        // rejected rename must be retried from a new dialog.
                        dispose();
                    }
                })), ButtonPanel.AFFIRMATIVE_BUTTON);

        // add the cancel button
        final Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean()
                .setName("Cancel")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setVisible(false);
                        dispose();
                    }
                })), ButtonPanel.CANCEL_BUTTON);

        // disable the ok button by default
        okAction.setEnabled(false);

        // set the default button
        setDefaultAction(okAction);

        // set the default cancel button
        setDefaultCancelAction(cancelAction);

        return panel;
    }
}
