/*
 * Receives InvocationMsgs and passes each, via forward, to a child InvocationActor built over the
 * given VxxIdManager; any other message is reported unhandled by returning false.
 */
package com.melritix.lanet.server.core.vpn;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.vpn.VxxIdManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

public class AggTxVxxIdCollectorActor extends AbstractActor {

	private final ActorRef delegate;

	private AggTxVxxIdCollectorActor(VxxIdManager vxxIdManager) {
		ValidationUtils.checkNull(vxxIdManager);
		// The child is created once in the constructor under this actor's context, so every
		// invocation reaches the same manager wrapper.
		this.delegate = context().actorOf(InvocationActor.props(vxxIdManager));
	}

	public static Props props(VxxIdManager vxxIdManager) {
		return Props.create(AggTxVxxIdCollectorActor.class, vxxIdManager);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {
		if (msg instanceof InvocationMsg) {
			InvocationMsg invocationMsg = (InvocationMsg) msg;
			forward(delegate, invocationMsg);
			return true;
		}
		return false;
	}

}
