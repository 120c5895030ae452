/*
 * Answers remote-properties calls on the sending side by fanning them out to per-node service
 * actors. The actor registers with the helper through WatchServiceMsg and then keeps a
 * node-to-service map current from ServiceAddedMsg and ServiceRemovedMsg. An incoming
 * InvocationMsg is replayed against a RemotePropertiesServiceHandler, whose methods send copies of
 * the invocation to the relevant services. Those methods reply to the original sender
 * asynchronously through tell and return null.
 */
package com.melritix.lanet.server.core.remote.properties;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AggTxRemotePropertiesServiceActor extends AbstractActor {

	/**
	 * Holds the currently known service actor for each node and is the only source of targets for
	 * invocations. A repeated ServiceAddedMsg for the same node replaces the earlier actor.
	 */
	private final Map<NodeId, ActorRef> services = new HashMap<>();

	private AggTxRemotePropertiesServiceActor(ActorRef aggTxHelperActor, ActorId actorId) {
		if (aggTxHelperActor == null) {
			throw new IllegalArgumentException("aggTxHelperActor is null");
		}
		if (actorId == null) {
			throw new IllegalArgumentException("actorId is null");
		}
		tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
	}

	public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
		return Props.create(AggTxRemotePropertiesServiceActor.class, aggTxHelperActor, actorId);
	}

	@Override
	protected boolean handleMsg(Object msg) {

		if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
			AggTxHelperActor.ServiceAddedMsg sam = (AggTxHelperActor.ServiceAddedMsg) msg;
			services.put(sam.getNodeId(), sam.getService());
			return true;
		}

		else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
			AggTxHelperActor.ServiceRemovedMsg srm = (AggTxHelperActor.ServiceRemovedMsg) msg;
			services.remove(srm.getNodeId());
			return true;
		}

		else if (msg instanceof InvocationMsg) {
			InvocationMsg invocationMsg = (InvocationMsg) msg;
			// The sender is captured now because the replies are sent later from callbacks, after
			// this message has been handled.
			ActorRef sender = getSender();
			Invocation invocation = invocationMsg.getInvocation();
			RemotePropertiesServiceHandler handler = new RemotePropertiesServiceHandler(sender, invocationMsg);
			// Calls the handler method that matches the invoked service method.
			invocation.invoke(handler);
			return true;
		}

		return false;
	}

	/**
	 * Each instance serves one invocation and holds its sender and message, which the constructor
	 * passes to the superclass.
	 */
	private class RemotePropertiesServiceHandler extends AbstractInvocationHandlers implements RemotePropertiesService {

		public RemotePropertiesServiceHandler(ActorRef sender, InvocationMsg invocationMsg) {
			super(sender, invocationMsg);
		}

		@Override
		public NetflowExportPortContainer getNetflowExportPorts() {
			Map<NodeId, Integer> results = new HashMap<>();

			// With no known services there is nobody to ask, so the caller gets a
			// NodeUnavailableException failure right away.
			if (services.isEmpty()) {
				tell(sender, createFailureResultMsg(new NodeUnavailableException("all nodes are unavailable")));

			} else {
				// The counter starts at the number of services queried, and each reply or
				// unreachable notice lowers it by one. For example, with three services where one
				// becomes unreachable and two answer, it goes 3, 2, 1, 0, and the merged result
				// holds only the two answering nodes' ports.
				AtomicInteger atomicInt = new AtomicInteger(services.size());

				for (Map.Entry<NodeId, ActorRef> e : services.entrySet()) {
					ActorRef service = e.getValue();
					// Each service receives its own copy with a fresh message id, so its reply can
					// be matched to its callback.
					InvocationMsg msgCopy = InvocationMsg.copy(nextMsgId(), invocationMsg);
					tell(service, msgCopy);

					onResponseOrUnreachable(msgCopy.getMsgId(), service, new MsgProcessor() {

						@SuppressWarnings("unchecked")
						@Override
						public void process(Object msg) throws Exception {
							if (msg instanceof Unreachable) {
								Unreachable ur = (Unreachable) msg;
								logger.error("service became unreachable: " + ur.actorRef());
							} else if (msg instanceof ResultMsg) {
								ResultMsg<NetflowExportPortContainer> rmsg = (ResultMsg<NetflowExportPortContainer>) msg;
								if (rmsg.getResult().isSuccess()) {
									NetflowExportPortContainer container = rmsg.getResult().getValue();
									Map<NodeId, Integer> result = container.getPorts();
									results.putAll(result);
								} else {
									// A failed node result is logged and left out, but it still
									// counts toward completion below.
									logger.error("error ", rmsg.getResult().getThrowable());
								}
							}

							int runningProcesses = atomicInt.decrementAndGet();
							if (runningProcesses == 0) { // All have responded.

								// The reply is sent only once, when the last outstanding service
								// has answered or become unreachable.
								NetflowExportPortContainer container = new NetflowExportPortContainer(results);
								tell(sender, createSuccessResultMsg(container));
							}
						}
					});
				} //end for
			} //end else
			return null;
		}
		
		@Override
		public Integer getNetflowExportPort(NodeId nodeId) {
			// Only a node present in the map can be asked, and exactly one service is queried.
			if (services.containsKey(nodeId)) {
				ActorRef service = services.get(nodeId);
				InvocationMsg msgCopy = InvocationMsg.copy(nextMsgId(), invocationMsg);
				tell(service, msgCopy);

				onResponseOrUnreachable(msgCopy.getMsgId(), service, new MsgProcessor() {

					@SuppressWarnings("unchecked")
					@Override
					public void process(Object msg) throws Exception {
						if (msg instanceof Unreachable) {
							Unreachable ur = (Unreachable) msg;
							logger.error("service became unreachable: " + ur.actorRef());
							// An unreachable service becomes a failure result that carries no
							// throwable.
							tell(sender, createFailureResultMsg(null));
						} else if (msg instanceof ResultMsg) {
							ResultMsg<Integer> rmsg = (ResultMsg<Integer>) msg;
							if (rmsg.getResult().isSuccess()) {
								Integer container = rmsg.getResult().getValue();
								tell(sender, createSuccessResultMsg(container));
							} else {
								tell(sender, createFailureResultMsg(rmsg.getResult().getThrowable()));
							}
						}
					}
				});

			} else {
				tell(sender, createFailureResultMsg(new NodeUnavailableException("node is unavailable: " + nodeId)));
			}
			return null;
		}
	}
}
