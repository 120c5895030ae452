/*
 * Builds a PxGridConnectionManagerImpl from the application property node store, the pxGrid
 * session storage manager and the node time service, and registers it under
 * PX_GRID_CONNECTION_MANAGER_SID. The session storage manager it reads is the one that
 * PxGridSessionStorageManagerActivator registers. doStop closes the connection manager and clears
 * the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridConnectionManager;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridConnectionManagerImpl;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;

import static com.melritix.lanet.node.service.NodeServicesSids.TIME_SERVICE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.APP_PROP_NODE_STORE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.PX_GRID_CONNECTION_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.PX_GRID_SESSION_STORAGE_MANAGER_SID;

public class PxGridConnectionManagerActivator extends AutoBundleActivator {
    private PxGridConnectionManager pxGridConnectionManager;

    public PxGridConnectionManagerActivator() {
        // TIME_SERVICE_SID comes from NodeServicesSids, while the other two ids come from
        // ServerServicesSids; all three are fetched with get in doStart.
        super(sids(APP_PROP_NODE_STORE_SID, PX_GRID_SESSION_STORAGE_MANAGER_SID, TIME_SERVICE_SID),
                sids(PX_GRID_CONNECTION_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(APP_PROP_NODE_STORE_SID);
        PxGridSessionStorageManager manager = get(PX_GRID_SESSION_STORAGE_MANAGER_SID);
        // The time service is passed straight from get without a local variable; the field holds
        // the instance so doStop can close the same object that was registered.
        pxGridConnectionManager = new PxGridConnectionManagerImpl(configStore, manager, get(TIME_SERVICE_SID));
        register(pxGridConnectionManager, PX_GRID_CONNECTION_MANAGER_SID);

    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Relies on doStart having run, because the field is dereferenced without a null check.
        pxGridConnectionManager.close();
        pxGridConnectionManager = null;
    }
}
