package com.melritix.lanet.client.ui.configure;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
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

/**
 * Dialog for entering an integer in a text field. The field may optionally be restricted by validators.
 */
public class IntegerTextFieldDialog extends StandardDialog {

    /** The number of columns in the text field. */
    private static final int FIELD_COLUMNS = 20;

    /** The label for the text field. */
    private String fieldName;

    /** The initial value of the text field. */
    private Integer initialValue;

    /** The validator used to restrict text field input. */
    private Validator<Integer> inputValidator;

    /** The validator used to limit what the user can submit. */
    private Validator<Integer> submitValidator;

    /** The text field. */
    private JFormattedTextField field;

    /** The OK button's action. */
    private Action okAction;

    /** Whether the dialog was cancelled. */
    private boolean cancelled;

    /**
     * Creates a dialog for the given parent window.
     * @param parent the dialog's parent
     * @param title the dialog's title
     * @param fieldName the label for the text field
     * @param initialValue the initial value of the text field. Can be <code>null</code>.
     * @param inputValidator the validator used to restrict text field input. Can be <code>null</code> for
     * no input restrictions.
     * @param submitValidator the validator used to limit what the user can submit. Can be <code>null</code>
     * for no submit restrictions.
     * @param modal whether the dialog should be modal
     * @return the created dialog
     */
    public static IntegerTextFieldDialog makeDialog(Window parent, String title, String fieldName,
            Integer initialValue, Validator<Integer> inputValidator, Validator<Integer> submitValidator,
            boolean modal) {
        // A Frame parent uses the Frame constructor. Any other window uses the Dialog one, and a
        // non-Dialog or null parent becomes a null owner.
        if (parent instanceof Frame) {
            return new IntegerTextFieldDialog((Frame)parent, title, fieldName, initialValue, inputValidator,
                    submitValidator, modal);
        }

        final Dialog dialogParent = parent instanceof Dialog ? (Dialog)parent : null;
        return new IntegerTextFieldDialog(dialogParent, title, fieldName, initialValue, inputValidator,
                submitValidator, modal);
    }

    /**
     * Constructor.
     * @param parent the dialog's parent
     * @param title the dialog's title
     * @param fieldName the label for the text field
     * @param initialValue the initial value of the text field. Can be <code>null</code>.
     * @param inputValidator the validator used to restrict text field input. Can be <code>null</code> for
     * no input restrictions.
     * @param submitValidator the validator used to limit what the user can submit. Can be <code>null</code>
     * for no submit restrictions.
     * @param modal whether the dialog should be modal
     */
    public IntegerTextFieldDialog(Frame parent, String title, String fieldName, Integer initialValue,
            Validator<Integer> inputValidator, Validator<Integer> submitValidator, boolean modal) {
        super(parent, title, modal);
        init(fieldName, initialValue, inputValidator, submitValidator);
    }

    /**
     * Constructor.
     * @param parent the dialog's parent
     * @param title the dialog's title
     * @param fieldName the label for the text field
     * @param initialValue the initial value of the text field. Can be <code>null</code>.
     * @param inputValidator the validator used to restrict text field input. Can be <code>null</code> for
     * no input restrictions.
     * @param submitValidator the validator used to limit what the user can submit. Can be <code>null</code>
     * for no submit restrictions.
     * @param modal whether the dialog should be modal
     */
    public IntegerTextFieldDialog(Dialog parent, String title, String fieldName, Integer initialValue,
            Validator<Integer> inputValidator, Validator<Integer> submitValidator, boolean modal) {
        super(parent, title, modal);
        init(fieldName, initialValue, inputValidator, submitValidator);
    }

    /**
     * Initializes the dialog.
     * @param fieldName the label for the text field
     * @param initialValue the initial value of the text field. Can be <code>null</code>.
     * @param inputValidator the validator used to restrict text field input. Can be <code>null</code> for
     * no input restrictions.
     * @param submitValidator the validator used to limit what the user can submit. Can be <code>null</code>
     * for no submit restrictions.
     */
    private void init(String fieldName, Integer initialValue, Validator<Integer> inputValidator,
            Validator<Integer> submitValidator) {
        // Assigned before pack(), because createContentPanel and createButtonPanel read these
        // fields.
        this.fieldName = fieldName;
        this.initialValue = initialValue;
        this.inputValidator = inputValidator;
        this.submitValidator = submitValidator;
        pack();
        // The dialog stays hidden until the caller shows it.
        setVisible(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            // Note: this will not get called when setVisible(false) or dispose() is called.
            public void windowClosing(WindowEvent e) {
                // Closing from the title bar counts as a cancel. OK leaves cancelled false.
                cancelled = true;
            }
        });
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

        // Without a field name the label reads "Value:".
        final JLabel label = new JLabel(fieldName != null ? fieldName + ":" : "Value:");
        field = inputValidator != null
                ? new JFormattedTextField(Formatters.getIntegerFormatter(inputValidator))
                : new JFormattedTextField(Formatters.getIntegerFormatter());
        field.setColumns(FIELD_COLUMNS);

        // Without a submit validator no listener is added, so OK keeps the state set in
        // createButtonPanel.
        if (submitValidator != null) {
            field.addPropertyChangeListener("value", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // This relies on okAction, which createButtonPanel creates.
                    final Integer value = (Integer)e.getNewValue();
                    // OK is enabled only when the new value, possibly null, passes both
                    // validators.
                    okAction.setEnabled(
                            (submitValidator == null || submitValidator.validate(value))
                            && (inputValidator == null || inputValidator.validate(value)));
                }
            });
        }
        // A null initial value leaves the field empty.
        if (initialValue != null) {
            field.setValue(initialValue);
        }

        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);

        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                .addComponent(label)
                .addComponent(field));

        layout.setVerticalGroup(
                layout.createBaselineGroup(true, true)
                .addComponent(label)
                .addComponent(field));

        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        okAction = new ActionBean()
        .setName("OK")
        .setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);

        final Action cancelAction = new ActionBean()
        .setName("Cancel")
        .setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Set before hiding, since setVisible(false) and dispose() do not trigger
                // windowClosing.
                cancelled = true;
                setVisible(false);
                dispose();
            }
        });
        panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);

        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        // The initial OK state comes from initialValue, which may be null and is passed to the
        // validators as such.
        okAction.setEnabled(
                (submitValidator == null || submitValidator.validate(initialValue))
                && (inputValidator == null || inputValidator.validate(initialValue)));

        return panel;
    }

    /**
     * Returns whether the dialog was cancelled.
     * @return <code>true</code> the dialog was cancelled, or <code>false</code> otherwise
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns the value in the text field or <code>null</code>.
     * @return the value in the text field
     */
    public Integer getValue() {
        // This is null when the field was never given a value.
        return (Integer)field.getValue();
    }
}
