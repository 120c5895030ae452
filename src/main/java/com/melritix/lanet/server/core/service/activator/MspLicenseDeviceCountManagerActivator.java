/*
 * Creates the license device count manager from the prop node store, config manager, license
 * properties service and internet proxy manager, and registers it under its own sid. The config
 * manager is kept in a field, not a local, because doStop uses that same instance to remove the
 * manager as an SDF config listener.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.license.LicenseDeviceCountManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class MspLicenseDeviceCountManagerActivator extends AutoBundleActivator {

    private LicenseDeviceCountManagerImpl mspLicenseDeviceCountManager;
    private SdfConfigManager sdfConfigManager;

    public MspLicenseDeviceCountManagerActivator() {
        super(sids(ServerServicesSids.APP_PROP_NODE_STORE_SID,
                   ServerServicesSids.CONFIG_MANAGER_SID,
                   ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                   ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
              sids(ServerServicesSids.MSP_LICENSE_DEVICE_COUNT_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        // Stored in a field because doStop must remove the listener from this same config manager.
        sdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        mspLicenseDeviceCountManager = new LicenseDeviceCountManagerImpl(get(ServerServicesSids.APP_PROP_NODE_STORE_SID),
                                                                         sdfConfigManager,
                                                                         get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID),
                                                                         get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID));
        register(mspLicenseDeviceCountManager, ServerServicesSids.MSP_LICENSE_DEVICE_COUNT_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The manager itself is the listener, so the field must still hold the started instance at
        // this point; no close is called on the manager.
        sdfConfigManager.removeSdfConfigListener(mspLicenseDeviceCountManager);
        mspLicenseDeviceCountManager = null;
    }
}
