/*
 * Creates the TACACS server authentication manager over the application prop-node store and
 * registers it under its own service id. doStart reads the store, builds the manager and publishes
 * it; doStop closes it and drops the reference, so stop must follow a successful start.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class TacacsManagerActivator extends AutoBundleActivator {

    private TacacsServerAuthenticationManagerImpl tacacsManager;

    public TacacsManagerActivator(){
        super(
                sids(ServerServicesSids.APP_PROP_NODE_STORE_SID),
                sids(ServerServicesSids.TACACS_SERVER_AUTHENTICATION_MANAGER_SID)
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);

        this.tacacsManager = new TacacsServerAuthenticationManagerImpl(configStore);

        register(this.tacacsManager, ServerServicesSids.TACACS_SERVER_AUTHENTICATION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // A null field here, as when doStart failed before the assignment, throws
        // NullPointerException.
        this.tacacsManager.close();
        this.tacacsManager = null;
    }
}
