/*
 * Asks one node to unmount a flow store directory of a given MountInfo.MountType. The null
 * initialisers are always overwritten by the constructor, so each field holds exactly what was
 * passed in.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.management.mounts.MountInfo;
import com.melritix.lanet.commons.node.NodeId;

import java.io.File;

public class DataManagementFlowStoreUnmountRequest extends DataManagementRequest {

    private File directory = null;
    private MountInfo.MountType type = null;

    public DataManagementFlowStoreUnmountRequest(String source, NodeId nodeId, File directory, MountInfo.MountType type) {
        super(source, nodeId);
        this.directory = directory;
        this.type = type;
    }

    public File getDirectory() {
        return directory;
    }

    public MountInfo.MountType getType() {
        return type;
    }

}
