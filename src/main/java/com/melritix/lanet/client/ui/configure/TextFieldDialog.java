/*
 * A JIDE StandardDialog that asks the user for one string, with two optional validators. The input
 * validator becomes the field's formatter, and the OK button is enabled only while both validators
 * accept the field's value. init stores the settings before calling pack, because the content and
 * button panel factories read them. Callers show the dialog and then read isCancelled and
 * getValue. Pressing Cancel or closing the window sets the cancelled flag, and pressing OK leaves
 * it false.
 */
package com.melritix.lanet.client.ui.configure;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TextFieldDialog extends StandardDialog {
    /**
     * Width of the text field, measured in character columns.
     */
    private static final int FIELD_COLUMNS = 20;
    private String fieldName;

    private String initialValue;
    private Validator<String> inputValidator;
    private Validator<String> submitValidator;

    private JFormattedTextField field;
    private Action okAction;

    /**
     * Set by the Cancel button and by closing the window; pressing OK leaves it false.
     */
    private boolean cancelled;

    /**
     * Runs the dialog on its own, with a single regex validator used in both roles, and exits the
     * JVM once the modal setVisible call returns.
     */
    public static void main(String... args) throws Exception {
        Validator<String> validator = (Validator) new RegexValidator("[a-zA-Z ]");
        TextFieldDialog dialog = new TextFieldDialog((Frame) null, "Add Class", "Class name", "",
                validator, validator, true);

        dialog.setVisible(true);
        System.exit(0);
    }

    public static TextFieldDialog makeDialog(Window parent, String title, String fieldName,
            String initialValue, Validator<String> inputValidator,
            Validator<String> submitValidator, boolean modal) {
        // Picks the constructor that matches the parent's type; a Window that is neither a Frame
        // nor a Dialog, or a null parent, ends up with a null Dialog parent.
        if (parent instanceof Frame) {
            return new TextFieldDialog((Frame) parent, title, fieldName, initialValue,
                    inputValidator, submitValidator, modal);
        } else {
            Dialog dialogParent = (parent instanceof Dialog) ? (Dialog) parent : null;
            return new TextFieldDialog(dialogParent, title, fieldName, initialValue,
                    inputValidator, submitValidator, modal);
        }
    }

    public TextFieldDialog(Frame parent, String title, String fieldName, String initialValue,
            Validator<String> inputValidator, Validator<String> submitValidator, boolean modal) {
        super(parent, title, modal);
        init(fieldName, initialValue, inputValidator, submitValidator);
    }

    public TextFieldDialog(Dialog parent, String title, String fieldName, String initialValue,
            Validator<String> inputValidator, Validator<String> submitValidator, boolean modal) {
        super(parent, title, modal);
        init(fieldName, initialValue, inputValidator, submitValidator);
    }

    private void init(String fieldName, String initialValue, Validator<String> inputValidator,
            Validator<String> submitValidator) {
        this.fieldName = fieldName;
        this.initialValue = initialValue;
        this.inputValidator = inputValidator;
        this.submitValidator = submitValidator;

        // The dialog is packed but kept hidden, so the caller decides when to show it;
        // DISPOSE_ON_CLOSE releases it when the user closes the window.
        pack();
        setVisible(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window counts as a cancel, just like the Cancel button.
                cancelled = true;
            }
        });
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // When no field name is given, the label falls back to "Value:".
        JLabel label = new JLabel((fieldName != null ? fieldName + ":" : "Value:"));
        // Without an input validator the field uses the default formatted-text behavior instead of
        // Formatters.getStringFormatter.
        field = inputValidator != null ? new JFormattedTextField(Formatters.getStringFormatter(
                inputValidator)) : new JFormattedTextField();

        field.setColumns(FIELD_COLUMNS);

        if (submitValidator != null) {
            // The listener re-checks both validators each time a new value is committed and
            // enables or disables OK to match.
            field.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    String value = (String) e.getNewValue();
                    okAction.setEnabled((submitValidator == null || submitValidator.validate(
                            value)) && (inputValidator == null || inputValidator.validate(value)));
                }
            });
        }

        // With a null initial value the field starts empty.
        if (initialValue != null) {
            field.setValue(initialValue);
        }

        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(label).addComponent(
                field));
        // The baseline group lines the label text up with the text inside the field.
        layout.setVerticalGroup(layout.createBaselineGroup(true, true).addComponent(label)
                .addComponent(field));

        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JButton ok = new JButton(
                okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // OK stores dialog result 0 and Cancel stores -1, and both hide and
                        // dispose the dialog before the caller reads the result.
                        setDialogResult(0);
                        TextFieldDialog.this.setVisible(false);
                        TextFieldDialog.this.dispose();
                    }
                }));

        final JButton cancel;
        panel.add(ok, ButtonPanel.AFFIRMATIVE_BUTTON);
        panel.add(
                cancel = new JButton(
                        new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                cancelled = true;
                                setDialogResult(-1);
                                TextFieldDialog.this.setVisible(false);
                                TextFieldDialog.this.dispose();
                            }
                        })), ButtonPanel.CANCEL_BUTTON);

        // Registering the actions with StandardDialog binds them as the dialog's default and
        // default-cancel actions.
        setDefaultAction(ok.getAction());
        setDefaultCancelAction(cancel.getAction());

        // OK starts enabled only when both validators accept the initial value; for example, a
        // submit validator that rejects "" leaves OK disabled until an accepted value is
        // committed.
        okAction.setEnabled((submitValidator == null || submitValidator.validate(
                initialValue)) && (inputValidator == null || inputValidator.validate(initialValue)));

        return panel;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Object getValue() {
        // Returns the field's last committed value rather than any uncommitted text still being
        // typed.
        return field.getValue();
    }

    public int getFieldColumns() {
        return FIELD_COLUMNS;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public Validator<String> getInputValidator() {
        return inputValidator;
    }

    public Validator<String> getSubmitValidator() {
        return submitValidator;
    }

    public Action getOkAction() {
        return okAction;
    }
}
