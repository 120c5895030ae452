/*
 * Asks one node to mount a directory for the flow store. It carries the directory and a flag that
 * marks whether the mount is for the long-term store.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.io.File;

public class DataManagementFlowStoreMountRequest extends DataManagementRequest {

    private File directory;
    private boolean isLongTermStore;

    public DataManagementFlowStoreMountRequest(String source, NodeId nodeId, File directory, boolean isLongTermStore) {
        super(source, nodeId);
        this.directory = directory;
        this.isLongTermStore = isLongTermStore;
    }

    public File getDirectory() {
        return directory;
    }

    public boolean isLongTermStore() {
        return isLongTermStore;
    }
}
