/*
 * Puts an AlertRetrievalManager behind an actor. Every InvocationMsg is forwarded to a child
 * InvocationActor built around the manager, and any other message makes handleMsg return false.
 * The constructor also asks AggRxHelperActor to watch the server actor id.
 */
package com.melritix.lanet.server.core.alerts2.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.alerts2.AlertRetrievalManager;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

public class AggRxAlertRetrievalActor extends AbstractActor {

    private final ActorRef delegate;

    private AggRxAlertRetrievalActor(AlertRetrievalManager manager, ActorRef aggRxHelperActor,
                                     ActorId serverActorId) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        } else if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        } else if (serverActorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }

        // The delegate is a child created through context().actorOf, so Akka stops it together
        // with this actor.
        this.delegate = context().actorOf(InvocationActor.props(manager));

        // This actor does not handle the helper's ServiceAddedMsg or ServiceRemovedMsg replies;
        // for those, handleMsg returns false.
        tell(aggRxHelperActor, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), serverActorId));
    }

    public static Props props(AlertRetrievalManager manager, ActorRef aggRxHelperActor, ActorId serverActorId) {
        // The same checks as the constructor run here, so the caller of props gets the exception
        // directly instead of seeing a failure later, during actor creation.
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        } else if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        } else if (serverActorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }

        return Props.create(AggRxAlertRetrievalActor.class, manager, aggRxHelperActor, serverActorId);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            forward(delegate, invocationMsg);
            return true;
        }

        return false;
    }
}
