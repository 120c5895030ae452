/*
 * Creates SSPCapabilityAccessService from the session manager and registers it under the
 * capability access service id. doStop closes the service and clears the field, so a stop must
 * follow a successful start.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.capability.SSPCapabilityAccessService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.session.SessionManager;

public class CapabilityAccessServiceActivator extends AutoBundleActivator {

    /**
     * Null before doStart and after doStop; doStop dereferences it without a null check.
     */
    private SSPCapabilityAccessService capabilityAccessService;

    public CapabilityAccessServiceActivator() {
        super(sids(new Sid[]{ServerServicesSids.SERVER_ACTOR_SYSTEM_SID, ServerServicesSids.SESSION_MANAGER_SID}),
                sids(new Sid[]{ServerServicesSids.CAPABILITY_ACCESS_SERVICE_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SessionManager sessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);
        // The session manager is passed in rather than looked up later, so the service uses the
        // instance registered at start time.
        capabilityAccessService = new SSPCapabilityAccessService(sessionManager);
        this.register(capabilityAccessService, ServerServicesSids.CAPABILITY_ACCESS_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        capabilityAccessService.close();
        capabilityAccessService = null;
    }
}
