/*
 * Fans one SNMP bandwidth subscription request out to several node service actors and merges the
 * events from their per-node subscriptions into a single stream for the requester's listener. The
 * constructor sends subscribe to each initial node. Each outcome (a result, an unreachable notice
 * or a five-minute timeout) takes that node out of the pending set, and once the set is empty the
 * merged model is built, buffered events are replayed and processing starts. Events pass through
 * MergedSubscriptionModel to the listener, with at most five calls awaiting acknowledgement.
 * Acknowledgements and a one-shot scheduler timer trigger further processEvents calls, while
 * filter updates and cancel are rebroadcast to every node subscription.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.RequestTimeoutMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.SerialInvocationActor;
import com.melritix.lanet.server.analytics.snmp.bandwidth.NullSnmpBandwidthListener;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthEvent;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthListener;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSource;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscription;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscriptionRequest;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class AggTxSnmpBandwidthSubscriptionActor extends AbstractActorWithUnboundedStash {

	/**
	 * Cap on listener calls that have been sent but not yet acknowledged. While
	 * unacknowledgedEvents is at this value, processEvents does nothing, so events stay in the
	 * merged model.
	 */
	static final int MAX_UNACKNOWLEDGED_EVENTS_PER_SUBSCRIPTION = 5;

	/**
	 * Five minutes, that is 300000 ms, to wait for each initial node's subscribe reply before
	 * dropping that node.
	 */
	private static final long INITIAL_SUBSCRIPTION_TIMEOUT_MILLIS = Duration.ofMinutes(5).toMillis();
	/**
	 * Stands in for the real listener in the requests sent to nodes, so the requester's listener
	 * is only ever called through listenerInvocationSender here.
	 */
	private static final SnmpBandwidthListener DUMMY_LISTENER = new NullSnmpBandwidthListener();
	private static final String PROCESS_EVENTS_REQUEST = "ProcessEvents";
	/**
	 * Source id on listener invocations. handleMsg uses it to tell listener acknowledgements apart
	 * from other ResultMsgs.
	 */
	private static final String DISPATCHED_EVENT_SOURCE_ID = "DispatchedEventSource";

	private ImmutableList<DeviceSerial> deviceSerials;
	private ImmutableList<EntityTag> interfaceEntityTags;

	/**
	 * Initial nodes still awaiting a subscribe outcome. The merged model is created only when this
	 * set becomes empty.
	 */
	private final Set<ActorRef> nodeServiceActorsPendingSubscriptionRequest = new HashSet<>();
	/**
	 * Keyed by the per-node subscription actor returned from subscribe, not by the node service
	 * actor. The same key is used for the merged model and for unreachable handling.
	 */
	private final Map<ActorRef, ThrottledSnmpBandwidthSubscription> nodeSubscriptionInvocationSenderMap = new HashMap<>();

	private MergedSubscriptionModel mergedSubscriptionModel;

	/**
	 * Events that arrive before the merged model exists, each with its sender and receipt time,
	 * replayed in arrival order once the model is built.
	 */
	private final List<ImmutableTriple<ActorRef, SnmpBandwidthEvent, Long>> stashedEvents = new ArrayList<>();

	private final SnmpBandwidthListener listenerInvocationSender;
	/**
	 * Incremented per dispatched event and decremented per acknowledging ResultMsg.
	 */
	private int unacknowledgedEvents;

	/**
	 * At most one pending timer; null when the model reports no next processing time.
	 */
	private ScheduledProcessEventsRequest scheduledProcessEventsRequest;
	private final long receivedDataExpirationThresholdMillis;

	public static Props props(SnmpBandwidthSubscriptionRequest request, List<ActorRef> initialNodeServiceActorRefs, long receivedDataExpirationThresholdMillis) {
		ValidationUtils.checkNull(request);
		ValidationUtils.checkNull(initialNodeServiceActorRefs);

		return Props.create(
				AggTxSnmpBandwidthSubscriptionActor.class,
				request,
				initialNodeServiceActorRefs,
				receivedDataExpirationThresholdMillis);
	}

	private AggTxSnmpBandwidthSubscriptionActor(SnmpBandwidthSubscriptionRequest request, List<ActorRef> initialNodeServiceActorRefs, long receivedDataExpirationThresholdMillis) {
		ValidationUtils.checkNull(request);
		ValidationUtils.checkNull(initialNodeServiceActorRefs);

		if (receivedDataExpirationThresholdMillis < 0) {
			throw new IllegalArgumentException("receivedDataExpirationThresholdMillis is negative: " + receivedDataExpirationThresholdMillis);
		}

		this.receivedDataExpirationThresholdMillis = receivedDataExpirationThresholdMillis;

		final SnmpBandwidthListener listener = request.getSnmpBandwidthListener();
		// The listener is wrapped in a child SerialInvocationActor, so its calls run in order off
		// this actor's thread. Results come back to this actor tagged with
		// DISPATCHED_EVENT_SOURCE_ID.
		final ActorRef listenerInvocationActor = getContext().actorOf(SerialInvocationActor.props(listener));
		listenerInvocationSender = AsyncInvocationSender.builder(listenerInvocationActor, SnmpBandwidthListener.class)
				.setSender(getSelf())
				.setSourceId(DISPATCHED_EVENT_SOURCE_ID)
				.build();

		deviceSerials = request.getDeviceSerials();
		interfaceEntityTags = request.getInterfaceEntityTags();
		nodeServiceActorsPendingSubscriptionRequest.addAll(initialNodeServiceActorRefs);

		// Nodes get a copy of the request with the no-op listener in place of the real one.
		final SnmpBandwidthSubscriptionRequest subscriptionRequest = request.withSnmpBandwidthListener(DUMMY_LISTENER);
		for (ActorRef nodeServiceActorRef : initialNodeServiceActorRefs) {
			final int msgId = nextMsgId();
			final SnmpBandwidthSource nodeSnmpBandwidthSource = AsyncInvocationSender.builder(nodeServiceActorRef, SnmpBandwidthSource.class)
					.setSender(getSelf())
					.setMessageId(msgId)
					.setAllowNonVoidMethods(true)
					.build();
			nodeSnmpBandwidthSource.subscribe(subscriptionRequest);

			// Exactly one of the three outcomes handled below settles each node, and every one of
			// them removes the node from the pending set before checking whether merging can
			// start.
			onResponseOrUnreachableOrTimeout(
					msgId,
					nodeServiceActorRef,
					INITIAL_SUBSCRIPTION_TIMEOUT_MILLIS,
					responseMsg -> {
						if (responseMsg instanceof Unreachable) {
							// node actor unreachable: discard it
							nodeServiceActorsPendingSubscriptionRequest.remove(nodeServiceActorRef);
							checkStartMergedSubscription();
						}
						else if (responseMsg instanceof RequestTimeoutMsg) {
							logger.warning("timed out waiting for response to initial subscription request sent to node!");

							// discard this node actor ref
							nodeServiceActorsPendingSubscriptionRequest.remove(nodeServiceActorRef);
							checkStartMergedSubscription();
						}
						else if (responseMsg instanceof ResultMsg) {
							// subscribed: save node actor ref
							final ActorRef nodeSubscriptionActorRef = (ActorRef) ((ResultMsg) responseMsg).getResult().getValue();
							watchReachable(nodeSubscriptionActorRef);

							final ThrottledSnmpBandwidthSubscription nodeSubscriptionInvocationSender = AsyncInvocationSender
									.builder(nodeSubscriptionActorRef, ThrottledSnmpBandwidthSubscription.class)
									.build();

							// Reference comparison: the lists differ only if updateDevices or
							// updateInterfaceEntityTags reassigned the field while subscribe was
							// in flight, so the new node subscription is brought up to the current
							// filters.
							if (request.getDeviceSerials() != deviceSerials) {
								nodeSubscriptionInvocationSender.updateDevices(deviceSerials);
							}

							if (request.getInterfaceEntityTags() != interfaceEntityTags) {
								nodeSubscriptionInvocationSender.updateInterfaceEntityTags(interfaceEntityTags);
							}

							nodeSubscriptionInvocationSenderMap.put(nodeSubscriptionActorRef, nodeSubscriptionInvocationSender);
							nodeServiceActorsPendingSubscriptionRequest.remove(nodeServiceActorRef);
							checkStartMergedSubscription();
						}
					});
		}

		// Covers an empty initial node list, where no reply will ever arrive; the merged model
		// then starts at once with no subscriptions.
		checkStartMergedSubscription();
	}

	private void checkStartMergedSubscription() {
		// The null check makes this run only once. Later responses and added nodes go through
		// addSubscription instead.
		if (mergedSubscriptionModel == null && nodeServiceActorsPendingSubscriptionRequest.isEmpty()) {
			// merge subscriptions from all initial node actors
			final List<ImmutablePair<Object, Runnable>> initialSubscriptions = new ArrayList<>();
			for (Map.Entry<ActorRef, ThrottledSnmpBandwidthSubscription> entry : nodeSubscriptionInvocationSenderMap.entrySet()) {
				final ActorRef subscriptionKey = entry.getKey();
				final ThrottledSnmpBandwidthSubscription nodeSubscriptionInvocationSender = entry.getValue();
				// Each subscription's callback tells its node that one of its events was consumed,
				// presumably releasing that node's throttle.
				final Runnable onEventConsumed = nodeSubscriptionInvocationSender::snmpBandwidthEventConsumed;
				initialSubscriptions.add(new ImmutablePair<>(subscriptionKey, onEventConsumed));
			}

			mergedSubscriptionModel = new MergedSubscriptionModel(initialSubscriptions, receivedDataExpirationThresholdMillis);

			if (!stashedEvents.isEmpty()) {
				for (ImmutableTriple<ActorRef, SnmpBandwidthEvent, Long> stashedEvent : stashedEvents) {
					mergedSubscriptionModel.addEvent(stashedEvent.getFirst(), stashedEvent.getSecond(), stashedEvent.getThird());
				}
				stashedEvents.clear();
			}

			// Dispatches the replayed events and sets up the first timer.
			processEvents();
		}
	}

	private void processEvents() {
		if (mergedSubscriptionModel != null) {
			// At the cap this returns without rescheduling; the acknowledgement branch of
			// handleMsg calls back in when a slot frees.
			if (unacknowledgedEvents < MAX_UNACKNOWLEDGED_EVENTS_PER_SUBSCRIPTION) {
				// Returns an event (or null if none is ready now) together with the next time to
				// try again (or null if nothing is pending).
				final ImmutablePair<SnmpBandwidthEvent, Long> pair = mergedSubscriptionModel.tryConsumeEvent(System.currentTimeMillis());
				final SnmpBandwidthEvent event = pair.getFirst();
				final Long nextProcessingTimeMillis = pair.getSecond();

				if (event != null) {
					listenerInvocationSender.snmpBandwidthEvent(event);
					unacknowledgedEvents++;
				}

				// Called even when no event was sent, so a pending event that becomes ready later
				// still gets a timer.
				updateScheduledProcessing(nextProcessingTimeMillis);
			}
		}
	}

	private void updateScheduledProcessing(Long scheduledTimeMillis) {
		// A null time cancels any timer. An unchanged time keeps the existing timer, and a
		// different time replaces it.
		if (scheduledTimeMillis == null) {
			if (scheduledProcessEventsRequest != null) {
				scheduledProcessEventsRequest.cancel();
				scheduledProcessEventsRequest = null;
			}
		}
		else if (scheduledProcessEventsRequest == null) {
			scheduledProcessEventsRequest = new ScheduledProcessEventsRequest(scheduledTimeMillis);
		}
		else if (scheduledTimeMillis != scheduledProcessEventsRequest.getScheduledTimeMillis()) {
			scheduledProcessEventsRequest.cancel();
			scheduledProcessEventsRequest = new ScheduledProcessEventsRequest(scheduledTimeMillis);
		}
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {
		if (msg instanceof InvocationMsg) {
			final InvocationMsg invocationMsg = (InvocationMsg) msg;

			final Class<?> invocationClass = invocationMsg.getMethod().getDeclaringClass();
			// Invocations are routed by the interface that declares the invoked method. Listener
			// calls are events from node subscriptions, and subscription calls are control calls
			// from the requester.
			if (invocationClass.equals(SnmpBandwidthListener.class)) {
				final SnmpBandwidthListenerInvocationHandlers handler = new SnmpBandwidthListenerInvocationHandlers(getSender(), invocationMsg);
				invocationMsg.getInvocation().invoke(handler);
			}
			else if (invocationClass.equals(SnmpBandwidthSubscription.class)) {
				final SnmpBandwidthSubscriptionInvocationHandlers handler = new SnmpBandwidthSubscriptionInvocationHandlers(getSender(), invocationMsg);
				invocationMsg.getInvocation().invoke(handler);
			}

			return true;
		}
		else if (msg.equals(PROCESS_EVENTS_REQUEST)) {
			processEvents();
			return true;
		}
		else if (msg instanceof ResultMsg) {
			// Only acknowledgements of listener calls change the counter. Other ResultMsgs are
			// swallowed here.
			if (DISPATCHED_EVENT_SOURCE_ID.equals(((ResultMsg) msg).getSourceId())) {
				unacknowledgedEvents--;

				// Restarts processing only on the step that drops the count below the cap. For
				// example, going from 5 to 4 gives 4 + 1 == 5, so processEvents runs. Below the
				// cap, processing is already driven by new events and timers.
				if ((unacknowledgedEvents + 1) == MAX_UNACKNOWLEDGED_EVENTS_PER_SUBSCRIPTION) {
					processEvents();
				}
			}

			return true;
		}
		else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
			final ActorRef nodeServiceActorRef = ((AggTxHelperActor.ServiceAddedMsg) msg).getService();

			// Captures the filters in use when this request is built. The callback compares them
			// with the fields to catch updates made before the reply arrived.
			final List<DeviceSerial> deviceSerials = this.deviceSerials;
			final List<EntityTag> interfaceEntityTags = this.interfaceEntityTags;
			final SnmpBandwidthSubscriptionRequest subscriptionRequest =
					new SnmpBandwidthSubscriptionRequest(DUMMY_LISTENER, deviceSerials, interfaceEntityTags, null);

			final int msgId = nextMsgId();
			final SnmpBandwidthSource nodeSnmpBandwidthSource = AsyncInvocationSender.builder(nodeServiceActorRef, SnmpBandwidthSource.class)
					.setSender(getSelf())
					.setMessageId(msgId)
					.setAllowNonVoidMethods(true)
					.build();

			nodeSnmpBandwidthSource.subscribe(subscriptionRequest);
			// No timeout here. A reply that is not a ResultMsg leaves the node unsubscribed.
			onResponse(
					msgId,
					responseMsg -> {
						if (responseMsg instanceof ResultMsg) {
							// subscribed: save node actor ref
							final ActorRef nodeSubscriptionActorRef = (ActorRef) ((ResultMsg) responseMsg).getResult().getValue();
							watchReachable(nodeSubscriptionActorRef);

							final ThrottledSnmpBandwidthSubscription nodeSubscriptionInvocationSender = AsyncInvocationSender
									.builder(nodeSubscriptionActorRef, ThrottledSnmpBandwidthSubscription.class)
									.build();

							if (deviceSerials != this.deviceSerials) {
								nodeSubscriptionInvocationSender.updateDevices(this.deviceSerials);
							}

							if (interfaceEntityTags != this.interfaceEntityTags) {
								nodeSubscriptionInvocationSender.updateInterfaceEntityTags(this.interfaceEntityTags);
							}

							nodeSubscriptionInvocationSenderMap.put(nodeSubscriptionActorRef, nodeSubscriptionInvocationSender);

							// Before the merged model exists, entering the map is enough, because
							// checkStartMergedSubscription will include this entry.
							if (mergedSubscriptionModel != null) {
								final Runnable onEventConsumed = nodeSubscriptionInvocationSender::snmpBandwidthEventConsumed;
								mergedSubscriptionModel.addSubscription(nodeSubscriptionActorRef, onEventConsumed);
								processEvents();
							}
						}
					});

			return true;
		}
		else if (msg instanceof Unreachable) {
			// Comes from the watchReachable registrations on node subscription actors. The node's
			// subscription and its queued state in the model are dropped, and processing runs
			// again in case the model's next event changed.
			final ActorRef actorRef = ((Unreachable) msg).actorRef();
			nodeSubscriptionInvocationSenderMap.remove(actorRef);

			if (mergedSubscriptionModel != null) {
				mergedSubscriptionModel.removeSubscription(actorRef);
				processEvents();
			}

			return true;
		}

		return false;
	}

	private class SnmpBandwidthListenerInvocationHandlers extends AbstractActorWithUnboundedStash.AbstractInvocationHandlers
			implements SnmpBandwidthListener {

		public SnmpBandwidthListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
			super(sender, invocationMsg);
		}

		@Override
		public void snmpBandwidthEvent(SnmpBandwidthEvent event) {
			if (mergedSubscriptionModel != null) {
				// The sender of the current message is the key the event is recorded under.
				// Receipt time is taken now, and the model measures expiry against
				// receivedDataExpirationThresholdMillis.
				mergedSubscriptionModel.addEvent(AggTxSnmpBandwidthSubscriptionActor.this.getSender(), event, System.currentTimeMillis());
				processEvents();
			}
			else {
				// defer processing until we have processed the initial subscription results
				stashedEvents.add(new ImmutableTriple<>(AggTxSnmpBandwidthSubscriptionActor.this.getSender(), event, System.currentTimeMillis()));
			}
		}
	}

	private class SnmpBandwidthSubscriptionInvocationHandlers extends AbstractActorWithUnboundedStash.AbstractInvocationHandlers
			implements SnmpBandwidthSubscription {

		public SnmpBandwidthSubscriptionInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
			super(sender, invocationMsg);
		}

		@Override
		public void updateDevices(List<DeviceSerial> deviceSerials) {
			// Stored as an immutable list, and a changed reference lets later subscribe callbacks
			// notice the update. Unlike interface tags, no null case is handled here.
			AggTxSnmpBandwidthSubscriptionActor.this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);

			// re-broadcast
			for (SnmpBandwidthSubscription nodeSubscription : nodeSubscriptionInvocationSenderMap.values()) {
				nodeSubscription.updateDevices(deviceSerials);
			}
		}

		@Override
		public void updateInterfaceEntityTags(List<EntityTag> interfaceEntityTags) {
			// Null tags are kept as null rather than converted.
			AggTxSnmpBandwidthSubscriptionActor.this.interfaceEntityTags = (interfaceEntityTags != null) ? CollectionUtils.toImmutableList(interfaceEntityTags) : null;

			// re-broadcast
			for (SnmpBandwidthSubscription nodeSubscription : nodeSubscriptionInvocationSenderMap.values()) {
				nodeSubscription.updateInterfaceEntityTags(interfaceEntityTags);
			}
		}

		@Override
		public void cancel() {
			// Each node subscription is told to cancel before this actor stops. Stopping also
			// stops the child listener invocation actor.
			for (SnmpBandwidthSubscription nodeSubscription : nodeSubscriptionInvocationSenderMap.values()) {
				nodeSubscription.cancel();
			}

			// we don't need actors references anymore, release them
			AggTxSnmpBandwidthSubscriptionActor.this.getContext().stop(AggTxSnmpBandwidthSubscriptionActor.this.getSelf());
		}
	}

	/**
	 * One-shot timer that sends PROCESS_EVENTS_REQUEST to this actor. It keeps the target time so
	 * updateScheduledProcessing can tell whether rescheduling is needed.
	 */
	private class ScheduledProcessEventsRequest {

		private final long scheduledTimeMillis;
		private final Cancellable cancellable;

		public ScheduledProcessEventsRequest(long scheduledTimeMillis) {
			this.scheduledTimeMillis = scheduledTimeMillis;

			// The delay is measured from now. For a target 250 ms ahead, the message is sent in
			// about 250 ms.
			final long waitTimeMillis = scheduledTimeMillis - System.currentTimeMillis();
			final ActorSystem system = getContext().system();
			cancellable = system.scheduler()
					.scheduleOnce(
							scala.concurrent.duration.Duration.create(waitTimeMillis, TimeUnit.MILLISECONDS),
							getSelf(),
							PROCESS_EVENTS_REQUEST,
							system.dispatcher(),
							getSelf());
		}

		public long getScheduledTimeMillis() {
			return scheduledTimeMillis;
		}

		/**
		 * Cancelling stops the pending message from being sent. A message already delivered still
		 * triggers processEvents, which is harmless because that method rechecks the cap and the
		 * model.
		 */
		public void cancel() {
			cancellable.cancel();
		}
	}
}
