/*
 * Asks for a purge of the dashboard store. The source, the node list and the purge age are all
 * held by DataManagementPurgeRequest.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementDashboardStorePurgeRequest extends DataManagementPurgeRequest {

    public DataManagementDashboardStorePurgeRequest(String source, List<NodeId> nodeIds, long purgeAge) {
        super(source, nodeIds, purgeAge);
    }

}
