/*
 * Creates a disk space stats manager from the registered file locations and publishes it under
 * DISK_SPACE_STATS_MANAGER_SID. doStop only drops the field reference and calls no close or
 * shutdown method on the manager.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.datamanagement.DiskSpaceStatsManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class DiskSpaceStatsManagerActivator extends AutoBundleActivator {

    /**
     * Holds the registered instance between start and stop. It is null before doStart and after
     * doStop.
     */
    private DiskSpaceStatsManager spaceManager;

    public DiskSpaceStatsManagerActivator() {
        super(
                sids(ServerServicesSids.FILE_LOCATIONS_SID),
                sids(ServerServicesSids.DISK_SPACE_STATS_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);

        spaceManager = new DiskSpaceStatsManager(fileLocations);
        register(spaceManager, ServerServicesSids.DISK_SPACE_STATS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        spaceManager = null;
    }
}
