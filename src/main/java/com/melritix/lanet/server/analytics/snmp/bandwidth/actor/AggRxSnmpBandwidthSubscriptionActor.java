/*
 * Bridges one subscriber to an upstream SnmpBandwidthSource subscription, with flow control on
 * events. The constructor subscribes asynchronously using a forwarding listener. Until that
 * subscription arrives, update and cancel invocations are stashed, then replayed by unstashAll.
 * The listener blocks the delivering thread once 20 events are unacknowledged, and each
 * snmpBandwidthEventConsumed invocation frees one slot. An explicit cancel, or the subscriber
 * becoming unreachable, stops the actor, and postStop cancels both the listener and the upstream
 * subscription.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthEvent;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthListener;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSource;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscription;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscriptionRequest;

import java.util.List;
import java.util.concurrent.Semaphore;

class AggRxSnmpBandwidthSubscriptionActor extends AbstractActorWithUnboundedStash {

    /**
     * Initial semaphore permits: with 20, the 21st unacknowledged event blocks in
     * snmpBandwidthEvent until one acknowledgement arrives.
     */
    static final int MAX_UNACKNOWLEDGED_EVENTS_PER_SUBSCRIPTION = 20;

    private final ActorRef subscriber;
    private final ForwardingSnmpBandwidthListener forwardingListener;
    /**
     * Null until the asynchronous subscribe completes and again after postStop. While it is null,
     * incoming update and cancel invocations are stashed.
     */
    private SnmpBandwidthSubscription subscription;

    public static Props props(ActorRef subscriber, SnmpBandwidthSubscriptionRequest request, SnmpBandwidthSource snmpBandwidthSource) {
        ValidationUtils.checkNull(subscriber);
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(snmpBandwidthSource);

        return Props.create(AggRxSnmpBandwidthSubscriptionActor.class, subscriber, request, snmpBandwidthSource);
    }

    private AggRxSnmpBandwidthSubscriptionActor(ActorRef subscriber, SnmpBandwidthSubscriptionRequest request, SnmpBandwidthSource snmpBandwidthSource) {
        ValidationUtils.checkNull(subscriber);
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(snmpBandwidthSource);

        this.subscriber = subscriber;
        // Built before subscribing because the request carries it. Naming this actor as sender
        // lets the subscriber reply here.
        this.forwardingListener = new ForwardingSnmpBandwidthListener(subscriber, getSelf());
        invokeAsync(snmpBandwidthSource,
                sbs -> sbs.subscribe(request.withSnmpBandwidthListener(forwardingListener)),
                subscription -> {
                    this.subscription = subscription;
                    // Replays stashed updateDevices, updateInterfaceEntityTags and cancel
                    // messages, which now find subscription set.
                    unstashAll();
                });

        // Pairs with the Unreachable branch in handleMsg.
        watchReachable(subscriber, true);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            ThrottledSnmpBandwidthSubscriptionInvocationHandlers handler = new ThrottledSnmpBandwidthSubscriptionInvocationHandlers(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);

            return true;
        } else if (msg instanceof Unreachable) {
            // Only the subscriber's unreachability matters; other Unreachable messages are
            // consumed and ignored.
            if (((Unreachable) msg).actorRef().equals(subscriber)) {
                // Sent to self as an invocation rather than called directly, so it takes the
                // normal handler path, including stashing if the subscription is not yet set.
                AsyncInvocationSender.builder(getSelf(), ThrottledSnmpBandwidthSubscription.class)
                        .build()
                        .cancel();
            }

            return true;
        }

        return false;
    }

    @Override
    public void postStop() {
        // Sets the cancelled flag and releases a permit, so a thread blocked in snmpBandwidthEvent
        // can proceed.
        forwardingListener.cancel();

        if (subscription != null) {
            subscription.cancel();
            subscription = null;
        }
    }

    private class ThrottledSnmpBandwidthSubscriptionInvocationHandlers extends AbstractInvocationHandlers implements ThrottledSnmpBandwidthSubscription {

        public ThrottledSnmpBandwidthSubscriptionInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void updateDevices(List<DeviceSerial> deviceSerials) {
            if (subscription != null) {
                subscription.updateDevices(deviceSerials);
            } else {
                // Keeps the current message for replay once the subscription callback calls
                // unstashAll.
                stash();
            }
        }

        @Override
        public void updateInterfaceEntityTags(List<EntityTag> interfaceEntityTags) {
            if (subscription != null) {
                subscription.updateInterfaceEntityTags(interfaceEntityTags);
            } else {
                stash();
            }
        }

        @Override
        public void cancel() {
            // Runs at once even when the message is stashed, so forwarding stops immediately. The
            // replayed cancel repeats this and releases one more permit.
            forwardingListener.cancel();
            if (subscription != null) {
                // Stopping runs postStop, which cancels the upstream subscription.
                getContext().stop(getSelf());
            } else {
                stash();
            }
        }

        @Override
        public void snmpBandwidthEventConsumed() {
            // Never stashed, since the listener exists from construction on.
            forwardingListener.eventConsumed();
        }

    }

    /**
     * Given to the source as its listener. Because it may be called outside this actor, it uses a
     * volatile flag and a semaphore rather than actor state.
     */
    private static class ForwardingSnmpBandwidthListener implements SnmpBandwidthListener {

        private final SnmpBandwidthListener listenerInvocationSender;
        private final Semaphore eventPermits = new Semaphore(MAX_UNACKNOWLEDGED_EVENTS_PER_SUBSCRIPTION);
        private volatile boolean cancelled;

        public ForwardingSnmpBandwidthListener(ActorRef recipient, ActorRef sender) {
            ValidationUtils.checkNull(recipient);
            ValidationUtils.checkNull(sender);

            this.listenerInvocationSender = AsyncInvocationSender.builder(recipient, SnmpBandwidthListener.class)
                    .setSender(sender)
                    .build();
        }

        @Override
        public void snmpBandwidthEvent(SnmpBandwidthEvent event) {
            // After cancel, new events are dropped without acquiring a permit.
            if (!cancelled) {
                // Blocks while too many events are still unacknowledged by the subscriber
                ThreadUtils.acquireUninterruptibly(eventPermits);

                listenerInvocationSender.snmpBandwidthEvent(event);
            }
        }

        public void eventConsumed() {
            // Each acknowledgement returns one permit, letting one blocked or later event through.
            eventPermits.release();
        }

        public void cancel() {
            // A thread already blocked in acquire is woken by the release and still forwards its
            // one event. Events arriving afterwards are dropped by the flag.
            cancelled = true;
            eventPermits.release();
        }

    }

}
