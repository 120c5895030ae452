package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Validates the password text fields on a BackupDialog only if the encrypted files checkbox is selected; otherwise, the form is valid.
 * This class is notified by the KeyAdapter each time there is a key release. If the checkbox is selected and the values in the two text
 * fields do not match, then the isValid method will return false.
 */
public class PasswordFieldCompareListener extends KeyAdapter implements BackupFormValidator {

    private final JTextField leftTextField;
    private final JTextField rightTextField;
    /**
     * Starts false, so with the checkbox selected the form stays invalid until a key is released
     * in a watched field, even though two empty fields would match.
     */
    private boolean isValid = false;
    private final BackupDialog exportDialog;
    private final JCheckBox checkbox;

    public PasswordFieldCompareListener(final BackupDialog exportDialog, final JCheckBox checkbox, final JTextField leftTextField, final JTextField rightTextField) {
        ValidationUtils.checkNull(exportDialog);
        ValidationUtils.checkNull(checkbox);
        ValidationUtils.checkNull(leftTextField);
        ValidationUtils.checkNull(rightTextField);
        this.exportDialog = exportDialog;
        this.checkbox = checkbox;
        this.leftTextField = leftTextField;
        this.rightTextField = rightTextField;
    }

    @Override
    public void keyReleased(KeyEvent e) {

        // Exact, case-sensitive text comparison. Two empty fields count as a match.
        if (leftTextField.getText().equals(rightTextField.getText())) {
            isValid = true;
        } else {
            isValid = false;
        }

        exportDialog.validateForm();
    }

    @Override public boolean isValid() {
        // The checkbox is read when validation runs, so unchecking it makes the form valid on the
        // next validateForm without any key release.
        if (!checkbox.isSelected()) {
            return true;
        }

        return isValid;
    }
}
