/*
 * Fans out node-distribution service calls to per-node service actors and merges their answers
 * into one reply to the caller. Each incoming InvocationMsg runs against a fresh inner handler
 * that implements ServerNodeDistributionService. That handler finds the target node ids, either
 * from the request itself or from the current-nodes actor. It forwards the same method call to
 * each node's service actor in activeServices, counts responses, and answers the original sender
 * once every node has answered or been marked unavailable. Progress-listener callbacks coming back
 * from nodes are routed to a per-request EventDispatcherActor child that lives until that reply is
 * sent. Cancels for requests not yet known are queued and retried by a one-second timer until the
 * request appears or 20 seconds pass.
 */
package com.melritix.lanet.server.core.tech.nodedistro.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.IllegalActorStateException;
import akka.actor.Props;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeNodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.core.tech.nodedistro.AsyncNodeRequest;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.node.actor.ServerCurrentNodesActor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public final class AggTxNodeDistributionServiceActor extends AbstractActor {
    /**
     * Tick message the periodic timer sends to self. handleMsg matches it with equals, so only the
     * text matters, not the String instance.
     */
    private static final String QUEUED_CANCELED_REQUESTS_CHECK = "QueuedCanceledRequestsCheck";

    private final ActorRef deviceNodeMapActor;

    private final ActorRef currentNodesActor;

    /**
     * Maps each node id to that node's service actor. ServiceAddedMsg fills it and
     * ServiceRemovedMsg empties it. A node missing here is reported as unavailable rather than
     * contacted.
     */
    private HashMap<NodeId, ActorRef> activeServices;
    /**
     * Holds, for blocking (non-async) requests only, the nodes that were sent the request and have
     * not answered yet. A key is removed once its list becomes empty, so a present key means the
     * request is still running on some node.
     */
    private Map<UUID, List<NodeId>> currentRequests;
    /**
     * Requests whose Cancellable cancelRequest can stop directly. A key here also counts as
     * "request known" in the queued-cancel check.
     */
    private Map<UUID, Cancellable> scheduledRequests;
    /**
     * Cancels that arrived before their request was running. Each value holds the queueing time in
     * milliseconds and the original cancel InvocationMsg, so the cancel can be replayed to self
     * later.
     */
    private Map<UUID, Pair<Long, InvocationMsg>> queuedCanceledRequestsMap;
    /**
     * Non-null only while the one-second queued-cancel check is scheduled. Both scheduling and
     * stopping test this field, so at most one timer exists at a time.
     */
    private Cancellable checkForQueuedCanceledRequestsTimer;
    /**
     * One EventDispatcherActor child per requestId that came with a progress listener. handleMsg
     * looks up callbacks here by the invocation's source id.
     */
    private final Map<Object, ActorRef> eventDispatcherActors = new HashMap<>();

    /**
     * Akka creates the actor reflectively from these Props, which lets the constructor stay
     * private. All four references must be non-null or construction fails.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorRef deviceNodeMapActor, ActorRef serverCurrentNodesActor, ActorId nodeActorId) {
        return Props.create(AggTxNodeDistributionServiceActor.class, aggTxHelperActor, deviceNodeMapActor, serverCurrentNodesActor, nodeActorId);
    }

    /**
     * Any null argument fails construction. The WatchServiceMsg then asks the helper to report
     * node services, and those reports keep activeServices current. Until the first
     * ServiceAddedMsg arrives, every node is treated as unavailable.
     */
    private AggTxNodeDistributionServiceActor(ActorRef aggTxHelperActor, ActorRef deviceNodeMapActor, ActorRef serverCurrentNodesActor, ActorId nodeActorId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (deviceNodeMapActor == null) {
            throw new IllegalArgumentException("deviceNodeMapActor is null");
        }
        if (serverCurrentNodesActor == null) {
            throw new IllegalArgumentException("serverCurrentNodesActor is null");
        }
        if (nodeActorId == null) {
            throw new IllegalArgumentException("nodeActorId is null");
        }

        this.deviceNodeMapActor = deviceNodeMapActor;
        this.currentNodesActor = serverCurrentNodesActor;
        this.activeServices = new HashMap<>();
        this.currentRequests = new HashMap<>();
        this.scheduledRequests = new HashMap<>();
        this.queuedCanceledRequestsMap = new HashMap<>();
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), nodeActorId));
    }

    private void logDebugInvocationMessage(String collectorId, InvocationMsg invocationMsg){
    }

    private void logDebugFlowInvocationMessage(String collectorId, InvocationMsg invocationMsg) {
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        // Cancels the periodic tick so the scheduler stops sending QueuedCanceledRequestsCheck to
        // a stopped actor.
        stopScheduledQueuedCanceledRequestsCheck();
    }

    @Override
    protected boolean handleMsg(Object msg) {
        logger.debug("*** " + msg);
        // General reachability events are consumed and ignored. Unreachable peers that matter are
        // handled per message through the onResponseOrUnreachable callbacks.
        if (msg instanceof Unreachable) {
            return true;
        }
        if (msg instanceof Reachable) {
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            final AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            // A later ServiceAddedMsg for the same node replaces the earlier service actor.
            activeServices.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            final AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            activeServices.remove(serviceRemovedMsg.getNodeId());
            return true;
        }
        if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            final Method method = invocationMsg.getMethod();
            // Methods declared on the progress listener interface are callbacks from nodes.
            // Anything else is a ServerNodeDistributionService call.
            if (method.getDeclaringClass().equals(NodeProcessingProgressListener.class)) {
                // have a callback, proxy the request to the correct event dispatcher actor
                Object sourceId = invocationMsg.getSourceId();
                ActorRef listeners = eventDispatcherActors.get(sourceId);
                // Callbacks for a requestId whose dispatcher was already removed, because its
                // reply was sent, are dropped silently.
                if (listeners != null) {
                    tell(listeners, invocationMsg);
                }
            }
            else {
                // A new handler per message binds the reply to this sender and this message id.
                // Handler methods return null and reply later through tell or respond.
                final ServerNodeDistributionServiceInvocationHandlers handler = new ServerNodeDistributionServiceInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;
        }
        if (QUEUED_CANCELED_REQUESTS_CHECK.equals(msg)) {
            checkForQueuedCanceledRequests();
            return true;
        }
        // Returns false for any other message type.
        return false;
    }

    private ActorRef createEventDispatcherActor(UUID requestId, Object listener) {
        // The child name includes the requestId, and Akka rejects a second live child with the
        // same name. So a requestId must not have two listener-bearing process calls at once. A
        // null requestId yields the suffix "null" and the map key null.
        ActorRef eventDispatcherActor = getContext().actorOf(EventDispatcherActor.props(listener.getClass()), "EventDispatcherActor-requestId-" + (requestId != null ? requestId.toString() : "null"));
        eventDispatcherActors.put(requestId, eventDispatcherActor);
        return eventDispatcherActor;
    }

    /**
     * Runs on each timer tick. Example: a cancel is queued at t=0 and its request starts at t=3s,
     * putting its nodes into currentRequests. The tick at t=4s finds the key, drops the queue
     * entry and sends the stored cancel to self, which runs cancelRequest again. A cancel whose
     * request never appears is dropped by the first tick after 20000 ms.
     */
    private void checkForQueuedCanceledRequests() {
        if (!queuedCanceledRequestsMap.isEmpty()) {
            // Keys are collected and removed after the loop, because removing from the HashMap
            // while iterating its entrySet would throw ConcurrentModificationException.
            final List<UUID> cancelRequestsToRemove = new ArrayList<>();
            for (Map.Entry<UUID, Pair<Long, InvocationMsg>> entry : queuedCanceledRequestsMap.entrySet()) {
                final UUID canceledRequest = entry.getKey();
                Pair<Long, InvocationMsg> pair = entry.getValue();
                final long invokeTime = pair.getFirst();
                // check for a scheduled or running request for the requestId
                if (scheduledRequests.containsKey(canceledRequest) || currentRequests.containsKey(canceledRequest)) {
                    // found the requestId, re-process the cancel
                    cancelRequestsToRemove.add(canceledRequest);
                    final InvocationMsg cancelInvocationMsg = pair.getSecond();
                    tell(getSelf(), cancelInvocationMsg);
                }
                else {
                    if ((System.currentTimeMillis() - invokeTime) > 20000L) {
                        // cancel request has NOT been processed within 20 seconds
                        // remove it from the queue
                        cancelRequestsToRemove.add(canceledRequest);
                    }
                }
            }
            for (final UUID cancelRequestToRemove : cancelRequestsToRemove) {
                queuedCanceledRequestsMap.remove(cancelRequestToRemove);
            }
            // The timer stops once nothing is queued. Only distributeRequest starts it again, so a
            // newly queued cancel is examined only after some request has been distributed.
            if (queuedCanceledRequestsMap.isEmpty()) {
                stopScheduledQueuedCanceledRequestsCheck();
            }
        }
    }

    private void scheduleQueuedCanceledRequestsCheck() {
        if (checkForQueuedCanceledRequestsTimer == null) {
            final FiniteDuration checkMillis = Duration.create(1, TimeUnit.SECONDS);
            // The first tick comes after one second and repeats every second, with self as the
            // sender.
            checkForQueuedCanceledRequestsTimer = context().system().scheduler().schedule(checkMillis, checkMillis, getSelf(), QUEUED_CANCELED_REQUESTS_CHECK, context().dispatcher(), getSelf());
        }
    }

    private void stopScheduledQueuedCanceledRequestsCheck() {
        if (checkForQueuedCanceledRequestsTimer != null) {
            // The field is cleared before cancelling, so a later schedule call sees null and
            // creates a fresh timer.
            final Cancellable checkForQueuedCanceledRequestsTimerRef = checkForQueuedCanceledRequestsTimer;
            checkForQueuedCanceledRequestsTimer = null;
            checkForQueuedCanceledRequestsTimerRef.cancel();
        }
    }

    /**
     * Removes the request's dispatcher from the map, so later callbacks for that requestId are
     * dropped. With a listener, the child is stopped only after it answers the RemoveListenerMsg
     * or becomes unreachable. Since Akka keeps order between one sender and one receiver,
     * callbacks this actor already forwarded reach the listener before the removal.
     */
    private void cleanUpEventDispatchActors(UUID requestId, NodeProcessingProgressListener nodeProcessingProgressListener) {
        final ActorRef eventDispatcherActor = eventDispatcherActors.remove(requestId);
        if (eventDispatcherActor != null) {
            if (nodeProcessingProgressListener != null) {
                final int removeMsgId = nextMsgId();
                tell(eventDispatcherActor, new EventDispatcherActor.RemoveListenerMsg(removeMsgId, nodeProcessingProgressListener));
                onResponseOrUnreachable(removeMsgId, eventDispatcherActor, new MsgProcessor() {
                    @Override
                    public void process(Object msg) throws Exception {
                        getContext().stop(eventDispatcherActor);
                    }
                });
            }
            else {
                getContext().stop(eventDispatcherActor);
            }
        }
    }

    /**
     * Short-lived handler for one InvocationMsg. Its sender and invocationMsg fields, inherited
     * from AbstractInvocationHandlers, address the final ResultMsg, which carries
     * invocationMsg.getMsgId() as the id it answers.
     */
    private class ServerNodeDistributionServiceInvocationHandlers extends AbstractInvocationHandlers implements ServerNodeDistributionService {
        public ServerNodeDistributionServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public Collection<NodeResult> process(final UUID requestId, final NodeRequest nodeRequest, final NodeProcessingProgressListener nodeProcessingProgressListener) {
            // With a listener, the dispatcher must register it before any node is contacted, so
            // distribution starts only when the AddListenerMsg is answered. If the dispatcher is
            // unreachable, this branch only logs and cleans up, and sends no ResultMsg.
            if (nodeProcessingProgressListener == null) {
                return process(requestId, nodeRequest);
            }
            else {
                ActorRef eventDispatcherActor = createEventDispatcherActor(requestId, nodeProcessingProgressListener);
                int addListenerMsgId = nextMsgId();
                tell(eventDispatcherActor, new EventDispatcherActor.AddListenerMsg(addListenerMsgId, nodeProcessingProgressListener));
                onResponseOrUnreachable(addListenerMsgId, eventDispatcherActor, new MsgProcessor() {
                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof Unreachable) {
                            final Unreachable unreachable = (Unreachable) msg;
                            logger.error(String.format("Error processing requestId: %s for nodeRequest: %s. Unreachable eventDispatcherActor: %s", requestId.toString(), nodeRequest, unreachable.actorRef()));
                            cleanUpEventDispatchActors(requestId, nodeProcessingProgressListener);
                        }
                        else {
                            processWithListener(requestId, nodeRequest, nodeProcessingProgressListener);
                        }
                    }
                });
            }
            return null;
        }

        @Override
        public Collection<NodeResult> process(final UUID requestId, final NodeRequest nodeRequest) {
            if (nodeRequest instanceof LanReportRequest) {
                logDebugInvocationMessage("", invocationMsg);
            }
            else if (nodeRequest instanceof NodeFlowOptionsQueryTaskRequest) {
                logDebugFlowInvocationMessage("NodeFlowOptionsQueryTaskRequest with id=" + requestId.toString(), invocationMsg);
            }
            // Without a listener, the flow is the same as the listener path minus the dispatcher
            // bookkeeping. The null return is ignored, since the reply is sent as a message.
            processWithListener(requestId, nodeRequest, null);
            return null;
        }

        /**
         * A NodeNodeRequest names its own nodes. Any other request goes to every current node,
         * which requires an asynchronous lookup first. Either way distributeRequest runs exactly
         * once, with the filled list.
         */
        public void processWithListener(final UUID requestId, final NodeRequest nodeRequest, final NodeProcessingProgressListener nodeProcessingProgressListener) {
            final List<NodeId> nodeIdsForRequest = new ArrayList<>();
            if (nodeRequest instanceof NodeNodeRequest) {
                nodeIdsForRequest.addAll(((NodeNodeRequest) nodeRequest).getNodeIds());
                distributeRequest(requestId, nodeRequest, nodeIdsForRequest, nodeProcessingProgressListener);
            }
            else {
                int lookupMsgId = nextMsgId();
                tell(currentNodesActor, new ServerCurrentNodesActor.LookupCurrentNodesMsg(lookupMsgId));
                onResponseOrUnreachable(lookupMsgId, currentNodesActor, new MsgProcessor() {
                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ServerCurrentNodesActor.LookupCurrentNodesResultMsg) {
                            ServerCurrentNodesActor.LookupCurrentNodesResultMsg lookupResultMsg = (ServerCurrentNodesActor.LookupCurrentNodesResultMsg) msg;
                            Set<NodeId> nodes = lookupResultMsg.getCurrentNodes();
                            // The final list is filled inside the callback because the lookup
                            // answer arrives after this method has returned.
                            nodeIdsForRequest.addAll(nodes);
                            distributeRequest(requestId, nodeRequest, nodeIdsForRequest, nodeProcessingProgressListener);
                        } else if (msg instanceof Unreachable) {
                            logger.error(String.format("Unable to distribute request: Actor is unreachable: %s", currentNodesActor));
                            // Without a node list nothing can be sent, so the caller gets a
                            // failure result and any dispatcher for the request is cleaned up.
                            tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.failure(new IllegalActorStateException(String.format("Actor is unreachable: " + currentNodesActor)))));
                            cleanUpEventDispatchActors(requestId, nodeProcessingProgressListener);
                        }
                    }
                });
            }
        }

        /**
         * Merges per-node answers into one reply. returnValueNodeResults and trackerNodesResponse
         * are shared by all callbacks of this call, and nodeRequests is the fixed target count.
         * The reply goes out exactly when the counter reaches that count, whichever path
         * increments it last.
         */
        private void distributeRequest(final UUID requestId, final NodeRequest nodeRequest, List<NodeId> nodeIdsForRequest, final NodeProcessingProgressListener nodeProcessingProgressListener) {
            final List<NodeResult> returnValueNodeResults = new ArrayList<>();
            final AtomicInteger trackerNodesResponse = new AtomicInteger();
            // An empty node list gets an immediate success with an empty collection.
            if (nodeIdsForRequest.isEmpty()) {
                // no nodes in current mapping, nothing to send
                tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(returnValueNodeResults)));
                cleanUpEventDispatchActors(requestId, nodeProcessingProgressListener);
            }
            else {
                // For async requests, node replies are ignored. Each node counts as answered right
                // after the send, and the node is never recorded in currentRequests, so
                // cancelRequest cannot forward a cancel to it.
                final boolean async = nodeRequest instanceof AsyncNodeRequest;
                final AtomicInteger nodeRequests = new AtomicInteger(nodeIdsForRequest.size());

                for (final NodeId nodeId : nodeIdsForRequest) {
                    final ActorRef activeService = activeServices.get(nodeId);
                    // Example: nodes A, B, C, with B missing from activeServices. B adds an
                    // unavailable result and moves the counter to 1. The blocking replies from A
                    // and C bring it to 3, and the reply then holds three entries. If every node
                    // is missing, the reply is sent inside this loop.
                    if (activeService == null) {
                        returnValueNodeResults.add(new NodeExceptionNodeResult(nodeId, new NodeUnavailableException("Node unavailable")));
                        trackerNodesResponse.incrementAndGet();
                        if (nodeRequests.get() == trackerNodesResponse.get()) {
                            tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(returnValueNodeResults)));
                            cleanUpEventDispatchActors(requestId, nodeProcessingProgressListener);
                        }
                        continue;
                    }

                    if (!async) {
                        // Appends this node to the request's pending list and makes sure the
                        // queued-cancel timer runs, so an early cancel can now find the request.
                        List<NodeId> nodes = currentRequests.get(requestId);
                        if (nodes == null) {
                            nodes = new ArrayList<>();
                        }
                        nodes.add(nodeId);
                        currentRequests.put(requestId, nodes);
                        scheduleQueuedCanceledRequestsCheck();
                    }
                    final int nextMsgId = nextMsgId();
                    logger.debug("distributing processing for requestId=" + requestId.toString() + " to node " + nodeId.getUuid().toString() + " and service: " + activeService);
                    // The array returned by getArgs is changed in place for each node. Nulling the
                    // listener arguments is idempotent, so repeating it for later nodes changes
                    // nothing.
                    Object[] args = invocationMsg.getArgs();
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] instanceof NodeProcessingProgressListener) {
                            // progress listeners are not forwarded to the nodes
                            args[i] = null;
                        }
                    }
                    if (nodeRequest instanceof LanReportRequest) {
                        logDebugInvocationMessage("LanReportRequest to node " + nodeId, invocationMsg);
                    }
                    else if (nodeRequest instanceof NodeFlowOptionsQueryTaskRequest) {
                        logDebugFlowInvocationMessage("NodeFlowOptionsQueryTaskRequest with id=" + requestId.toString() + " to node " + nodeId, invocationMsg);
                    }
                    // Each node gets its own message id, so each reply matches its own callback
                    // and not another node's.
                    tell(activeService, new InvocationMsg(nextMsgId, invocationMsg.getMethod(), args, requestId));

                    if (async) {
                        onResponse(nextMsgId, new MsgProcessor() {
                            @Override
                            public void process(Object msg) throws Exception {
                                // non-blocking, the response is ignored
                            }
                        });
                        // With only async and missing nodes, the counter reaches the count inside
                        // the loop and the reply is sent before any node has answered.
                        trackerNodesResponse.incrementAndGet();
                        if (nodeRequests.get() == trackerNodesResponse.get()) {
                            tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(returnValueNodeResults)));
                            if (nodeRequest instanceof NodeFlowOptionsQueryTaskRequest) {
                                logDebugFlowInvocationMessage("Sending NodeFlowOptionsQueryTaskRequest with id=" + requestId.toString() + " response for node " + nodeId + " back to the sender", invocationMsg);
                            }
                            cleanUpEventDispatchActors(requestId, nodeProcessingProgressListener);
                        }
                    }
                    else {
                        onResponseOrUnreachable(nextMsgId, activeService, new MsgProcessor() {
                            @Override
                            public void process(Object msg) throws Exception {
                                // The node is removed from the pending list before the result is
                                // handled, so a later cancelRequest no longer forwards to it. An
                                // empty list also clears the request and any queued cancel.
                                List<NodeId> nodes = currentRequests.get(requestId);
                                if (nodes != null) {
                                    nodes.remove(nodeId);
                                    if (nodes.isEmpty()) {
                                        currentRequests.remove(requestId);
                                        queuedCanceledRequestsMap.remove(requestId);
                                    }
                                }
                                if (msg instanceof Unreachable) {
                                    // An unreachable node counts as answered and yields an
                                    // unavailable result, so one dead node cannot keep the caller
                                    // waiting.
                                    returnValueNodeResults.add(new NodeExceptionNodeResult(nodeId, new NodeUnavailableException("Node unavailable")));
                                } else if (msg instanceof ResultMsg) {
                                    if (nodeRequest instanceof NodeFlowOptionsQueryTaskRequest) {
                                        logDebugFlowInvocationMessage("Processing NodeFlowOptionsQueryTaskRequest with id=" + requestId.toString() + " response for node " + nodeId, invocationMsg);
                                    }
                                    ResultMsg<Collection<NodeResult>> resultMsg = (ResultMsg) msg;
                                    if (resultMsg.getResult().isSuccess()) {
                                        // A successful reply with a null value adds nothing but
                                        // still counts toward completion. The warning carries the
                                        // current stack trace.
                                        if (resultMsg.getResult().getValue() != null) {
                                            returnValueNodeResults.addAll(resultMsg.getResult().getValue());
                                        } else {
                                            Exception e = new Exception();
                                            e.setStackTrace(Thread.currentThread().getStackTrace());
                                            logger.warning("Result value is null for nodeRequest=" + nodeRequest, e);
                                        }
                                    } else {
                                        Throwable throwable = resultMsg.getResult().getThrowable();
                                        // A non-Exception Throwable, such as an Error, is wrapped
                                        // in a plain Exception that keeps only its message.
                                        if (throwable instanceof Exception) {
                                            returnValueNodeResults.add(new NodeExceptionNodeResult(nodeId, (Exception) throwable));
                                        } else {
                                            returnValueNodeResults.add(new NodeExceptionNodeResult(nodeId, new Exception(throwable.getMessage())));
                                        }
                                    }
                                } else {
                                    // Unexpected message types still count toward completion
                                    // below.
                                    logger.error("unexpected message type" + msg.toString());
                                }
                                trackerNodesResponse.incrementAndGet();
                                if (nodeRequests.get() == trackerNodesResponse.get()) {
                                    tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(returnValueNodeResults)));
                                    if (nodeRequest instanceof NodeFlowOptionsQueryTaskRequest) {
                                        logDebugFlowInvocationMessage("Sending NodeFlowOptionsQueryTaskRequest with id=" + requestId.toString() + " response for node " + nodeId + " back to the sender", invocationMsg);
                                    }
                                    cleanUpEventDispatchActors(requestId, nodeProcessingProgressListener);
                                }
                            }
                        });
                    }
                }
                // Called even when every node was async or missing. The next tick stops the timer
                // again if no cancel is queued.
                scheduleQueuedCanceledRequestsCheck();
            }
        }

        @Override
        public void cancelRequest(final UUID requestId, NodeRequest nodeRequest) {
            if (nodeRequest instanceof LanReportRequest) {
                logDebugInvocationMessage("cancelRequest() invoked for requestId=" + requestId.toString(), invocationMsg);
            }
            Cancellable cancellable = scheduledRequests.remove(requestId);
            // If the request is not in scheduledRequests, the cancel is queued here even when
            // nodes are running. That entry is removed when the running nodes' list empties, or
            // replayed by the timer while they still run.
            if (cancellable != null) {
                cancellable.cancel();
            }
            else {
                Pair<Long, InvocationMsg> pair = ImmutablePair.makePair(System.currentTimeMillis(), invocationMsg);
                queuedCanceledRequestsMap.put(requestId, pair);
                if (nodeRequest instanceof LanReportRequest) {
                    logDebugInvocationMessage("cancelRequest() not executed for requestId=" + requestId.toString() + " because the request was not scheduled. Queuing cancel request.", invocationMsg);
                }
            }
            List<NodeId> nodes = currentRequests.get(requestId);
            if (nodes != null) {
                // creates a copy to avoid ConcurrentModificationException
                List<NodeId> nodesSnapshot = new ArrayList<>(nodes);
                for (final NodeId nodeId : nodesSnapshot) {
                    final ActorRef activeService = activeServices.get(nodeId);
                    if (activeService != null) {
                        final int nextMsgId = nextMsgId();
                        // Forwards the same cancel invocation under a new message id, so each
                        // node's reply reaches its own callback.
                        final InvocationMsg invocationMsgCopy = new InvocationMsg(nextMsgId, invocationMsg.getInvocation(), requestId);
                        if (nodeRequest instanceof LanReportRequest) {
                            logDebugInvocationMessage("LanReportRequest to node " + nodeId, invocationMsg);
                        }
                        tell(activeService, invocationMsgCopy);
                        onResponseOrUnreachable(nextMsgId, activeService, new MsgProcessor() {
                            @Override
                            public void process(Object msg) throws Exception {
                                if (msg instanceof Unreachable) {
                                    final Unreachable unreachable = (Unreachable) msg;
                                    logger.warning("service is unreachable: " + unreachable.actorRef());
                                    logger.warning(String.format("the cancel request [%s] may not have been received by nodeId: %s", requestId.toString(), nodeId));
                                }
                                // A reply or an unreachable node both clear the node from the
                                // pending list. When the list empties, the request and its queued
                                // cancel are both forgotten.
                                nodes.remove(nodeId);
                                if (nodes.isEmpty()) {
                                    currentRequests.remove(requestId);
                                    queuedCanceledRequestsMap.remove(requestId);
                                }
                            }
                        });
                    }
                    else {
                        // A node that has no service actor any more cannot receive the cancel, so
                        // it is dropped from the pending list at once.
                        nodes.remove(nodeId);
                        if (nodes.isEmpty()) {
                            currentRequests.remove(requestId);
                            queuedCanceledRequestsMap.remove(requestId);
                        }
                    }
                }
            }
            else {
                // request not in progress
                Pair<Long, InvocationMsg> pair = ImmutablePair.makePair(System.currentTimeMillis(), invocationMsg);
                // The cancel waits here until the request shows up in scheduledRequests or
                // currentRequests, or for up to 20 seconds.
                queuedCanceledRequestsMap.put(requestId, pair);
                if (nodeRequest instanceof LanReportRequest) {
                    logDebugInvocationMessage("cancelRequest() not executed for requestId=" + requestId.toString() + " because the request was not in progress. Queuing cancel request.", invocationMsg);
                }
            }
            // The success reply does not wait for nodes to acknowledge the cancel.
            AggTxNodeDistributionServiceActor.this.respond(new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
        }

        @Override
        public UUID generateRequestId() {
            UUID uuid = UUID.randomUUID();
            respondWithSuccessResult(uuid);
            return null;
        }
    }
}
