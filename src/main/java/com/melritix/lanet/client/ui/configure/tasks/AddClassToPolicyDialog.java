/*
 * Shows a modal dialog that attaches a class to a named QoS policy, using either a class already
 * in the configuration or a newly named one. The static showDialog entry points pick a Frame or
 * Dialog owner, and init checks the arguments and works out which classes can be offered. The
 * content panel wires the radio buttons, combo and text field together, and Updater turns the OK
 * action on or off as their state changes. When OK is pressed, a mapping change (inserted at an
 * index or appended) is built, combined with an add-class change when the class is new, and passed
 * to the ConfigChanger.
 */
package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddClassToPolicyDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One shared factory builds every change operation submitted by the OK action.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();
    private static final int CLASS_FIELD_COLUMNS = 20;

    private ConfigChanger changer;
    private String policyName;
    /**
     * Class names offered in the combo: all classes, minus those already mapped to the policy and
     * those whose type differs from the policy's type, sorted by collator in init.
     */
    private List<String> availableClasses;
    /**
     * Null means the mapping is appended with an add-mapping op; otherwise it is the position in
     * the policy's mapping list, from zero up to the current mapping count inclusive.
     */
    private Integer insertionIndex;

    // Components
    private JRadioButton existingClassRadio;
    private JRadioButton newClassRadio;
    private JComboBox existingClassCombo;
    private JFormattedTextField newClassField;

    private Action okAction;

    /**
     * Appends the new mapping at the end of the policy; because the dialog is modal,
     * setVisible(true) blocks until OK or Cancel closes it.
     */
    public static void showDialog(Window parent, String title, ConfigChanger changer, String policyName) {
        AddClassToPolicyDialog dialog = makeDialog(parent, title, changer, policyName, null);
        dialog.pack();
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
    }

    /**
     * Like the other overload, but the mapping is inserted at insertionIndex, which init checks
     * against the policy's mapping count.
     */
    public static void showDialog(Window parent, String title, ConfigChanger changer, String policyName, Integer insertionIndex) {
        AddClassToPolicyDialog dialog = makeDialog(parent, title, changer, policyName, insertionIndex);
        dialog.pack();
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
    }

    /**
     * A Frame owner uses the Frame constructor; a Dialog owner uses the Dialog constructor; any
     * other Window, or null, gives an ownerless dialog.
     */
    private static AddClassToPolicyDialog makeDialog(
        Window parent, String title, ConfigChanger changer, String policyName, Integer insertionIndex)
    {
        if (parent instanceof Frame) {
            return new AddClassToPolicyDialog((Frame) parent, title, changer, policyName, insertionIndex);
        } else {
            Dialog dialog = (parent instanceof Dialog) ? (Dialog) parent : null;
            return new AddClassToPolicyDialog(dialog, title, changer, policyName, insertionIndex);
        }
    }

    private AddClassToPolicyDialog(Frame parent, String title, ConfigChanger changer, String policyName, Integer insertionIndex) {
        super(parent, title, true);
        init(changer, policyName, insertionIndex);
    }

    private AddClassToPolicyDialog(Dialog parent, String title, ConfigChanger changer, String policyName, Integer insertionIndex) {
        super(parent, title, true);
        init(changer, policyName, insertionIndex);
    }

    /**
     * Throws IllegalArgumentException before any field is set if the changer or policy name is
     * null, the policy does not exist, or the index is out of range.
     */
    private void init(ConfigChanger changer, String policyName, Integer insertionIndex) {
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        ConfigModel model = changer.getConfigModel();
        if (!model.hasPolicy(policyName)) {
            throw new IllegalArgumentException("no such policy: " + policyName);
        }
        // Example: for a policy with three mappings, indexes 0 through 3 are accepted, where 3
        // means after the last mapping; 4 or -1 is rejected.
        if (insertionIndex != null) {
            if (insertionIndex < 0) {
                throw new IllegalArgumentException("insertionIndex is negative");
            }
            if (insertionIndex > model.getMappingCountForPolicy(policyName)) {
                throw new IllegalArgumentException("insertionIndex is too large");
            }
        }
        this.changer = changer;
        this.policyName = policyName;
        String policyType = model.getPolicy(policyName).getType().getDisplayName();
        this.insertionIndex = insertionIndex;
        // Example: classes A, B and C, with B already mapped to this policy and C of another type
        // than the policy, leave only A on offer.
        availableClasses = new ArrayList<String>(model.getClassNames());
        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
            availableClasses.remove(mapping.getClassName());
        }
        // Fully qualified because the model's Class entity would otherwise clash with
        // java.lang.Class.
        for (com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz : model.getClasses()) {
            String classType = clazz.getType().getDisplayName();
            // Types are compared by display name, so a class is offered only when its type's
            // display name matches the policy type's display name.
            if (!classType.equals(policyType)) {
                availableClasses.remove(clazz.getName());
            }
        }
        // A collator sorts the names in locale-aware order rather than by raw character codes.
        Collections.sort(availableClasses, Utils.getPrimaryCollator());
        pack();
        setVisible(false);
    }

    /**
     * Returning null leaves the dialog without a banner area.
     */
    public JComponent createBannerPanel() {
        return null;
    }

    public JComponent createContentPanel() {
        // Make components
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        panel.setLayout(layout);

        JLabel instructionsLabel = new JLabel("Select one of the following options:");

        existingClassRadio = new JRadioButton("Use existing class: ", true);
        newClassRadio = new JRadioButton("Create new class: ", false);
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(existingClassRadio);
        radioGroup.add(newClassRadio);
        // The radios cannot take focus, so focus stays on the combo or the text field, and the
        // focus listeners below move the selection.
        existingClassRadio.setFocusable(false);
        newClassRadio.setFocusable(false);

        existingClassCombo = new JComboBox(availableClasses.toArray());

        // The field's formatter gets the changer's class-name validator; Updater reads the field's
        // committed value, not the raw text being typed.
        newClassField = new JFormattedTextField(Formatters.getStringFormatter(changer.getEntityValidator().getClassNameValidator()));
        newClassField.setColumns(CLASS_FIELD_COLUMNS);

        // NX-OS queuing policies only allow existing classes
        if (changer.getConfigModel().getDeviceCapabilities().getOsType()==CiscoOsType.NX_OS&&
                changer.getConfigModel().getPolicy(policyName).getType()==PolicyMapType.QUEUING){
            newClassRadio.setEnabled(false);
            newClassField.setEnabled(false);
            existingClassRadio.setSelected(true);
        }

        MultilineLabel noteLabel = new MultilineLabel("Note: This option will create an empty class.  " +
                "You will need to select the \"Class tab\" to add classification parameters.");

        // One Updater listens to the field's value and to the combo and both radios, so the OK
        // state is worked out again after each change.
        Updater updater = new Updater();
        newClassField.addPropertyChangeListener("value", updater);
        existingClassCombo.addItemListener(updater);
        existingClassRadio.addItemListener(updater);
        newClassRadio.addItemListener(updater);
        // Focus and selection follow each other: focusing a control selects its radio, and
        // selecting a radio asks for focus on its control. Re-selecting a radio that is already
        // selected fires no item event, so the two do not loop.
        existingClassCombo.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                existingClassRadio.setSelected(true);
            }
            public void focusLost(FocusEvent e) {
            }
        });
        newClassField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                newClassRadio.setSelected(true);
            }
            public void focusLost(FocusEvent e) {
            }
        });
        existingClassRadio.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    existingClassCombo.requestFocus();
                }
            }
        });
        newClassRadio.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    newClassField.requestFocus();
                }
            }
        });

        // Layout components
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(instructionsLabel)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(existingClassRadio)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(existingClassCombo)
                )
                .addGroup(layout.createSequentialGroup()
                        .addComponent(newClassRadio)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(newClassField)
                )
                .addGroup(layout.createSequentialGroup()
                        .addGap(20)
                        .addComponent(noteLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE)
                )
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                    .addComponent(instructionsLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createBaselineGroup(true, true)
                            .addComponent(existingClassRadio)
                            .addComponent(existingClassCombo)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createBaselineGroup(true, true)
                        .addComponent(newClassRadio)
                        .addComponent(newClassField)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(noteLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(40)
        );

        // With no classes on offer, the existing-class option is disabled and the new-class option
        // is forced on.
        if (availableClasses.isEmpty()) {
            existingClassRadio.setEnabled(false);
            existingClassCombo.setEnabled(false);
            newClassRadio.setSelected(true);
        } else {
            existingClassRadio.setSelected(true);
        }

        // Sets the first OK state, because no listener event has fired yet.
        updater.update();

        return panel;
    }

    public ButtonPanel createButtonPanel() {

        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        Action cancelAction;
        // The OK action hides the dialog first, then builds and applies the change, and disposes
        // the dialog whether or not the change is accepted.
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                try {
                    PolicyMapType type = changer.getConfigModel().getPolicy(policyName).getType();
                    ChangeOp op;
                    // For an existing class, the selected combo item becomes the mapping's class
                    // name.
                    if (existingClassRadio.isSelected()) {
                        String className = (String) existingClassCombo.getSelectedItem();
                        // A non-null index selects an insert op at that position; otherwise an add
                        // op, which also takes the policy type, appends the mapping.
                        op = (insertionIndex != null)
                                ? opFactory.makeInsertMappingOp(insertionIndex, policyName, className)
                                : opFactory.makeAddMappingOp(policyName, className, type);
                    } else {
                        // The committed field value is the new class name; Updater enables OK only
                        // when this value is non-empty and not already a class name.
                        String className = (String) newClassField.getValue();
                        ChangeOp mappingOp = (insertionIndex != null)
                                ? opFactory.makeInsertMappingOp(insertionIndex, policyName, className)
                                : opFactory.makeAddMappingOp(policyName, className, type);
                        // The add-class op comes before the mapping op in the compound op, so the
                        // class exists before the policy refers to it. The new class uses
                        // MatchInfo.MATCH_ANY, which matches the note that it starts empty.
                        op = opFactory.makeCompoundOp(new ChangeOp[] {
                            opFactory.makeAddClassOp(className, "", MatchInfo.MATCH_ANY),
                            mappingOp
                        });
                    }
                    // A rejected change raises InvalidChangeException, which is only logged as a
                    // warning; the user gets no message and the dialog still closes.
                    changer.performChange(op);
                } catch (InvalidChangeException ice) {
                    LOGGER.warn("", ice);
                }
                dispose();
            }
        })), "AFFIRMATIVE");
        // Cancel closes the dialog without building or submitting any change.
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        })), "CANCEL");
        // OK and Cancel are registered as the dialog's default and cancel actions, so the keyboard
        // shortcuts that StandardDialog binds to these actions trigger them.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    /**
     * Recomputes whether OK is allowed after any property or item event it is registered for; both
     * callbacks do the same thing.
     */
    private class Updater implements PropertyChangeListener, ItemListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            update();
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            update();
        }

        /**
         * OK is enabled when the existing-class radio is selected, whatever the combo shows, or
         * when the new-class radio is selected with a non-empty name that is not yet a class.
         * Example: with class "gold" already defined, typing "gold" disables OK and typing
         * "silver" enables it. okAction must already be set by createButtonPanel.
         */
        private void update() {
            String newClass = (String) newClassField.getValue();
            boolean enabled = existingClassRadio.isSelected()
                    || (newClassRadio.isSelected()
                        && newClass != null
                        && newClass.length() > 0
                        && !changer.getConfigModel().hasClass(newClass));
            okAction.setEnabled(enabled);
        }
    }
}
