/*
 * Exposes an actor that already runs in the server actor system, found under a fixed actor id, as
 * a FlowCollectorBufferStatusManager service. The actor is looked up rather than started, so the
 * activator keeps no state and stop has nothing to undo. Consumers reach the actor through the
 * InvocationSender proxy that is registered.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SERVER_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class FlowCollectorBufferStatusManagerActivator extends AutoBundleActivator {

	public FlowCollectorBufferStatusManagerActivator() {
		super(sids(SERVER_ACTOR_SYSTEM_SID), sids(FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);

		// getService looks up the running actor instead of starting one, unlike the startService
		// call in EntityStatusManagerActivator.
		ActorRef flowCollectorBufferStatusManagerServiceActor = serverActorSystem.getService(SERVER_FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_AID);

		// The proxy implements the manager interface, so consumers call it like a local object
		// while the actor sits behind it.
		FlowCollectorBufferStatusManager requestor = new InvocationSender<FlowCollectorBufferStatusManager>(
				serverActorSystem.getActorSystem(),
				flowCollectorBufferStatusManagerServiceActor,
				FlowCollectorBufferStatusManager.class).getSenderProxy();

		register(requestor, FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID);
	}

	/**
	 * Stop leaves the actor alone because this activator did not start it.
	 */
	@Override
	public void doStop(BundleContext context) throws Exception {
	}

}
