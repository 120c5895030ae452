/*
 * Wraps the user activity collection taken from the MongoManager in a
 * UserActivityStorageManagerImpl and registers it under USER_ACTIVITY_STORAGE_MANAGER_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.audit.UserActivityStorageManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.database.MongoManager;

public class UserActivityStorageManagerActivator extends AutoBundleActivator {

    private UserActivityStorageManagerImpl manager;

    public UserActivityStorageManagerActivator() {
        super(
                sids(
                        ServerServicesSids.MONGO_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        MongoManager mongoManager = get(ServerServicesSids.MONGO_MANAGER_SID);

        // Only the one collection is passed in, not the MongoManager, so the storage manager works
        // through that collection alone.
        manager = new UserActivityStorageManagerImpl(mongoManager.getUserActivityCollection());

        register(manager, ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The manager is not closed; the field is only cleared.
        manager = null;
    }
}
