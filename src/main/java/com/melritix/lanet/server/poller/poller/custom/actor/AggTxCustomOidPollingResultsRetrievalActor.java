/*
 * Answers result queries by fanning them out to every known node service actor and merging the
 * answers. Node refs come and go through helper ServiceAddedMsg and ServiceRemovedMsg, after the
 * WatchServiceMsg registration made in the constructor. Each InvocationMsg runs against a
 * ResultsRetrievalHandler. Its getResults sends a copy of the invocation to each node under a new
 * message id and collects successful list results. It replies to the original sender once every
 * node has either answered or been reported unreachable.
 */
package com.melritix.lanet.server.poller.poller.custom.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsRetrievalManager;
import com.melritix.lanet.server.poller.poller.custom.OidPollResultRecord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AggTxCustomOidPollingResultsRetrievalActor extends AbstractActor {
    /**
     * List of node actors with no duplicates, because of the contains check on add. getResults
     * iterates it through getAllActors.
     */
    private final List<ActorRef> nodeServiceActorRefs = new ArrayList<>();

    private AggTxCustomOidPollingResultsRetrievalActor(ActorRef aggTxHelperActor, ActorId actorId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }

        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxCustomOidPollingResultsRetrievalActor.class, aggTxHelperActor, actorId);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeActorRef = addedMsg.getService();
            if (!nodeServiceActorRefs.contains(nodeActorRef)) {
                nodeServiceActorRefs.add(nodeActorRef);
            }
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeActorRef = removedMsg.getService();
            nodeServiceActorRefs.remove(nodeActorRef);
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            ActorRef sender = getSender();
            Invocation invocation = invocationMsg.getInvocation();
            ResultsRetrievalHandler handler = new ResultsRetrievalHandler(sender, invocationMsg);
            invocation.invoke(handler);

            return true;
        }

        return false;
    }

    /**
     * Returns the live list, not a copy.
     */
    private List<ActorRef> getAllActors() {
        return nodeServiceActorRefs;
    }

    private class ResultsRetrievalHandler extends AbstractInvocationHandlers implements CustomOidPollingResultsRetrievalManager {
        ResultsRetrievalHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public List<OidPollResultRecord> getResults(Set<DeviceSerial> deviceSerials, Oid oid, Instant startTime, Instant endTime) {
            List<ActorRef> allActors = getAllActors();
            // The node count is fixed when the call starts, and the reply is sent when the
            // response counter reaches this number.
            int numNodeActorRefs = allActors.size();
            AtomicInteger numNodeResponses = new AtomicInteger();

            if (allActors.isEmpty()) {
                respondWithSuccessResult(Collections.emptyList());
            } else {
                List<OidPollResultRecord> results = new ArrayList<>();

                // Forward the invocation to every node and answer once all of them have responded
                for (ActorRef nodeActorRef : allActors) {
                    int msgId = nextMsgId();
                    // Each copy gets its own id so that onResponseOrUnreachable can match the
                    // reply to this node.
                    InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);
                    tell(nodeActorRef, modifiedInvocationMsg);
                    onResponseOrUnreachable(msgId, nodeActorRef, msg -> {
                        // An unreachable node adds no records but still counts as having
                        // responded, so one lost node does not block the reply.
                        if (msg instanceof Unreachable) {
                            logger.error("Node is no longer reachable");
                        } else {
                            ResultMsg<?> resultMsg = (ResultMsg<?>) msg;
                            Result<?> result = resultMsg.getResult();
                            if (result.isSuccess()) {
                                Object value = result.getValue();
                                // Only a List value is merged, and its elements are taken as
                                // OidPollResultRecord without any check.
                                if (value instanceof List) {
                                    //noinspection unchecked
                                    results.addAll((List<OidPollResultRecord>) value);
                                } else {
                                    logger.warning("Unknown result type received", value.getClass());
                                }
                            } else {
                                logger.warning("Skipping failed result from node", result.getThrowable());
                            }
                        }

                        // An example with three nodes: one fails, one is unreachable and one
                        // returns two records. The third callback raises the count to 3, and the
                        // reply carries those two records.
                        int numResponses = numNodeResponses.incrementAndGet();
                        if (numResponses == numNodeActorRefs) {
                            // The reply gets a fresh message id and carries the original
                            // invocation's id, so the caller can correlate it.
                            tell(sender, new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(results)));
                        }
                    });
                }
            }

            return null;
        }
    }
}
