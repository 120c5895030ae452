/*
 * Creates a DPI manager from the application file locations and starts an actor that wraps it. It
 * then publishes the manager itself as ANALYTICS_NODE_VIPTELA_DPI_MANAGER_SID, so registry users
 * and actor messages reach one instance.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.services.manager.NodeViptelaDpiManagerImpl;
import com.melritix.lanet.server.viptela.dpi.AnalyticsNodeViptelaDpiManagerActor;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds.*;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.*;

public class AnalyticsNodeViptelaDpiManagerActivator extends AutoBundleActivator {
    private NodeViptelaDpiManagerImpl viptelaDpiManager;

    public AnalyticsNodeViptelaDpiManagerActivator() {
        super(sids(ANALYTICS_NODE_ACTOR_SYSTEM_SID, FILE_LOCATIONS_SID),
            sids(ANALYTICS_NODE_VIPTELA_DPI_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        viptelaDpiManager = new NodeViptelaDpiManagerImpl(fileLocations);
        AnalyticsNodeActorSystem actorSystem = get(ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        // Unlike the sites manager activator, this one starts the actor before the manager is
        // registered.
        actorSystem.startService(ANALYTICS_NODE_VIPTELA_DPI_MANAGER_AID, AnalyticsNodeViptelaDpiManagerActor.props(viptelaDpiManager));
        register(viptelaDpiManager, ANALYTICS_NODE_VIPTELA_DPI_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the manager is closed; the field is not cleared, so the next doStart replaces it.
        viptelaDpiManager.close();
    }
}
