/*
 * Acts as a pass-through in front of a delegate alert-store actor. InvocationMsg goes on unchanged
 * with forward, while Terminated and the helper's ServiceRemovedMsg only shrink or empty the
 * listeners set. The helper watch is requested once, as the actor is constructed.
 */
package com.melritix.lanet.server.core.alerts.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.util.HashSet;
import java.util.Set;

/**
 * Aggregating Alert Store Manager Actor
 *
 * Forwards all invocations to the delegate. An AggRxHelperActor is asked
 * to watch the server actor, and the listeners are cleared when that
 * service is removed.
 *
 */
public final class AggRxAlertStoreManagerActor extends AbstractActor {

    private final ActorRef delegate;
    /**
     * In this class the set only shrinks: entries are removed on Terminated, and all are dropped
     * on ServiceRemovedMsg.
     */
    private final Set<ActorRef> listeners = new HashSet<>();

    private AggRxAlertStoreManagerActor(ActorRef aggRxHelperActor, ActorRef delegate, ActorId serverActorId) {
        if(delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }
        if (serverActorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }

        this.delegate = delegate;
        tell(aggRxHelperActor, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), serverActorId));

    }

    public static Props props(ActorRef aggRxHelperActor, ActorRef delegate, ActorId serverActorId) {
        if(delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }
        if (serverActorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        return Props.create(AggRxAlertStoreManagerActor.class, aggRxHelperActor, delegate, serverActorId);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Terminated carries the stopped actor, which is dropped from the set. Removing an actor
        // that is not present has no effect.
        if(msg instanceof Terminated) {
            ActorRef actorRef = ((Terminated) msg).getActor();
            listeners.remove(actorRef);
            return true;
        } else if(msg instanceof InvocationMsg) {
            // Forward all Invocations to the delegate
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // The same message object is passed on, so the delegate sees the original method,
            // arguments and message id.
            forward(delegate, invocationMsg);
            return true;
        } else if(msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
            // When the remote actor is no longer available, clear the listeners
            listeners.clear();
            return true;
        }
        // Any other message type is reported as not handled.
        return false;

    }

}
