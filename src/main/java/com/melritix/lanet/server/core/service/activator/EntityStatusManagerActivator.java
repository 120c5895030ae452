/*
 * Publishes the server's entity status manager once its five input services are available. Start
 * fetches those services and starts a retrieval actor built over the existing aggregation helper
 * actor. It wraps that actor in a proxy typed as EntityStatusDistributionManager, then passes the
 * proxy and the fetched services to ServerEntityStatusManagerImpl, which is registered. The
 * manager and the started actor are kept in fields so that stop closes and stops exactly these
 * instances.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.ENTITY_STATUS_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SERVER_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SITE_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_AGG_TX_HELPER_AID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_ENTITY_STATUS_MANAGER_AID;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.status.EntityStatusDistributionManager;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.ServerEntityStatusManagerImpl;
import com.melritix.lanet.common.core.status.actors.AggTxEntityStatusManagerActor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManagerImpl;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class EntityStatusManagerActivator extends AutoBundleActivator {

	/**
	 * Set in doStart and cleared in doStop, so stop relies on a start that completed.
	 */
	private EntityStatusManager manager;

	/**
	 * This is the actor this activator started itself, unlike the helper actor, which is only
	 * looked up; stop ends just this one.
	 */
	private ActorRef retrievalActor;

	public EntityStatusManagerActivator() {
		// The first list matches the five ids read with get in doStart, and the second matches the
		// id registered there.
		super(sids(SERVER_ACTOR_SYSTEM_SID, SITE_MANAGER_SID, CONFIG_MANAGER_SID, HIERARCHY_MONITOR_MODEL_SID, USER_DEFINED_ENTITY_PROPERTIES_SID), sids(ENTITY_STATUS_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
		ReplicateSitesManager replicateSitesManager = get(SITE_MANAGER_SID);
		ReplicateSdfConfigManagerImpl replicateSdfConfigManager = get(CONFIG_MANAGER_SID);
		ServerHierarchyMonitorModel serverHierarchyMonitorModel = get(HIERARCHY_MONITOR_MODEL_SID);
		ReplicateUserDefinedEntityProperties replicateUserDefinedEntityProperties = get(USER_DEFINED_ENTITY_PROPERTIES_SID);

		// The helper actor is looked up rather than started, so this activator never stops it.
		ActorRef aggTxHelper = serverActorSystem.getService(SERVER_AGG_TX_HELPER_AID);

		// Started under its fixed id with props built from the helper actor; the returned ref is
		// kept for doStop.
		retrievalActor = serverActorSystem.startService(SERVER_ENTITY_STATUS_MANAGER_AID, AggTxEntityStatusManagerActor.props(aggTxHelper));

		// The manager receives only this interface-typed proxy, bound to the actor system and the
		// retrieval actor, rather than the actor ref itself.
		EntityStatusDistributionManager distributionProxy = new InvocationSender<EntityStatusDistributionManager>(
				serverActorSystem.getActorSystem(),
				retrievalActor,
				EntityStatusDistributionManager.class
		).getSenderProxy();

		manager = new ServerEntityStatusManagerImpl(distributionProxy, replicateSitesManager, replicateSdfConfigManager, serverHierarchyMonitorModel, replicateUserDefinedEntityProperties);
		// Registration comes last, after the manager has been fully built.
		register(manager, ENTITY_STATUS_MANAGER_SID);
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
		// The manager is closed before the actor is stopped, so the actor behind the manager's
		// proxy is still alive while the manager closes.
		manager.close();
		manager = null;
		// The actor system is fetched again here rather than kept in a field.
		ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
		serverActorSystem.stop(retrievalActor);
		retrievalActor = null;
	}

}
