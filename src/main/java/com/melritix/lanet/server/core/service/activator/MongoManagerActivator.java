/*
 * Calls MongoManager.waitUntilReachable, then creates and registers the MongoManager that other
 * activators draw collections from, and closes it on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.database.MongoManager;

public class MongoManagerActivator extends AutoBundleActivator {
    private MongoManager mongoManager;

    public MongoManagerActivator() {
        super(sids(), sids(MONGO_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Called statically before the manager is constructed, so whatever this call does happens
        // before anything is registered.
        MongoManager.waitUntilReachable();
        mongoManager = new MongoManager();
        register(mongoManager, MONGO_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        mongoManager.close();
        mongoManager = null;
    }
}
