/*
 * Loads the node's business hours manager from the file locations and the sites manager, starts an
 * actor around it, and registers it as a service. The manager's stored state is read with load
 * before the actor starts or the registry exposes it, and doStop writes the state back with save
 * before closing.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManagerImpl;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeBusinessHoursActivator extends AutoBundleActivator {

    private NodeBusinessHoursManager manager;

    public NodeBusinessHoursActivator() {
        super(sids(FILE_LOCATIONS_SID,
                   NODE_SITES_MANAGER_SID,
                   NODE_ACTOR_SYSTEM_SID
              ),
              sids(NODE_BUSINESS_HOURS_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        SitesManager sitesManager = get(NODE_SITES_MANAGER_SID);

        manager = new NodeBusinessHoursManagerImpl(fileLocations, sitesManager);
        // load runs before the actor starts and before registration, so both of them get the
        // manager only after its stored state has been read.
        manager.load();

        // actors
        nodeActorSystem.startService(
                NODE_BUSINESS_HOURS_MANAGER_AID,
                AggRxBusinessHoursManagerActor.props(manager)
        );

        // Here registration comes after the actor start, the reverse of the auto-discovery and
        // bandwidth activators.
        register(manager, NODE_BUSINESS_HOURS_MANAGER_SID);
    }


    @Override
    public void doStop(BundleContext context) throws Exception {
        // save runs before close, so the state is written while the manager is still open; the
        // field is cleared last.
        manager.save();
        manager.close();
        manager = null;
    }
}
