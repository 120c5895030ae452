/*
 * Actor that exposes a maintenance mode manager to remote callers. A child invocation actor wraps
 * the manager, and invocation messages received here are forwarded to that child. On creation the
 * actor also asks the aggregation receive helper to watch the server-side service id.
 */
package com.melritix.lanet.server.core.maintenancemode.actors;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeManager;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

public class AggRxMaintenanceModeManagerActor extends AbstractActor {

	private final ActorRef delegate;

	private AggRxMaintenanceModeManagerActor(MaintenanceModeManager maintenanceModeManager, ActorRef aggRxHelperActor,
			ActorId serverActorId) {
		ValidationUtils.checkAllNull(maintenanceModeManager, aggRxHelperActor, serverActorId);

		// The child is created in the constructor, so it exists before any message is handled.
		delegate = context().actorOf(InvocationActor.props(maintenanceModeManager));
		tell(aggRxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), serverActorId));
	}

	public static Props props(MaintenanceModeManager maintenanceModeManager, ActorRef aggRxHelperActor,
			ActorId serverActorId) {
		ValidationUtils.checkAllNull(maintenanceModeManager, aggRxHelperActor, serverActorId);

		return Props.create(AggRxMaintenanceModeManagerActor.class, maintenanceModeManager, aggRxHelperActor, serverActorId);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {
		if (msg instanceof InvocationMsg) {
			InvocationMsg invocationMsg = (InvocationMsg) msg;

			// forward keeps the original sender, so the child's reply goes straight back to the
			// caller. Any other message returns false and is left unhandled here.
			forward(delegate, invocationMsg);
			return true;
		}

		return false;
	}


}
