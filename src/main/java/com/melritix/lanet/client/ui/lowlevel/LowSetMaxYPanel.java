/*
 * Panel for a modal dialog that asks for a maximum y value, with a label, a text field with a
 * fixed unit caption, and OK and Cancel buttons. The caller sets the initial text and shows the
 * dialog. Once the dialog is hidden, the caller reads getOk and getValue. The text is parsed as a
 * double on Enter or OK, and the flag and value record the latest outcome. Only OK with valid
 * text, or Cancel, hides the owning dialog.
 */
package com.melritix.lanet.client.ui.lowlevel;

import com.melritix.lanet.commons.ui.preferences.Unit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class LowSetMaxYPanel extends JPanel {

    /**
     * The dialog the panel sits in; OK and Cancel hide it, which lets the caller's modal
     * setVisible call return.
     */
    private JDialog parent;
    /**
     * Last successfully parsed entry; it stays 0.0 until Enter or OK parses the field.
     */
    private double value = 0.0;
    /**
     * Starts true and is set by each button press or failed parse, so it reflects the most recent
     * action, not only a press of OK.
     */
    private boolean ok = true;
    /**
     * Caption text shown beside the field, fixed to the string form of Unit.Kbps.
     */
    private String unit = Unit.Kbps.toString();

    private JButton cancelButton;
    private JButton okButton;
    private JLabel unitLabel;
    private JTextField valueField;
    private JLabel valueLabel;

    public LowSetMaxYPanel(JDialog parent) {
        this.parent = parent;
        initComponents();
    }

    public double getValue() {
        return value;
    }

    public boolean getOk() {
        return ok;
    }

    /**
     * Fills and selects the field text so typing replaces it; value itself is not changed until a
     * parse succeeds.
     */
    public void setValue(double newValue) {
        valueField.setText("" + newValue);
        valueField.selectAll();
    }

    /**
     * Creates the widgets, wires each action to its handler and lays them out. The label sits on
     * top, with the field below it (preferred width 232, able to stretch) and the unit caption to
     * its right. The buttons sit right-aligned beneath, and baseline groups line up the field with
     * its caption and the two buttons with each other.
     */
    private void initComponents() {
        valueLabel = new JLabel();
        unitLabel = new JLabel();
        cancelButton = new JButton();
        okButton = new JButton();
        valueField = new JTextField();

        valueLabel.setText("Enter max Y value");

        unitLabel.setText(unit);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        valueField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                valueFieldActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(valueLabel)
                                                .addGroup(
                                                        GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup().addComponent(okButton)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(cancelButton))
                                                .addGroup(
                                                        layout.createSequentialGroup()
                                                                .addComponent(valueField, GroupLayout.DEFAULT_SIZE, 232,
                                                                        Short.MAX_VALUE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(unitLabel)
                                .addContainerGap()));
        layout.setVerticalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(valueLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        layout.createBaselineGroup(true, true).addComponent(unitLabel)
                                                .addComponent(valueField, GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        layout.createBaselineGroup(true, true).addComponent(cancelButton)
                                                .addComponent(okButton))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    /**
     * Enter in the field parses the text and, on success, only moves focus to OK without closing.
     * On failure, ok becomes false, an error box appears and the text is selected for retyping. A
     * later OK press resets ok to true before parsing again.
     */
    private void valueFieldActionPerformed(ActionEvent evt) {
        try {
            String s = valueField.getText();

            // throws an exception if not a double
            value = Double.parseDouble(s);

            // set the value and focus to the Ok button
            okButton.requestFocus();
        } catch (Exception e) {
            // they didn't enter a double
            ok = false;
            JOptionPane.showMessageDialog(this, "Invalid value!", "Error", JOptionPane.ERROR_MESSAGE);
            valueField.selectAll();
        }
    }

    /**
     * Cancel marks the result as rejected before hiding, so the caller leaves the axis unchanged.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        ok = false;
        parent.setVisible(false);
    }

    /**
     * ok is set true first and cleared only if parsing fails, in which case the dialog stays open.
     * Text such as 1e3 parses to 1000.0 and closes the dialog.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        ok = true;

        try {
            String s = valueField.getText();

            // throws an exception if not a double
            value = Double.parseDouble(s);

            // close up shop
            parent.setVisible(false);
        } catch (Exception e) {
            // they didn't enter a double
            ok = false;
            JOptionPane.showMessageDialog(this, "Invalid value!", "Error", JOptionPane.ERROR_MESSAGE);
            valueField.selectAll();
        }
    }
}
