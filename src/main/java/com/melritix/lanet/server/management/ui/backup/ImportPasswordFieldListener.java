/*
 * Tracks whether the import password field holds text and asks the dialog to re-validate after
 * each key release.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class ImportPasswordFieldListener extends KeyAdapter implements BackupFormValidator {
  private final JTextField passwordField;
  /**
   * Refreshed only on key release; until the first release it stays false.
   */
  private boolean isValid = false;
  private final FormValidatorDialog backupDialog;

  public ImportPasswordFieldListener(final FormValidatorDialog backupDialog, final JTextField passwordField) {
    ValidationUtils.checkNull(backupDialog);
    ValidationUtils.checkNull(passwordField);
    this.backupDialog = backupDialog;
    this.passwordField = passwordField;
  }

  @Override public void keyReleased(final KeyEvent e) {
    // Any text at all, even a single space, counts as valid.
    if (passwordField.getText().length() > 0) {
      isValid = true;
    } else {
      isValid = false;
    }

    backupDialog.validateForm();
  }

  @Override public boolean isValid() {
    // A disabled password field never blocks the form, whatever was typed before.
    if (passwordField.isEnabled()) {
      return isValid;
    }

    return true;
  }
}
