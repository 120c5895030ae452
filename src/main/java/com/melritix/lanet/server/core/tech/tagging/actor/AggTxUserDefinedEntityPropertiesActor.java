/*
 * Fans out change notifications from a ReplicateUserDefinedEntityProperties service to every node
 * peer currently in its map. At construction it wraps the service with asyncProxy and registers a
 * listener created by proxySendingInvocationsToSelf. It then asks the helper actor to watch the
 * node user-defined entity manager service. Added and removed messages maintain the peer map, and
 * each InvocationMsg received is told to every peer in it.
 */
package com.melritix.lanet.server.core.tech.tagging.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import scala.Option;

/**
 * The purpose of this actor is to forward all user defined entities info to all connected nodes sending it over
 * the bus. It performs no other function.
 */
public final class AggTxUserDefinedEntityPropertiesActor extends AbstractActor {

	/**
	 * Keyed by node id, so a re-added node replaces its old peer reference and a removal drops
	 * exactly that node.
	 */
	private final HashMap<NodeId, ActorRef> nodePeerMap;
	private final ReplicateUserDefinedEntityProperties userDefinedEntityProperties;
	private final ReplicateUserDefinedEntityPropertiesListener changeListener;

	private AggTxUserDefinedEntityPropertiesActor(ActorRef aggTxHelperActor,
			ReplicateUserDefinedEntityProperties userDefinedEntityProperties){

		ValidationUtils.checkNull(aggTxHelperActor);
		ValidationUtils.checkNull(userDefinedEntityProperties);

		nodePeerMap = new HashMap<NodeId, ActorRef>();

		this.userDefinedEntityProperties = asyncProxy(userDefinedEntityProperties);
		ReplicateUserDefinedEntityPropertiesListener listener = proxySendingInvocationsToSelf(ReplicateUserDefinedEntityPropertiesListener.class);
		this.userDefinedEntityProperties.addChangeListener(listener);
		changeListener = listener;

		// Peers are learned only through the ServiceAddedMsg handled below; until one arrives,
		// invocations reach nobody.
		tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(
				nextMsgId(), NodeActorIds.NODE_USER_DEFINED_ENTITY_MANAGER_AID));
	}

	public static Props props(ActorRef aggTxHelperActor,
			ReplicateUserDefinedEntityProperties userDefinedEntityProperties) {
		return Props.create(AggTxUserDefinedEntityPropertiesActor.class, aggTxHelperActor, userDefinedEntityProperties);
	}

	@Override
	public void preRestart(Throwable reason, Option<Object> message) throws Exception {
		// The restarted actor adds a new listener; at a stop the service is already closed.
		userDefinedEntityProperties.removeChangeListener(changeListener);
		super.preRestart(reason, message);
	}

	@Override
	protected boolean handleMsg(Object msg) {
		if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
			final AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
			// fireState is requested on every addition. Whatever it publishes goes through the
			// broadcast branch, so peers already in the map receive it again too.
			nodePeerMap.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());

			// publish all known user defined entity info
			userDefinedEntityProperties.fireState();

			return true;
		}

		else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
			final AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
			// Removing a node id that is not in the map does nothing.
			nodePeerMap.remove(serviceRemovedMsg.getNodeId());
			return true;
		}

		else if (msg instanceof InvocationMsg) {
			final InvocationMsg invocationMsg = (InvocationMsg) msg;
			// With an empty map the message is dropped. Nothing is queued for nodes that join
			// later; they depend on the fireState run when they are added.
			for (ActorRef listener : nodePeerMap.values()) {
				tell(listener, invocationMsg);
			}
			return true;
		}

		// false marks the message as not handled by this actor.
		return false;
	}
}
