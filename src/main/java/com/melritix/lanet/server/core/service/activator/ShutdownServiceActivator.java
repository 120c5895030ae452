/*
 * Creates the shutdown service from the advisory manager and the network node and registers it.
 * The activator keeps no reference to the service afterwards.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.node.NetworkNode;
import com.melritix.lanet.server.management.service.ShutdownServiceImpl;

import net.jcip.annotations.ThreadSafe;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

/**
 * Service Activator of the {@link ShutdownService}
 */
@ThreadSafe
public final class ShutdownServiceActivator extends AutoBundleActivator {

    public ShutdownServiceActivator() {
        super(
                sids(
                        NETWORK_NODE_SID,
                        ADVISORY_MANAGER_SID
                ),
                sids(
                    SHUTDOWN_SERVICE_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AdvisoryManager advisoryManager = get(ADVISORY_MANAGER_SID);
        NetworkNode networkNode = get(NETWORK_NODE_SID);

        // Only the ShutdownService interface type reaches the registry; the implementation
        // receives the two services fetched above.
        ShutdownService shutdownService = new ShutdownServiceImpl(advisoryManager, networkNode);

        register(shutdownService, SHUTDOWN_SERVICE_SID);
    }

    /**
     * This is empty because no field holds the service or any resource created in doStart.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
    }

}
