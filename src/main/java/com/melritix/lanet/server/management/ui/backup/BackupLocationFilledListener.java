/*
 * Tracks whether a text field holds any text. Each caret change re-reads the field, stores the
 * result for isValid, and asks the owning dialog to revalidate so its button state follows the
 * field.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class BackupLocationFilledListener implements CaretListener, BackupFormValidator {

    /**
     * Starts false so a freshly built dialog counts the location as missing until text appears.
     */
    private boolean isValid = false;
    private final FormValidatorDialog backupDialog;

    public BackupLocationFilledListener(FormValidatorDialog backupDialog) {
        ValidationUtils.checkNull(backupDialog);
        this.backupDialog = backupDialog;
    }

    public void caretUpdate(CaretEvent e) {
        // The cast assumes the listener is attached only to a JTextField; any other source throws
        // ClassCastException.
        JTextField textField = (JTextField) e.getSource();
        if (textField.getText().isEmpty()) {
            isValid = false;
        } else {
            isValid = true;
        }

        // Revalidation runs after the flag is updated, so validateForm reads the new value.
        backupDialog.validateForm();
    }

    public boolean isValid() {
        return isValid;
    }
}
