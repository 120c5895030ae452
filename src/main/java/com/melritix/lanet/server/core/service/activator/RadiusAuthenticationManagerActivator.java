/*
 * Builds a RadiusAuthenticationManagerImpl from the application property node store and registers
 * it under RADIUS_AUTHENTICATION_MANAGER_SID; doStop closes it and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;

import static com.melritix.lanet.server.core.service.ServerServicesSids.APP_PROP_NODE_STORE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.RADIUS_AUTHENTICATION_MANAGER_SID;

public class RadiusAuthenticationManagerActivator extends AutoBundleActivator {
    private RadiusAuthenticationManagerImpl radiusAuthenticationManager;

    public RadiusAuthenticationManagerActivator() {
        // The property node store is the only input the manager is given.
        super(sids(APP_PROP_NODE_STORE_SID), sids(RADIUS_AUTHENTICATION_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(APP_PROP_NODE_STORE_SID);
        // The concrete Impl type is kept in the field, so doStop can call close on it directly.
        radiusAuthenticationManager = new RadiusAuthenticationManagerImpl(configStore);
        register(radiusAuthenticationManager, RADIUS_AUTHENTICATION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Assumes doStart ran; the field is used without a null check.
        radiusAuthenticationManager.close();
        radiusAuthenticationManager = null;
    }
}
