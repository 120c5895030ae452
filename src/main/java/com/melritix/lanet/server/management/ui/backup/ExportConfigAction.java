/*
 * Runs the export when the Export button is pressed. It reads the chosen path, asks before
 * replacing an existing file, then builds an ExportConfigTask, encrypted or not depending on the
 * password field, and runs it under a progress window. The dialog is disposed only once an export
 * has been started.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.task.ExportConfigTask;
import com.melritix.lanet.server.management.ui.action.ManagementAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ExportConfigAction extends ManagementAction {

    private final ExportConfigDialog exportDialog;
    private final JTextField exportLocationField;
    /**
     * Only the first password field is passed in; whether it matches the re-entered one is settled
     * by the form validators before Export can be enabled.
     */
    private final JTextField passwordTextField;

    public ExportConfigAction(ManagementServices services,
                              ExportConfigDialog exportDialog,
                              JTextField exportLocationField,
                              JTextField passwordTextField) {

        super(services);
        ValidationUtils.checkNull(exportDialog);
        ValidationUtils.checkNull(exportLocationField);
        ValidationUtils.checkNull(passwordTextField);
        this.exportDialog = exportDialog;
        this.exportLocationField = exportLocationField;
        this.passwordTextField = passwordTextField;

    }

    /**
     * When the user presses the button, asks for confirmation if the specified file already exists,
     * then begins the export and closes the dialog.
     * <p/>
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e) {

        // The text is used as typed, without trimming; the browse action has already appended
        // .lfg.
        File exportFile = new File(exportLocationField.getText());

        if (exportFile.exists()) {
            // Only an existing target triggers the overwrite prompt; the file's name is shown, not
            // its full path.
            int confirmation = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(exportFile.getName());
            // Any answer other than Yes returns without exporting and leaves the dialog open, so
            // the user can pick another location.
            if (confirmation == JOptionPane.YES_OPTION) {
                logOffUsersAndExport(exportFile.getPath());
                // The dialog is disposed after runWithProgressWindow returns, in both branches.
                exportDialog.dispose();
            }
        } else {
            logOffUsersAndExport(exportFile.getPath());
            exportDialog.dispose();
        }

    }

    /**
     * Picks the task variant and runs it with the management parent window as owner of the
     * progress window.
     */
    private void logOffUsersAndExport(String path) {

        ManagementServices services = getServices();
        Window parent = services.getParentWindow();


        ExportConfigTask exportTask = null;
        // The enabled state of the password field stands for the Encrypt checkbox, which
        // ExportPasswordCheckboxListener keeps in step; a disabled field's text is ignored.
        if (passwordTextField.isEnabled()) {
            exportTask = new ExportConfigTask(services, path, passwordTextField.getText());
        } else {
            exportTask = new ExportConfigTask(services, path);
        }

        // The progress window is owned by the management parent window, not by this dialog, which
        // is disposed afterwards.
        UiUtils.runWithProgressWindow(exportTask, parent, "Exporting Server Configuration.");
    }

}
