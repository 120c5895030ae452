/*
 * Handles the node console's import action. It reads a file path and a password from the calling
 * dialog's fields and asks the user to confirm overwriting the current connection settings. It
 * then closes that dialog and runs TransferNodeConnManager.validateAndImportNodeConn under a
 * progress window. A success message appears only when the import call returns true; an exception
 * produces an error message instead.
 */
package com.melritix.lanet.server.management.nodeini;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.console.actor.NodeConsoleServices;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportNodeConnAction implements ActionListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final File nodeAppDataDir;

    private final NodeConsoleServices services;

    private final Window parent;
    private final JDialog callingDialog;
    private final JTextField importLocationField;
    private final JTextField passwordTextField;

    /**
     * Only parent and the two text fields are checked for null. callingDialog, services and
     * nodeAppDataDir are stored unchecked, although actionPerformed later uses each of them.
     */
    public ImportNodeConnAction(Window parent, JDialog callingDialog, JTextField importLocationField, JTextField passwordTextField, NodeConsoleServices services,
                                File nodeAppDataDir) {

        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(importLocationField);
        ValidationUtils.checkNull(passwordTextField);

        this.services = services;

        this.parent = parent;
        this.callingDialog = callingDialog;
        this.importLocationField = importLocationField;
        this.passwordTextField = passwordTextField;

        this.nodeAppDataDir = nodeAppDataDir;

    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Trimming means stray spaces around a typed path do not make an existing file look
        // missing.
        String importLocation = importLocationField.getText().trim();

        File importPath = new File(importLocation);
        // A missing file shows an error over the calling dialog, which stays open so the path can
        // be corrected.
        if(importPath.exists()) {

            String message = "After importing, your current node connection information will be over-written.\n" +
                    "This cannot be undone. Continue?";

            int isConfirmed = JOptionPane.showConfirmDialog(parent, message,
                    "Continue Load?", JOptionPane.YES_NO_OPTION);

            if (JOptionPane.YES_OPTION != isConfirmed) {
                return;
            }

            // A disabled password field means no password: null is passed even if the field still
            // contains text.
            String password = passwordTextField.isEnabled() ? passwordTextField.getText() : null;

            // The calling dialog is disposed before the import starts, so every later message is
            // shown over parent instead.
            callingDialog.dispose();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    TransferNodeConnManager transferManager = new TransferNodeConnManager();

                    // Stays false if the import throws or returns false. In the false-return case
                    // no message of either kind is shown.
                    boolean userFinishedImport = false;
                    // Failures are logged and reported to the user. userFinishedImport stays false,
                    // so no success message appears.
                    try {
                        userFinishedImport = transferManager.validateAndImportNodeConn(parent, importPath, password, services.getCertsManager(), nodeAppDataDir);
                    } catch (Exception e) {
                        LOGGER.error("Unable to import the configuration: ", e);
                        SdfUiUtils.showMessage(parent, "Import Failed",
                                "Unable to import the connection file.\n" +
                                        "Check the file and password, then try again.",
                                JOptionPane.ERROR_MESSAGE);
                    }

                    if (userFinishedImport) {
                        LOGGER.info("import finished successfully");
                        String message = "Successfully imported the connection file.\n"  +
                                "Please restart the LiveNX Node Console to see the reflected changes.";
                        JOptionPane.showMessageDialog(parent,
                                message,
                                "Import Successful",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            };

            // The import runnable is handed to UiUtils.runWithProgressWindow together with parent
            // and a title, so the user sees a progress window while the file is imported.
            UiUtils.runWithProgressWindow(runnable, parent, "Importing Node Connection File");

        } else {
            JOptionPane.showMessageDialog(callingDialog,
                    "\"" + importLocation + "\" does not exist.",
                    "Invalid Connection File Selection",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
