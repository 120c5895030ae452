/*
 * Adds no fields or behaviour; only its type sets it apart from the plain node-addressed
 * data-management request.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementSnmpStoreResetRequest extends DataManagementRequest {

	public DataManagementSnmpStoreResetRequest(String source, List<NodeId> nodeIds) {
		super(source, nodeIds);
	}
}
