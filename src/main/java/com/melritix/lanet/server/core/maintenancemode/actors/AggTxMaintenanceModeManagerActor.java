/*
 * Server-side actor that fans maintenance mode changes out to every node-side manager it knows
 * about. It asks the aggregation transmit helper to watch a service id, then tracks node actors
 * through the added and removed notices. A newly added node is sent the current definition from
 * the local manager. Invocation messages are run against a handler that repeats each set or clear
 * call on all tracked nodes and then replies to the sender.
 */
package com.melritix.lanet.server.core.maintenancemode.actors;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeDefinition;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeManager;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.ArrayList;
import java.util.List;

public class AggTxMaintenanceModeManagerActor extends AbstractActor {

	/**
	 * Node actors currently known. Duplicates are kept out on add, and the handler reads this list
	 * on every broadcast.
	 */
	private final List<ActorRef> nodeServiceActorRefs = new ArrayList<>();
	private final MaintenanceModeManager maintenanceModeManager;

	private AggTxMaintenanceModeManagerActor(ActorRef aggTxHelperActor, ActorId actorId,
			MaintenanceModeManager maintenanceModeManager) {
		ValidationUtils.checkAllNull(aggTxHelperActor, actorId, maintenanceModeManager);

		this.maintenanceModeManager = maintenanceModeManager;
		tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
	}

	public static Props props(ActorRef aggTxHelperActor, ActorId actorId, MaintenanceModeManager maintenanceModeManager) {
		ValidationUtils.checkAllNull(aggTxHelperActor, actorId, maintenanceModeManager);

		return Props.create(AggTxMaintenanceModeManagerActor.class, aggTxHelperActor, actorId, maintenanceModeManager);
	}

	@Override
	protected boolean handleMsg(Object msg) {
		if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
			AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
			ActorRef nodeActorRef = addedMsg.getService();

			// A repeated added notice for the same node does not duplicate it, so broadcasts reach
			// each node once, but the current definition is still pushed to the node again below.
			if (!nodeServiceActorRefs.contains(nodeActorRef)) {
				nodeServiceActorRefs.add(nodeActorRef);
			}

			MaintenanceModeManager nodeManager = AsyncInvocationSender.builder(nodeActorRef, MaintenanceModeManager.class).build();

			// Reads the local current definition asynchronously and passes the result to the
			// node's setMaintenanceMode, which brings a late-joining node in line with the server.
			invokeAsync(maintenanceModeManager, MaintenanceModeManager::getCurrentMaintenanceModeDefinition, nodeManager::setMaintenanceMode);

			return true;
		}
		else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
			AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
			ActorRef nodeActorRef = removedMsg.getService();

			// Removing a node that is not in the list changes nothing, and a removed node stops
			// receiving broadcasts.
			nodeServiceActorRefs.remove(nodeActorRef);

			return true;
		}
		else if (msg instanceof InvocationMsg) {
			InvocationMsg invocationMsg = (InvocationMsg) msg;
			ActorRef sender = getSender();

			Invocation invocation = invocationMsg.getInvocation();
			// The handler holds the sender and the message so it can reply once the invoked
			// listener method finishes.
			MaintenanceModeMangerHandler handler = new MaintenanceModeMangerHandler(sender, invocationMsg);
			invocation.invoke(handler);

			return true;
		}

		return false;
	}

	private class MaintenanceModeMangerHandler extends AbstractInvocationHandlers implements MaintenanceModeManager.MaintenanceModeChangeListener {

		MaintenanceModeMangerHandler(ActorRef sender, InvocationMsg invocationMsg) {
			super(sender, invocationMsg);
		}

		@Override
		public void onNewMaintenanceModeSet(MaintenanceModeDefinition maintenanceModeDefinition) {
			for (ActorRef nodeActorRef : nodeServiceActorRefs) {
				AsyncInvocationSender.Builder<MaintenanceModeManager> asyncInvocationSenderBuilder =
						AsyncInvocationSender.builder(nodeActorRef, MaintenanceModeManager.class);

				MaintenanceModeManager maintenanceModeManager = asyncInvocationSenderBuilder.build();

				// Each call goes through an asynchronous proxy for that node, and this loop does
				// not collect the nodes' results before replying.
				maintenanceModeManager.setMaintenanceMode(maintenanceModeDefinition);
			}
			// Replies with a null success result, including when no nodes are tracked.
			respondWithSuccessResult(null);
		}

		@Override
		public void onMaintenanceModeCleared() {
			for (ActorRef nodeActorRef : nodeServiceActorRefs) {
				AsyncInvocationSender.Builder<MaintenanceModeManager> asyncInvocationSenderBuilder =
						AsyncInvocationSender.builder(nodeActorRef, MaintenanceModeManager.class);

				MaintenanceModeManager maintenanceModeManager = asyncInvocationSenderBuilder.build();

				maintenanceModeManager.clearMaintenanceMode();
			}
			respondWithSuccessResult(null);
		}
	}

}
