/*
 * Small form that asks for a report name: a label, a text field and OK and Cancel buttons. What
 * the buttons do comes entirely from the Actions the caller installs, and the caller reads the
 * typed name with getValue.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.util.ValidationUtils;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ReportInputPanel extends JPanel {
    private JTextField textField;
    private JButton btnOkButton;
    private JButton btnCancelButton;

    /**
     * Create the panel.
     */
    public ReportInputPanel() {
        // Rows: label, field, a 5-pixel spacer, then the buttons. split 2 keeps OK and Cancel
        // together in row 3, aligned right.
        setLayout(new MigLayout("", "[grow]", "[][][5px][]"));

        final JLabel lblNewLabel = new JLabel("Enter Report Name:");
        add(lblNewLabel, "cell 0 0");

        textField = new JTextField();
        add(textField, "cell 0 1,growx");
        textField.setColumns(10);

        btnOkButton = new JButton("OK");
        add(btnOkButton, "split 2,cell 0 3,alignx right");

        btnCancelButton = new JButton("Cancel");
        add(btnCancelButton, "cell 0 3");

    }

    public void setOKAction(final Action action) {
        ValidationUtils.checkNull(action);
        // setAction takes the button text from the action's name, so the "OK" and "Cancel"
        // captions last only until an action is set.
        btnOkButton.setAction(action);
    }

    public void setCancelAction(final Action action) {
        ValidationUtils.checkNull(action);
        btnCancelButton.setAction(action);
    }

    public String getValue() {
        // Returns the raw text, which may be empty or padded with spaces; no trimming or checking
        // happens here.
        return textField.getText();
    }

    public JTextField getTextField() {
        return textField;
    }

}
