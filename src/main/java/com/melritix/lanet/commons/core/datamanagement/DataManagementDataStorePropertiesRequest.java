/*
 * Asks for the data store properties of the given nodes. It adds nothing beyond the source and the
 * node list.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementDataStorePropertiesRequest extends DataManagementRequest {

    public DataManagementDataStorePropertiesRequest(String source, List<NodeId> nodeIds) {
        super(source, nodeIds);
    }

}
