package com.melritix.lanet.server.log;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

/**
 * The node's log consolidator service actor: LogConsolidator invocations from the server are run
 * on the node's {@link LogConsolidator} by an invocation actor, which answers the caller. Zipping
 * logs and capturing packets take time, so they run off this actor.
 */
public final class AggRxLogConsolidatorActor extends AbstractActor {

    private final ActorRef invokerActorRef;

    private AggRxLogConsolidatorActor(LogConsolidator logConsolidator) {
        if (logConsolidator == null) {
            throw new IllegalArgumentException("logConsolidator is null");
        }
        this.invokerActorRef = getContext().actorOf(InvocationActor.props(logConsolidator), "invoker");
    }

    public static Props props(LogConsolidator logConsolidator) {
        if (logConsolidator == null) {
            throw new IllegalArgumentException("logConsolidator is null");
        }
        return Props.create(AggRxLogConsolidatorActor.class, logConsolidator);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof InvocationMsg && ((InvocationMsg) msg).getMethod().getDeclaringClass().equals(LogConsolidator.class)) {
            // Forwarded, so the invocation actor answers the original caller.
            forward(invokerActorRef, msg);
            return true;
        }
        return false;
    }
}
