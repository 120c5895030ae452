/*
 * Keeps the two export password fields in step with the Encrypt checkbox. Each change enables or
 * disables both fields together and then asks the dialog to revalidate, so Export follows the new
 * state.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTextField;

public class ExportPasswordCheckboxListener implements ItemListener {

    private final FormValidatorDialog exportConfigDialog;
    private final JTextField passwordField;
    private final JTextField reEnterPasswordField;

    public ExportPasswordCheckboxListener(FormValidatorDialog exportConfigDialog, JTextField passwordField, JTextField reEnterPasswordField) {
        ValidationUtils.checkNull(exportConfigDialog);
        ValidationUtils.checkNull(passwordField);
        ValidationUtils.checkNull(reEnterPasswordField);
        this.exportConfigDialog = exportConfigDialog;
        this.passwordField = passwordField;
        this.reEnterPasswordField = reEnterPasswordField;
    }

    public void itemStateChanged(ItemEvent e) {
        // 1 is the value of ItemEvent.SELECTED, so a tick enables the fields and an untick
        // disables them.
        if (e.getStateChange() == 1) {
            this.passwordField.setEnabled(true);
            this.reEnterPasswordField.setEnabled(true);
        } else {
            // Disabling keeps any typed text; ExportConfigAction ignores it because it checks
            // isEnabled before reading the password.
            this.passwordField.setEnabled(false);
            this.reEnterPasswordField.setEnabled(false);
        }

        // Revalidation follows every toggle, so Export can become enabled or disabled right after
        // the checkbox changes.
        exportConfigDialog.validateForm();
    }

}
