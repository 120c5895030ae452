/*
 * Coordinates an alert store spread across cluster nodes. Callers send `AlertStoreManager` method
 * calls as `InvocationMsg`s, and each call is run against a new
 * `AlertStoreManagerInvocationHandlers` bound to that message and its sender. Depending on the
 * method, the handler either answers at once with an empty success, broadcasts the call to every
 * known node service, routes it to the nodes that hold given device serials, or fans it out and
 * merges the per-node replies into one `ResultMsg`. Node services live in `activeServices`, which
 * service added/removed messages keep up to date. `AlertListener` calls go to a child event
 * dispatcher instead. Started query ids are kept so that new ids avoid them.
 */
package com.melritix.lanet.server.core.alerts.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertStoreTask;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertStoreTaskResult;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertStoreTaskResultAggregator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.node.actor.DeviceNodeMapActor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AggTxAlertStoreManagerActor extends AbstractActor {
	/**
	 * Read by `forwardAddListenerToNode`, which replays the method of each stored invocation to a
	 * node.
	 */
	private final Map<Object, InvocationMsg> listenerMsgs = new HashMap<>();
	/**
	 * Node id to that node's service actor. A second add for the same node replaces the ref. Its
	 * size when a fan-out starts is the number of replies that fan-out waits for.
	 */
	private HashMap<NodeId, ActorRef> activeServices;
	private ActorRef eventDispatcherActor;
	private ActorRef deviceNodeMapActor;
	private HashMap<Object, Integer> expectedResults;

	/**
	 * Holds ids added by `startQuery` and removed by `stopQuery` or `cancelQuery`. `createQueryId`
	 * checks it to avoid reusing a running id. `remove` drops only the first match.
	 */
	private List<String> runningQueries = new CopyOnWriteArrayList<>();

	/**
	 * `aggTxHelperActor` and `actorId` are required. `deviceNodeMapActor` is not checked here, but
	 * `messageSpecificNodesNoResponse` sends to it.
	 */
	private AggTxAlertStoreManagerActor(ActorRef aggTxHelperActor, ActorRef deviceNodeMapActor, ActorId actorId) {
		if (aggTxHelperActor == null) {
			throw new IllegalArgumentException("aggTxHelperActor is null");
		}
		if (actorId == null) {
			throw new IllegalArgumentException("actorId is null");
		}
		this.deviceNodeMapActor = deviceNodeMapActor;
		activeServices = new HashMap<>();
		expectedResults = new HashMap<>();
        eventDispatcherActor = getContext().actorOf(
                EventDispatcherActor.props(AlertListener.class, AlertsManager.class));

		// Registers with the helper under `actorId`. The `ServiceAddedMsg`/`ServiceRemovedMsg`
		// handled in `handleMsg` are what fill `activeServices`.
		tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
	}

	public static Props props(ActorRef aggTxHelperActor, ActorRef deviceNodeMapActor, ActorId actorId) {
		// Arguments are matched positionally to the private constructor, so their order must stay
		// the same as its parameters.
		return Props.create(AggTxAlertStoreManagerActor.class, new Object[]{aggTxHelperActor, deviceNodeMapActor, actorId});
	}

	@Override
	protected boolean handleMsg(Object msg) {
		if (msg instanceof Terminated) {
			return true;
		}
		if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
			AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
			activeServices.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
			return true;
		}
		if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
			AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
			activeServices.remove(serviceRemovedMsg.getNodeId());
			return true;
		}
		if (msg instanceof InvocationMsg) {
			InvocationMsg invocationMsg = (InvocationMsg) msg;
			Method method = invocationMsg.getMethod();
			if (method.getDeclaringClass().equals(AlertListener.class)) {
				if (eventDispatcherActor != null) {
					tell(eventDispatcherActor, invocationMsg);
				}
			} else {
				// The sender is captured now because `getSender()` only refers to the message
				// being handled, while fan-out callbacks reply later.
				ActorRef sender = getSender();
				Invocation invocation = invocationMsg.getInvocation();
				// Rebuilt with the caller's message id and a fresh random UUID. This rebuilt
				// message is what gets forwarded or copied to nodes.
				InvocationMsg invocationMsgWithSourceId = new InvocationMsg(invocationMsg.getMsgId(), invocation, UUID.randomUUID());
				AlertStoreManagerInvocationHandlers handler = new AlertStoreManagerInvocationHandlers(sender, invocationMsgWithSourceId);
				// Dispatches to the matching handler method. Each handler method sends its own
				// reply through `respondWithSuccessResult` or `tell`.
				invocation.invoke(handler);
			}
			return true;
		} else if (msg instanceof ResultMsg) {
			// A `ResultMsg` is sent straight back to whoever sent it.
			tell(getSender(), msg);
			return true;
		}
		return false;
	}

	/**
	 * For each stored listener invocation, sends the node a new invocation of the same method with
	 * a single null argument. Does nothing for a null service or an empty map.
	 */
	public void forwardAddListenerToNode(ActorRef service) {
		if (service != null) {
			for (InvocationMsg msg : listenerMsgs.values()) {
				Object[] args = {null};
				InvocationMsg noArgInvocationMsg = new InvocationMsg(nextMsgId(), new Invocation(msg.getMethod(), args));
				tell(service, noArgInvocationMsg);
			}
		}
	}

	/**
	 * One instance exists per incoming invocation. It holds that message's sender and rebuilt
	 * `invocationMsg`, so every reply is tied to the original call.
	 */
	private class AlertStoreManagerInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements AlertStoreManager {
		public AlertStoreManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
			super(sender, invocationMsg);
		}

		@Override
		public boolean storeAlert(DeviceSerial deviceSerial, Alert alert) {
			// Replies success with null without contacting any node.
			respondWithSuccessResult(null);
			return false;
		}

		@Override
		public boolean storeAlerts(DeviceSerial deviceSerial, List<Alert> alert) {
			// Routes by the one device serial. The reply is sent inside
			// `messageSpecificNodesNoResponse` once routing is decided.
			messageSpecificNodesNoResponse(Arrays.asList(deviceSerial));
			return false;
		}

		@Override
		public long getStoredSize() {
			// Like the other local-only methods here, answers success with null at once. The
			// returned value is only a placeholder.
			respondWithSuccessResult(null);
			return 0;
		}

		@Override
		public long getPurgeableStoreSize() {
			respondWithSuccessResult(null);
			return 0;
		}

		@Override
		public boolean isMountable(File dir) {
			respondWithSuccessResult(null);
			return false;
		}

		@Override
		public void mount(File dir) throws FlowStoreException {
			respondWithSuccessResult(null);
		}

		@Override
		public void unmount(File dir) throws FlowStoreException {
			respondWithSuccessResult(null);
		}

		@Override
		public void setMountPriority(File dir, int priority) throws FlowStoreException {
			respondWithSuccessResult(null);
		}

		@Override
		public List<File> getMounts() {
			respondWithSuccessResult(null);
			return null;
		}

		@Override
		public void close() {
			// Broadcasts to all nodes and acknowledges immediately; see
			// `forwardToAllNodesNoResult`.
			forwardToAllNodesNoResult();
		}

		@Override
		public void backup(File backupDir) throws FlowStoreException {
			forwardToAllNodesNoResult();
		}

		@Override
		public void purgeBefore(long purgeAge) throws FlowStoreException {
			forwardToAllNodesNoResult();
		}

		@Override
		public NFStoreIterable<DataRecord> retrieveAlerts(String queryId, FlowStoreQueryParams queryParams) {
			respondWithSuccessResult(null);
			return null;
		}

		@Override
		public ResourceIterator<DataRecord> retrieveAlerts(FlowStoreQueryParams queryParams) {
			respondWithSuccessResult(null);
			return null;
		}

		@Override
		public ResourceIterator<DataRecord> querySamples(List<DeviceSerial> deviceSerials, long startTime, long endTime) {
			respondWithSuccessResult(null);
			return null;
		}

		@Override
		public NFStoreIterable<Sample<String, DeviceSerial, DataRecord>> retrieveAlertsIterable(FlowStoreQueryParams params) {
			respondWithSuccessResult(null);
			return null;
		}

		@Override
		public List<DeviceSerial> getDeviceSerials() {
			// With no nodes, the reply is null rather than an empty list.
			if (activeServices.isEmpty()) {
				respondWithSuccessResult(null);
			} else {
				final List<DeviceSerial> results = new ArrayList<>();
				// The node count is fixed when sending. Nodes added or removed afterwards do not
				// change how many responses end the wait.
				final int numServices = activeServices.size();
				final AtomicInteger trackerNodesResponse = new AtomicInteger();
				for (final ActorRef service : activeServices.values()) {
					final int msgId = nextMsgId();
					// Each copy gets its own message id, so every node's response is matched to
					// its own callback.
					InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);
					tell(service, modifiedInvocationMsg);

					onResponseOrUnreachable(msgId, service, new MsgProcessor() {
						@SuppressWarnings("unchecked")
						@Override
						public void process(Object msg) throws Exception {
							if (msg instanceof Unreachable) {
								logger.error("Node is no longer reachable");
							} else {
								ResultMsg<?> result = (ResultMsg<?>) msg;
								if (result.getResult().isSuccess()) {
									results.addAll((List<DeviceSerial>)result.getResult().getValue());
								} else {
									logger.error(result.getResult().getThrowable(), "Node failed to return its device serials");
								}
							}
							// Unreachable and failed nodes still count. Example: with three nodes,
							// if one is unreachable, one fails and one returns [a, b], the third
							// callback brings the count to 3 and replies [a, b]. Serials from
							// different nodes are concatenated, and duplicates are kept.
							int numResponses = trackerNodesResponse.incrementAndGet();
							if (numResponses == numServices) {
								// The reply carries the caller's original message id, so the
								// caller can correlate it with its request.
								tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(results)));
							}
						}
					});
				}
			}
			return null;
		}

		@Override
		public void startQuery(String queryId) {
			// Forwards first, then records the id locally.
			forwardToAllNodesNoResult();
			runningQueries.add(queryId);
		}

		@Override
		public void stopQuery(String queryId) {
			forwardToAllNodesNoResult();
			runningQueries.remove(queryId);
		}

		@Override
		public void cancelQuery(String queryId) {
			forwardToAllNodesNoResult();
			runningQueries.remove(queryId);
		}

		@Override
		public String createQueryId() {
			// Makes up to three attempts. If all three collide with running ids, it throws before
			// any reply is sent.
			for (int i=0; i<3; i++) {
				String uuid = UUID.randomUUID().toString();
				if (!runningQueries.contains(uuid)) {
					respondWithSuccessResult(uuid);
					return uuid;
				}
			}
			throw new RuntimeException("Unable to generate unique UUID");
		}

		@Override
		public void storeOptionsRecord(DeviceSerial deviceSerial, List<DataRecord> optionsRecord) {
			respondWithSuccessResult(null);
		}

		@Override
		public FlowStore getFlowStore() {
			respondWithSuccessResult(null);
			return null;
		}

		/**
		 * Sends the same message to each node and acknowledges at once without waiting for node
		 * replies. Both branches reply the same way.
		 */
		public void forwardToAllNodesNoResult() {
			if (activeServices.isEmpty()) {
				respondWithSuccessResult(null);
			} else {
				for (final ActorRef service : activeServices.values()) {
					tell(service, invocationMsg);
				}
				respondWithSuccessResult(null);
			}
		}

		/**
		 * Asks the device map actor for every node's devices, then sends the invocation only to
		 * nodes owning a requested device. Example: a request for [d1, d2] with map {n1: {d1}, n2:
		 * {d3}} claims d1 for n1 and leaves d2 unmapped, so every active node is sent the call.
		 * With only d1 requested, only n1 is sent the call.
		 */
		public void messageSpecificNodesNoResponse(final List<DeviceSerial> deviceSerialsForRequest) {
			final List<DeviceSerial> remainingDevices = new ArrayList();
			// A copy is needed because `removeAll` would fail or alter the caller's list, for
			// example the fixed-size list from `Arrays.asList`.
			remainingDevices.addAll(deviceSerialsForRequest);
			final List<NodeId> nodeIdsForRequest = new ArrayList();
			int lookupAllDevicesMsgId = nextMsgId();
			DeviceNodeMapActor.LookupAllDevicesMsg lookupAllDevicesMsg = new DeviceNodeMapActor.LookupAllDevicesMsg(lookupAllDevicesMsgId);
			tell(deviceNodeMapActor, lookupAllDevicesMsg);

			onResponseOrUnreachable(lookupAllDevicesMsgId, deviceNodeMapActor, new MsgProcessor() {
				@Override
				public void process(Object msg) throws Exception {
					// If the map actor is unreachable, nothing is forwarded, but the caller still
					// gets a success reply.
					if (msg instanceof Unreachable) {
						logger.error("Unable to determine nodes to send to. Helper actor cannot be found");
						respondWithSuccessResult(null);
					} else if (msg instanceof DeviceNodeMapActor.LookupAllDevicesResultMsg) {
						DeviceNodeMapActor.LookupAllDevicesResultMsg resultMsg = (DeviceNodeMapActor.LookupAllDevicesResultMsg) msg;
						Map<NodeId, Set<DeviceSerial>> allDevices = resultMsg.getAllDevices();
						for (NodeId nodeId : allDevices.keySet()) {
							Set<DeviceSerial> nodeDeviceSerial = allDevices.get(nodeId);
							// This node's devices that are still unclaimed. Each device is claimed
							// by at most one node.
							Set<DeviceSerial> intersection = CollectionUtils.setIntersection(nodeDeviceSerial, remainingDevices);
							if (!intersection.isEmpty()) {
								remainingDevices.removeAll(intersection);
								// With a null node id, the matching devices count as claimed, but
								// no node is added.
								if (nodeId != null) {
									nodeIdsForRequest.add(nodeId);
								}
							}
						}
						if (!remainingDevices.isEmpty()) {
							// some devices are not mapped to a node: send to all nodes
							nodeIdsForRequest.clear();
							nodeIdsForRequest.addAll(activeServices.keySet());
						}
						for (NodeId nodeId : nodeIdsForRequest) {
							ActorRef service = activeServices.get(nodeId);
							// Mapped nodes with no active service are skipped silently.
							if (service != null) {
								tell(service, invocationMsg);
							}
						}
						respondWithSuccessResult(null);
					}
				}
			});
		}

		@Override
		public void alertsDispatched(List<Alert> alerts) {
			respondWithSuccessResult(null);
		}

		public void dispatchOptionsRecords(List<DataRecord> optionsRecords) {
			respondWithSuccessResult(null);
		}

		@Override
		public List<Alert> retrieveAlerts(String queryId, int numResults, FlowStoreQueryParams queryParams) {
			// With no nodes, the reply is an empty list, unlike the null reply from
			// `getDeviceSerials`.
			if (activeServices.isEmpty()) {
				respondWithSuccessResult(new ArrayList<Alert>());
			} else {
				final List<Alert> results = new ArrayList<>();
				final int numServices = activeServices.size();
				final AtomicInteger trackerNodesResponse = new AtomicInteger();
				for (final ActorRef service : activeServices.values()) {
					final int msgId = nextMsgId();
					InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);
					tell(service, modifiedInvocationMsg);

					onResponseOrUnreachable(msgId, service, new MsgProcessor() {
						@SuppressWarnings("unchecked")
						@Override
						public void process(Object msg) throws Exception {
							if (msg instanceof Unreachable) {
								logger.error("Node is no longer accessible");
							} else {
								ResultMsg<?> result = (ResultMsg<?>) msg;
								if (result.getResult().isSuccess()) {
									// Failed node results are dropped without logging. The merged
									// list is the concatenation of results in arrival order.
									results.addAll((List<Alert>)result.getResult().getValue());
								}
							}
							int numResponses = trackerNodesResponse.incrementAndGet();
							if (numResponses == numServices) {
								tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(results)));
							}
						}
					});
				}
			}
			return null;
		}

		@Override
		public <T> AlertStoreTaskResult<T> processAlerts(String queryId, int numResults, FlowStoreQueryParams queryParams, AlertStoreTask<T> alertProcessingTask) {
			if (activeServices.isEmpty()) {
				respondWithSuccessResult(null);
			} else {
				final AlertStoreTaskResultAggregator<T> results = new AlertStoreTaskResultAggregator<>();
				final int numServices = activeServices.size();
				final AtomicInteger trackerNodesResponse = new AtomicInteger();
				for (final ActorRef service : activeServices.values()) {
					final int msgId = nextMsgId();
					InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);
					tell(service, modifiedInvocationMsg);

					onResponseOrUnreachable(msgId, service, new MsgProcessor() {
						@SuppressWarnings("unchecked")
						@Override
						public void process(Object msg) throws Exception {
							if (msg instanceof Unreachable) {
								logger.error("Node is no longer accessible");
							} else {
								ResultMsg<?> result = (ResultMsg<?>) msg;
								if (result.getResult().isSuccess()) {
									results.addResult((AlertStoreTaskResult<T>) result.getResult().getValue());
								}
							}
							int numResponses = trackerNodesResponse.incrementAndGet();
							if (numResponses == numServices) {
								tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(results.aggregateResults())));
							}
						}
					});
				}
			}
			return null;
		}
	}

}
