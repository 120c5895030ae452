/*
 * Asks one node, named by a single NodeId rather than a list, about its flow store mounts of the
 * given MountInfo.MountType.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.management.mounts.MountInfo;
import com.melritix.lanet.commons.node.NodeId;

public class DataManagementFlowStoreGetMountRequest extends DataManagementRequest {

    private MountInfo.MountType type;

    public DataManagementFlowStoreGetMountRequest(String source, NodeId nodeId, MountInfo.MountType type) {
        super(source, nodeId);
        this.type = type;
    }

    public MountInfo.MountType getType() {
        return type;
    }
}
