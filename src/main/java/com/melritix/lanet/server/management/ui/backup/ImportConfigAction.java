/*
 * Runs the configuration import from the import dialog. It checks that the trimmed path exists,
 * asks for confirmation because the current configuration will be overwritten and the server will
 * shut down, builds an ImportConfigTask with or without the password, disposes the dialog and runs
 * the task under a progress window.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.task.ImportConfigTask;
import com.melritix.lanet.server.management.ui.action.ManagementAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ImportConfigAction extends ManagementAction {

    private final ImportBackupDialog importConfigDialog;
    private final JTextField importLocationField;
    private final JTextField passwordTextField;

    public ImportConfigAction(ManagementServices services, ImportBackupDialog importConfigDialog, JTextField importLocationField, JTextField passwordTextField) {
        super(services);
        ValidationUtils.checkNull(importConfigDialog);
        ValidationUtils.checkNull(importLocationField);
        ValidationUtils.checkNull(passwordTextField);
        this.importConfigDialog = importConfigDialog;
        this.importLocationField = importLocationField;
        this.passwordTextField = passwordTextField;
    }

    public void actionPerformed(ActionEvent e) {

        Window parent = getServices().getParentWindow();
        // The path is trimmed before use, so stray spaces around a pasted location do not cause a
        // false "does not exist" error.
        String importLocation = importLocationField.getText().trim();
        File importPath = new File(importLocation);

        if (importPath.exists()) {
            String message = "After importing, your current configuration will be over-written and the server will shutdown.\nThis cannot be undone.  Continue?";
            int isConfirmed = JOptionPane.showConfirmDialog(parent, message, "Continue Importing?", JOptionPane.YES_NO_OPTION);
            // Both No and closing the confirmation window cancel, leaving the dialog open with
            // nothing changed.
            if (JOptionPane.NO_OPTION == isConfirmed || isConfirmed == JOptionPane.CLOSED_OPTION) {
                return;
            }

            ImportConfigTask importTask = null;
            // As with export, the enabled state of the password field decides the variant: the
            // import browse action enables it only for an encrypted zip.
            if (passwordTextField.isEnabled()) {
               importTask = new ImportConfigTask(getServices(), importPath, passwordTextField.getText());
            } else {
               importTask = new ImportConfigTask(getServices(), importPath);
            }

            // The dialog is disposed before the task starts, so it is already gone while the
            // progress window runs.
            importConfigDialog.dispose();
            UiUtils.runWithProgressWindow(importTask, parent, "Importing Configuration");
        } else {
            // A missing path only shows an error; the dialog stays open so the user can choose
            // again.
            JOptionPane.showMessageDialog(parent, "\"" + importLocation + "\" does not exist.", "Invalid Import Selection", JOptionPane.ERROR_MESSAGE);
        }
    }
}
