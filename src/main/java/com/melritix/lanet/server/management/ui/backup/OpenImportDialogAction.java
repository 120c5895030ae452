/*
 * Opens the import configuration dialog as a modal window over the management services.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.action.ManagementAction;

import java.awt.event.ActionEvent;

public class OpenImportDialogAction extends ManagementAction {

    public OpenImportDialogAction(final ManagementServices services) {
        super(services);
    }

    @Override public void actionPerformed(final ActionEvent e) {
        ImportConfigDialog importDialog = new ImportConfigDialog(getServices());
        // Made modal before it is shown, so setVisible blocks until the dialog closes.
        importDialog.setModal(true);
        importDialog.setVisible(true);
    }
}
