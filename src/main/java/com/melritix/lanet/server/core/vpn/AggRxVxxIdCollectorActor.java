/*
 * Relays VxxIdCollector listener callbacks to an actor found through a service watch. The
 * constructor asks aggRxHelper to watch SERVER_VPN_ID_MANAGER_AID and registers on the collector a
 * listener obtained from proxySendingInvocationsToSelf. Each InvocationMsg received goes to the
 * current target, or is queued while none is known. ServiceAddedMsg sets the target and flushes
 * the queue in arrival order.
 */
package com.melritix.lanet.server.core.vpn;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.vpn.VxxIdCollector;
import com.melritix.lanet.common.core.vpn.VxxIdCollectorListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;

import java.util.ArrayList;
import java.util.List;

public class AggRxVxxIdCollectorActor extends AbstractActor {

	private final List<InvocationMsg> queuedMsgs;
	/**
	 * Null until ServiceAddedMsg arrives and again after ServiceRemovedMsg; while null,
	 * invocations pile up in queuedMsgs.
	 */
	private ActorRef aggTxActor;

	private AggRxVxxIdCollectorActor(ActorRef aggRxHelper, VxxIdCollector vxxIdCollector) {
		ValidationUtils.checkNull(aggRxHelper);
		ValidationUtils.checkNull(vxxIdCollector);

		queuedMsgs = new ArrayList<>();
		aggTxActor = null;

		tell(aggRxHelper, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), ServerActorIds.SERVER_VPN_ID_MANAGER_AID));

		VxxIdCollectorListener listener = proxySendingInvocationsToSelf(VxxIdCollectorListener.class);
		asyncProxy(vxxIdCollector).addVxxIdCollectorListener(listener);

	}

	public static Props props(ActorRef aggRxHelper, VxxIdCollector vxxIdCollector) {
		return Props.create(AggRxVxxIdCollectorActor.class, aggRxHelper, vxxIdCollector);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {

		if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {
			AggRxHelperActor.ServiceAddedMsg serviceAddedMsg = (AggRxHelperActor.ServiceAddedMsg) msg;
			aggTxActor = serviceAddedMsg.getService();
			for (InvocationMsg invocationMsg : queuedMsgs) {
				tell(aggTxActor, invocationMsg);
			}
			// Cleared after the flush so a later add does not resend these messages.
			queuedMsgs.clear();
			return true;
		}

		if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
			aggTxActor = null;
			return true;
		}

		if (msg instanceof InvocationMsg) {
			InvocationMsg invocationMsg = (InvocationMsg) msg;
			if (aggTxActor == null) {
				queuedMsgs.add(invocationMsg);
			} else {
				tell(aggTxActor, invocationMsg);
			}
			return true;
		}

		return false;
	}
}
