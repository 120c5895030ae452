/*
 * Abstract base for the backup dialogs. It stores the ManagementServices given at construction so
 * that subclasses and their actions can reach the parent window.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.lanet.server.management.service.ManagementServices;

import javax.swing.JDialog;

public abstract class BackupDialog extends JDialog implements FormValidatorDialog {


    private final ManagementServices services;

    public BackupDialog(ManagementServices services) {
        this.services = services;
    }

    public ManagementServices getServices() {
        return services;
    }


}
