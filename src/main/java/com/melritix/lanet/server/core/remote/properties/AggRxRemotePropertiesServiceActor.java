/*
 * Relays remote-properties invocations arriving on the receiving side of the aggregation to a
 * single delegate actor. On creation it registers with the helper actor through a WatchServerMsg,
 * after which server added and removed notices arrive here. Those notices are acknowledged and
 * otherwise ignored, and each InvocationMsg is passed unchanged to the delegate.
 */
package com.melritix.lanet.server.core.remote.properties;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

public class AggRxRemotePropertiesServiceActor extends AbstractActor {

	private final ActorRef delegate;

	private AggRxRemotePropertiesServiceActor(ActorRef aggRxHelper, ActorRef delegate) {
		ValidationUtils.checkNull(aggRxHelper, "aggRxHelper cannot be null");
		ValidationUtils.checkNull(delegate, "delegate cannot be null");
		this.delegate = delegate;
		// Registration happens once, during construction, so the server notices handled below can
		// start arriving only after this actor exists.
		tell(aggRxHelper, new AggRxHelperActor.WatchServerMsg(nextMsgId()));
	}

	public static Props props(ActorRef aggRxHelper, ActorRef delegate) {
		ValidationUtils.checkNull(aggRxHelper, "aggRxHelper cannot be null");
		ValidationUtils.checkNull(delegate, "delegate cannot be null");
		return Props.create(AggRxRemotePropertiesServiceActor.class, aggRxHelper, delegate);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {

		if (msg instanceof AggRxHelperActor.ServerAddedMsg) {
			// server membership changes need no handling here
			return true;

		} else if (msg instanceof AggRxHelperActor.ServerRemovedMsg) {
			return true;

		} else if (msg instanceof InvocationMsg) {
			InvocationMsg invocationMsg = (InvocationMsg) msg;
			forward(delegate, invocationMsg);
			return true;
		}

		// Returning false reports the message as not handled by this actor.
		return false;
	}

}
