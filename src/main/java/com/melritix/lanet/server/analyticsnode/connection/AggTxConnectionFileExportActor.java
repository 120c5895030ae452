/*
 * Forwards connection file export requests to the receiving actor for a given NodeId and writes
 * the returned bytes to a file through a helper actor. At construction it asks the helper actor to
 * watch actorRxId; ServiceAddedMsg and ServiceRemovedMsg then keep a map from each node to its
 * receiving actor. An invocation is copied to the mapped actor, and its reply, either a
 * ConnectionFileExportedResultMsg or a successful ResultMsg holding a ByteBuffer, triggers a write
 * invocation on fileWriterHelperInvoker whose outcome answers the original caller.
 */
package com.melritix.lanet.server.analyticsnode.connection;

import akka.actor.ActorRef;
import akka.actor.IllegalActorStateException;
import akka.actor.Props;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.RequestTimeoutMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;
import com.melritix.lanet.server.core.node.services.ConnectionFileExportServerActivator;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AggTxConnectionFileExportActor extends AbstractActor {

    /**
     * Resolved by name and parameter types, so renaming writeReceivedFileContents on
     * FileWriterHelper or changing its ByteBuffer and File parameters breaks this lookup.
     */
    public static final Method WRITE_FILE_CONTENTS_METHOD = InvocationUtils.getDeclaredMethod(
            ConnectionFileExportServerActivator.FileWriterHelper.class,
            "writeReceivedFileContents", ByteBuffer.class, File.class);

    private final ActorRef aggTxHelper;

    private final ActorId actorRxId;

    private final ActorRef fileWriterHelperInvoker;

    /**
     * Accessed only from this actor's handlers; it holds at most one actor per node, and a later
     * ServiceAddedMsg for the same node replaces the earlier entry.
     */
    private final Map<NodeId, ActorRef> services = new HashMap<>();

    private AggTxConnectionFileExportActor(ActorRef aggTxHelperActor, ActorId actorRxId, ActorRef fileWriterHelperInvoker) {
        this.aggTxHelper = aggTxHelperActor;
        this.actorRxId = actorRxId;
        this.fileWriterHelperInvoker = fileWriterHelperInvoker;
        // The map starts empty and fills only as the helper reports services, so a fetch arriving
        // before any report fails with NodeUnavailableException.
        AggTxHelperActor.WatchServiceMsg watchServiceMsg = new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorRxId);
        tell(aggTxHelper, watchServiceMsg);
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorRxId, ActorRef fileWriterHelperInvoker) {
        return Props.create(AggTxConnectionFileExportActor.class, aggTxHelperActor, actorRxId, fileWriterHelperInvoker);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg sam = (AggTxHelperActor.ServiceAddedMsg) msg;
            NodeId nodeId = sam.getNodeId();
            ActorRef service = sam.getService();
            // A null service is skipped, so a null lookup in fetch always means the node has no
            // known service.
            if (null != service) {
                services.put(nodeId, service);
            }
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg srm = (AggTxHelperActor.ServiceRemovedMsg) msg;
            NodeId nodeId = srm.getNodeId();
            // Removing an unknown node does nothing; later fetches for a removed node fail as
            // unavailable.
            services.remove(nodeId);
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            ConnectionFileExportInvocationHandlers handler = new ConnectionFileExportInvocationHandlers(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);
            return true;
        }
        // Any other message is reported as not handled.
        return false;
    }

    /**
     * Sent by AggRxConnectionFileExportActor with requestId equal to the forwarded copy's msgId,
     * carrying the exported file bytes.
     */
    public static final class ConnectionFileExportedResultMsg extends BasicResponseMsg {

        private final ByteBuffer fileContents;

        public ConnectionFileExportedResultMsg(int msgId, int requestId, ByteBuffer fileContents) {
            super(msgId, requestId);
            this.fileContents = fileContents;
        }

        public ByteBuffer getFileContents() {
            return fileContents;
        }
    }

    private class ConnectionFileExportInvocationHandlers extends AbstractInvocationHandlers implements ConnectionFileExport {

        public ConnectionFileExportInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void fetchAnalyticsNodeConnectionFile(NodeId nodeId, String password, File destFile, long timeout) {
            ActorRef service = services.get(nodeId);
            if (null != service) {
                // The copy gets a fresh msgId, so the reply is matched by that id rather than by
                // the caller's.
                InvocationMsg invoCopy = InvocationMsg.copy(nextMsgId(), invocationMsg);
                tell(service, invoCopy);
                // Waits up to timeout milliseconds; an unreachable node or a timeout fails the
                // caller with IllegalActorStateException.
                onResponseOrUnreachableOrTimeout(invoCopy.getMsgId(), service, timeout, msg -> {
                    if (msg instanceof Unreachable) {
                        respondWithFailureResult(new IllegalActorStateException("service became unreachable: " + service));
                    } else if (msg instanceof RequestTimeoutMsg) {
                        respondWithFailureResult(new IllegalActorStateException("Remote request timed-out after: " + timeout + "millis. " + service));
                    } else if (msg instanceof ConnectionFileExportedResultMsg) {
                        ConnectionFileExportedResultMsg logMsg = (ConnectionFileExportedResultMsg) msg;
                        // The caller is not answered here; the answer comes once the file write
                        // finishes.
                        writeFileContents(logMsg.getFileContents(), destFile);
                    } else if (msg instanceof ResultMsg) {
                        ResultMsg rmsg = (ResultMsg) msg;
                        Result result = rmsg.getResult();
                        if (result.isSuccess()) {
                            Object value = result.getValue();
                            // A successful result whose value is not a ByteBuffer is rejected, so
                            // only byte content reaches the file writer.
                            if (value instanceof ByteBuffer) {
                                ByteBuffer bb = (ByteBuffer) value;
                                logger.info("Analytics node export: Received " + bb.capacity() + " bytes from Node: " + nodeId + ", actor: " + service);
                                writeFileContents(bb, destFile);
                            } else {
                                respondWithFailureResult(new IllegalArgumentException("unhandled result msg type: " + value));
                            }
                        } else {
                            respondWithFailureResult(new IllegalArgumentException("not successful result", result.getThrowable()));
                        }
                    } else {
                        // Only logged, so this branch gives the caller no answer.
                        logger.error("unhandled message type: " + msg);
                    }
                });
            } else {
                // Reached when no ServiceAddedMsg has arrived for nodeId or the service has since
                // been removed.
                respondWithFailureResult(new NodeUnavailableException("service is not available: " + service));
            }
        }

        /**
         * Has fileWriterHelperInvoker write the contents to destFile and answers the request with
         * the outcome of the write.
         */
        private void writeFileContents(ByteBuffer contents, File destFile) {
            InvocationMsg writeMsg = new InvocationMsg(nextMsgId(), WRITE_FILE_CONTENTS_METHOD, new Object[]{contents, destFile});
            logger.info("Analytics node export: Writing file contents to " + destFile.getAbsolutePath());
            tell(fileWriterHelperInvoker, writeMsg);
            // Unlike the fetch, this wait has no timeout; only a reply from the writer or its
            // becoming unreachable ends it.
            onResponseOrUnreachable(writeMsg.getMsgId(), fileWriterHelperInvoker, msg1 -> {
                if (msg1 instanceof Unreachable) {
                    respondWithFailureResult(new IllegalActorStateException("fileWriterHelperInvoker became unreachable: " + fileWriterHelperInvoker));
                } else if (msg1 instanceof ResultMsg) {
                    if (((ResultMsg<?>)msg1).getResult().isSuccess()) {
                        logger.info("Analytics node export: Wrote file contents to " + destFile.getAbsolutePath());
                        // Success carries no value; the caller learns only that the file was
                        // written.
                        respondWithSuccessResult(null);
                    } else {
                        respondWithFailureResult(((ResultMsg<?>)msg1).getResult().getThrowable());
                    }
                } else {
                    respondWithFailureResult(new IllegalActorStateException("unhandled msg type: " + msg1));
                }
            });
        }
    }
}
