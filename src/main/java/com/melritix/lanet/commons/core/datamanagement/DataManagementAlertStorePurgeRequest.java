package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

/**
 * Asks for a purge of the alert store. The source, the node list and the purge age are all held by
 * DataManagementPurgeRequest.
 */
public class DataManagementAlertStorePurgeRequest extends DataManagementPurgeRequest {

    public DataManagementAlertStorePurgeRequest(String source, List<NodeId> nodeIds, long purgeAge) {
        super(source, nodeIds, purgeAge);
    }
}
