/*
 * Builds a four-column grid in which each row (loss, delay, jitter) has an enable check box, a
 * priority combo box offering 1 to 3, a range-limited threshold text field and a unit label.
 * setPolicyValues pushes a PolicyValues into the widgets, and getPolicyValues reads a fresh one
 * back. Every change to a check box, text field or priority is announced to subscribers as a
 * PolicyValuesChangeEvent through one shared publisher. The panel itself handles priority changes
 * so the three combo boxes keep distinct values, swapping the clashing box to the priority just
 * given up.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.Subscriber;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for editing the loss, delay and jitter policy values.
 */
public class PolicyValuesPanel extends JPanel implements ItemListener {
    /**
     * Carries only the widget that changed, not the new values, so a subscriber has to call
     * getPolicyValues to see them.
     */
    public class PolicyValuesChangeEvent implements ModelEvent {

        private final Object source;

        public PolicyValuesChangeEvent(Object source) {
            this.source = source;
        }

        public Object getSource() {
            return source;
        }
    }

    private final BasicPublisher publisher;
    private final JCheckBox chckbxLoss;
    private final JComboBox<Integer> cbLossPriority;
    private final JTextField txtLoss;
    private final JCheckBox chckbxDelay;
    private final JComboBox<Integer> cbDelayPriority;
    private final JTextField txtDelay;
    private final JCheckBox chckbxJitter;
    private final JComboBox<Integer> cbJitterPriority;
    private final JTextField txtJitter;
    /**
     * Shared item array for all three priority models; a box's index into it also sets that box's
     * starting priority.
     */
    private final Integer[] priorityValues = new Integer[] {1, 2, 3};
    /**
     * The loss, delay and jitter priority boxes in creation order; the swap in itemStateChanged
     * scans this list.
     */
    private final List<JComboBox<Integer>> allPriorityComboBoxes;
    /**
     * The priority most recently deselected in any of the three boxes, or null before the first
     * change. Swing fires DESELECTED for the old item before SELECTED for the new one, so when
     * SELECTED arrives this field holds the value the box just gave up.
     */
    private Object lastSelectedPriority;

    /**
     * Create the panel.
     */
    public PolicyValuesPanel() {
        publisher = new BasicPublisher();
        allPriorityComboBoxes = new ArrayList<>();
        setLayout(new MigLayout("", "[][][][]", "[][][][]"));
        this.setBorder(new TitledBorder(UIManager
                .getBorder("TitledBorder.border"), "Profile", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(
                0, 0, 0)));

        // Header
        JLabel lblEnabled = new JLabel("Enabled");
        JLabel lblPriority = new JLabel("Priority");
        JLabel lblThreshold = new JLabel("Threshold");
        add(lblEnabled, "cell 0 0");
        add(lblPriority, "cell 1 0");
        add(lblThreshold, "cell 2 0");

        // Column 1
        chckbxLoss = createEnableCheckBox("Loss");
        chckbxDelay = createEnableCheckBox("Delay");
        chckbxJitter = createEnableCheckBox("Jitter");
        add(chckbxLoss, "cell 0 1");
        add(chckbxDelay, "cell 0 2");
        add(chckbxJitter, "cell 0 3");

        // Column 2
        int comboBoxIndex = 0;
        // Indexes 0, 1 and 2 give starting priorities 1, 2 and 3, so the boxes begin with the
        // distinct values that itemStateChanged relies on.
        cbLossPriority = createPriorityComboBox(comboBoxIndex++);
        cbDelayPriority = createPriorityComboBox(comboBoxIndex++);
        cbJitterPriority = createPriorityComboBox(comboBoxIndex++);
        add(cbLossPriority, "cell 1 1");
        add(cbDelayPriority, "cell 1 2");
        add(cbJitterPriority, "cell 1 3");

        // Column 3
        txtLoss = createThresholdTextField(0, 100);
        // Each metric has its own range: loss 0 to 100, delay 0 to 65535 and jitter 0 to 200. The
        // document filter and the input verifier both use these bounds.
        txtDelay = createThresholdTextField(0, 65535);
        txtJitter = createThresholdTextField(0, 200);
        add(txtLoss, "cell 2 1,growx");
        add(txtDelay, "cell 2 2,growx");
        add(txtJitter, "cell 2 3,growx");

        // Column 4
        JLabel lblLossUnits = new JLabel("%");
        JLabel lblDelayUnits = new JLabel("ms");
        JLabel lblJitterUnits = new JLabel("ms");
        add(lblLossUnits, "cell 3 1");
        add(lblDelayUnits, "cell 3 2");
        add(lblJitterUnits, "cell 3 3");
    }

    public void addSubscriber(Subscriber subscriber) {
        publisher.addSubscriber(subscriber);
    }

    public void removeSubscriber(Subscriber subscriber) {
        publisher.removeSubscriber(subscriber);
    }

