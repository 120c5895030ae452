/*
 * Asks for the flow store on the given nodes to be reset. It adds no fields of its own to
 * DataManagementRequest.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementFlowStoreResetRequest extends DataManagementRequest {

    public DataManagementFlowStoreResetRequest(String source, List<NodeId> nodeIds) {
        super(source, nodeIds);
    }
}
