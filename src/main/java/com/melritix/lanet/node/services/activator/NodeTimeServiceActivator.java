package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.TIME_SERVICE_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.time.ServerTimeServiceImpl;
import com.melritix.lanet.commons.remote.service.TimeService;

/**
 * Registers the node's time service. It needs no other service, so any node activator can depend
 * on TIME_SERVICE_SID.
 */
public final class NodeTimeServiceActivator extends AutoBundleActivator {

    private TimeService timeService;

    public NodeTimeServiceActivator() {
        super(
                sids(),
                sids(TIME_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        timeService = new ServerTimeServiceImpl();
        register(timeService, TIME_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The registration is withdrawn by the base class; only the reference is dropped here.
        timeService = null;
    }
}
