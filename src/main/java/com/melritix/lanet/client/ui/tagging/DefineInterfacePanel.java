/*
 * Builds a collapsible "Define" form for an interface entity with a label and input and output
 * capacities in Kbps. loadTaggingInformation fills the form from stored user-defined tags, and
 * getNewTags turns the edited fields back into tags. When canManageTagging is set, the fields are
 * editable and push changes through updateUserDefinedEntityProperties on Enter or on focus loss;
 * otherwise they are disabled. Capacity fields accept only digits, at most 18 characters. The load
 * and clear methods use the fields, so initializeComponents must have run first.
 */
package com.melritix.lanet.client.ui.tagging;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.lang.math.NumberUtils;

public class DefineInterfacePanel extends TaggingComponent {

    /**
     * These three fields are created in createDefinePane and are null until then.
     */
    private JTextField labelField;
    private JTextField inputCapacityField;
    private JTextField outputCapacityField;

    public DefineInterfacePanel(ClientServices services) {
        super(services);
    }

    public DefineInterfacePanel(ClientServices services, EntityId entityId) {
        super(services, entityId);
    }

    @Override
    protected void initializeComponents() {
        // Starts this panel with an empty tag list.
        allTags = new ArrayList<>();
        // "fix" is the layout constraint for the pane inside this container.
        add(createDefinePane(), "fix");
    }

