/*
 * Builds a ServerNameService over the application property-node store and registers it under the
 * server name service id. Stopping only drops the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.service.ServerServicesSids;

/**
 * This activator instantiates the server name service.
 */
public class ServerNameServiceActivator extends AutoBundleActivator {

    private ServerNameService serverNameService;

    public ServerNameServiceActivator() {
        super(sids(ServerServicesSids.APP_PROP_NODE_STORE_SID),
                sids(ServerServicesSids.SERVER_NAME_SERVICE_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);

        // The service is built directly on the store that comes from APP_PROP_NODE_STORE_SID, and
        // it has no other inputs.
        serverNameService = new ServerNameService(configStore);
        register(serverNameService, ServerServicesSids.SERVER_NAME_SERVICE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // No shutdown or close is called. The field is only cleared, and the registered instance
        // is left as it is.
        serverNameService = null;
    }
}
