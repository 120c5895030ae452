/*
 * Closes the given dialog when a button fires, such as Cancel in ExportConfigDialog.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class BackupDialogCloseAction implements ActionListener {

    private final JDialog dialog;

    public BackupDialogCloseAction(JDialog dialog) {
        ValidationUtils.checkNull(dialog);
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // dispose closes the dialog and frees its window resources, so the form's state is gone
        // and the dialog cannot be shown again.
        dialog.dispose();
    }
}
