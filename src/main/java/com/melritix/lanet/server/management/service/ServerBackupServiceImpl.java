/*
 * Reports the path of the application data directory from the FileLocations given at construction.
 * A null FileLocations is rejected with IllegalArgumentException.
 */
package com.melritix.lanet.server.management.service;

import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.remote.service.ServerBackupService;

public class ServerBackupServiceImpl implements ServerBackupService {

    private final FileLocations fileLocations;

    public ServerBackupServiceImpl(FileLocations fileLocations) {
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        this.fileLocations = fileLocations;
    }

    @Override
    public String getDataDir() {
        return fileLocations.getAppDataDir().getPath();
    }
}
