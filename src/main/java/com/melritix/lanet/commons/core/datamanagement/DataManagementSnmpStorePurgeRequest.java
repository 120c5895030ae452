/*
 * Passes the source, node ids and purge age unchanged to its superclass constructor, and adds
 * nothing else.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementSnmpStorePurgeRequest extends DataManagementPurgeRequest {

	public DataManagementSnmpStorePurgeRequest(String source, List<NodeId> nodeIds, long purgeAge) {
		super(source, nodeIds, purgeAge);
	}	
	
}
