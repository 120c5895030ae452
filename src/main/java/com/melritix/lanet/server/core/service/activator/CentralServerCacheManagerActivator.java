/*
 * Creates the central server cache manager from the file locations service, registers it, and
 * closes it when the activator stops. The instance is kept in a field so that doStop can close the
 * same object doStart built.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.rest.reports.cachestore.CentralServerCacheManager;

public class CentralServerCacheManagerActivator extends AutoBundleActivator {

    private CentralServerCacheManager centralServerCacheManager;

    public CentralServerCacheManagerActivator() {
        super(
                sids(
                        ServerServicesSids.FILE_LOCATIONS_SID
                ),
                sids(
                        ServerServicesSids.CENTRAL_SERVER_CACHE_MANAGER
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        centralServerCacheManager = new CentralServerCacheManager(fileLocations);
        register(centralServerCacheManager, ServerServicesSids.CENTRAL_SERVER_CACHE_MANAGER);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This relies on doStart having completed and set the field.
        centralServerCacheManager.close();
        // Drops the reference to the closed manager. The next doStart always builds a new one.
        centralServerCacheManager = null;
    }
}
