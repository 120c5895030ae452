/*
 * Swing window that edits a CpuLoadGenerator's settings live and starts or stops it. The widgets
 * are filled from the generator's current values, then listeners push each change straight to the
 * matching setter, so the form and the generator stay in step only through these one-way updates.
 * A GroupLayout arranges the labels and editors in two aligned columns above a row holding the
 * Start and Stop buttons. main runs the window standalone with one normal-priority thread
 * alternating 500 ms of work with 500 ms of rest.
 */
package com.melritix.lanet.commons.debug;

import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A control panel for a CpuLoadGenerator.
 */
@SuppressWarnings("serial")
public class CpuLoadGeneratorControlPanel extends JFrame {
    /**
     * Shared with the listeners, which call its setters on the Swing event thread.
     */
    private final CpuLoadGenerator generator;

    public static void main(String... args) {
        CpuLoadGeneratorControlPanel cp = new CpuLoadGeneratorControlPanel(new CpuLoadGenerator(1, 5, 500, 500));
        // Exit on close stops the whole JVM, including any worker threads still running.
        cp.setDefaultCloseOperation(EXIT_ON_CLOSE);
        cp.setVisible(true);
    }

    public CpuLoadGeneratorControlPanel(CpuLoadGenerator generator) {
        super("CPU Load Generator");
        this.generator = generator;
        // pack sizes the frame to the preferred size of the laid-out panel.
        setContentPane(makeContentPane());
        pack();
    }

    private JComponent makeContentPane() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);

        JLabel threadsLabel = new JLabel("Threads:");
        // Starts at 1 and allows 0 up to Integer.MAX_VALUE in steps of 1; the real count is set
        // from the generator below.
        SpinnerModel spinnerModel = new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1);
        final JSpinner threadsSpinner = new JSpinner(spinnerModel);

        // Make the spinner act like a non-editable combo box.
        // This allows the user to change the number of threads by
        // holding down the up and down arrows.
        JFormattedTextField spinnerTextField =
                ((JSpinner.NumberEditor) threadsSpinner.getEditor()).getTextField();
        // Disabling the text field blocks typing, while the disabled-text colour and the white
        // background keep it looking like an active field.
        spinnerTextField.setDisabledTextColor(spinnerTextField.getForeground());
        spinnerTextField.setBackground(Color.WHITE);
        spinnerTextField.setEnabled(false);

        JLabel priorityLabel = new JLabel("Priority:");
        List<Integer> priorities = new ArrayList<Integer>();
        // Highest priority first, so the list shows 10 down to 1.
        for (int i = Thread.MAX_PRIORITY; i >= Thread.MIN_PRIORITY; i--) {
            priorities.add(i);
        }
        final JComboBox priorityCombo = new JComboBox(priorities.toArray());
        // The row count equals the number of priorities, so the drop-down shows every choice
        // without scrolling.
        priorityCombo.setMaximumRowCount(priorities.size());

        JLabel workLabel = new JLabel("Work interval:");
        // The formatter is given a range of 0 to Long.MAX_VALUE, matching the generator's
        // rejection of negative intervals.
        final JFormattedTextField workField =
                new JFormattedTextField(Formatters.getLongFormatter(0L, Long.MAX_VALUE));

        JLabel restLabel = new JLabel("Rest interval:");
        final JFormattedTextField restField =
                new JFormattedTextField(Formatters.getLongFormatter(0L, Long.MAX_VALUE));

        // Fields are filled before any listener is attached, so these initial values do not echo
        // back into the generator.
        threadsSpinner.setValue(generator.getThreadCount());
        priorityCombo.setSelectedItem(generator.getThreadPriority());
        workField.setValue(generator.getWorkInterval());
        restField.setValue(generator.getRestInterval());

        threadsSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Integer threadCount = (Integer) threadsSpinner.getValue();
                // Null falls back to 0 threads rather than passing null to setThreadCount, whose
                // int parameter cannot unbox it.
                if (threadCount == null) {
                    threadCount = 0;
                }
                generator.setThreadCount(threadCount);
            }
        });

        priorityCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one, and only the latter is acted on.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Integer priority = (Integer) e.getItem();
                    if (priority != null) {
                        generator.setThreadPriority(priority);
                    }
                }
            }
        });

        workField.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // The value property fires when an edit is committed; a null value is treated as 0
                // ms, meaning no work phase.
                Long value = (Long) event.getNewValue();
                if (value == null) {
                    value = 0L;
                }
                generator.setWorkInterval(value);
            }
        });

        restField.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // Same handling as the work field: null becomes a 0 ms rest, so workers compute
                // without pausing.
                Long value = (Long) event.getNewValue();
                if (value == null) {
                    value = 0L;
                }
                generator.setRestInterval(value);
            }
        });

        JButton startButton = new JButton(new ActionBean()
                .setName("Start")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        generator.start();
                    }
                }));

        JButton stopButton = new JButton(new ActionBean()
                .setName("Stop")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        generator.stop();
                    }
                }));

        // Horizontally, a label column and an editor column sit side by side, with the buttons in
        // their own sequence below.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(threadsLabel)
                                .addComponent(priorityLabel)
                                .addComponent(workLabel)
                                .addComponent(restLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup()
                                .addComponent(threadsSpinner)
                                .addComponent(priorityCombo)
                                .addComponent(workField)
                                .addComponent(restField)))
                .addGroup(layout.createSequentialGroup()
                        .addComponent(startButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(stopButton)));

        // Vertically, each label and its editor share a baseline-aligned row, followed by the
        // button row, stacked from top to bottom.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createBaselineGroup(true, true)
                        .addComponent(threadsLabel)
                        .addComponent(threadsSpinner))
                .addGroup(layout.createBaselineGroup(true, true)
                        .addComponent(priorityLabel)
                        .addComponent(priorityCombo))
                .addGroup(layout.createBaselineGroup(true, true)
                        .addComponent(workLabel)
                        .addComponent(workField))
                .addGroup(layout.createBaselineGroup(true, true)
                        .addComponent(restLabel)
                        .addComponent(restField))
                .addGroup(layout.createBaselineGroup(true, true)
                        .addComponent(startButton)
                        .addComponent(stopButton)));

        return panel;
    }
}
