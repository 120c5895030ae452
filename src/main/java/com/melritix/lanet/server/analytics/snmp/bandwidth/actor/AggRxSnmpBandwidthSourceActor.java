/*
 * Serves SnmpBandwidthSource invocations by creating one child subscription actor per subscribe
 * call. Each incoming InvocationMsg is replayed onto an inner handler that implements
 * SnmpBandwidthSource. The handler's subscribe starts an AggRxSnmpBandwidthSubscriptionActor bound
 * to the invoking sender and the wrapped source, then answers the invoker with that child's
 * ActorRef.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.ActorUtils;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSource;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscription;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscriptionRequest;

public class AggRxSnmpBandwidthSourceActor extends AbstractActor {

    /**
     * Passed unchanged to every subscription child, each of which subscribes to it on its own.
     */
    private final SnmpBandwidthSource snmpBandwidthSource;

    public static Props props(SnmpBandwidthSource snmpBandwidthSource) {
        ValidationUtils.checkNull(snmpBandwidthSource);

        return Props.create(AggRxSnmpBandwidthSourceActor.class, snmpBandwidthSource);
    }

    private AggRxSnmpBandwidthSourceActor(SnmpBandwidthSource snmpBandwidthSource) {
        ValidationUtils.checkNull(snmpBandwidthSource);

        this.snmpBandwidthSource = snmpBandwidthSource;
    }

    @Override
    public SupervisorStrategy supervisorStrategy() {
        return ActorUtils.ONE_FOR_ONE_NEVER_RESTART_SUPERVISOR_STRATEGY;
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // The handler captures the current sender so that subscribe can answer the invoker and
            // name it as the subscriber.
            SnmpBandwidthSourceInvocationHandlers handler = new SnmpBandwidthSourceInvocationHandlers(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);

            return true;
        }

        // Returning false tells the base class that this message was not handled here.
        return false;
    }

    private class SnmpBandwidthSourceInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements SnmpBandwidthSource {

        public SnmpBandwidthSourceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public SnmpBandwidthSubscription subscribe(SnmpBandwidthSubscriptionRequest request) {
            // The invoker's ActorRef becomes the child's subscriber, so events go straight to the
            // requester. A unique child name lets any number of subscriptions exist at once, even
            // from the same sender.
            ActorRef subscriptionActorRef = context().actorOf(AggRxSnmpBandwidthSubscriptionActor.props(
                    sender,
                    request,
                    snmpBandwidthSource
            ), getUniqueChildName("subscription"));
            // The reply is the bare child ActorRef, so the caller must address the subscription
            // actor directly.
            respondWithSuccessResult(subscriptionActorRef);

            // The real result travels through respondWithSuccessResult; the null return only
            // satisfies the interface.
            return null;
        }

    }

}
