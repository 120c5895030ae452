/*
 * Builds the user id manager from the property store, file locations, the user event flow store
 * and the user manager, and registers it. This ties it to the store that UserEventStoreActivator
 * registers under USER_EVENT_STORE_SID. doStop closes the manager.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;

/**
 * Provides USER_ID_MANAGER_SID once the four services in its constructor are available.
 */
public class UserIdManagerActivator extends AutoBundleActivator {

    /**
     * Set in doStart and closed and cleared in doStop.
     */
    private UserIdManager userIdManager;

    public UserIdManagerActivator() {
        super(
            sids(
                ServerServicesSids.APP_PROP_NODE_STORE_SID,
                ServerServicesSids.FILE_LOCATIONS_SID,
                ServerServicesSids.USER_EVENT_STORE_SID,
                ServerServicesSids.USER_MANAGER_SID
            ),
            sids(
                ServerServicesSids.USER_ID_MANAGER_SID
            )
        );
    }

    @Override
    public void doStart(final BundleContext bundleContext) throws Exception {
        final PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        // The same FlowStore instance that is registered under USER_EVENT_STORE_SID.
        final FlowStore userEventStore = get(ServerServicesSids.USER_EVENT_STORE_SID);
        final UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);

        // The manager gets the services in the order they were fetched; it is registered only
        // after construction returns.
        userIdManager = new UserIdManager(configStore, fileLocations, userEventStore, userManager);
        register(userIdManager, ServerServicesSids.USER_ID_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext bundleContext) throws Exception {
        // Close runs before the field is cleared; if it throws, the field keeps its value.
        userIdManager.close();
        userIdManager = null;
    }
}
