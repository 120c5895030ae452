/*
 * Runs on the aggregator side and relays heap dump calls to the heap dump service actor of the
 * chosen node. At construction it asks the helper actor to watch the node heap dump service id,
 * and the resulting ServiceAddedMsg and ServiceRemovedMsg messages keep nodeServiceMap current.
 * Each InvocationMsg is handed to a fresh InvocationHandlers, which implements HeapDumpSupervisor.
 * Every handler method only logs and calls invokeRemoteMethod, which re-sends the invocation to
 * the node's service under a new message id and later answers the saved sender with the node's
 * result or a failure.
 */
package com.melritix.lanet.server.heapdump;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class acts as a sender proxy on the aggregator node, forwarding heap dump invocations to the nodes' heap dump services.
 *
 */
public class AggTxHeapDumpActor extends AbstractActor{

    /**
     * key=NodeId, value=ActorRef of node's heap dump service
     */
    private final Map<NodeId, ActorRef> nodeServiceMap = new HashMap<>();

    /**
     * Registers interest once; until the first ServiceAddedMsg arrives the map is empty, so every
     * invocation fails with the "not available" error.
     */
    private AggTxHeapDumpActor(final ActorRef aggTxHelperActor) {
        ValidationUtils.checkNull(aggTxHelperActor);
        tell(aggTxHelperActor,
                new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_HEAP_DUMP_AID));
    }

    public static Props props(final ActorRef aggTxHelperActor) {
        return Props.create(AggTxHeapDumpActor.class, aggTxHelperActor);
    }

    @Override
    protected boolean handleMsg(final Object msg){
        if(msg instanceof AggTxHelperActor.ServiceAddedMsg){
            final AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg)msg;
            // A repeated add for the same node replaces the earlier ActorRef.
            this.nodeServiceMap.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg){
            final AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg)msg;
            // Removing an unknown node does nothing; later calls for a removed node fail fast in
            // invokeRemoteMethod.
            this.nodeServiceMap.remove(serviceRemovedMsg.getNodeId());
            return true;
        }
        if (msg instanceof InvocationMsg){
            // A new handler per message captures this message's sender, which the asynchronous
            // reply callback needs later.
            new InvocationHandlers(getSender(), (InvocationMsg)msg).dispatchInvocation();
            return true;
        }

        return false;
    }

    private class InvocationHandlers extends AbstractInvocationHandlers implements HeapDumpSupervisor {

        public InvocationHandlers(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void generateSanitizedHeapDump(final NodeId nodeId) {
            AggTxHeapDumpActor.this.logger.info(String.format("starting heap dump generation on node: %s", nodeId));
            invokeRemoteMethod(nodeId);
        }

        @Override
        public List<HeapDumpResult> getAllSanitizedHeapDumps(final NodeId nodeId) {
            AggTxHeapDumpActor.this.logger.info(String.format("Getting heap dumps from node: %s", nodeId));
            invokeRemoteMethod(nodeId);
            // This null is not the node's list; the list reaches the caller later through
            // respondWithSuccessResult.
            return null;
        }

        @Override
        public boolean deleteHeapDump(final NodeId nodeId, final String fileName) {
            AggTxHeapDumpActor.this.logger.info(String.format("Deleting heap dump file %s from node: %s", fileName, nodeId));
            invokeRemoteMethod(nodeId);
            // The true returned here does not reflect the outcome; the node's answer or a
            // HeapDumpException is sent later by the reply callback.
            return true;
        }

        /**
         * Shared by all three operations: the node id selects the target service, and the original
         * invocation is passed along with only its message id replaced.
         */
        private void invokeRemoteMethod(final NodeId nodeId) {
            ActorRef service = nodeServiceMap.get(nodeId);
            if(service == null){
                final String errorMessage = "Node's heap dump service is not available for node: " + nodeId;
                logger.error(errorMessage);
                // Fails the caller at once; nothing is sent to any node.
                respondWithFailureResult(new HeapDumpException(errorMessage));
            }else {
                // A fresh id lets onResponseOrUnreachable match the node's reply to this request.
                final int msgId = nextMsgId();
                final InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);
                tell(service, modifiedInvocationMsg);

                logger.info("waiting for result from node: " + nodeId);
                // The callback receives either the node's ResultMsg or Unreachable if the node
                // drops out first, and in each branch it answers the saved sender.
                onResponseOrUnreachable(msgId, sender, msg -> {
                   if(msg instanceof Unreachable){
                       final String message = "Node became unreachable, no longer waiting for result from node: " + nodeId;
                       logger.info(message);
                       respondWithFailureResult(new HeapDumpException(message));
                   } else {
                       // Anything other than Unreachable is cast to ResultMsg.
                       final ResultMsg<?> result = (ResultMsg<?>) msg;

                       if (result.getResult().isSuccess()) {
                           // The node's value is passed on unchanged, for example the file list
                           // for getAllSanitizedHeapDumps.
                           respondWithSuccessResult(result.getResult().getValue());
                       } else {
                           logger.error("Failed to get heap dumps results from node: " + nodeId,
                                   result.getResult().getThrowable());
                           respondWithFailureResult(result.getResult().getThrowable());
                       }
                   }
                });
            }
        }

    }
}
