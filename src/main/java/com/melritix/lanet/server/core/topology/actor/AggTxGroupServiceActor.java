/*
 * Relays group-state replication from a ServerGroupService to the node service actors announced by
 * a helper actor. The constructor registers an async proxy of this actor as an out-of-band
 * listener, so the service's ReplicableListener calls arrive here as InvocationMsg. It also asks
 * the helper actor to report services for the given actor id. Each added service gets
 * ADD_LISTENER_MSG, the current state and then the current group statuses. Later listener
 * invocations are acknowledged at once and forwarded unchanged to every registered node service
 * actor.
 */
package com.melritix.lanet.server.core.topology.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.AckMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When added as a service to an aggregating replicable, will listen to the delta
 * events sent from the concrete ServerGroupService and dispatch them to all the
 * services added to its aggregating replicable. Will also send on to new services
 * the current server group state.
 */
public class AggTxGroupServiceActor extends AbstractActor {
	
	/**
	 * Plain string message telling a node service actor to start listening.
	 */
	public static final String ADD_LISTENER_MSG = "AddListener";
	
	/**
	 * Maps each registered node service actor to its node id; its keys are the forwarding targets
	 * for listener invocations.
	 */
	private final Map<ActorRef,NodeId> nodeServiceActorRefs = new HashMap<ActorRef,NodeId>();
	private final ServerGroupService serverGroupService;
	
	/**
	 * Props.create passes these arguments, in this order, to the private constructor.
	 */
	public static Props props(ActorRef aggTxHelperActor, ActorId rxActorId, ServerGroupService serverGroupService) {
		return Props.create(AggTxGroupServiceActor.class, aggTxHelperActor, rxActorId, serverGroupService);
	}
	
	private AggTxGroupServiceActor(ActorRef aggTxHelperActor, ActorId rxActorId, ServerGroupService serverGroupService) {
		logDebugMessage("Constructing " + getClass().getSimpleName());
		ValidationUtils.checkNull(aggTxHelperActor);
		ValidationUtils.checkNull(rxActorId);
		ValidationUtils.checkNull(serverGroupService);
		
		this.serverGroupService = serverGroupService;
		// create a replicable listener and add it to the ServerGroupService
		final ReplicableListener<GroupState,GroupStateUpdate> txListener =
			AsyncInvocationSender.create(getSelf(), ReplicableListener.class);
		// From here on the service's listener calls become messages to this actor.
		this.serverGroupService.addOobReplicableListener(txListener);
		
		// watch the helper actor's service re-additions - re-seed node service listeners on
		// add, remove listeners on service removal
		tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), rxActorId));
		
		logDebugMessage("Constructed " + getClass().getSimpleName());
	}

	private void logDebugMessage(final String msg) {
	}
	
	private void logDebugInvocationMessage(final String msg, final InvocationMsg invocationMsg) {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean handleMsg(final Object msg) {
		if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
			final AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
			final ActorRef nodeServiceActorRef = addedMsg.getService();
			final NodeId nodeId = addedMsg.getNodeId();
			// Sent even for a service already registered, so a re-added service is asked to listen
			// again.
			tell(nodeServiceActorRef, ADD_LISTENER_MSG);
			// Repeated adds of the same ActorRef keep the node id stored first.
			if (!nodeServiceActorRefs.containsKey(nodeServiceActorRef)) {
				nodeServiceActorRefs.put(nodeServiceActorRef,nodeId);
				logDebugMessage("Added service AggRxGroupServiceActor " + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
			} else {
				logDebugMessage("AggRxGroupServiceActor " + nodeServiceActorRef.toString() + " already added as a service reference");
			}
			// update the new service with the current state
			ReplicableListener<GroupState,GroupStateUpdate> nodeProxy =
					AsyncInvocationSender.create(nodeServiceActorRef,ReplicableListener.class);
			ReplicableState<GroupState> state = serverGroupService.getOobReplicableState();
			// This state event is not inside the try below, so an exception here ends the handling
			// of this message before the status update.
			nodeProxy.replicableEvent(ReplicableEvent.createStateEvent(state.getSequenceNumber(), state.getState()));
			// also update the groups states
			final Map<GroupIdentifier,QosNodeStatus> groupStatusMap = serverGroupService.getGroupStatusMap();
			// An empty status map sends no update, only the state event.
			if (!groupStatusMap.isEmpty()) {
				final List<GroupChangeOp> statusChangeOps = GroupChangeOpFactory.createGroupStatusChangeOps(groupStatusMap);
				final GroupStateUpdate stateUpdate = new GroupStateUpdate("", statusChangeOps); // fake identifier
				try {
					// The update carries the same sequence number as the state just sent, so the
					// node applies the statuses on top of that state.
					nodeProxy.replicableEvent(ReplicableEvent.createUpdateEvent(state.getSequenceNumber(), stateUpdate));
				} catch (Exception e) {
					logger.error("An exception occurred while attemping to update the groups states.", e);
				}
			}
			return true;
		} else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
			final AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
			final ActorRef nodeServiceActorRef = removedMsg.getService();
			// An unknown ActorRef yields a null node id and leaves the map unchanged.
			final NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);
			logDebugMessage("Removed AggRxGroupServiceActor node service with ID " + nodeId);
			return true;
		} else if (msg instanceof InvocationMsg) {
			final InvocationMsg invocationMsg = (InvocationMsg) msg;
			final Method method = invocationMsg.getMethod();
			// Only methods declared on ReplicableListener are relayed; any other invocation is
			// reported as unhandled by returning false.
			if (method.getDeclaringClass().equals(ReplicableListener.class)) {
				logDebugInvocationMessage("Dispatching ReplicableListener invocation message to the event dispatcher", invocationMsg);
				final int msgId = nextMsgId();
				final int requestId = invocationMsg.getMsgId();
				final Result result = Result.success(null);
				final ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
				// Success is sent back before forwarding, so the sender's reply doesn't depend on
				// the node actors.
				respond(resultMsg);
				// send the replicable message received to all listeners (ie: node service actors)
				for (ActorRef nodeServiceActor : nodeServiceActorRefs.keySet()) {
					// The original InvocationMsg is forwarded as is, keeping its message id and
					// method.
					tell(nodeServiceActor, invocationMsg);
				}
				return true;
			} else {
				logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
				return false;
			}
		} else if (msg instanceof ResultMsg) {
			// ResultMsg replies are accepted and discarded.
			logDebugMessage("Received result message: " + msg);
			return true;
		} else if (msg instanceof AckMsg) {
			// AckMsg is consumed with no further action.
			return true;
		} else {
			logDebugMessage("Unhandled message: " + msg);
			return false;
		}
	}

}
