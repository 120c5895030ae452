/*
 * Asks which existing class to copy and the name for the copy, then replaces the changer's config
 * model with one that contains the copied class. showDialog shows only an information message when
 * the model's class collection is empty. The content panel fills a sorted source combo and a name
 * field whose committed value decides whether OK is enabled; because createButtonPanel creates
 * that OK action, the field listener relies on it being assigned before any value is committed.
 * The OK action copies through ConfigModel.copyClass and installs the result with setConfigModel.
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

/**
 * Dialog box that queries a user as to how they would like an existing class
 * copied and the new class' new name.
 */
public class CopyClassDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The model is fetched from it on each use, so validation and copying see the changer's
     * current model.
     */
    private final ConfigChanger changer;
    /**
     * May be null or missing from the model; createContentPanel then selects the first class.
     */
    private final String initialSourceClass;
    private JComboBox sourceCombo;
    private JFormattedTextField destField;
    /**
     * Assigned in createButtonPanel; the name field listener enables and disables it.
     */
    private Action okAction;

    public static void showDialog(
            final Window parent,
            final String title,
            final ConfigChanger changer,
            final String initialSourceClass) {

        // With no classes there is nothing to copy, so no dialog is created.
        if (changer.getConfigModel().getClasses().isEmpty()) {
            final String message = "There are no classes.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            final CopyClassDialog dialog = makeDialog(parent, title, changer, initialSourceClass);
            dialog.pack();
            dialog.setResizable(false);
            UiUtils.centerWindow(dialog);
            dialog.setVisible(true);
        }
    }

    private static CopyClassDialog makeDialog(
            final Window parent,
            final String title,
            final ConfigChanger changer,
            final String initialSourceClass) {

        // Frame owner if possible, otherwise the Window if it is a Dialog, otherwise a null owner.
        if (parent instanceof Frame) {
            return new CopyClassDialog((Frame) parent, title, changer, initialSourceClass);
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            return new CopyClassDialog(dialog, title, changer, initialSourceClass);
        }
    }

    private CopyClassDialog(
            final Frame parent,
            final String title,
            final ConfigChanger changer,
            final String initialSourceClass) {

        super(parent, title, true);

        // Only changer is required; a null initialSourceClass just leaves the first class
        // selected.
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }

        this.changer = changer;
        this.initialSourceClass = initialSourceClass;
    }

    private CopyClassDialog(
            final Dialog parent,
            final String title,
            final ConfigChanger changer,
            final String initialSourceClass) {

        super(parent, title, true);

        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }

        this.changer = changer;
        this.initialSourceClass = initialSourceClass;
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        final GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JLabel sourceLabel = new JLabel("Source class:");
        final JLabel destLabel = new JLabel("New class:");

        final ConfigModel model = changer.getConfigModel();

        // Copied before sorting so the model's own collection is not reordered.
        final List<String> classes = new ArrayList<>(model.getClassNames());
        Collections.sort(classes, Utils.getPrimaryCollator());
        DefaultComboBoxModel classModel = new DefaultComboBoxModel(classes.toArray());
        // The temporary combo model serves only to find the index of initialSourceClass, and
        // getIndexOf returns -1 when it is absent. For classes [A, B, C], "B" selects index 1,
        // while "Z" or null falls back to index 0.
        int selectedClassIndex = classModel.getIndexOf(initialSourceClass);
        sourceCombo = new JComboBox(classes.toArray());
        sourceCombo.setSelectedIndex(selectedClassIndex == -1 ? 0 : selectedClassIndex);

        // The validator is passed to the field's formatter and also checked directly in the
        // listener.
        final Validator<String> validator = changer.getEntityValidator().getClassNameValidator();

        final DefaultFormatter formatter = Formatters.getStringFormatter(validator);
        destField = new JFormattedTextField(formatter);
        destField.setColumns(20);
        // Fires when the field commits a new value. OK is enabled only for a non-null value that
        // passes the validator and names no existing class, so copying A under the name A keeps OK
        // disabled.
        destField.addPropertyChangeListener("value", new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent e) {
                final String value = (String) e.getNewValue();
                okAction.setEnabled(value != null
                        && validator.validate(value)
                        && !changer.getConfigModel().hasClass(value));
            }
        });

        // Labels share one right-aligned column, and the combo and field share a second column.
        layout.setHorizontalGroup(
                layout.createSequentialGroup().addGroup(
                        layout.createParallelGroup().addComponent(sourceLabel,
                                GroupLayout.Alignment.TRAILING)
                        .addComponent(destLabel,
                                GroupLayout.Alignment.TRAILING))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                layout.createParallelGroup().addComponent(sourceCombo)
                .addComponent(destField)));

        // Each label sits on its control's baseline, with the source row above the new-name row.
        layout.setVerticalGroup(
                layout.createSequentialGroup().addGroup(
                        layout.createBaselineGroup(true, true).addComponent(sourceLabel)
                        .addComponent(sourceCombo)).addPreferredGap(
                                LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                        layout.createBaselineGroup(true, true).addComponent(destLabel)
                                        .addComponent(destField)));

        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                try {
                    // The source comes from the combo's current item and the new name from the
                    // field's current text.
                    final String sourceClass = (String) sourceCombo.getSelectedItem();
                    final String destClass = destField.getText();
                    // copyClass returns a model, which becomes the changer's config model.
                    changer.setConfigModel(changer.getConfigModel().copyClass(sourceClass, destClass));
                    setVisible(false);
                } catch (IncompatibleConfigException ice) {
                    LOGGER.warn("", ice);
                    final String message = "Class contains unsupported elements which could not be copied.";
                    JOptionPane.showMessageDialog(CopyClassDialog.this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
                }
                // Runs on both outcomes, so a failed copy also closes the dialog.
                dispose();
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);

        final Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
                dispose();
            }
        })), ButtonPanel.CANCEL_BUTTON);

        // OK starts disabled, and only the name field listener enables it once a valid, unused
        // name is committed.
        okAction.setEnabled(false);
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }
}
