/*
 * Shows a modal dialog for naming an application group and hands the result to an
 * ApplicationGroupController. Passing a null node opens it in add mode with a fresh random UUID,
 * while a node whose user object is an ApplicationGroupDefinition opens it in edit mode, keeping
 * that group's id and prefilling its name. Each key event in the name field runs validateDialog,
 * which asks the controller whether the trimmed name is already taken for the applications type
 * and enables or disables OK to match. Pressing OK builds a key from the id, the trimmed name and
 * the type, calls add or edit on the controller, and closes the dialog.
 */
package com.melritix.lanet.server.core.tech.flow.application.ui;

import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

public class AddEditApplicationGroupDialog extends JDialog {
    /**
     * Every group made here is keyed with this type name, and name clashes are checked only
     * against groups of this same type.
     */
    protected static final String TYPE = ApplicationGroupKey.Type.APPLICATIONS.getTypeName();
    private final JPanel contentPanel = new JPanel();
    private JTextField textField;

    /**
     * Receives the add or edit call when OK is pressed and answers the name-in-use question during
     * validation.
     */
    private ApplicationGroupController agc;
    private JButton okButton;
    private JLabel errorText;

    public AddEditApplicationGroupDialog(Dialog parent, ApplicationGroupController agc, DefaultMutableTreeNode selectedApplicationGroup) {
        // The third argument makes the dialog modal, so the parent stays blocked until OK or
        // Cancel disposes it.
        super(parent, selectedApplicationGroup == null ? "Add Application Group" : "Edit Application Group", true);
        this.agc = agc;

        setBounds(new Rectangle(300, 130));
        SDFGUIHelper.centerWindowOnParent(this);
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        // Two columns, the second growing with the dialog; row 0 holds the label and field, row 1
        // the clash message under the field.
        contentPanel.setLayout(new MigLayout("", "[][grow]", "[][]"));

        JLabel nameLabel = new JLabel("Name:");
        contentPanel.add(nameLabel, "cell 0 0,alignx right");

        textField = new JTextField();
        contentPanel.add(textField, "cell 1 0,growx");
        textField.setColumns(10);

        // Chosen once here and captured by the OK listener, so an edit keeps the group's existing
        // id and only the name can change.
        UUID applicationGroupId;
        if ((selectedApplicationGroup != null) && selectedApplicationGroup.getUserObject() instanceof ApplicationGroupDefinition) {
            ApplicationGroupKey key = ((ApplicationGroupDefinition) selectedApplicationGroup.getUserObject()).getKey();
            applicationGroupId = key.getApplicationGroupId();
            textField.setText(key.getApplicationGroupName());
        } else {
            // A new group gets a random id, so its key stays distinct even when names match across
            // types.
            applicationGroupId = UUID.randomUUID();
        }

        textField.addKeyListener(new NameValidator());

        // Hidden until validation finds a clash; an empty name never shows it.
        errorText = new JLabel("*Name already in use");
        errorText.setVisible(false);
        contentPanel.add(errorText, "cell 1 1,aligny center");

        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                okButton = new JButton("OK");
                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The name is trimmed here just as in validation, so the stored name is
                        // the one that was checked, e.g. "  Web " is saved as "Web".
                        ApplicationGroupKey key = new ApplicationGroupKey(applicationGroupId, textField.getText().trim(), TYPE);
                        if (selectedApplicationGroup == null) {
                            // Add application group
                            agc.addApplicationGroup(new ApplicationGroupDefinition(key, new ArrayList<ApplicationDefinition<?>>()));
                        } else {
                            // Edit application group
                            ApplicationGroupDefinition oldGroupDefinition = (ApplicationGroupDefinition) selectedApplicationGroup.getUserObject();
                            // Only the key changes on edit; the definitions, thresholds and
                            // business-critical flag are carried over from the old definition.
                            ApplicationGroupDefinition newGroupDefinition = new ApplicationGroupDefinition(
                                                                                                                   key,
                                                                                                                   oldGroupDefinition.getDefinitions(),
                                                                                                                   oldGroupDefinition.getThresholds(),
                                                                                                                   oldGroupDefinition.isBusinessCritical());
                            agc.editApplicationGroup(selectedApplicationGroup, newGroupDefinition);
                        }
                        dispose();
                    }
                });
                buttonPane.add(okButton);
                // In add mode the field starts empty, so OK starts disabled; in edit mode the
                // prefilled name enables it before any key is typed.
                okButton.setEnabled(!textField.getText().trim().isEmpty());
                // Making OK the default button lets Enter submit the dialog whenever OK is
                // enabled.
                getRootPane().setDefaultButton(okButton);
            }
            {
                JButton cancelButton = new JButton("Cancel");
                cancelButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Cancel closes the dialog without calling the controller, so nothing is
                        // added or changed.
                        dispose();
                    }
                });
                buttonPane.add(cancelButton);
            }
        }
    }

    /**
     * Make sure the name is not already used by another applicationGroup and not empty
     * Otherwise disable the OK button and change the text color
     */
    public void validateDialog() {
        String name = textField.getText().trim();

        // An empty name disables OK but leaves the field black with no message, since the message
        // only concerns clashes.
        boolean valid = !name.isEmpty();
        if (valid) {
            // The controller is asked only about non-empty names, and only among groups of TYPE.
            valid = !agc.isNameInUse(name, TYPE);

            if (!valid) {
                textField.setForeground(Color.RED);
                errorText.setVisible(true);
            } else {
                textField.setForeground(Color.BLACK);
                errorText.setVisible(false);
            }
        } else {
            textField.setForeground(Color.BLACK);
            errorText.setVisible(false);
        }
        // Every branch reaches this line, so OK's enabled state always follows the latest check.
        okButton.setEnabled(valid);
    }

    /**
     * Runs validation on all three key events; in Swing keyTyped and keyPressed fire before the
     * typed character reaches the field, so the keyReleased call is the one that sees the updated
     * text.
     */
    private class NameValidator implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {
            validateDialog();
        }

        @Override
        public void keyPressed(KeyEvent e) {
            validateDialog();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            validateDialog();
        }
    }
}
