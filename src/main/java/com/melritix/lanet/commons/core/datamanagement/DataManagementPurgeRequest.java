/*
 * Abstract base for the store-specific purge requests. It adds a purge age to the source and node
 * list, fixed once at construction; its unit is not set here.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public abstract class DataManagementPurgeRequest extends DataManagementRequest {

    private final long purgeAge;

    public DataManagementPurgeRequest(String source, List<NodeId> nodeIds, long purgeAge) {
        super(source, nodeIds);
        this.purgeAge = purgeAge;
    }

    public long getPurgeAge() {
        return purgeAge;
    }

}
