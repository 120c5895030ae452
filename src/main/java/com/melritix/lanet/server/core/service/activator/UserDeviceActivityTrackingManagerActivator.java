/*
 * Creates the user device activity tracking manager from the property store, the user activity
 * storage manager and the node manager, and registers it. A config listener bound to that manager
 * is added to the config manager, so config changes reach it. Both the config manager and the
 * listener are kept in fields, because doStop must remove the same listener from the same config
 * manager.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.audit.UserActivityStorageManager;
import com.melritix.lanet.server.audit.UserDeviceActivityTrackingManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

/**
 * User device activity tracking service activator
 *
 */
public class UserDeviceActivityTrackingManagerActivator extends AutoBundleActivator {
    /**
     * Cleared in doStop; nothing else reads it after doStart.
     */
    private UserDeviceActivityTrackingManager manager;
    /**
     * Kept so that doStop removes the listener from the instance it was added to.
     */
    private SdfConfigManager sdfConfigManager;
    /**
     * An inner-class instance tied to the manager built in doStart.
     */
    private SdfConfigListener listener;

    public UserDeviceActivityTrackingManagerActivator() {
        super(
                sids(
                        ServerServicesSids.APP_PROP_NODE_STORE_SID,
                        ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.NODE_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.USER_DEVICE_ACTIVITY_TRACKING_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(final BundleContext bundleContext) throws Exception {
        final PropNodeStore configStore =  get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        final UserActivityStorageManager userActivityStorageManager = get(ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID);
        final NodeManager nodeManager = (NodeManager)get(ServerServicesSids.NODE_MANAGER_SID);
        sdfConfigManager = (SdfConfigManager)get(ServerServicesSids.CONFIG_MANAGER_SID);

        manager = new UserDeviceActivityTrackingManager(configStore, userActivityStorageManager, nodeManager);
        // The listener is created with manager.new, so it belongs to this manager instance and
        // reaches its state.
        listener = manager.new SdfConfigListenerImpl();
        // Added before register, so the manager is already subscribed to config changes when it
        // becomes visible as a service.
        sdfConfigManager.addSdfConfigListener(listener);
        register(manager, ServerServicesSids.USER_DEVICE_ACTIVITY_TRACKING_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext bundleContext) throws Exception {
        // Removal must use the stored instance; a newly created listener would not match the one
        // added.
        sdfConfigManager.removeSdfConfigListener(listener);
        manager = null;
    }
}
