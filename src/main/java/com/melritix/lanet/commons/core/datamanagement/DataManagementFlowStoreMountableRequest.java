/*
 * Asks one node about a single directory for the flow store. Apart from the source and node, the
 * directory is its only field.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.io.File;

public class DataManagementFlowStoreMountableRequest extends DataManagementRequest {

    private File directory;

    public DataManagementFlowStoreMountableRequest(String source, NodeId nodeId, File directory) {
        super(source, nodeId);
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }
}
