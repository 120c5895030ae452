/*
 * Aggregates flow collector buffer status across nodes, with one node-side service actor per
 * NodeId learned from the helper's service added and removed messages. Listeners are kept by a
 * child event dispatcher, which reports its size back here; when the count goes from zero to some
 * or back, every known node is told to start or stop reporting. Status events from nodes are
 * stored per node, merged into one overall status and broadcast to the listeners. Query calls fan
 * out to every node, and a counter shared by the callbacks sends one aggregated reply once every
 * node has answered or become unreachable.
 */
package com.melritix.lanet.server.core.tech.flow.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.lang.MutableInteger;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferStatus;
import com.melritix.lanet.commons.core.netflow.NodeFlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.core.tech.netflow.collector.PacketQueueStatus;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AggTxFlowCollectorBufferStatusManagerServiceActor extends AbstractActor {

    /**
     * Plain strings sent to each node-side service actor, which matches them with equals to
     * register or unregister its own listener with its delegate.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";
    public static final String REMOVE_LISTENER_MSG = "RemoveListener";

    /**
     * Current service actor per node; entries are replaced when a node is added again and removed
     * when it goes away.
     */
    private final Map<NodeId, ActorRef> servicesMap = new HashMap<>();
    /**
     * Last known stats per node; unlike servicesMap, an entry outlives the node's removal and is
     * kept with an overall DOWN status and its last counts.
     */
    private final Map<NodeId, FlowCollectorBufferOverflowStats> statusesMap = new HashMap<>();

    private final ActorRef listeners;
    private final FlowCollectorBufferStatusListener listenersSender;

    /**
     * Last listener count reported by the dispatcher; only its transitions to and from zero cause
     * messages to the nodes.
     */
    private int numCurrentListeners = 0;

    private AggTxFlowCollectorBufferStatusManagerServiceActor(ActorRef aggTxHelperActor, ActorId actorRxId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorRxId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        // Child dispatcher created with this actor's reference, which handleMsg relies on to
        // receive ListenersSizeMsg updates.
        this.listeners = getContext().actorOf(EventDispatcherActor.props(FlowCollectorBufferStatusListener.class, getSelf()));
        this.listenersSender = AsyncInvocationSender.builder(listeners, FlowCollectorBufferStatusListener.class).setSender(getSelf()).build();

        // Registers interest in the node-side services with id actorRxId, which drives the
        // ServiceAddedMsg and ServiceRemovedMsg cases below.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorRxId));
    }

    /**
     * No argument checks here; the constructor rejects nulls when the actor is created.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorId actorRxId) {
        return Props.create(AggTxFlowCollectorBufferStatusManagerServiceActor.class, aggTxHelperActor, actorRxId);
    }

    @Override
    protected boolean handleMsg(Object msg) {

        // Only edge transitions matter: going from 0 to 2 listeners sends ADD_LISTENER_MSG to
        // every node, 2 to 3 sends nothing, and 3 to 0 sends REMOVE_LISTENER_MSG to every node.
        if (msg instanceof EventDispatcherActor.ListenersSizeMsg) {

            final EventDispatcherActor.ListenersSizeMsg sizeMsg = (EventDispatcherActor.ListenersSizeMsg) msg;
            int listenersSize = sizeMsg.getListenersSize();

            // We did not have any listener and now we have at least one: so we need
            // to tell the SSPRX agent to track the status of flow buffers on behalf
            // of its listener too.
            if (numCurrentListeners == 0 && listenersSize > 0) {
                Collection<ActorRef> defensiveCopy = new ArrayList<>(servicesMap.values());
                for (ActorRef service : defensiveCopy) {
                    tell(service, ADD_LISTENER_MSG);
                }
            }

            // We had at least one listener and now we have none: so we need
            // to tell the SSPRX agent to stop reporting to us.
            if (numCurrentListeners > 0 && listenersSize == 0) {
                Collection<ActorRef> defensiveCopy = new ArrayList<>(servicesMap.values());
                for (ActorRef service : defensiveCopy) {
                    tell(service, REMOVE_LISTENER_MSG);
                }
            }

            // Must be updated after the checks above, because both checks compare against the
            // previous count.
            numCurrentListeners = listenersSize;
            return true;
        }

        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            final AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            final ActorRef service = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();
            // A second added message for the same node replaces the stored reference.
            servicesMap.put(nodeId, service);
            // The default NORMAL entry with zero overflows is only set for a node never seen
            // before, so a node that comes back keeps its stored DOWN entry until it reports
            // again.
            if (!statusesMap.containsKey(addedMsg.getNodeId())) {
                statusesMap.put(addedMsg.getNodeId(),
                        new FlowCollectorBufferOverflowStats(
                                FlowCollectorBufferStatus.NORMAL,
                                Collections.singletonMap(nodeId,
                                        new NodeFlowCollectorBufferOverflowStats(
                                                nodeId, FlowCollectorBufferStatus.NORMAL, 0L))));
            }
            // A node added while listeners exist is asked to report at once, since the
            // zero-to-some transition that told the other nodes has already happened.
            if (numCurrentListeners > 0) {
                tell(service, ADD_LISTENER_MSG);
            } // Otherwise we do not need to tell the SSPRX agent to report.
            return true;
        }

        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            final AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            NodeId nodeId = removedMsg.getNodeId();
            servicesMap.remove(nodeId);
            // If the node had stats, its overall status becomes DOWN but its per-node counts are
            // kept. The resolver only looks for OVERFLOW, so the broadcast status is DOWN only
            // when no stats at all are stored.
            FlowCollectorBufferOverflowStats stats = statusesMap.remove(removedMsg.getNodeId());
            if (stats != null) {
                stats = new FlowCollectorBufferOverflowStats(FlowCollectorBufferStatus.DOWN, stats.getNodeOverflowCountsMap());
                statusesMap.put(nodeId, stats);
            }
            // Tell the listeners that this particular node is *down*, through the resolved overall status:
            listenersSender.netFlowStatusChanged(getResolvedFlowCollectorBufferStatus(statusesMap.values()));

            return true;
        }

        if (msg instanceof InvocationMsg) {

            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            final Method method = invocationMsg.getMethod();
            logger.debug("**** " + method);
            // Listener-declared methods are status events relayed by a node-side actor with its
            // NodeId as source; all other methods are manager calls from clients, answered to the
            // original sender.
            if (method.getDeclaringClass().equals(FlowCollectorBufferStatusListener.class)) {
                logger.debug("***** " + method);
                final FlowCollectorBufferStatusListenerInvocationHandlers handler
                        = new FlowCollectorBufferStatusListenerInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            } else {
                logger.debug("***** handler: " + method);
                final FlowCollectorBufferStatusManagerInvocationHandlers handler
                        = new FlowCollectorBufferStatusManagerInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;
        }

        // Any other message is also reported as handled.
        return true;
    }

    /**
     * Merges the per-node count maps and picks the overall status: any OVERFLOW wins, otherwise
     * NORMAL, and an empty input gives DOWN. For example, NORMAL, OVERFLOW and DOWN give OVERFLOW,
     * while NORMAL and DOWN give NORMAL.
     */
    private static FlowCollectorBufferOverflowStats getResolvedFlowCollectorBufferStatus(Collection<FlowCollectorBufferOverflowStats> statuses) {
        Map<NodeId, NodeFlowCollectorBufferOverflowStats> nodeOverflowsMap = new LinkedHashMap<>();
        FlowCollectorBufferStatus resolvedStatus = FlowCollectorBufferStatus.NORMAL;
        if (statuses.size() > 0) {
            // Yes we could iterate right away, but we want defensive copies:
            Collection<FlowCollectorBufferOverflowStats> defensiveCopy = new ArrayList<>(statuses);
            for (FlowCollectorBufferOverflowStats nodeStatus : defensiveCopy) {
                // If two stats share a NodeId key, the one iterated later overwrites the earlier
                // entry; iteration order follows the collection passed in.
                nodeOverflowsMap.putAll(nodeStatus.getNodeOverflowCountsMap());
                // If any of the nodes or SSP is overflowing, then overall, the netflow status is
                // overflowing.
                // Currently, we do not take into account the fact the some nodes or the SSP
                // could be DOWN (from the SSP's point of view, of course):
                if (FlowCollectorBufferStatus.OVERFLOW == nodeStatus.getOverallStatus()) {
                    resolvedStatus = FlowCollectorBufferStatus.OVERFLOW;
                }
            }
        } else {
            resolvedStatus = FlowCollectorBufferStatus.DOWN;
        }
        return new FlowCollectorBufferOverflowStats(resolvedStatus, nodeOverflowsMap);
    }

    private class FlowCollectorBufferStatusManagerInvocationHandlers extends AbstractInvocationHandlers implements FlowCollectorBufferStatusManager {

        public FlowCollectorBufferStatusManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addListener(FlowCollectorBufferStatusListener eventListener) {
            // Acknowledges with a null success once the dispatcher answers or becomes unreachable;
            // the later size message then decides whether nodes must start reporting.
            final int msgId = nextMsgId();
            tell(listeners, new EventDispatcherActor.AddListenerMsg(msgId, eventListener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, listeners, null);
        }

        @Override
        public void removeListener(FlowCollectorBufferStatusListener eventListener) {
            final int msgId = nextMsgId();
            tell(listeners, new EventDispatcherActor.RemoveListenerMsg(msgId, eventListener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, listeners, null);
        }

        @Override
        public FlowCollectorBufferOverflowStats getNetFlowsStatus() {
            if (servicesMap.size() > 0) {
                // We need to get data from all nodes and return the aggregated status
                final Collection<ActorRef> defensiveCopy = new ArrayList<>(servicesMap.values());
                final List<FlowCollectorBufferOverflowStats> statuses = new ArrayList<>();
                // Countdown shared by the callbacks, which all run on this actor. Each reply or
                // unreachable notice lowers it by one, and at zero the collected stats are
                // resolved and sent. With 3 nodes where one is unreachable, one fails and one
                // succeeds, the reply is built from the single successful stats. If none succeed,
                // the list is empty and the reply is DOWN.
                final MutableInteger numNodesSnapshot = new MutableInteger(defensiveCopy.size());

                for (final ActorRef service : defensiveCopy) {
                    final int nextMsgId = nextMsgId();
                    // The caller's invocation is re-sent under a fresh message id so each reply
                    // can be matched to its callback; the node-side actor forwards it to its
                    // delegate.
                    tell(service, new InvocationMsg(nextMsgId, invocationMsg.getInvocation()));
                    onResponseOrUnreachable(nextMsgId, service, new MsgProcessor() {

                        @Override
                        public void process(Object msg) throws Exception {
                            if (msg instanceof Unreachable) { // Do NOT add its status ever to the statuses: considered NULL = final!
                                Unreachable unreachable = (Unreachable) msg;
                                logger.error("Service became unreachable!: " + unreachable.actorRef());
                                if (numNodesSnapshot.get() > 0)
                                    numNodesSnapshot.decrement();
                            } else { // It's a ResultMsg<?>:
                                ResultMsg<?> result = (ResultMsg<?>) msg;
                                if (numNodesSnapshot.get() > 0) {
                                    numNodesSnapshot.decrement();
                                    // A failed result still counts as an answer but adds no stats.
                                    if (result.getResult().isSuccess()) {
                                        statuses.add((FlowCollectorBufferOverflowStats) result.getResult().getValue());
                                    }
                                }
                            }
                            if (numNodesSnapshot.get() == 0) {
                                respondWithSuccessResult(getResolvedFlowCollectorBufferStatus(statuses));
                            }
                        }

                    });
                }
            } else { // NO service: thus service DOWN
                respondWithSuccessResult(getResolvedFlowCollectorBufferStatus(Collections.<FlowCollectorBufferOverflowStats>emptyList()));
            }
            // The real answer is sent asynchronously through respondWithSuccessResult, so this
            // return value is not the reply.
            return null;
        }

        /**
         * Setting the status is rejected here with a failure result, not an exception thrown to
         * the actor.
         */
        @Override
        public void setNetFlowStatus(FlowCollectorBufferOverflowStats newStatus) {
            // This message should not be used from the server side, only from the node side!
            respondWithFailureResult(new UnsupportedOperationException("Failed to set: " + newStatus + ". Netflow status cannot be set from the SSPFlowCollectorBufferStatusManager; only from the node"));
        }

        @Override
        public void fireInitialState() {
            // Fire each node initial state:
            final Collection<ActorRef> defensiveCopy = new ArrayList<>(servicesMap.values());
            for (ActorRef service : defensiveCopy) {
                // The original message, with its original id, goes to each node, and success is
                // returned right away without waiting for the nodes.
                tell(service, invocationMsg);
            }
            respondWithSuccessResult(null);
        }

        @Override
        public PacketQueueStatus getPacketQueueStatus() {
            final Collection<ActorRef> defensiveCopy = new ArrayList<>(servicesMap.values());
            // Same fan-out and countdown as getNetFlowsStatus; with no nodes, the reply is an
            // all-zero status with a zero duration.
            if (defensiveCopy.size() > 0) {
                final MutableInteger numNodesSnapshot = new MutableInteger(defensiveCopy.size());

                final List<PacketQueueStatus> statuses = new ArrayList<>();
                for (final ActorRef service : defensiveCopy) {
                    final int nextMsgId = nextMsgId();
                    tell(service, new InvocationMsg(nextMsgId, invocationMsg.getInvocation()));
                    onResponseOrUnreachable(nextMsgId, service, new MsgProcessor() {

                        @Override
                        public void process(Object msg) throws Exception {
                            if (msg instanceof Unreachable) { // Do NOT add its status ever to the statuses: considered NULL = final!
                                Unreachable unreachable = (Unreachable) msg;
                                logger.error("Service became unreachable! " + unreachable.actorRef());
                                if (numNodesSnapshot.get() > 0)
                                    numNodesSnapshot.decrement();
                            } else { // It's a ResultMsg:
                                ResultMsg<?> result = (ResultMsg<?>) msg;
                                if (numNodesSnapshot.get() > 0) {
                                    numNodesSnapshot.decrement();
                                    if (result.getResult().isSuccess()) {
                                        statuses.add((PacketQueueStatus) result.getResult().getValue());
                                    }
                                }
                            }
                            if (numNodesSnapshot.get() == 0) {
                                // Built from the successful replies only; unreachable and failed
                                // nodes are left out.
                                PacketQueueStatus packetQueueStatus = PacketQueueStatus.newAggregatedInstance(statuses);
                                respondWithSuccessResult(packetQueueStatus);
                            }
                        }

                    });
                }
            } else {
                respondWithSuccessResult(new PacketQueueStatus(0, 0, 0, 0, Duration.ZERO));
            }
            return null;
        }

        @Override
        public void setPacketQueueStatus(PacketQueueStatus status) {
            // This message should not be used from the server side, only from the node side!
            respondWithFailureResult(new UnsupportedOperationException("This method call is not supported from the server"));
        }
    }

    private class FlowCollectorBufferStatusListenerInvocationHandlers extends AbstractInvocationHandlers implements FlowCollectorBufferStatusListener {

        public FlowCollectorBufferStatusListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void netFlowStatusChanged(FlowCollectorBufferOverflowStats status) {
            // No response is needed!
            final Object sourceId = invocationMsg.getSourceId();
            // The node-side actor puts its NodeId in the source id; an event without one is not
            // stored but still triggers a broadcast of the current aggregate.
            if (sourceId instanceof NodeId) {
                statusesMap.put((NodeId) sourceId, status);
            } // else we could not keep the status for later since no sender to link to it
            // Each event causes a broadcast of the status resolved over all stored nodes,
            // including DOWN entries for removed ones, not just the reporting node.
            listenersSender.netFlowStatusChanged(getResolvedFlowCollectorBufferStatus(statusesMap.values()));
        }

    }

}
