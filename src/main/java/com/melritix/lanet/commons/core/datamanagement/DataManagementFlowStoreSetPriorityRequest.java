/*
 * Asks one node to give a flow store directory a priority number for a given MountInfo.MountType.
 * All three values are set once in the constructor and only read afterwards. The getter for the
 * directory is called getDirectory, although its field is named dir.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.management.mounts.MountInfo;
import com.melritix.lanet.commons.node.NodeId;

import java.io.File;

public class DataManagementFlowStoreSetPriorityRequest extends DataManagementRequest {

    private File dir;
    private int priority;
    private MountInfo.MountType type;

    public DataManagementFlowStoreSetPriorityRequest(String source, NodeId nodeId, File dir, int priority, MountInfo.MountType type) {
        super(source, nodeId);
        this.dir = dir;
        this.priority = priority;
        this.type = type;
    }

    public File getDirectory() {
        return dir;
    }

    public int getPriority() {
        return priority;
    }

    public MountInfo.MountType getType() {
        return type;
    }
}
