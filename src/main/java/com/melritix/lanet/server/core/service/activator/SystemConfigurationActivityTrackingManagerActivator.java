/*
 * Builds the system configuration activity tracking manager from the application prop-node store
 * and the user activity storage manager, and publishes it under its own service id. The
 * constructor's first id list names the services doStart reads with get, and the second names the
 * one it registers. doStart creates and registers the manager; doStop only drops the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.audit.SystemConfigurationActivityTrackingManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class SystemConfigurationActivityTrackingManagerActivator extends AutoBundleActivator {

    /**
     * Set in doStart and cleared in doStop, so it is null before start and after stop.
     */
    private SystemConfigurationActivityTrackingManager systemConfigurationActivityTrackingManager;

    public SystemConfigurationActivityTrackingManagerActivator() {
        super(
                sids(ServerServicesSids.APP_PROP_NODE_STORE_SID,
                        ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID),
                sids(ServerServicesSids.SYSTEM_CONFIGURATION_ACTIVITY_TRACKING_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        this.systemConfigurationActivityTrackingManager = new SystemConfigurationActivityTrackingManager(
                get(ServerServicesSids.APP_PROP_NODE_STORE_SID), get(ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID)
        );

        register(this.systemConfigurationActivityTrackingManager, ServerServicesSids.SYSTEM_CONFIGURATION_ACTIVITY_TRACKING_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        if (this.systemConfigurationActivityTrackingManager != null) {
            this.systemConfigurationActivityTrackingManager = null;
        }

    }

}
