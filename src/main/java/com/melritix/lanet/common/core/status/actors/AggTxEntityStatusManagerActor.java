/*
 * Sends an EntityStatusDistributionManager query to every node service actor this actor currently
 * knows and answers the caller with the collected results. On creation it asks the helper actor to
 * watch the node entity status manager service, and ServiceAddedMsg and ServiceRemovedMsg then
 * keep the list of node refs current. An incoming InvocationMsg is run against a new
 * ResultsRetrievalHandler for that request. Its query sends an asynchronous query to each node and
 * counts the responses and unreachable notices, replying once the count reaches the number of
 * nodes known when the request started.
 */
package com.melritix.lanet.common.core.status.actors;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.core.status.EntityStatusDistributionManager;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Allows to send status requests for multiple nodes.
 */
public class AggTxEntityStatusManagerActor extends AbstractActor {

    /**
     * These are the node service actors to query, read by each query and changed only by service
     * added and removed messages.
     */
    private final List<ActorRef> nodeServiceActorRefs = new ArrayList<>();

    private AggTxEntityStatusManagerActor(ActorRef aggTxHelperActor) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }

        // The subscription is made once, at creation. Until a ServiceAddedMsg arrives the list
        // stays empty and every query is answered with a null success.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_ENTITY_STATUS_MANAGER_AID));
    }

    public static Props props(ActorRef aggTxHelperActor) {
        return Props.create(AggTxEntityStatusManagerActor.class, aggTxHelperActor);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeActorRef = addedMsg.getService();
            // A ref announced twice is kept once, so each node is queried only once per request.
            if (!nodeServiceActorRefs.contains(nodeActorRef)) {
                nodeServiceActorRefs.add(nodeActorRef);
            }
            return true;
        }

        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeActorRef = removedMsg.getService();
            // Removing a ref that was never added leaves the list unchanged.
            nodeServiceActorRefs.remove(nodeActorRef);
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            ActorRef sender = getSender();
            Invocation invocation = invocationMsg.getInvocation();
            // The sender is captured now because getSender() refers to the message currently being
            // handled, and node responses arrive later as other messages.
            ResultsRetrievalHandler handler = new ResultsRetrievalHandler(sender, invocationMsg);
            invocation.invoke(handler);
            return true;
        }

        return false;
    }

    private class ResultsRetrievalHandler extends AbstractActor.AbstractInvocationHandlers implements EntityStatusDistributionManager {

        ResultsRetrievalHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public <T extends StatusEntityId<?>> List<MultipleEntityStatusResults<T>> query(StatusEntityType<T> statusEntityType, Set<DeviceSerial> deviceSerials, TimeRange timeRange) {
            // The node count is taken before anything is sent, and the reply goes out when the
            // response count reaches it. For example, with 3 nodes the third response or
            // Unreachable sends the list, which holds fewer than 3 results if some node failed.
            int numNodeActorRefs = nodeServiceActorRefs.size();
            AtomicInteger numNodeResponses = new AtomicInteger();
            if (nodeServiceActorRefs.isEmpty()) {
                // With no known nodes the reply is a success carrying null, not an empty list.
                respondWithSuccessResult(null);
            } else {
                List<MultipleEntityStatusResults<T>> results = new ArrayList<>();
                for (ActorRef nodeActorRef : nodeServiceActorRefs) {
                    // Each node gets its own message id so that onResponseOrUnreachable can match
                    // that node's response.
                    int msgId = nextMsgId();
                    EntityStatusManager nodeEntityStatusManager = AsyncInvocationSender
                            .builder(nodeActorRef, EntityStatusManager.class)
                            .setSender(self())
                            .setMessageId(msgId)
                            .setAllowNonVoidMethods(true)
                            .build();

                    // The return value is ignored. The node's answer comes back later as a message
                    // to self() under msgId.
                    nodeEntityStatusManager.query(statusEntityType, deviceSerials, timeRange);

                    // Unreachable nodes and failed results are logged and add no entry, but they
                    // still count toward completion, so one bad node does not hold back the reply.
                    onResponseOrUnreachable(msgId, nodeActorRef, msg -> {
                        if (msg instanceof Unreachable) {
                            logger.error("Node is no longer reachable");
                        } else {
                            @SuppressWarnings("unchecked")
                            ResultMsg<MultipleEntityStatusResults<T>> resultMsg = (ResultMsg<MultipleEntityStatusResults<T>>) msg;
                            Result<MultipleEntityStatusResults<T>> result = resultMsg.getResult();
                            if (result.isFailure()) {
                                logger.error("Failure from the node: ", result.getThrowable());
                            } else {
                                MultipleEntityStatusResults<T> value = result.getValue();
                                results.add(value);
                            }
                        }
                        // answer the original sender once every node has responded or become unreachable
                        int numResponses = numNodeResponses.incrementAndGet();
                        if (numResponses == numNodeActorRefs) {
                            // The reply carries the original request's message id, which links it
                            // to that request.
                            tell(sender, new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(results)));
                        }
                    });
                }
            }
            // The real answer is sent later through tell, so the synchronous return value is null.
            return null;
        }

    }

}
