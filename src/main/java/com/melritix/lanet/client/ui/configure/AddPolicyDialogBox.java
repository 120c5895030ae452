/*
 * Dialog that extends TextFieldDialog with a policy-type combo box above the name field and
 * returns both as a pair. The OK action is enabled only when the field's value passes each
 * validator that is set, and a missing validator counts as a pass. That state is rechecked
 * whenever the field's committed value changes, but only if a submit validator exists, and also
 * whenever a combo item becomes selected. createContentPanel creates both field and policyTypes,
 * so getValue and the item listener depend on it having run first.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddPolicyDialogBox extends TextFieldDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private JFormattedTextField field;
    private JComboBox<PolicyMapType> policyTypes;

    /**
     * Standalone launcher: the dialog is modal, so setVisible blocks until it closes, and then the
     * chosen pair is logged before the JVM exits.
     */
    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender();
        // The same regex validator is used to filter input and to gate submission.
        Validator<String> validator = new RegexValidator("[a-zA-Z ]");
        AddPolicyDialogBox dialog = new AddPolicyDialogBox((JFrame)null, "Add Policy", "Policy Name", "", validator, validator, true);
        dialog.setVisible(true);
        LOGGER.info(dialog.getValue());
        System.exit(0);
    }


    /**
     * A Frame parent goes to the Frame constructor and a Dialog parent to the Dialog one; any
     * other Window, or null, gives a dialog with a null Dialog owner.
     */
    public static AddPolicyDialogBox makeDialog(Window parent, String title, String fieldName, String initialValue, Validator<String> inputValidator, Validator<String> submitValidator, boolean modal) {
        if (parent instanceof Frame) {
            return new AddPolicyDialogBox((Frame) parent, title, fieldName, initialValue, inputValidator, submitValidator, modal);
        } else {
            Dialog parent2 = (parent instanceof Dialog ? (Dialog) parent : null);
            return new AddPolicyDialogBox(parent2, title, fieldName, initialValue, inputValidator, submitValidator, modal);
        }
    }

    public AddPolicyDialogBox(Frame parent, String title, String fieldName, String initialValue, Validator<String> inputValidator, Validator<String> submitValidator, boolean modal) {
        super(parent, title, fieldName, initialValue, inputValidator, submitValidator, modal);
    }

    public AddPolicyDialogBox(Dialog parent, String title, String fieldName, String initialValue, Validator<String> inputValidator, Validator<String> submitValidator, boolean modal) {
        super(parent, title, fieldName, initialValue, inputValidator, submitValidator, modal);
    }

    /**
     * Rechecks the name when a combo item becomes selected; deselect events are ignored, so one
     * switch of type runs the check once, not twice.
     */
    private class ItemListenerImpl implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent event) {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // This reads the field's committed value, which can differ from text still being
                // typed.
                toggleOkAction((String) field.getValue());
            }
        }

    }

    /**
     * Both validators must accept the value; a null validator is skipped. For example, with no
     * submit validator and an input validator that accepts "Gold", OK becomes enabled.
     */
    private void toggleOkAction(String value) {
        getOkAction().setEnabled((getSubmitValidator() == null || getSubmitValidator().validate(value)) && (getInputValidator() == null || getInputValidator().validate(value)));
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        JLabel nameLabel = new JLabel(getFieldName() != null ? getFieldName() + ":" : "Value:");
        // With an input validator, a formatter built from it decides what the field accepts and
        // commits; without one, the field is a plain formatted field.
        field = getInputValidator() != null ? new JFormattedTextField(Formatters.getStringFormatter(getInputValidator())) : new JFormattedTextField();
        field.setColumns(getFieldColumns());
        // This listener exists only when there is a submit validator; without it, the OK state is
        // recomputed only on combo selection.
        if (getSubmitValidator() != null) {
            field.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    toggleOkAction((String) e.getNewValue());
                }
            });
        }
        if (getInitialValue() != null) {
            // The initial value is set after the listener is attached, so the change from the
            // field's empty value fires it and sets the starting OK state.
            field.setValue(getInitialValue());
        }

        JLabel typeLabel = new JLabel("Policy type:");
        policyTypes = new JComboBox<>();
        policyTypes.addItem(PolicyMapType.QOS);
        policyTypes.addItem(PolicyMapType.QUEUING);
        policyTypes.setRenderer(Renderers.getLabeledListCellRenderer());
        policyTypes.addItemListener(new ItemListenerImpl());
        // Makes QOS, the first item added, the starting choice.
        policyTypes.setSelectedIndex(0);

        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // Two columns: labels aligned to the right in the first, and the combo box and field in
        // the second.
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(typeLabel)
                .addComponent(nameLabel)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(policyTypes)
                .addComponent(field)
            )
        );
        // Two rows, with the type row above the name row and each label centered against its
        // control.
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(typeLabel)
                .addComponent(policyTypes)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(nameLabel)
                .addComponent(field)
            )
        );

        return panel;
    }

    @Override
    public ImmutablePair<PolicyMapType, String> getValue() {
        // The name is the field's last committed value, so text still being edited is not
        // included, and it may be null if nothing was committed.
        PolicyMapType type = (PolicyMapType)policyTypes.getSelectedItem();
        return new ImmutablePair<>(type, (String)field.getValue());
    }

}
