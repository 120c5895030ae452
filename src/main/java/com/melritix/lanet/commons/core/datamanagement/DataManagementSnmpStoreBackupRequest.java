/*
 * Extends the node-addressed data-management request with a backup directory path. The path is
 * stored without validation, unlike the source, which the superclass checks.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementSnmpStoreBackupRequest extends DataManagementRequest {

	private final String backupDirectoryPath;
	
	public DataManagementSnmpStoreBackupRequest(String source, List<NodeId> nodeIds, String backUpDirectoryPath) {
		super(source, nodeIds);
		this.backupDirectoryPath = backUpDirectoryPath;
	}
	
	public String getBackUpDirectoryPath() {
		return backupDirectoryPath;
	}
	
}
