/*
 * Creates a ServerApiPollManager that needs no other service, registers it under
 * SERVER_API_POLL_MANAGER_SID, and closes it on stop. The SD access and SD-WAN device activators
 * read this manager.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.ServerApiPollManager;

public class ServerApiPollManagerActivator extends AutoBundleActivator {
    private ServerApiPollManager serverApiPollManager;

    public ServerApiPollManagerActivator() {
        // The empty first list means doStart reads no other service before building the manager.
        super(
            sids(),
            sids(
                ServerServicesSids.SERVER_API_POLL_MANAGER_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        serverApiPollManager = new ServerApiPollManager();
        register(serverApiPollManager, ServerServicesSids.SERVER_API_POLL_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close runs before the reference is cleared. A doStop without a prior doStart would throw
        // NullPointerException here.
        serverApiPollManager.close();
        serverApiPollManager = null;
    }
}
