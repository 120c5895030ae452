/*
 * Abstract base for import dialogs. It adds the zip-encryption check to BackupDialog and keeps its
 * own reference to the same services object.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.lanet.server.management.service.ManagementServices;

public abstract class ImportBackupDialog extends BackupDialog implements ImportBackupDialogInterface {

    /**
     * Holds the same services reference that was passed to the base class, so both getServices
     * methods return the same object.
     */
    private final ManagementServices services;

    public ImportBackupDialog(ManagementServices services) {
        super(services);
        this.services = services;
    }

    public ManagementServices getServices() {
        return services;
    }
}
