package com.melritix.lanet.server.core.tech.tagging.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.client.core.service.processor.UserDefinedEntityPropertiesProcessor;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.node.actor.RemoteServiceActor;
import scala.Option;

/**
 * The purpose of this actor is to talk to an AnalyticsNode's UserDefinedEntityManager over the bus. This
 * actor feeds whatever it gets over the bus into the given
 * {@link com.melritix.lanet.client.core.service.processor.UserDefinedEntityPropertiesProcessor}
 * through a child invocation actor.
 * Does not make sense without a running AnalyticsNode. One AggRx instance connects to only one
 * AnalyticsNode.
 */
public class AggRxUserDefinedEntityPropertiesActor extends AbstractActor {

	private final ActorRef processorActorProxy;
	private final ReplicateUserDefinedEntityProperties userDefinedEntityProperties;
	private ActorRef analyticsNodePeer;
	private final ReplicateUserDefinedEntityPropertiesListener changeListener;

	private AggRxUserDefinedEntityPropertiesActor(ActorRef analyticsNodeServicesActor,
			ReplicateUserDefinedEntityProperties replicateUserDefinedEntityProperties,
			UserDefinedEntityPropertiesProcessor userDefinedEntityProcessor){

		ValidationUtils.checkNull(analyticsNodeServicesActor);
		ValidationUtils.checkNull(replicateUserDefinedEntityProperties);
		ValidationUtils.checkNull(userDefinedEntityProcessor);

		// Local change notifications come back to this actor as self-sent InvocationMsgs.
		// handleMsg uses the sender to tell them apart from messages from the peer.
		userDefinedEntityProperties = asyncProxy(replicateUserDefinedEntityProperties);
		final ReplicateUserDefinedEntityPropertiesListener listener =
				proxySendingInvocationsToSelf(ReplicateUserDefinedEntityPropertiesListener.class);
		userDefinedEntityProperties.addChangeListener(listener);
		changeListener = listener;

		// Child actor that applies invocations coming from the AnalyticsNode to the processor.
		processorActorProxy = context().actorOf(InvocationActor.props(userDefinedEntityProcessor));

		// The result arrives later as ServiceAddedMsg or ServiceRemovedMsg.
		tell(analyticsNodeServicesActor, new RemoteServiceActor.WatchServiceMsg(
				nextMsgId(), AnalyticsNodeActorIds.ANALYTICS_NODE_USER_DEFINED_ENTITY_PROPERTIES_AID));
	}

	public static Props props(ActorRef analyticsNodeServicesActor,
			ReplicateUserDefinedEntityProperties replicateUserDefinedEntityProperties,
			UserDefinedEntityPropertiesProcessor userDefinedEntityProcessor) {
		return Props.create(AggRxUserDefinedEntityPropertiesActor.class, analyticsNodeServicesActor,
				replicateUserDefinedEntityProperties, userDefinedEntityProcessor);
	}

	@Override
	public void preRestart(Throwable reason, Option<Object> message) throws Exception {
		// The restarted actor adds a new listener; at a stop the service is already closed.
		userDefinedEntityProperties.removeChangeListener(changeListener);
		super.preRestart(reason, message);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {
		if (msg instanceof RemoteServiceActor.ServiceAddedMsg) {
			final RemoteServiceActor.ServiceAddedMsg serviceAddedMsg = (RemoteServiceActor.ServiceAddedMsg) msg;
			// The peer must be stored before fireState, because the replayed state comes back as
			// self-sent InvocationMsgs and needs a destination.
			analyticsNodePeer = serviceAddedMsg.getService();

			// initialize state
			userDefinedEntityProperties.fireState();

			return true;
		}

		else if (msg instanceof RemoteServiceActor.ServiceRemovedMsg) {
			// Local changes made while disconnected are dropped, not queued. The next
			// ServiceAddedMsg replays the full state.
			analyticsNodePeer = null;
			return true;
		}

		else if (msg instanceof InvocationMsg) {				
			// A self-sent message is a local change to push out. Anything else came from the peer.
			if (self().equals(sender())) {
				if (analyticsNodePeer != null)
					tell(analyticsNodePeer, msg);
			} else {
				// forward the message back to the processor 
				forward(processorActorProxy, msg);
			}

			return true;
		}

		// Returning false leaves the message unhandled by this actor.
		return false;
	}
}
