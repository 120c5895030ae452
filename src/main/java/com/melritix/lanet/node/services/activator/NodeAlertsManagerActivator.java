/*
 * Creates the node's AlertsManagerImpl from the configuration property store and the server
 * test-mode flag, then registers it. It then exposes the manager to actors: an InvocationActor
 * runs calls on the manager. An AggRxAlertManagerActor service fronts that invoker and is paired
 * through the AggRx helper with the server alert manager id. doStop closes the manager.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.alerts.actor.AggRxAlertManagerActor;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.node.actor.ServerActorIds;

public class NodeAlertsManagerActivator extends AutoBundleActivator {

	/**
	 * Held so doStop can close the manager and then drop the reference.
	 */
	private AlertsManagerImpl alertsManager;

	public NodeAlertsManagerActivator() {
		super(sids(
				NodeServicesSids.SERVER_SETTINGS_SID,
				NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID,
				NodeServicesSids.NODE_ACTOR_SYSTEM_SID),
				sids(NodeServicesSids.ALERTS_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		final ServerSettings serverSettings = this.get(NodeServicesSids.SERVER_SETTINGS_SID);
		final PropNodeStore configStore = this.get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);

		boolean testMode = serverSettings.isTestMode();

		this.alertsManager = new AlertsManagerImpl(configStore, testMode);
		// The manager is registered as a service before any actor is started over it.
		register(this.alertsManager, NodeServicesSids.ALERTS_MANAGER_SID);

		NodeActorSystem nodeActorSystem = this.get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
		// The invoker gets an explicit actor name, and the service actor reaches the manager only
		// through it.
		ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(this.alertsManager), "InvocationActor.AlertsManagerImpl");
		ActorRef aggRxHelper = nodeActorSystem.lookupService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
		nodeActorSystem.startService(NodeActorIds.NODE_ALERT_MANAGER_AID, AggRxAlertManagerActor.props(aggRxHelper, invoker, ServerActorIds.SERVER_ALERT_MANAGER_AID));
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
		this.alertsManager.close();
		this.alertsManager = null;
	}
}
