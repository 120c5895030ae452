/*
 * Registers a proxy to the forwarding table manager actor that already runs in the server actor
 * system, so other services can call ForwardingTableManager methods without handling actor
 * messages. The activator looks the actor up rather than starting it, keeps no fields, and leaves
 * the actor untouched on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FORWARDING_TABLE_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SERVER_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_FORWARDING_TABLE_MANAGER_AID;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class ForwardingTableManagerActivator extends AutoBundleActivator {

	public ForwardingTableManagerActivator() {
		super(sids(SERVER_ACTOR_SYSTEM_SID), sids(FORWARDING_TABLE_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);

		// Looked up by its fixed actor id, so this activator does not own the actor's lifecycle.
		ActorRef forwardingTableManager = serverActorSystem.getService(SERVER_FORWARDING_TABLE_MANAGER_AID);

		// The proxy is typed as ForwardingTableManager and bound to both the actor ref and the
		// underlying actor system.
		ForwardingTableManager requestor = new InvocationSender<ForwardingTableManager>(
				serverActorSystem.getActorSystem(),
				forwardingTableManager,
				ForwardingTableManager.class
		).getSenderProxy();

		register(requestor, FORWARDING_TABLE_MANAGER_SID);
	}

	/**
	 * Nothing to stop: no actor was started and no reference was kept.
	 */
	@Override
	public void doStop(BundleContext context) throws Exception {
	}

}
