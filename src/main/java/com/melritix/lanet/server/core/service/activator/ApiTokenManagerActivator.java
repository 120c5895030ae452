/*
 * Creates an ApiTokenManagerImpl over the application PropNodeStore and the UserManager, registers
 * it under API_TOKEN_MANAGER_SID, and closes it when the activator stops.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.security.authc.ApiTokenManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.user.UserManager;

public class ApiTokenManagerActivator extends AutoBundleActivator {

    private ApiTokenManagerImpl apiTokenManager;

    public ApiTokenManagerActivator() {
        // LOGIN_MANAGER_SID is listed with the two services doStart fetches, but doStart does not
        // read it.
        super(sids(
                ServerServicesSids.APP_PROP_NODE_STORE_SID,
                ServerServicesSids.USER_MANAGER_SID,
                ServerServicesSids.LOGIN_MANAGER_SID),
                sids(ServerServicesSids.API_TOKEN_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);
        apiTokenManager = new ApiTokenManagerImpl(configStore, userManager);
        register(apiTokenManager, ServerServicesSids.API_TOKEN_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The instance built in doStart is closed first and the field cleared afterwards.
        apiTokenManager.close();
        apiTokenManager = null;
    }
}
