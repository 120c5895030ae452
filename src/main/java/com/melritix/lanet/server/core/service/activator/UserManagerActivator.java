/*
 * Builds the user manager from the application property-node store, the config manager and the
 * server license properties service, and publishes it under USER_MANAGER_SID. The constructor
 * declares both sides: the first sid list holds the three services doStart fetches with get, and
 * the second holds the one it registers. doStop closes the instance that doStart created, so it
 * relies on doStart having run first.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.user.UserManagerImpl;

public final class UserManagerActivator extends AutoBundleActivator {
    /**
     * Set by doStart and kept only so doStop can close it; null before start and after stop.
     */
    private UserManagerImpl userManager;

    public UserManagerActivator() {
        super(sids(ServerServicesSids.APP_PROP_NODE_STORE_SID,
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID),
                sids(ServerServicesSids.USER_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        LicensePropertiesService licensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        userManager = new UserManagerImpl(configStore, configManager, licensePropertiesService);
        register(userManager, ServerServicesSids.USER_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        userManager.close();
        userManager = null;
    }
}