    private JCheckBox createEnableCheckBox(String name) {
        JCheckBox checkBox = new JCheckBox(name);
        checkBox.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                publisher.updateModelSubscribers((new PolicyValuesChangeEvent(e.getSource())));
            }
        });

        return checkBox;
    }

    private JComboBox<Integer> createPriorityComboBox(int index) {
        DefaultComboBoxModel<Integer> comboBoxModel = new DefaultComboBoxModel<>(priorityValues);
        JComboBox<Integer> comboBox = new JComboBox<>(comboBoxModel);
        // The starting selection is made before this panel is added as a listener, so it triggers
        // no swap and no change event.
        comboBox.setSelectedItem(priorityValues[index]);
        comboBox.addItemListener(this);
        allPriorityComboBoxes.add(comboBox);
        return comboBox;
    }

    private JTextField createThresholdTextField(int minimumValue, int maximumValue) {
        JTextField textField = new JTextField(Integer.toString(minimumValue));
        textField.setColumns(10);
        ((AbstractDocument)textField.getDocument()).setDocumentFilter(new MinimumMaximumIntegerFilter(minimumValue,
                maximumValue));
        // When focus leaves the field, an in-range value is rewritten without leading zeros (for
        // example "007" becomes "7") and accepted. A value that is too large becomes the maximum.
        // An empty, unparsable or too-small value becomes the minimum. In those cases verify
        // returns false, so focus stays in the field.
        textField.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                String readValue = textField.getText();
                if (readValue.isEmpty()) {
                    textField.setText(Integer.toString(minimumValue));
                    return false;
                }
                int parseInt = 0;
                try {
                    parseInt = Integer.parseInt(readValue);
                    if (parseInt >= minimumValue && parseInt <= maximumValue) {
                        textField.setText(Integer.toString(parseInt));
                        return true;
                    } else if (parseInt > maximumValue) {
                        textField.setText(Integer.toString(maximumValue));
                        return false;
                    } else {
                        textField.setText(Integer.toString(minimumValue));
                        return false;
                    }
                } catch (NumberFormatException nfe) {
                    textField.setText(Integer.toString(minimumValue));
                    return false;
                }
            }
        });
        // Each insertion or removal publishes an event, so a single setText, which removes and
        // then inserts, can notify subscribers twice.
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                publisher.updateModelSubscribers(new PolicyValuesChangeEvent(textField));
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                publisher.updateModelSubscribers(new PolicyValuesChangeEvent(textField));
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                publisher.updateModelSubscribers(new PolicyValuesChangeEvent(textField));
            }
        });

        // Initialize the field as disabled
        textField.setEnabled(false);

        return textField;
    }

    /**
     * Enables or disables every direct child, including the header and unit labels, so the whole
     * grid greys out together. The text fields, which are created disabled, become usable only
     * through this method.
     */
    private void enableInputFields(boolean enable) {
        for(Component component : getComponents()) {
            component.setEnabled(enable);
        }
    }

    /**
     * Each setter fires the usual listeners, so loading values sends change events and runs the
     * priority swap. For example, with loss 2, delay 1 and jitter 3, setting loss to 1 first swaps
     * delay to 2, and the delay and jitter setters then find 2 and 3 already selected. A threshold
     * outside its field's range is refused by the document filter with a beep, and the previous
     * text stays in place.
     */
    public void setPolicyValues(PolicyMatch.PolicyValues policyValues, boolean makeEditable) {
        setPriority(cbLossPriority, policyValues.getLossPriority());
        setEnabled(chckbxLoss, policyValues.isLossEnabled());
        setThreshold(txtLoss, policyValues.getLossThresh());
        setPriority(cbDelayPriority, policyValues.getDelayPriority());
        setEnabled(chckbxDelay, policyValues.isDelayEnabled());
        setThreshold(txtDelay, policyValues.getDelayThresh());
        setPriority(cbJitterPriority, policyValues.getJitterPriority());
        setEnabled(chckbxJitter, policyValues.isJitterEnabled());
        setThreshold(txtJitter, policyValues.getJitterThresh());
        enableInputFields(makeEditable);
        repaint();
    }

    public void clearPolicyValues() {
        // Loads default values (thresholds 0, priorities 1, 2 and 3, all unchecked) and makes the
        // panel read-only.
        setPolicyValues(new PolicyMatch.PolicyValues(), false);
    }

    /**
     * Builds a new object on every call, so the result is a snapshot that later edits do not
     * change.
     */
    public PolicyMatch.PolicyValues getPolicyValues() {
        return new PolicyMatch.PolicyValues(
                getThreshold(txtLoss),
                getThreshold(txtDelay),
                getThreshold(txtJitter),
                getPriority(cbLossPriority),
                getPriority(cbDelayPriority),
                getPriority(cbJitterPriority),
                getEnabled(chckbxLoss),
                getEnabled(chckbxDelay),
                getEnabled(chckbxJitter));
    }

    /**
     * Falls back to 0 when the text is empty or does not parse as an int.
     */
    private int getThreshold(JTextField textField) {
        String text = textField.getText();
        if ( text != null && !text.isEmpty() ) {
            try {
                return Integer.parseInt(text);
            }
            catch (NumberFormatException nfe) {
                // ignore.
            }
        }
        return 0;
    }

    private void setThreshold(JTextField textField, int value) {
        textField.setText(Integer.toString(value));
    }

    private boolean getEnabled(JCheckBox checkBox) {
        return checkBox.isSelected();
    }

    private void setEnabled(JCheckBox checkBox, boolean enabled) {
        checkBox.setSelected(enabled);
    }

    private int getPriority(JComboBox<Integer> comboBox) {
        int value = (Integer)comboBox.getSelectedItem();
        return value;
    }

    private void setPriority(JComboBox<Integer> comboBox, int priority) {
        comboBox.setSelectedItem(priority);
    }

    /**
     * Checks the whole text an edit would produce, not just the inserted part, so a digit that
     * pushes the value out of range is refused. For loss (0 to 100), typing 1 after "10" gives
     * "101", which is rejected with a beep.
     */
    private class MinimumMaximumIntegerFilter extends DocumentFilter {
        private final int minimumValue;
        private final int maximumValue;

        public MinimumMaximumIntegerFilter(int minimumValue, int maximumValue) {
            this.minimumValue = minimumValue;
            this.maximumValue = maximumValue;
        }

        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset,
          String text, AttributeSet attr) throws BadLocationException {
          StringBuilder sb = new StringBuilder();
          sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
          sb.insert(offset, text);
          if (containsOnlyNumbers(sb.toString()) == false) {
            Toolkit.getDefaultToolkit().beep();
            return;
          } else {
            fb.insertString(offset, text, attr);
          }
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length,
          String text, AttributeSet attr) throws BadLocationException {
          StringBuilder sb = new StringBuilder();
          sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
          sb.replace(offset, offset + length, text);
          if (containsOnlyNumbers(sb.toString()) == false) {
            Toolkit.getDefaultToolkit().beep();
            return;
          } else {
            fb.replace(offset, length, text, attr);
          }
        }

        /**
         * The empty string matches the pattern but fails to parse, so an edit that would clear the
         * field is refused as well. Digit strings too long for an int are refused the same way.
         */
        public boolean containsOnlyNumbers(String text) {
          Pattern p = Pattern.compile("\\d*");
          Matcher m = p.matcher(text);
          boolean isMatch = m.matches();
          if ( isMatch ) {
              try {
                  int number = Integer.parseInt(text);
                  return number >= minimumValue && number <= maximumValue;
              }
              catch (NumberFormatException nfe ) {
                  return false;
              }
          }
          return isMatch;
        }

        /**
         * Accepts digits followed by an optional point and up to three decimals, so "12.5" passes
         * but "12.3456" and ".5" do not. No range check is applied here.
         */
        public boolean containsOnlyDecimalNumbers(String text) {
            Pattern p = Pattern.compile("\\d+(\\.\\d{0,3})?");
            Matcher m = p.matcher(text);
            boolean isMatch = m.matches();
            if ( isMatch ) {
                try {
                    Double.parseDouble(text);
                }
                catch (NumberFormatException nfe) {
                    return false;
                }
            }
            return isMatch;
        }
    }

    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        int state = e.getStateChange();
        Object currentItem = e.getItem();
        // Comparing with == works because the items are small Integers, for which autoboxing
        // returns cached instances shared with priorityValues. A null item, or one identical to
        // the last deselected priority, is ignored.
        if ( currentItem == null || currentItem == lastSelectedPriority ) {
            return;
        }

        // Keep the priorities unique: a combo box already holding the newly
        // selected priority gets the previously selected one.
        if ( state == ItemEvent.SELECTED ) {
            // Listeners are detached during the swap so that the programmatic selection below does
            // not re-enter this method.
            for(JComboBox<Integer> comboBox : allPriorityComboBoxes ) {
                comboBox.removeItemListener(this);
            }

            for(JComboBox<Integer> comboBox : allPriorityComboBoxes ) {
                if ( !comboBox.equals(source) ) {
                    // Since the priorities are distinct, at most one other box can hold the new
                    // value. For example, with loss 1 and delay 2, choosing 2 for loss first
                    // deselects 1, which is stored; it then selects 2, and delay is set to 1.
                    if ( currentItem.equals(comboBox.getSelectedItem()) ) {
                        comboBox.setSelectedItem(lastSelectedPriority);
                        break;
                    }
                }
            }

            // A single event is published for the user's change, after any swap, so subscribers
            // already see distinct priorities. The box changed by the swap sends no event of its
            // own.
            publisher.updateModelSubscribers(new PolicyValuesChangeEvent(source));

            for(JComboBox<Integer> comboBox : allPriorityComboBoxes ) {
                comboBox.addItemListener(this);
            }
        }
        else if (state == ItemEvent.DESELECTED) {
            lastSelectedPriority = currentItem;
        }
    }
}
