/*
 * Runs as an actor that fans ForwardingTableManager calls out to per-node services and merges what
 * comes back. Services join and leave `activeServices` through messages from the helper actor.
 * Each client call gets a fresh random source id, and that id then keys the registered listener in
 * `listenersMap` and the count of outstanding node replies in `expectedResponses`. Node-side
 * callback and event invocations return as InvocationMsg and are routed to two child
 * EventDispatcherActors. Listener objects never leave this actor: nodes receive null in their
 * place, and results reach the local listener through the dispatchers.
 */
package com.melritix.lanet.server.core.tech.routing.actor;

import akka.actor.Props;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class AggTxForwardingTableManagerActor extends AbstractActor {

	/**
	 * Maps a call's source id to the listener registered for it, which is either an AsyncCallback
	 * or a ForwardingTableEventListener; cancelNode tells the two apart by type.
	 */
	private final Map<Object, Object> listenersMap = new HashMap<>();
	/**
	 * Last addForwardingTableListener invocation, replayed to every service added later so new
	 * nodes also report events; cleared by removeForwardingTableListener.
	 */
	private InvocationMsg storedListenerInvocationMsg;

	private HashMap<NodeId, akka.actor.ActorRef> activeServices;
	/**
	 * Source id to number of node replies still awaited; finializeResponse counts it down and
	 * drops the entry at zero.
	 */
	private HashMap<Object, Integer> expectedResponses;
	/**
	 * Dispatcher child for ForwardingTableEventListener events, while asyncListeners below serves
	 * per-call AsyncCallback listeners.
	 */
	private akka.actor.ActorRef syncListeners;
	private akka.actor.ActorRef asyncListeners;

	private AggTxForwardingTableManagerActor(final akka.actor.ActorRef aggTxHelperActor, final ActorId actorId) {
		if (aggTxHelperActor == null) {
			throw new IllegalArgumentException("aggTxHelperActor is null");
		}
		if (actorId == null) {
			throw new IllegalArgumentException("actorId is null");
		}
		activeServices = new HashMap<>();
		expectedResponses = new HashMap<>();
		syncListeners = createEventDispatcherActor(ForwardingTableEventListener.class);
		asyncListeners = createEventDispatcherActor(AsyncCallback.class);
		// Registers with the helper under actorId; the ServiceAddedMsg and ServiceRemovedMsg
		// handled in handleMsg keep activeServices in step with it.
		tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
	}

	public static akka.actor.Props props(akka.actor.ActorRef aggTxHelperActor, ActorId actorId) {
		return Props.create(AggTxForwardingTableManagerActor.class, aggTxHelperActor, actorId);
	}

	private akka.actor.ActorRef createEventDispatcherActor(final Class<?> listenerClass) {
		final akka.actor.ActorRef listeners = getContext().actorOf(EventDispatcherActor.props(listenerClass));
		return listeners;
	}

	@Override
	protected boolean handleMsg(Object msg) {
		// Terminated notices are consumed with no state change.
		if (msg instanceof akka.actor.Terminated) {
			return true;
		}

		if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
			@SuppressWarnings("null")
			final AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
			activeServices.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
			// A node that joins after a listener was added would otherwise send no events, so the
			// stored registration is replayed to just this new service.
			if (storedListenerInvocationMsg != null) {
				// The single listener argument is sent as null because the real listener stays
				// registered with the local dispatcher.
				Object[] args = { null };
				InvocationMsg noArgInvocationMsg = new InvocationMsg(nextMsgId(), new Invocation(storedListenerInvocationMsg.getMethod(), args), storedListenerInvocationMsg.getSourceId());
				tell(serviceAddMsg.getService(), noArgInvocationMsg);
			}
			return true;
		}

		if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
			@SuppressWarnings("null")
			final AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
			activeServices.remove(serviceRemovedMsg.getNodeId());
			return true;
		}

		if (msg instanceof InvocationMsg) {
			@SuppressWarnings("null")
			final InvocationMsg invocationMsg = (InvocationMsg) msg;
			final java.lang.reflect.Method method = invocationMsg.getMethod();

			// A callback invocation coming back from a node: the listener stored under its source
			// id is selected so that only that caller is notified, then one awaited reply is
			// counted off.
			if (method.getDeclaringClass().equals(AsyncCallback.class)) {
				Object sourceId = invocationMsg.getSourceId();
				Object object = listenersMap.get(sourceId);
				Set<Object> listener = new HashSet<>();
				listener.add(object);

				tell(asyncListeners, new EventDispatcherActor.SelectListenerMsg(nextMsgId(), listener, invocationMsg));
				finializeResponse(sourceId);
			}

			else if (method.getDeclaringClass().equals(ForwardingTableEventListener.class)) {
				// Events from any node are handed to the sync dispatcher, which delivers them to
				// every registered event listener.
				tell(syncListeners, invocationMsg);
			}

			else {
				final akka.actor.ActorRef sender = getSender();
				final Invocation invocation = invocationMsg.getInvocation();
				// Keeps the original msgId, which the single-node forward uses to match the node's
				// reply, but gives the call a new random source id so listeners and reply counts
				// of concurrent calls do not collide.
				InvocationMsg invocationMsgWithSourceId = new InvocationMsg(invocationMsg.getMsgId(), invocation, UUID.randomUUID());
				final ForwardingTableManagerInvocationHandlers handler = new ForwardingTableManagerInvocationHandlers(sender, invocationMsgWithSourceId);
				invocation.invoke(handler);
			}
			return true;
		}

		// Result messages are sent straight back to whoever sent them.
		if (msg instanceof ResultMsg) {
			tell(getSender(), msg);
			return true;
		}

		return false;
	}

	/**
	 * Expects an entry for sourceId, as set up by a forward. Example: forwardToAllNodes with three
	 * services stores 3; replies bring it to 2, 1, then 0, at which point the entry is removed and
	 * any listener under that id is dropped.
	 */
	private void finializeResponse(final Object sourceId) {
		Integer expectedResponseCount = expectedResponses.get(sourceId);
		expectedResponseCount--;
		expectedResponses.put(sourceId, expectedResponseCount);

		if (expectedResponseCount <= 0) {
			expectedResponses.remove(sourceId);
			cleanupListener(sourceId);
		}
	}

	/**
	 * One instance is built per client call and bound to that call's sender and rewritten
	 * InvocationMsg; each ForwardingTableManager method chooses how the call is spread across
	 * nodes.
	 */
	private class ForwardingTableManagerInvocationHandlers extends AbstractInvocationHandlers implements ForwardingTableManager {

		public ForwardingTableManagerInvocationHandlers(akka.actor.ActorRef sender, InvocationMsg invocationMsg) {
			super(sender, invocationMsg);
		}

		@Override
		public void shutdown() {
			forwardToAllNodes();
		}

		@Override
		public void addForwardingTableListener(final ForwardingTableEventListener listener) {
			// Saved before forwarding so ServiceAddedMsg can replay it to nodes that appear later.
			storedListenerInvocationMsg = invocationMsg;
			forwardListenerToAllNodes(listener);
		}

		@Override
		public void removeForwardingTableListener(final ForwardingTableEventListener listener) {
			storedListenerInvocationMsg = null;
			forwardRemoveListenerToAllNodes(listener);
		}

		@Override
		public boolean isRoutingRefreshErrored(final NodeId nodeId, final DeviceSerial deviceSerial) {
			// The caller's reply comes from the node's ResultMsg in forwardInvocationToNode, not
			// from this return value; the same holds for reloadDeviceVrfTable.
			forwardInvocationToNode(nodeId);
			return false;
		}

		@Override
		public void reloadDeviceAbbreviatedForwardingTables(final Map<NodeId, List<DeviceSerial>> nodeMapping, final List<DeviceSerial> deviceSerials, final AddressMaskPrefix prefix) {
			// Each node receives only its own serials from nodeMapping. Nodes without an active
			// service get "Node is not online" events through cancelNode instead of a call.
			Object sourceId = invocationMsg.getSourceId();
			Set<NodeId> nodes = nodeMapping.keySet();

			if (nodes.isEmpty()) {
				respondWithSuccessResult(null);
			}
			else {
				for (NodeId node : nodes) {
					akka.actor.ActorRef service = activeServices.get(node);
					if (service != null) {
						int nextMsgId = nextMsgId();
						List<DeviceSerial> serials = nodeMapping.get(node);
						Object[] args = invocationMsg.getArgs();
						// Arguments are rebuilt as {null, this node's serials, prefix}; the whole
						// mapping is replaced by null because a node only needs its own slice.
						tell(service, new InvocationMsg(nextMsgId, invocationMsg.getMethod(), new Object[] { null, serials, args[2] }, invocationMsg.getSourceId()));

						onResponseOrUnreachable(nextMsgId, service, new MsgProcessor() {

							@Override
							public void process(Object msg) throws Exception {
								ResultMsg<?> result = (ResultMsg<?>) msg;
								// Every answering node triggers a success reply carrying its
								// result value.
								respondWithSuccessResult(result.getResult().getValue());
							}
						});
					}
					else {
						List<DeviceSerial> serialList = nodeMapping.get(node);
						cancelNode(node, serialList, sourceId);
					}
				}
				// No node in the mapping has a service, so no node reply will come and the caller
				// is answered here. Example: mapping {A, B} with only C active is disjoint and
				// gets one null reply; if A is active, the reply comes from A's response instead.
				if (Collections.disjoint(nodes, activeServices.keySet())) {
					respondWithSuccessResult(null);
				}
			}
		}

		@Override
		public void reloadDeviceForwardingTables(final Map<NodeId, List<DeviceSerial>> nodeMapping, final List<DeviceSerial> deviceSerials) {
			Object sourceId = invocationMsg.getSourceId();
			Set<NodeId> nodes = nodeMapping.keySet();

			if (nodes.isEmpty()) {
				respondWithSuccessResult(null);
			}
			else {
				for (NodeId node : nodes) {
					akka.actor.ActorRef service = activeServices.get(node);
					if (service != null) {
						int nextMsgId = nextMsgId();
						List<DeviceSerial> serials = nodeMapping.get(node);
						// Same split as the abbreviated variant, with arguments {null, this node's
						// serials}.
						tell(service, new InvocationMsg(nextMsgId, invocationMsg.getMethod(), new Object[] { null, serials }, invocationMsg.getSourceId()));

						onResponseOrUnreachable(nextMsgId, service, new MsgProcessor() {

							@Override
							public void process(Object msg) throws Exception {
								ResultMsg<?> result = (ResultMsg<?>) msg;
								respondWithSuccessResult(result.getResult().getValue());
							}
						});
					}
					else {
						List<DeviceSerial> serialList = nodeMapping.get(node);
						cancelNode(node, serialList, sourceId);
					}
				}
				// Answers the caller when none of the mapped nodes were active, since otherwise no
				// node response would arrive.
				if (Collections.disjoint(nodes, activeServices.keySet())) {
					respondWithSuccessResult(null);
				}
			}
		}

		@Override
		public void reloadDeviceForwardingTable(final NodeId nodeId, final DeviceSerial serial) {
			forwardInvocationToNode(nodeId);
		}

		@Override
		public void reloadDeviceAbbreviatedForwardingTable(final NodeId nodeId, final DeviceSerial serial, final AddressMaskPrefix prefix) {
			forwardInvocationToNode(nodeId);
		}

		@Override
		public FullForwardingTableResults reloadDeviceVrfTable(final NodeId nodeId, final DeviceSerial serial, final String vrfName) {
			forwardInvocationToNode(nodeId);
			return null;
		}

		@Override
		public void cancelReloadDeviceForwardingTables() {
			forwardToAllNodes();
		}

		@Override
		public void getFullForwardingTableResults(final NodeId nodeId, final DeviceSerial serial, final boolean completeTable, final AsyncCallback<FullForwardingTableResults> listener) {
			forwardInvocationToNode(nodeId, listener);
		}

		@Override
		public void getMostRecentFullForwardingTableResults(final NodeId nodeId, final DeviceSerial serial, final AsyncCallback<FullForwardingTableResults> listener) {
			forwardInvocationToNode(nodeId, listener);
		}

		@Override
		public void getMostRecentFullForwardingTableResults(final NodeId nodeId, final DeviceSerial serial, final RouteFilterSettings filterSettings, final int maxEntries, final AsyncCallback<FilteredForwardingTableResults> listener) {
			forwardInvocationToNode(nodeId, listener);
		}

		@Override
		public void getForwardingTableResults(final NodeId nodeId, final DeviceSerial serial, final boolean completeTable, final AsyncCallback<ForwardingTableResults> listener) {
			forwardInvocationToNode(nodeId, listener);
		}

		@Override
		public void getForwardingTableEntriesByProtocol(final NodeId nodeId, final DeviceSerial serial, final RouteFilterSettings filterSettings, final AsyncCallback<RoutingProtocolFilteredResults> listener) {
			forwardInvocationToNode(nodeId, listener);
		}

		@Override
		public void getVrfFullForwardingTableResults(NodeId nodeId, DeviceSerial serial, String vrfName, RouteFilterSettings filterSettings, int maxEntries, AsyncCallback<FilteredForwardingTableResults> listener) {
			forwardInvocationToNode(nodeId, listener);
		}

		/**
		 * The listener must first be registered with the async dispatcher. Only after that is
		 * acknowledged is the call sent, so results returning under this source id find their
		 * listener. The caller is answered with null at once, and the real result arrives later as
		 * AsyncCallback invocations.
		 */
		public void forwardInvocationToNode(final NodeId nodeId, final AsyncCallback<?> listener) {
			int addListenerMsgId = nextMsgId();
			tell(asyncListeners, new EventDispatcherActor.AddListenerMsg(addListenerMsgId, listener));
			onResponseOrUnreachable(addListenerMsgId, asyncListeners, new MsgProcessor() {

				@Override
				public void process(Object msg) throws Exception {
					if (msg instanceof Unreachable) {
						logger.error("Unable to add listener. Invocation not sent to node.");
						// The dispatcher did not acknowledge, so the listener is failed directly
						// rather than through the dispatcher.
						listener.onFailure(new NodeUnavailableException());
						respondWithSuccessResult(null);
					}
					else {
						listenersMap.put(invocationMsg.getSourceId(), listener);
						akka.actor.ActorRef service = activeServices.get(nodeId);

						if (service != null) {
							// One callback reply is expected; its arrival in handleMsg counts this
							// to zero and removes the listener.
							expectedResponses.put(invocationMsg.getSourceId(), 1);

							// the callback stays with the local dispatcher; the node gets null in its place
							Object[] invArgs = invocationMsg.getArgs();
							Object[] args = new Object[invArgs.length];
							for (int i = 0; i < invArgs.length; i++) {
								// Any argument equal to the listener is swapped for null, so a
								// callback in any position stays local.
								if (Objects.equals(invArgs[i], listener)) {
									args[i] = null;
								}
								else {
									args[i] = invArgs[i];
								}
							}
							InvocationMsg customArgInvMsg = new InvocationMsg(nextMsgId(), new Invocation(invocationMsg.getMethod(), args), invocationMsg.getSourceId());

							tell(service, customArgInvMsg);

							onResponseOrUnreachable(customArgInvMsg.getMsgId(), service, new MsgProcessor() {

								@Override
								public void process(final Object msg) throws Exception {
									if (msg instanceof Unreachable) {
										// Only an unreachable node is handled here; a normal
										// result arrives separately as an AsyncCallback
										// invocation.
										invocationFailure();
									}
								}
							});

							respondWithSuccessResult(null);
						}
						else {
							invocationFailure();
							respondWithSuccessResult(null);
						}
					}
				}

				// Builds a proxy callback that sends onFailure through the async dispatcher to
				// only the listener stored under this source id, then removes that listener.
				// Failure is sent before removal.
				private void invocationFailure() {
					Object sourceId = invocationMsg.getSourceId();
					Object object = listenersMap.get(sourceId);
					Set<Object> listener = new HashSet<>();
					listener.add(object);
					EventDispatcherActor.ListenerMessageProcessor listenerMessageProcessor = new EventDispatcherActor.ListenerMessageProcessor(listener);
					AsyncCallback<?> callback = (AsyncCallback<?>) AsyncInvocationSender.builder(asyncListeners, AsyncCallback.class).setMessageProcessor(listenerMessageProcessor).setSourceId(sourceId).build();
					callback.onFailure(new NodeUnavailableException());
					cleanupListener(invocationMsg.getSourceId());
				}
			});
		}

		/**
		 * Forwards the client's message unchanged, with its original msgId, to one node and relays
		 * that node's result to the caller. An unreachable node or a missing service produces a
		 * null success reply instead.
		 */
		public void forwardInvocationToNode(final NodeId nodeId) {
			akka.actor.ActorRef service = activeServices.get(nodeId);

			if (service != null) {
				expectedResponses.put(invocationMsg.getSourceId(), 1);
				tell(service, invocationMsg);
				onResponseOrUnreachable(invocationMsg.getMsgId(), service, new MsgProcessor() {

					@Override
					public void process(final Object msg) throws Exception {
						// Cleared on any outcome, because this path awaits exactly one reply.
						expectedResponses.remove(invocationMsg.getSourceId());
						if (msg instanceof Unreachable) {
							logger.error("Node is no longer reachable");
							respondWithSuccessResult(null);
						}
						else {
							ResultMsg<?> result = (ResultMsg<?>) msg;
							// The node's result is rewrapped so the reply matches the caller's
							// request.
							result = createResultMsg(result.getResult());
							tell(sender, result);
						}
					}
				});
			}
			else {
				cleanupListener(invocationMsg.getSourceId());
				respondWithSuccessResult(null);
			}
		}

		/**
		 * Registers the listener with the sync dispatcher, then tells every active node to start
		 * reporting with a null listener argument. Nodes that join later are covered by the stored
		 * registration replay.
		 */
		public void forwardListenerToAllNodes(final ForwardingTableEventListener listener) {
			int addListenerMsgId = nextMsgId();
			tell(syncListeners, new EventDispatcherActor.AddListenerMsg(addListenerMsgId, listener));

			onResponseOrUnreachable(addListenerMsgId, syncListeners, new MsgProcessor() {

				@Override
				public void process(Object msg) throws Exception {
					if (msg instanceof Unreachable) {
						logger.error("Node is no longer reachable");
						respondWithSuccessResult(null);
					}
					else {
						listenersMap.put(invocationMsg.getSourceId(), listener);

						if (activeServices.isEmpty()) {
							respondWithSuccessResult(null);
						}
						else {
							for (akka.actor.ActorRef service : activeServices.values()) {
								Object[] args = { null };
								InvocationMsg noArgInvocationMsg = new InvocationMsg(nextMsgId(), new Invocation(invocationMsg.getMethod(), args), invocationMsg.getSourceId());

								tell(service, noArgInvocationMsg);
							}
							respondWithSuccessResult(null);
						}
					}
				}
			});
		}

		/**
		 * Drops the first map entry whose value equals the listener, unregisters it from the sync
		 * dispatcher, then tells every active node to stop reporting.
		 */
		public void forwardRemoveListenerToAllNodes(final ForwardingTableEventListener listener) {
			Object removeKey = null;

			for (Map.Entry<Object, Object> entry : listenersMap.entrySet()) {
				if (entry.getValue().equals(listener)) {
					removeKey = entry.getKey();
					break;
				}
			}

			if (removeKey != null) {
				listenersMap.remove(removeKey);
			}

			int msgId = nextMsgId();
			tell(syncListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));

			onResponseOrUnreachable(msgId, syncListeners, new MsgProcessor() {

				@Override
				public void process(Object msg) throws Exception {

					if (msg instanceof Unreachable) {
						logger.error("Node is no longer reachable");
						respondWithSuccessResult(null);
					}
					else {
						if (activeServices.isEmpty()) {
							respondWithSuccessResult(null);
						}
						else {
							for (akka.actor.ActorRef service : activeServices.values()) {
								Object[] args = { null };
								InvocationMsg noArgInvocationMsg = new InvocationMsg(nextMsgId(), new Invocation(invocationMsg.getMethod(), args), invocationMsg.getSourceId());

								tell(service, noArgInvocationMsg);
							}
							respondWithSuccessResult(null);
						}
					}
				}
			});
		}

		/**
		 * Sends a copy with a fresh msgId to every active node and answers the caller at once
		 * without waiting. Each node's reply or unreachability counts down the expected total
		 * stored under this source id.
		 */
		public void forwardToAllNodes() {
			if (activeServices.isEmpty()) {
				respondWithSuccessResult(null);
			}
			else {
				expectedResponses.put(invocationMsg.getSourceId(), activeServices.size());
				for (akka.actor.ActorRef service : activeServices.values()) {
					int nextMsgId = nextMsgId();
					tell(service, InvocationMsg.copy(nextMsgId, invocationMsg));
					onResponseOrUnreachable(nextMsgId, service, new MsgProcessor() {

						@Override
						public void process(final Object msg) throws Exception {
							finializeResponse(invocationMsg.getSourceId());
						}
					});
				}
				respondWithSuccessResult(null);
			}
		}
	}

	/**
	 * Removes the listener from both the map and the async dispatcher; a source id with no stored
	 * listener changes nothing.
	 */
	private void cleanupListener(Object sourceId) {
		Object listener = listenersMap.remove(sourceId);

		if (listener != null) {
			tell(asyncListeners, new EventDispatcherActor.RemoveListenerMsg(nextMsgId(), listener));
		}
	}

	@SuppressWarnings("null")
	public void cancelNode(NodeId node, List<DeviceSerial> serialList, Object sourceId) {
		for (Object entry : listenersMap.values()) {
			Class<?> type = entry.getClass();

			// AsyncCallback entries belong to single pending calls and are skipped; only event
			// listeners get these notices.
			if (!AsyncCallback.class.isAssignableFrom(type)) {
				ForwardingTableEventListener eventListener = AsyncInvocationSender.create(syncListeners, ForwardingTableEventListener.class);

				for (DeviceSerial serial : serialList) {
					eventListener.forwardingTableChanged(serial, new FullForwardingTableResults(new Date(), "Node is not online"));
				}
			}
		}
	}
}
