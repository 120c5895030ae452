/*
 * Carries a request to back up the dashboard store. The source and node list go to
 * DataManagementRequest, and the target directory path is kept here exactly as passed in.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementDashboardStoreBackupRequest extends DataManagementRequest {

    private final String backupDirectoryPath;

    public DataManagementDashboardStoreBackupRequest(String source, List<NodeId> nodeIds, String backUpDirectoryPath) {
        super(source, nodeIds);
        backupDirectoryPath = backUpDirectoryPath;
    }

    public String getBackUpDirectoryPath() {
        return backupDirectoryPath;
    }

}
