/*
 * Receives heap dump invocations and hands them to a child InvocationActor built around the given
 * HeapDumpSupervisor. The child is created once in the constructor and reused for every message.
 * Each InvocationMsg goes to it through forward, and any other message type is reported as
 * unhandled by returning false.
 */
package com.melritix.lanet.server.heapdump;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

public class AggRxHeapDumpActor extends AbstractActor {

    private final ActorRef delegate;

    private AggRxHeapDumpActor(final HeapDumpSupervisor nodeHeapDumpSupervisor) {
        // Rejects a null supervisor before the child actor is created.
        ValidationUtils.checkNull(nodeHeapDumpSupervisor);
        this.delegate = context().actorOf(InvocationActor.props(nodeHeapDumpSupervisor));
    }

    public static Props props(final HeapDumpSupervisor nodeHeapDumpSupervisor) {
        ValidationUtils.checkNull(nodeHeapDumpSupervisor);
        // Props.create passes the supervisor to the private constructor when Akka instantiates the
        // actor.
        return Props.create(AggRxHeapDumpActor.class, nodeHeapDumpSupervisor);
    }

    @Override
    protected boolean handleMsg(final Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            forward(this.delegate, invocationMsg);
            return true;
        }

        return false;
    }

}
