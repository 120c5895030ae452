package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the import Browse button and validates the form: it records whether the chosen file is
 * an encrypted zip and so whether a password is required.
 */
public class ImportBrowseLocationAction implements ActionListener, BackupFormValidator {

    private final ImportLocationBrowserInterface locationBrowser;
    private final JTextField importLocationTextField;
    private final JTextField passwordTextField;
    private boolean isEncrypted = false;
    private boolean invalidDir = false;
    private final ImportBackupFormValidatorDialog importConfigDialog;

    private static final Logger LOGGER = LogManager.getLogger();

    public ImportBrowseLocationAction(ImportBackupFormValidatorDialog importConfigDialog,
                                      ImportLocationBrowserInterface locationBrowser,
                                      JTextField importLocationTextField,
                                      JTextField passwordTextField) {
        ValidationUtils.checkNull(importConfigDialog);
        ValidationUtils.checkNull(locationBrowser);
        ValidationUtils.checkNull(importLocationTextField);
        ValidationUtils.checkNull(passwordTextField);
        this.importConfigDialog = importConfigDialog;
        this.locationBrowser = locationBrowser;
        this.importLocationTextField = importLocationTextField;
        this.passwordTextField = passwordTextField;
    }

    public void actionPerformed(ActionEvent e) {
        File importLocation = locationBrowser.getImportLocation();

        // always update import location text field
        importLocationTextField.setText(importLocation.getPath());
        // The password field and flags are reset before each check so nothing from an earlier
        // selection carries over.
        try {
            // disable the password text field
            passwordTextField.setEnabled(false);

            // reset our encryption flag to false
            isEncrypted = false;

            // reset our valid Dir flag
            invalidDir = false;

            // Directories skip the zip probe and count as unencrypted, leaving the password field
            // disabled.
            if (!importLocation.isDirectory() && importConfigDialog.isZipFileEncrypted(importLocation)) {
                // if it is an encrypted file, enable the password text field
                passwordTextField.setEnabled(true);

                // and set our isEncrypted flag to be true
                isEncrypted = true;

            }
        } catch (ZipException zipException) {
            // A ZipException means the file is not a readable exported configuration; the error
            // dialog also clears the location so the form becomes invalid.
            String message = importLocation.getPath() + " cannot be imported because it is not a valid exported node initialization file.";
            showErrorDialog("Invalid Node Initialization File", message);
            LOGGER.error("Failed to check zip file", zipException);
            // Returning from a catch still runs the finally block, so the import button is updated
            // after errors too.
            return;
        } catch (IOException e1) {
            showErrorDialog("Invalid Initialization File", e1.getMessage());
            LOGGER.error("Failed to check zip file", e1);
            return;
        } finally {
            // regardless of the outcome of the check, we need to either enable or disable the import button
            importConfigDialog.validateForm();
        }
    }

    /**
     * Display's the error for the specified title or message, disables the password field, sets the isEncrypted
     * flag to false and clears the text for the import location field
     *
     * @param title   title of the dialog
     * @param message error message
     */
    private void showErrorDialog(String title, String message) {
        // The dialog is used as the message owner only when it is an AWT Component; otherwise the
        // message has no parent.
        if (importConfigDialog instanceof Component) {
            JOptionPane.showMessageDialog((Component) importConfigDialog, message, title, JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        }
        passwordTextField.setEnabled(false);
        isEncrypted = false;
        // Clearing the location leaves an unencrypted form empty, so isValid returns false until a
        // new file is chosen.
        importLocationTextField.setText("");
    }

    /**
     * {@inheritDoc}
     */
    public boolean isValid() {
        if (invalidDir) return false;

        // For an encrypted file only a non-empty password is required; otherwise only a non-empty
        // location.
        if (isEncrypted) {
            if (passwordTextField.getText().length() > 0) {
                return true;
            }
        } else {
            if (importLocationTextField.getText().length() > 0) {
                return true;
            }
        }
        return false;
    }


}
