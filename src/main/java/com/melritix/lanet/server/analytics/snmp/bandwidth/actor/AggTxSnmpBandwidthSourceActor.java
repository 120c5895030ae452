/*
 * Hands out subscriptions over node-side SNMP bandwidth services discovered through an
 * AggTxHelperActor. The constructor asks the helper to watch the node SNMP bandwidth source
 * service. The resulting ServiceAddedMsg and ServiceRemovedMsg replies maintain a set of known
 * service ActorRefs. Each subscribe spawns an AggTxSnmpBandwidthSubscriptionActor seeded with a
 * snapshot of that set and the expiration threshold, and replies with an asynchronous invocation
 * proxy for the child. Later additions are forwarded to every existing child; removals only change
 * the set.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.ActorUtils;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSource;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscription;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscriptionRequest;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AggTxSnmpBandwidthSourceActor extends AbstractActor {

    /**
     * 120,000 ms, used by the single-argument props.
     */
    private static final long DEFAULT_RECEIVED_DATA_EXPIRATION_THRESHOLD_MILLIS = Duration
            .ofMinutes(2)
            .toMillis();

    private final long receivedDataExpirationThresholdMillis;

    /**
     * Services currently reported as added. A HashSet, so a repeated ServiceAddedMsg for the same
     * ref keeps a single entry.
     */
    private final Set<ActorRef> nodeServiceActorRefs = new HashSet<>();

    public static Props props(ActorRef aggTxHelperActor) {
        return props(aggTxHelperActor, DEFAULT_RECEIVED_DATA_EXPIRATION_THRESHOLD_MILLIS);
    }

    public static Props props(ActorRef aggTxHelperActor, long receivedDataExpirationThresholdMillis) {
        ValidationUtils.checkNull(aggTxHelperActor);

        return Props.create(AggTxSnmpBandwidthSourceActor.class, aggTxHelperActor, receivedDataExpirationThresholdMillis);
    }

    private AggTxSnmpBandwidthSourceActor(ActorRef aggTxHelperActor, long receivedDataExpirationThresholdMillis) {
        ValidationUtils.checkNull(aggTxHelperActor);
        // Zero is accepted; only negative thresholds are rejected.
        if (receivedDataExpirationThresholdMillis < 0) {
            throw new IllegalArgumentException("receivedDataExpirationThresholdMillis is negative: " + receivedDataExpirationThresholdMillis);
        }
        this.receivedDataExpirationThresholdMillis = receivedDataExpirationThresholdMillis;

        // Sent once, from the constructor; the helper's ServiceAddedMsg and ServiceRemovedMsg
        // replies are handled in handleMsg.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_SNMP_BANDWIDTH_SOURCE_AID));
    }

    @Override
    public SupervisorStrategy supervisorStrategy() {
        return ActorUtils.ONE_FOR_ONE_NEVER_RESTART_SUPERVISOR_STRATEGY;
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            nodeServiceActorRefs.add(((AggTxHelperActor.ServiceAddedMsg) msg).getService());
            // Forwarded with the original sender, so subscriptions created earlier also learn of
            // services that appear later.
            forwardToChildren(msg);

            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            // Not forwarded, so existing children keep any service they already know; only
            // subscriptions created later see the removal.
            nodeServiceActorRefs.remove(((AggTxHelperActor.ServiceRemovedMsg) msg).getService());

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            SnmpBandwidthSourceInvocationHandlers handler = new SnmpBandwidthSourceInvocationHandlers(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);

            return true;
        }

        return false;
    }

    /**
     * Every child here is a subscription actor, because subscribe is the only place this actor
     * creates children.
     */
    private void forwardToChildren(Object msg) {
        for (ActorRef child : getContext().getChildren()) {
            forward(child, msg);
        }
    }

    private class SnmpBandwidthSourceInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements SnmpBandwidthSource {

        public SnmpBandwidthSourceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public SnmpBandwidthSubscription subscribe(SnmpBandwidthSubscriptionRequest request) {
            // Copied so the child gets a snapshot that later set changes cannot alter; later
            // additions reach it as forwarded messages instead.
            List<ActorRef> initialNodeServiceActorRefs = new ArrayList<>(nodeServiceActorRefs);
            ActorRef subscriptionActorRef = context().actorOf(AggTxSnmpBandwidthSubscriptionActor.props(
                    request,
                    initialNodeServiceActorRefs,
                    receivedDataExpirationThresholdMillis
            ), getUniqueChildName("subscription"));
            // Unlike the Rx source, the reply is a typed proxy, so calls on it are sent
            // asynchronously to the child.
            SnmpBandwidthSubscription subscriptionInvocationSender = AsyncInvocationSender.builder(subscriptionActorRef, SnmpBandwidthSubscription.class).build();
            respondWithSuccessResult(subscriptionInvocationSender);

            // The result goes out through respondWithSuccessResult; the null return only satisfies
            // the interface.
            return null;
        }

    }

}
