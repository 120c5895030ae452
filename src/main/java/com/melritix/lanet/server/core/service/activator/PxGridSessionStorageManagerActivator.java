/*
 * Wraps the Mongo manager's pxGrid sessions collection and its database handle in a
 * PxGridSessionStorageManagerImpl and registers it under PX_GRID_SESSION_STORAGE_MANAGER_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManagerImpl;
import com.melritix.lanet.server.database.MongoManager;

import static com.melritix.lanet.server.core.service.ServerServicesSids.MONGO_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.PX_GRID_SESSION_STORAGE_MANAGER_SID;

public class PxGridSessionStorageManagerActivator extends AutoBundleActivator {
    private PxGridSessionStorageManager manager;

    public PxGridSessionStorageManagerActivator() {
        // Mongo is the only dependency; the registered storage manager is in turn a dependency of
        // PxGridConnectionManagerActivator.
        super(sids(MONGO_MANAGER_SID), sids(PX_GRID_SESSION_STORAGE_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        MongoManager mongoManager = get(MONGO_MANAGER_SID);
        // The manager receives both the sessions collection and the whole database from the same
        // MongoManager.
        manager = new PxGridSessionStorageManagerImpl(mongoManager.getPxGridSessionsCollection(), mongoManager.getLiveNxDatabase());
        register(manager, PX_GRID_SESSION_STORAGE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closes the same instance that was registered; expects doStart to have set the field.
        manager.close();
        manager = null;
    }
}
