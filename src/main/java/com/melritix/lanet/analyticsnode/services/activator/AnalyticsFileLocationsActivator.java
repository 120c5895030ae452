/*
 * Registers the node's file locations service under FILE_LOCATIONS_SID, built from the application
 * data, shared data and resource directories that FileManagement reports; it needs no other
 * service first.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;

public final class AnalyticsFileLocationsActivator extends AutoBundleActivator {
    public AnalyticsFileLocationsActivator() {
        super(sids(), sids(AnalyticsNodeServicesSids.FILE_LOCATIONS_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The three directories are resolved when doStart runs and passed in the order app data,
        // shared app data, resources.
        FileLocations fileLocations = new FileLocationsImpl(FileManagement.getAppDataDir(), FileManagement.getSharedAppDataDir(), FileManagement.getAppResourceDir());
        register(fileLocations, AnalyticsNodeServicesSids.FILE_LOCATIONS_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
    }
}
