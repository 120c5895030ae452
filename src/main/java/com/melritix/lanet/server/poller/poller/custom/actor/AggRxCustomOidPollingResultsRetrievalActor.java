/*
 * Actor that serves a CustomOidPollingResultsRetrievalManager by forwarding each InvocationMsg to
 * an InvocationActor child that wraps the manager; other messages are reported unhandled by
 * returning false. On construction it also sends the helper actor a WatchServiceMsg carrying the
 * server actor id. All three arguments must be non-null, and they are checked both in props and
 * again in the constructor.
 */
package com.melritix.lanet.server.poller.poller.custom.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsRetrievalManager;

public class AggRxCustomOidPollingResultsRetrievalActor extends AbstractActor {
    private final ActorRef delegate;

    /**
     * These checks repeat those in props because they run when the actor is actually instantiated
     * from the Props, not when props is called.
     */
    private AggRxCustomOidPollingResultsRetrievalActor(CustomOidPollingResultsRetrievalManager manager,
                                                       ActorRef aggRxHelperActor, ActorId serverActorId) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }
        if (serverActorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }

        delegate = context().actorOf(InvocationActor.props(manager));
        // Sent once from the constructor with a fresh message id. handleMsg accepts only
        // InvocationMsg, so any reply of another type is reported unhandled.
        tell(aggRxHelperActor, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), serverActorId));
    }

    public static Props props(CustomOidPollingResultsRetrievalManager manager, ActorRef aggRxHelperActor, ActorId serverActorId) {
        if (manager == null) {
            throw new IllegalArgumentException("manager is null");
        }
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }
        if (serverActorId == null) {
            throw new IllegalArgumentException("serverActorId is null");
        }

        return Props.create(AggRxCustomOidPollingResultsRetrievalActor.class, manager, aggRxHelperActor, serverActorId);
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
