/*
 * Asks the user to confirm that clients will be logged out, then opens the export dialog as a
 * modal window.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.action.ManagementAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class OpenExportDialogAction extends ManagementAction {

    public OpenExportDialogAction(final ManagementServices services) {
        super(services);
    }

    @Override public void actionPerformed(final ActionEvent e) {
        Window parent = getServices().getParentWindow();
        String message = "Client access to the server will be temporarily disabled during the export process (all users will be logged out)." +
                "\nContinue?";
        int isConfirmed = JOptionPane.showConfirmDialog(parent, message, "Continue Exporting?", JOptionPane.YES_NO_OPTION);
        // NO or closing the prompt aborts; only YES goes on to create the dialog.
        if (JOptionPane.NO_OPTION == isConfirmed || isConfirmed == JOptionPane.CLOSED_OPTION) {
            return;
        }
        ExportConfigDialog exportDialog = new ExportConfigDialog(getServices());
        // Made modal before it is shown, so setVisible blocks until the export dialog closes.
        exportDialog.setModal(true);
        exportDialog.setVisible(true);
    }
}
