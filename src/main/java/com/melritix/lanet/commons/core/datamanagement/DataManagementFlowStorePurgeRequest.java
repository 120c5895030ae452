/*
 * Asks for a purge of the flow store. The source, the node list and the purge age are all held by
 * DataManagementPurgeRequest.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementFlowStorePurgeRequest extends DataManagementPurgeRequest {

    public DataManagementFlowStorePurgeRequest(String source, List<NodeId> nodeIds, long purgeAge) {
        super(source, nodeIds, purgeAge);
    }
}
