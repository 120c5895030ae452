/*
 * Answers connection file export invocations by calling the delegate actor's
 * returningFetchedAnalyticsNode with the password and waiting for the result up to the caller's
 * timeout. On success the file bytes go back twice: as a ConnectionFileExportedResultMsg to the
 * original sender and as the invocation's success result. Delegate failures, unreachability,
 * timeouts and unexpected replies all become IllegalArgumentException failure results.
 */
package com.melritix.lanet.server.analyticsnode.connection;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.RequestTimeoutMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;

import java.io.File;
import java.lang.reflect.Method;

public class AggRxConnectionFileExportActor extends AbstractActor {

    /**
     * Resolved by name and parameter types, so renaming returningFetchedAnalyticsNode in
     * ConnectionFileExportNodeImpl or changing its String parameter breaks this lookup.
     */
    public static final Method RETURNING_FETCHED_ANALYTICS_NODE = InvocationUtils.getDeclaredMethod(
            ConnectionFileExportNodeImpl.class, "returningFetchedAnalyticsNode", String.class);

    private final ActorRef actorRef;

    public AggRxConnectionFileExportActor(ActorRef actorRef) {
        this.actorRef = actorRef;
    }

    public static Props props(ActorRef delegate) {
        return Props.create(AggRxConnectionFileExportActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            ConnectionFileExportInvocationHandlers handler = new ConnectionFileExportInvocationHandlers(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);
        }
        return true;
    }

    private class ConnectionFileExportInvocationHandlers extends AbstractInvocationHandlers implements ConnectionFileExport {

        public ConnectionFileExportInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void fetchAnalyticsNodeConnectionFile(NodeId nodeId, String password, File destFile, long timeout) {
            int returningMsgId = nextMsgId();
            // Captured now, while the current message is still the request; inside the later
            // callback getSender() would return the sender of the reply instead.
            ActorRef requester = AggRxConnectionFileExportActor.this.getSender();
            // Only the password is forwarded; nodeId and destFile are not used on this side.
            InvocationMsg returningMsg = new InvocationMsg(returningMsgId, RETURNING_FETCHED_ANALYTICS_NODE, new Object[]{password});
            tell(actorRef, returningMsg);
            // timeout is in milliseconds, as the timeout message states; for example 30000 waits
            // thirty seconds for the delegate before failing.
            onResponseOrUnreachableOrTimeout(returningMsgId, actorRef, timeout, msg -> {
                if (msg instanceof Unreachable) {
                    respondWithFailureResult(new IllegalArgumentException("delegate became unreachable: " + actorRef));
                } else if (msg instanceof RequestTimeoutMsg) {
                    respondWithFailureResult(new IllegalArgumentException(
                            "message timed out after " + timeout + " millis. " + actorRef));
                } else if (msg instanceof ResultMsg) {
                    @SuppressWarnings("unchecked")
                    ResultMsg<ByteBuffer> resultMessage = (ResultMsg<ByteBuffer>) msg;
                    if (resultMessage.getResult().isSuccess()) {
                        ByteBuffer value = resultMessage.getResult().getValue();
                        logger.info("Analytics node export: Sending " + value.capacity() + " bytes to Server.");
                        // The reply carries the request's msgId as its requestId, which is the id
                        // AggTxConnectionFileExportActor gave the copy it forwarded and waits on.
                        AggTxConnectionFileExportActor.ConnectionFileExportedResultMsg resultMsg = new AggTxConnectionFileExportActor.ConnectionFileExportedResultMsg(
                                nextMsgId(),
                                invocationMsg.getMsgId(),
                                value
                        );
                        tell(requester, resultMsg);
                        // Also completes the invocation itself, so the requester receives both
                        // this message and a ResultMsg holding the same buffer.
                        respondWithSuccessResult(value);
                    } else {
                        respondWithFailureResult(new IllegalArgumentException(
                                resultMessage.getResult().getThrowable()));
                    }
                } else {
                    respondWithFailureResult(new IllegalArgumentException(
                            "Unhandled message type: " + msg));
                }
            });
        }
    }
}
