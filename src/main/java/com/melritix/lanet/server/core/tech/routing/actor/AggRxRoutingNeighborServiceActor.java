/*
 * Relays a routing-neighbor service held by a delegate actor and fans its data events out to
 * subscribed actors. On creation it registers a proxy listener with the delegate, so events arrive
 * here as RoutingDataListener invocations. Clients subscribe by sending the string "AddListener"
 * and leave the set when reported unreachable; every other invocation is forwarded to the
 * delegate.
 */
package com.melritix.lanet.server.core.tech.routing.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class AggRxRoutingNeighborServiceActor extends AbstractActor {

	/**
	 * Resolved once per class and used only to build the constructor's registration message.
	 */
	private final static Method ADD_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(RoutingNeighborService.class, "addListener", RoutingDataListener.class);

	private final Set<ActorRef> listeners = new HashSet<>();

	private final ActorRef delegate;

	private AggRxRoutingNeighborServiceActor(ActorRef delegate) {
		if (delegate == null) {
			throw new IllegalArgumentException("delegate is null");
		}
		this.delegate = delegate;
		RoutingDataListener listener = AsyncInvocationSender.create(getSelf(), RoutingDataListener.class);
		// Uses tell, so the delegate's reply comes back to this actor and goes unhandled in
		// handleMsg.
		tell(delegate, new InvocationMsg(nextMsgId(), ADD_LISTENER_METHOD, new Object[]{listener}));
	}

	public static Props props(ActorRef delegate) {
		if (delegate == null) {
			throw new IllegalArgumentException("delegate is null");
		}
		return Props.create(AggRxRoutingNeighborServiceActor.class, delegate);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {
		// The sender of this plain string becomes a subscriber and is watched, so Unreachable can
		// remove it later.
		if (msg.equals("AddListener")) {
			ActorRef listener = getSender();
			watchReachable(listener, true);
			listeners.add(listener);
			return true;
		}
		if (msg instanceof Unreachable) {
			ActorRef actorRef = ((Unreachable) msg).actorRef();
			listeners.remove(actorRef);
			return true;
		}
		if (msg instanceof InvocationMsg) {
			InvocationMsg invocationMsg = (InvocationMsg) msg;
			if (invocationMsg.getMethod().getDeclaringClass().equals(RoutingDataListener.class)) {
				// forward event to all listeners
				for (ActorRef listener : listeners) {
					tell(listener, invocationMsg);
				}
				// Each event is acknowledged with an empty success after the fan-out.
				respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
			} else {
				forward(delegate, invocationMsg);
			}
			return true;
		}
		return false;
	}
}
