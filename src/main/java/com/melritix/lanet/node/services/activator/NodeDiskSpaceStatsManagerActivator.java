/*
 * Creates a DiskSpaceStatsManager from the node's FileLocations and publishes it under
 * NODE_DISK_SPACE_STATS_MANAGER_SID.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.datamanagement.DiskSpaceStatsManager;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeDiskSpaceStatsManagerActivator extends AutoBundleActivator {
    private DiskSpaceStatsManager spaceManager;

    /**
     * Depends on FileLocations alone and registers one service.
     */
    public NodeDiskSpaceStatsManagerActivator() {
        super(
                sids(FILE_LOCATIONS_SID),
                sids(NODE_DISK_SPACE_STATS_MANAGER_SID)
        );
    }


    @Override
    public void doStart(BundleContext context) throws Exception {

        FileLocations fileLocations = get(FILE_LOCATIONS_SID);

        spaceManager = new DiskSpaceStatsManager(fileLocations);

        register(spaceManager, NODE_DISK_SPACE_STATS_MANAGER_SID);
    }


    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only this activator's reference is dropped; nothing is closed or unregistered in this
        // method.
        spaceManager = null;
    }
}
