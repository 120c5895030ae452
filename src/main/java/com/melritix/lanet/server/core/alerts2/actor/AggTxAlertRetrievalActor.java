/*
 * Fans each alert query out to the local server's retrieval manager and to every node retrieval
 * service, then merges the answers into one reply. Node services come and go through
 * ServiceAddedMsg and ServiceRemovedMsg from the helper actor this actor subscribes to at
 * construction. Each incoming InvocationMsg gets its own AlertRetrievalHandler, which re-sends a
 * copy of the invocation to every target and registers a callback per target. The callbacks share
 * a counter and a result container, and when the last target has answered or become unreachable,
 * the merged list or count map is sent to the original caller as a ResultMsg.
 */
package com.melritix.lanet.server.core.alerts2.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertQuery;
import com.melritix.lanet.server.core.alerts2.AlertReportQueryManager;
import com.melritix.lanet.server.core.alerts2.AlertRetrievalManager;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AggTxAlertRetrievalActor extends AbstractActor {

    /**
     * Node retrieval services currently known, kept without duplicates by the ServiceAddedMsg
     * branch so that no node is queried twice for one request.
     */
    private final List<ActorRef> nodeServiceActorRefs = new ArrayList<>();
    /**
     * Child actor that wraps the server's own manager, so the local server is queried by the same
     * message and callback path as the nodes.
     */
    private final ActorRef serverRetrievalActor;

    private AggTxAlertRetrievalActor(ActorRef aggTxHelperActor, ActorId actorId,
                                     AlertRetrievalManager serverAlertRetrievalManager) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        if (serverAlertRetrievalManager == null) {
            throw new IllegalArgumentException("serverAlertRetrievalManager is null");
        }

        serverRetrievalActor = context().actorOf(InvocationActor.props(serverAlertRetrievalManager));
        // Subscribes under this actor's id; the helper's later ServiceAddedMsg and
        // ServiceRemovedMsg replies are what fill and empty nodeServiceActorRefs.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId, AlertRetrievalManager serverAlertRetrievalManager) {
        return Props.create(AggTxAlertRetrievalActor.class, aggTxHelperActor, actorId, serverAlertRetrievalManager);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = ((AggTxHelperActor.ServiceAddedMsg) msg);
            ActorRef nodeActorRef = addedMsg.getService();

            // A repeated add of the same ref is ignored; a duplicate would double its counts in
            // the merged maps and its alerts in the merged list.
            if (!nodeServiceActorRefs.contains(nodeActorRef)) {
                nodeServiceActorRefs.add(nodeActorRef);
            }
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = ((AggTxHelperActor.ServiceRemovedMsg) msg);
            ActorRef nodeActorRef = removedMsg.getService();
            // Removing a ref that was never added leaves the list unchanged.
            nodeServiceActorRefs.remove(nodeActorRef);
            return true;
        }
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = ((InvocationMsg) msg);
            ActorRef sender = getSender();
            Invocation invocation = invocationMsg.getInvocation();

            // A fresh handler per invocation captures this sender and message, so replies reach
            // the right caller even though later messages change what getSender returns.
            AlertRetrievalHandler handler = new AlertRetrievalHandler(sender, invocationMsg);
            invocation.invoke(handler);
            return true;
        }
        return false;
    }

    private List<ActorRef> getAllActors() {
        // Built anew on each call, with the server actor first, so a request fans out to the nodes
        // known at that moment; a node added while the request is pending is not asked.
        List<ActorRef> serverAndNodeActors = new ArrayList<>(Collections.singletonList(serverRetrievalActor));
        serverAndNodeActors.addAll(nodeServiceActorRefs);
        return serverAndNodeActors;
    }

    private class AlertRetrievalHandler extends AbstractInvocationHandlers implements AlertRetrievalManager {

        public AlertRetrievalHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public List<AlertDto<?>> getStoredAlerts() {
            // The null return is not the answer: the merged list reaches the caller later as a
            // ResultMsg sent from the callbacks.
            invokeGetAlertListMethod();
            return null;
        }

        @Override
        public List<AlertDto<?>> getActiveAlerts(Collection<AlertIdentifierType> filteredTypes) {
            // The filter is not read here; each target receives a copy of the original invocation,
            // which carries the filter with it.
            invokeGetAlertListMethod();
            return null;
        }

        @Override
        public List<AlertDto<?>> getOngoingOrActiveAlertsByTime(Instant startTime, Instant endTime, AlertIdentifierType... filteredTypes) {
            invokeGetAlertListMethod();
            return null;
        }

        @Override
        public Map<DefaultAlertLabel, Integer> getActiveCountsPerSeverity(AlertQuery alertQuery) {
            // The map starts empty and is filled and sent by the callbacks; if no target succeeds,
            // the caller still gets a success with an empty map.
            Map<DefaultAlertLabel, Integer> map = new HashMap<>();

            mergeCountFromAllNodes(map);

            return null;
        }

        @Override
        public Map<Pair<DeviceSerial, DefaultAlertLabel>, Integer> getSeverityCountByDeviceSerial(AlertQuery alertQuery) {
            Map<Pair<String, DefaultAlertLabel>, Integer> map = new HashMap<>();

            mergeCountFromAllNodes(map);

            return null;
        }

        @Override
        public Map<Pair<AlertIdentifierType, DefaultAlertLabel>, Integer> getCountsByAlertType(AlertQuery alertQuery) {
            Map<Pair<String, DefaultAlertLabel>, Integer> map = new HashMap<>();

            mergeCountFromAllNodes(map);

            return null;
        }

        @Override
        public Map<AlertReportQueryManager.WanInterfaceEntityIdAlertKey, Integer> getCountByInterfaceAndDevice(AlertQuery alertQuery) {
            Map<AlertReportQueryManager.WanInterfaceEntityIdAlertKey, Integer> map = new HashMap<>();

            mergeCountFromAllNodes(map);

            return null;
        }

        @Override
        public Map<Pair<String, DefaultAlertLabel>, Integer> getAlertCountsByInterface(AlertQuery alertQuery) {
            Map<Pair<String, DefaultAlertLabel>, Integer> map = new HashMap<>();
            mergeCountFromAllNodes(map);

            return null;
        }

        @Override
        public List<AlertDto<?>> getAlerts(AlertQuery alertQuery) {
            // Each target also receives the whole query; maxCount is applied once more after
            // merging, because each target's own limit still allows up to n times maxCount alerts
            // in total.
            invokeGetAlertListMethod(alertQuery.getMaxCount());
            return null;
        }

        /**
         * Sums per-key counts over all targets: if the server returns {k: 2} and one node returns
         * {k: 1, j: 4}, the caller gets {k: 3, j: 4}.
         */
        private <T> void mergeCountFromAllNodes(Map<T, Integer> map) {

            List<ActorRef> allActors = getAllActors();

            final int numNodeActorRefs = allActors.size();
            AtomicInteger numNodeResponses = new AtomicInteger();

            for (ActorRef nodeActorRef : allActors) {
                // Each target gets its own message id so that its callback is matched to its own
                // reply; the copy keeps the original invocation under the new id.
                final int msgId = nextMsgId();
                InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);

                tell(nodeActorRef, modifiedInvocationMsg);

                onResponseOrUnreachable(msgId, nodeActorRef, msg -> {

                    // An unreachable target still falls through to the counter below, so the
                    // remaining answers are not held back by it.
                    if (msg instanceof Unreachable) {
                        logger.error("Node is no longer reachable");

                    } else {
                        ResultMsg<?> result = ((ResultMsg<?>) msg);
                        if (result.getResult().isSuccess()) {
                            Map<T, Integer> nodeCountsBySeverityMap = (Map<T, Integer>)result.getResult().getValue();
                            // Existing keys are added to and new keys are inserted, so the order
                            // of answers does not change the totals.
                            nodeCountsBySeverityMap.forEach((key, count) -> map.merge(key, count, (x, nx) -> x + nx));

                        } else {
                            NodeId nodeId = ((NodeId) result.getSourceId());
                            logger.error("failure result from " + nodeId, result.getResult().getThrowable());
                        }
                    }

                    // With the server and two nodes the total is 3, so the reply is sent on the
                    // third callback; it carries the original message id so the caller can match
                    // it.
                    int numResponses = numNodeResponses.incrementAndGet();
                    if (numResponses == numNodeActorRefs) {
                        tell(sender, new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(map)));
                    }
                });
            }
        }

        private void invokeGetAlertListMethod() {
            // A maxCount of 0 turns off trimming in the overload below.
            invokeGetAlertListMethod(0);
        }

        private void invokeGetAlertListMethod(int maxCount) {
            List<ActorRef> allActors = getAllActors();

            final int numNodeActorRefs = allActors.size();
            AtomicInteger numNodeResponses = new AtomicInteger();

            List<AlertDto<?>> alerts = new ArrayList<>();

            for (ActorRef nodeActorRef : allActors) {
                final int msgId = nextMsgId();
                InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);

                tell(nodeActorRef, modifiedInvocationMsg);

                onResponseOrUnreachable(msgId, nodeActorRef, msg -> {

                    if (msg instanceof Unreachable) {
                        logger.error("Node is no longer reachable");

                    } else {
                        ResultMsg<?> result = ((ResultMsg<?>) msg);
                        if (result.getResult().isSuccess()) {
                            // Failed targets are only logged and add nothing, so the reply can be
                            // a partial list reported as success.
                            alerts.addAll((List<AlertDto<?>>)result.getResult().getValue());

                        } else {
                            NodeId nodeId = ((NodeId) result.getSourceId());
                            logger.error("failure result from " + nodeId, result.getResult().getThrowable());
                        }
                    }

                    int numResponses = numNodeResponses.incrementAndGet();
                    if (numResponses == numNodeActorRefs) {
                        // Newest first by creation time, so that the trim below keeps the most
                        // recent alerts across all targets.
                        alerts.sort(Comparator.comparing(AlertDto::getCreatedTime, Comparator.reverseOrder()));

                        // With 5 merged alerts and maxCount 3, the 3 newest are returned; with
                        // maxCount 0 or 5 or more, all 5 are returned.
                        List<AlertDto<?>> returnAlerts = maxCount > 0 && alerts.size() > maxCount ?
                            alerts.subList(0, maxCount) : alerts;

                        tell(sender, new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(returnAlerts)));
                    }
                });
            }
        }
    }
}
