/*
 * Sends one node a list of MountFileInfo entries for its flow store. The list is stored as given,
 * and the getter returns that same list.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.management.mounts.MountFileInfo;
import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public class DataManagementFlowStorePushConfigRequest extends DataManagementRequest {

    private List<MountFileInfo> mountDirectories;

    public DataManagementFlowStorePushConfigRequest(String source, NodeId nodeId, List<MountFileInfo> directories) {
        super(source, nodeId);
        this.mountDirectories = directories;
    }

    public List<MountFileInfo> getMountDirectories() {
        return mountDirectories;
    }
}
