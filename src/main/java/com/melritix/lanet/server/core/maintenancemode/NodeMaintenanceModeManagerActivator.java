/*
 * Bundle activator that, once the node's actor system and file locations services are available,
 * builds a maintenance mode manager backed by those file locations, starts an actor that exposes
 * it over the actor system, and publishes it as a service. The constructor declares the required
 * and provided service ids, and doStart wires the manager, the actor and the registration in that
 * order.
 */
package com.melritix.lanet.server.core.maintenancemode;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.core.maintenancemode.actors.AggRxMaintenanceModeManagerActor;

import static com.melritix.lanet.node.actor.NodeActorIds.NODE_AGG_RX_HELPER_AID;
import static com.melritix.lanet.node.actor.NodeActorIds.NODE_MAINTENANCE_MODE_MANAGER_AID;
import static com.melritix.lanet.node.service.NodeServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_MAINTENANCE_MODE_MANAGER_SID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_MAINTENANCE_MODE_MANAGER_AID;

public class NodeMaintenanceModeManagerActivator extends AutoBundleActivator {

	/**
	 * Set in doStart and cleared in doStop, so it is null outside that window.
	 */
	private MaintenanceModeManager maintenanceModeManager;

	public NodeMaintenanceModeManagerActivator() {
		super(sids(NODE_ACTOR_SYSTEM_SID, FILE_LOCATIONS_SID),
				sids(NODE_MAINTENANCE_MODE_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		FileLocations fileLocations = get(FILE_LOCATIONS_SID);
		maintenanceModeManager = new MaintenanceModeManagerImpl(fileLocations);

		NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
		// The helper reference is handed to the actor so the actor can ask it to watch the
		// server-side maintenance mode manager by its id.
		ActorRef aggRxHelper = nodeActorSystem.lookupService(NODE_AGG_RX_HELPER_AID);
		nodeActorSystem.startService(NODE_MAINTENANCE_MODE_MANAGER_AID,
				AggRxMaintenanceModeManagerActor.props(maintenanceModeManager, aggRxHelper, SERVER_MAINTENANCE_MODE_MANAGER_AID));

		// Registration comes after the actor is started, so the service is published only once its
		// actor endpoint exists.
		register(maintenanceModeManager, NODE_MAINTENANCE_MODE_MANAGER_SID);
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
		maintenanceModeManager = null;
	}

}
