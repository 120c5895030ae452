/*
 * Fronts one node bandwidth service actor, the delegate, on the receiving side and turns it into a
 * fan-out point for bandwidth events. Construction registers a LanBandwidthListener proxy aimed at
 * this actor with the delegate. It also asks the helper actor to watch the service with the given
 * id, whose added and removed messages arrive later in handleMsg. Actors that send the AddListener
 * string share one BandwidthListener proxy, which is registered with the delegate only while at
 * least one of them is present. Listener invocations coming back are copied to every subscribed
 * actor, and any other invocation is handed on to the delegate.
 */
package com.melritix.lanet.server.core.tech.basic.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.node.services.NodeBandwidthService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.util.HashSet;
import java.util.Set;

public class AggRxBandwidthServiceActor extends AbstractActor {

    private final ActorRef delegate;
    /**
     * Subscribed actors; being a HashSet, an actor that adds twice is held once, and one remove
     * drops it.
     */
    private final Set<ActorRef> listeners = new HashSet<>();
    /**
     * Created lazily on the first subscription and kept afterwards, so later add/remove cycles
     * register and unregister the same proxy with the delegate.
     */
    private BandwidthListener bandWidthListener;

    private AggRxBandwidthServiceActor(ActorRef aggRxHelper, ActorRef delegate, ActorId aggTxBwServiceAid) {
        if (aggRxHelper == null) {
            throw new IllegalArgumentException("aggRxHelper is null");
        } else if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        } else if (aggTxBwServiceAid == null) {
            throw new IllegalArgumentException("aggTxBwServiceAid is null");
        }

        this.delegate = delegate;

        NodeBandwidthService asyncSender = AsyncInvocationSender
                .builder(delegate, NodeBandwidthService.class).build();
        // Registered at construction, so LAN bandwidth events reach this actor even before any
        // actor subscribes; they are then fanned out to whatever set exists, possibly none.
        LanBandwidthListener lanBandwidthListener = AsyncInvocationSender.create(getSelf(), LanBandwidthListener.class);
        asyncSender.addLanBandwidthListener(lanBandwidthListener);

        tell(aggRxHelper, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), aggTxBwServiceAid));
    }

    public static Props props(ActorRef aggRxHelper, ActorRef delegate, ActorId aggTxBwServiceAid) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        return Props.create(
                AggRxBandwidthServiceActor.class,
                aggRxHelper,
                delegate,
                aggTxBwServiceAid
        );
    }

    private void logLanBandwidthInvocation(String prefix, final InvocationMsg invocationMsg) {
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {

            // Delegate was kosher!
            return true;

        }
        else if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {

            // Delegate is not available anymore!
            listeners.clear();
            // Null means no actor ever subscribed, so there is nothing to unregister from the
            // delegate.
            if (bandWidthListener != null) {
                NodeBandwidthService asyncSender = AsyncInvocationSender
                        .builder(delegate, NodeBandwidthService.class).build();
                asyncSender.removeBandwidthListener(bandWidthListener);
            }
            return true;

        }
        else if (msg.equals(AggTxBandwidthServiceActor.ADD_LISTENER_MSG)) {

            // Add a bandwidth listener!
            ActorRef listener = getSender();
            // The subscriber is the sender of the string, matched by value against the constant
            // that AggTxBandwidthServiceActor sends to the services it watches.
            listeners.add(listener);
            // Size is checked after adding, so this is true when the set grows from 0 to 1, and
            // also when its only member sends AddListener again; with 2 or more members the
            // delegate already holds the proxy.
            if (listeners.size() == 1) {
                // First listener added
                if (bandWidthListener == null) {
                    bandWidthListener = AsyncInvocationSender.create(getSelf(), BandwidthListener.class);
                }
                NodeBandwidthService asyncSender = AsyncInvocationSender
                        .builder(delegate, NodeBandwidthService.class).build();
                asyncSender.addBandwidthListener(bandWidthListener);
            }
            return true;

        }
        else if (msg.equals(AggTxBandwidthServiceActor.REMOVE_LISTENER_MSG)) {

            // Remove a bandwidth listener!
            ActorRef listener = getSender();
            boolean removed = listeners.remove(listener);
            // Unregisters only when this call emptied the set; bandWidthListener is non-null here
            // because a successful remove implies an earlier add created it.
            if (removed && listeners.isEmpty()) {
                // Last listener removed
                NodeBandwidthService asyncSender = AsyncInvocationSender
                        .builder(delegate, NodeBandwidthService.class).build();
                asyncSender.removeBandwidthListener(bandWidthListener);
            }
            return true;

        } else if (msg instanceof InvocationMsg) {

            // Forward to delegate, or receive an event from a listener and forward to actors watching!
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Class<?> declaringClass = invocationMsg.getMethod().getDeclaringClass();
            // Both listener interfaces fan out to the same subscriber set, and the invocation
            // message is sent unchanged, so subscribers receive the original method and arguments.
            if (declaringClass.equals(BandwidthListener.class) || declaringClass.equals(LanBandwidthListener.class)) {
                for (ActorRef listener : listeners) {
                    tell(listener, invocationMsg);
                }
                if (declaringClass.equals(LanBandwidthListener.class)) {
                    logLanBandwidthInvocation("", invocationMsg);
                }
            } else {
                // Invocations of any other interface go to the delegate via forward, while events
                // for subscribers above go via tell.
                forward(delegate, invocationMsg);
            }
            return true;

        } else {
            return false;
        }
    }

}
