/*
 * Runs invocations against one target object inside an actor. The outer actor creates a child on
 * the "invocation-dispatcher" dispatcher and forwards every message to it. The child invokes each
 * InvocationMsg on the target and replies to the original sender with a ResultMsg. That reply
 * carries the request's message id and source id and names the parent as its sender. Because an
 * actor handles messages one at a time, invocations on the target run one after another.
 */
package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;

public final class SerialInvocationActor extends AbstractActor {

    private final ActorRef invokingActor;

    private SerialInvocationActor(Object target, boolean suppressLoggingInvocationTargetException) {
        ValidationUtils.checkNull(target);
        Props props = Props.create(InvokingActor.class, target, suppressLoggingInvocationTargetException);
        // The child, named "Invoker", receives the target and the logging flag through its Props.
        invokingActor = getContext().actorOf(props.withDispatcher("invocation-dispatcher"), "Invoker");
    }

    /**
     * By default, logging of invocation target exceptions is not suppressed.
     */
    public static Props props(Object target) {
        return props(target, false);
    }

    public static Props props(Object target, boolean suppressLoggingInvocationTargetException) {
        ValidationUtils.checkNull(target);
        return Props.create(SerialInvocationActor.class, target, suppressLoggingInvocationTargetException);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        // Every message is forwarded and reported handled here, even ones the child answers with
        // false.
        forward(invokingActor, msg);
        return true;
    }

    private static class InvokingActor extends AbstractActor {

        private final Object target;

        private final boolean suppressLoggingInvocationTargetException;

        public InvokingActor(Object target, boolean suppressLoggingInvocationTargetException) {
            ValidationUtils.checkNull(target);
            this.target = target;
            this.suppressLoggingInvocationTargetException = suppressLoggingInvocationTargetException;
        }

        @Override
        protected boolean handleMsg(Object msg) throws Exception {
            if (msg instanceof InvocationMsg) {
                InvocationMsg invocationMsg = (InvocationMsg) msg;
                // The invocation's outcome comes back as a Result, with the suppress flag passed
                // through to invoke.
                Result<Object> result = invocationMsg.getInvocation().invoke(target, suppressLoggingInvocationTargetException);
                // The reply gets a new id of its own and echoes the request id for correlation.
                // Its sender is the parent, so callers see the SerialInvocationActor rather than
                // the child.
                tell(getSender(), new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), result, invocationMsg.getSourceId()), getContext().parent());
                return true;
            }
            else {
                return false;
            }
        }
    }
}