    private CollapsiblePane createDefinePane() {
        // The document filter is attached before any text is typed, so the capacity fields only
        // ever hold digits.
        inputCapacityField = createEditableTextField("inputCapacityTextField");
        inputCapacityField.setHorizontalAlignment(JTextField.RIGHT);
        ((AbstractDocument) inputCapacityField.getDocument()).setDocumentFilter(new LongDocumentFilter());

        outputCapacityField = createEditableTextField("outputCapacityTextField");
        outputCapacityField.setHorizontalAlignment(JTextField.RIGHT);
        ((AbstractDocument) outputCapacityField.getDocument()).setDocumentFilter(new LongDocumentFilter());

        JLabel labelLabel = new JLabel("Label");
        labelField = createEditableTextField("labelTextField");

        JLabel inputCapacityLabel = new JLabel("Input Capacity");
        JLabel outputCapacityLabel = new JLabel("Output Capacity");
        JLabel inputCapacityUnit = new JLabel("Kbps");
        JLabel outputCapacityUnit = new JLabel("Kbps");

        JPanel inputCapacityPanel = new JPanel();
        inputCapacityPanel.setLayout(new JideBoxLayout(inputCapacityPanel, JideBoxLayout.X_AXIS, 5));
        inputCapacityPanel.add(inputCapacityField, "flexible");
        inputCapacityPanel.add(inputCapacityUnit, JideBoxLayout.FIX);

        JPanel outputCapacityPanel = new JPanel();
        outputCapacityPanel.setLayout(new JideBoxLayout(outputCapacityPanel, JideBoxLayout.X_AXIS, 5));
        outputCapacityPanel.add(outputCapacityField, "flexible");
        outputCapacityPanel.add(outputCapacityUnit, JideBoxLayout.FIX);

        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Two columns: labels on the left, with the inputs aligned in a second column.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(labelLabel)
                        .addComponent(inputCapacityLabel)
                        .addComponent(outputCapacityLabel))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(labelField)
                        .addComponent(inputCapacityPanel)
                        .addComponent(outputCapacityPanel))
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(labelLabel)
                        .addComponent(labelField))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(inputCapacityLabel)
                        .addComponent(inputCapacityPanel))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(outputCapacityLabel)
                        .addComponent(outputCapacityPanel))
        );

        // canManageTagging is read during construction, so it must already be set when
        // initializeComponents runs.
        if (canManageTagging) {
            labelField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    updateUserDefinedEntityProperties();
                }
            });
            inputCapacityField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    updateUserDefinedEntityProperties();
                }
            });
            outputCapacityField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    updateUserDefinedEntityProperties();
                }
            });
        } else {
            labelField.setEnabled(false);
            inputCapacityField.setEnabled(false);
            outputCapacityField.setEnabled(false);
        }

        CollapsiblePane pane = new CollapsiblePane("Define");
        pane.setForeground(Color.black);
        pane.setContentPane(panel);

        return pane;
    }

    /**
     * The constructor argument becomes the field's initial text, not its component name, which is
     * why the text is cleared right away. The field stays read-only unless tagging may be managed.
     */
    private JTextField createEditableTextField(String name) {
        final JTextField field = new JTextField(name);
        field.setText("");
        field.setEditable(false);

        if (canManageTagging) {
            field.setEditable(true);
            field.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    // Both key press and key release of Enter call the update, so one Enter
                    // keystroke calls it twice.
                    if (e.getKeyChar() == '\n') {
                        updateUserDefinedEntityProperties();
                    }
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyChar() == '\n') {
                        updateUserDefinedEntityProperties();
                    }
                }
            });
        }

        return field;
    }

    @Override
    protected List<UserDefinedEntityPropertyChangeOp> getMoreChangeOps() {
        return Collections.emptyList();
    }

    @Override
    public void loadTaggingInformation() {
        // Cleared first, so a null entity or an entity that is not an interface leaves the fields
        // blank, with no stale values.
        clearTaggingInformation();

        if (entityId == null) {
            return;
        }

        if (entityId instanceof InterfaceEntityId) {
            Set<EntityTag> labelTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.LABEL);
            if (!labelTags.isEmpty()) {
                // Only the first tag of each set is shown. Which tag that is depends on the set's
                // iteration order when several exist.
                labelField.setText(labelTags.iterator().next().getName());
            }

            Set<EntityTag> inputCapacityTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.INPUT_CAPACITY);
            if (!inputCapacityTags.isEmpty()) {
                // Text that is not a long becomes 0. Zero and negatives show as an empty field.
                long inputCapacity = NumberUtils.toLong(inputCapacityTags.iterator().next().getName(), 0L);
                inputCapacityField.setText(inputCapacity <= 0 ? "" : String.valueOf(inputCapacity));
            }

            Set<EntityTag> outputCapacityTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.OUTPUT_CAPACITY);
            if (!outputCapacityTags.isEmpty()) {
                // Parsed the same way as the input capacity, with the same blank display for zero
                // or invalid text.
                long outputCapacity = NumberUtils.toLong(outputCapacityTags.iterator().next().getName(), 0L);
                outputCapacityField.setText(outputCapacity <= 0 ? "" : String.valueOf(outputCapacity));
            }
        }
    }

    @Override
    public void clearTaggingInformation() {
        labelField.setText("");
        inputCapacityField.setText("");
        outputCapacityField.setText("");
    }

    /**
     * Limits a field to 18 digits. Any 18-digit number fits in a long, whose maximum has 19
     * digits, so Long.valueOf in getNewTags cannot overflow on this text.
     */
    private class LongDocumentFilter extends DocumentFilter {

        private int maxCharacters = 18;

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            fb.remove(offset, length);
        }

        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            // The length check counts the incoming text before non-digits are stripped. So pasting
            // "1,000" counts 5 characters even though only 4 are inserted.
            if ((fb.getDocument().getLength() + string.length()) <= maxCharacters) {
                fb.insertString(offset, filterPositiveNumber(string), attr);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string, AttributeSet attrs) throws BadLocationException {
            // Resulting length is the current length plus the new text minus the replaced span:
            // replacing 1 character of "123" with "45" gives 3 + 2 - 1 = 4, which is allowed.
            if ((fb.getDocument().getLength() + string.length() - length) <= maxCharacters) {
                fb.replace(offset, length, filterPositiveNumber(string), attrs);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        /**
         * Keeps only characters Character.isDigit accepts. Signs, separators and spaces are
         * dropped, so no value can be negative.
         */
        private String filterPositiveNumber(String string) {
            StringBuilder buff = new StringBuilder();

            for (char c : string.toCharArray()) {
                if (Character.isDigit(c)) {
                    buff.append(c);
                }
            }

            return buff.toString();
        }
    }

    @Override
    public Set<EntityTag> getNewTags() {
        final Set<EntityTag> tags = new HashSet<>();
        if (!labelField.getText().trim().isEmpty()) {
            tags.add(EntityTag.newLabelInstance(labelField.getText().trim()));
        }
        if (!inputCapacityField.getText().trim().isEmpty()) {
            tags.add(EntityTag.newInputCapacityInstance(Long.valueOf(inputCapacityField.getText().trim())));
        }
        if (!outputCapacityField.getText().trim().isEmpty()) {
            tags.add(EntityTag.newOutputCapacityInstance(Long.valueOf(outputCapacityField.getText().trim())));
        }
        return tags;
    }

    @Override
    public Set<EntityTag> getExistingTags() {
        final Set<EntityTag> tags = new HashSet<>();
        tags.addAll(userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.INPUT_CAPACITY));
        tags.addAll(userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.OUTPUT_CAPACITY));
        tags.addAll(userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.LABEL));
        return tags;
    }
}
