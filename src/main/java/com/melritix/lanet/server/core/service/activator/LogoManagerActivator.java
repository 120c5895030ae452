/*
 * Creates the LogoManager from the file locations and the application property node store, and
 * registers it under LOGO_MANAGER_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.logo.LogoManager;

/**
 * Activator of the {@link LogoManager} service.
 *
 */
public class LogoManagerActivator extends AutoBundleActivator {
    private LogoManager logoManager;

    public LogoManagerActivator() {
        // Both services in the first list are read with get before the manager is constructed.
        super(sids(FILE_LOCATIONS_SID, APP_PROP_NODE_STORE_SID), sids(LOGO_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        final PropNodeStore configStore = get(APP_PROP_NODE_STORE_SID);
        logoManager = new LogoManager(fileLocations, configStore);
        register(logoManager, LOGO_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the reference is dropped on stop, and LogoManager is not closed here.
        logoManager = null;
    }
}
