/*
 * Spreads QosQueryEngine calls across every registered node service and merges their replies into
 * one answer for the caller. It also relays QoS listener registrations to the nodes. handleMsg
 * keeps the service table current from the helper actor's add and remove messages. It forwards
 * invocations on a listener interface to that interface's event dispatcher child, and runs every
 * other call on a fresh QosQueryEngineInvocationHandlers bound to that message and its sender.
 * Each query handler resends the caller's invocation to every node and counts callbacks down with
 * an AtomicInteger, sending the merged result when the count reaches zero. taskInProgressMap
 * records which nodes a request id still waits on, so cancelRequest can reach them; a child
 * scheduler actor drives scheduled dashboard runs.
 */
package com.melritix.lanet.server.core.qos.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.InterfaceDatasetUtils;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosClassInfoListener;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
import com.melritix.lanet.commons.core.qos.QosQueryDataUtils;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.qos.KeyedInterfaceDatasetsDto;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByApplicationAggregator;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByInterfaceAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsUtilizationBySiteAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceCountByAlertTypeAggregator;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.SiteCountByAlertTypeAggregator;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the per-node service table and the listener bookkeeping that handleMsg and the inner
 * handler class both use. The inner class reads and writes these maps directly, so a change to how
 * one of them is filled or emptied must be checked against both parts.
 */
public class AggTxQosQueryEngineActor extends AbstractActor {

    /**
     * Cap passed to QosQueryDataUtils.aggregateQosQueryEvents when invokeRemoteNodeReport merges
     * report events from all nodes. It is applied only at that merge step. The nodes still receive
     * the caller's own numResults inside the resent invocation, so this limit bounds the combined
     * report and not any single node's answer.
     */
    private static final int SERVER_RESULT_LIMIT = 10000;

    /**
     * Reflective handles for the six add-listener methods, resolved once when the class loads.
     * When a listener of that kind is added, its handle is stored in addListenerMethods. Each
     * stored handle is later replayed as the Method of an InvocationMsg to every service that
     * joins afterwards.
     */
    private static final Method ADD_BW_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(QosQueryEngine.class,
        "addInterfaceBandwidthListener", QosInterfaceBandwidthListener.class);
    private static final Method ADD_CPU_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(QosQueryEngine.class, "addCpuUsageListener",
        QosCpuUsageListener.class);
    private static final Method ADD_MEM_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(QosQueryEngine.class, "addMemoryUsageListener",
        QosMemoryUsageListener.class);
    private static final Method ADD_DROPS_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(QosQueryEngine.class,
        "addInterfaceDropsListener", QosInterfaceDropsListener.class);
    private static final Method ADD_NBAR_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(QosQueryEngine.class, "addNbarInfoListener",
        QosNbarInfoListener.class);
    private static final Method ADD_CLASS_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(QosQueryEngine.class,
        "addClassInfoListener", QosClassInfoListener.class);

    /**
     * Child actor created in the constructor with this actor passed as its target. cancelRequest
     * sends it CancelScheduledTaskMsg, and a RunScheduledTaskMsg arriving from it is handled in
     * handleMsg.
     */
    private final ActorRef aggTxSchedulerActor;
    /**
     * Node services known right now, keyed by node id; ServiceAddedMsg fills it and
     * ServiceRemovedMsg empties it. Every fan-out reads its size once, before sending, as the
     * number of callbacks to wait for. A service added or removed mid-request therefore does not
     * change that request's count.
     */
    private final Map<NodeId, ActorRef> services = new HashMap<>();
    /**
     * One event dispatcher child per listener interface, keyed by the interface class rather than
     * the listener's runtime class. handleMsg looks up each incoming invocation by its method's
     * declaring class here. An invocation declared on an interface that has a dispatcher therefore
     * goes to that dispatcher and never reaches the query handlers.
     */
    private final Map<Class<?>, ActorRef> eventDispatcherActors = new HashMap<>();
    /**
     * The add-listener method last used for each listener interface. removeListener and a failed
     * dispatcher leave the entry in place; only Terminated clears the map. ServiceAddedMsg replays
     * every value to each new service, so the map decides what a late-joining node is asked to
     * report.
     */
    private final Map<Class<?>, Method> addListenerMethods = new HashMap<>();
    /**
     * Invocation to run for each scheduled dashboard task id. RunScheduledTaskMsg looks up its
     * task id here and sends one copy of the entry to each service.
     */
    private final Map<String, InvocationMsg> dashboardTaskMsgMap = new HashMap<>();
    /**
     * Maps a request or task id to the nodes whose answer is still outstanding. Fan-out methods
     * put the id before sending, remove each node as its ResultMsg arrives, and remove the id
     * after the last callback. cancelRequest takes the entry out and forwards the cancel call to
     * whatever nodes are left in it.
     */
    private final Map<String, Map<NodeId, ActorRef>> taskInProgressMap = new HashMap<>();

    /**
     * Both references are required. A null fails fast with IllegalArgumentException before any
     * child actor is created or any message is sent.
     */
    private AggTxQosQueryEngineActor(ActorRef aggTxHelperActor, ActorId actorId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }

        // Akka child names must be unique among siblings, so this fixed name allows one scheduler
        // per instance of this actor. Passing getSelf() makes this actor the target the scheduler
        // works for.
        aggTxSchedulerActor = getContext().actorOf(AggTxSchedulerActor.props("QosQueryEngine Dashboard task scheduler", getSelf()),
            "QosQueryEngine.SchedulerActor");

        // Asks the helper to watch the services for actorId. From then on, the ServiceAddedMsg and
        // ServiceRemovedMsg branches of handleMsg keep services in step. Until the first
        // ServiceAddedMsg arrives, every fan-out query answers with the "No registered node
        // actors" failure.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    /**
     * Props.create passes the two arguments to the private constructor by reflection. Akka builds
     * the actor this way, and the private constructor keeps other classes from calling new on it.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxQosQueryEngineActor.class, aggTxHelperActor, actorId);
    }

    /**
     * Each branch handles one message type and returns true. A message of any other type returns
     * false and is left unhandled by this actor.
     */
    @Override
    protected boolean handleMsg(Object msg) {
        // Drops every dispatcher reference and every remembered add-listener method, without
        // stopping any child actor. Afterwards, invocations on listener interfaces fall through to
        // the query handlers, and newly added services get no listener re-registration until
        // listeners are added again.
        if (msg instanceof Terminated) {
            eventDispatcherActors.clear();
            addListenerMethods.clear();
            return true;
        }

        // Handles a new node service in three steps. The service is recorded, told which node it
        // serves, and then sent every remembered add-listener call, so it starts reporting for
        // listeners that were registered before it joined.
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef service = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

            // A repeated node id replaces the earlier ActorRef, so each node maps to at most one
            // service here.
            services.put(nodeId, service);

            // NodeAddedMsg reuses the incoming message id rather than taking a fresh one from
            // nextMsgId.
            tell(service, new AggTxHelperActor.NodeAddedMsg(addedMsg.getMsgId(), nodeId));

            // re-register the known listeners on the newly added service
            for (Method method : addListenerMethods.values()) {
                int msgId = nextMsgId();
                // The argument array holds a single null because each add method takes one
                // listener. The listener object itself stays with the local event dispatcher, and
                // no reply to this call is awaited.
                tell(service, new InvocationMsg(msgId, method, new Object[] { null }));
            }

            return true;
        }

        // Removing the node keeps future fan-outs from counting it. A request already in flight
        // keeps its own count and completes through that service's reply or Unreachable callback.
        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            services.remove(removedMsg.getNodeId());
            return true;
        }

        // A scheduled dashboard run from the child scheduler. The stored invocation for the task
        // id is sent to every service, and the scheduler is acknowledged at once, without waiting
        // for any node to reply.
        if (msg instanceof AggTxSchedulerActor.RunScheduledTaskMsg) {

            AggTxSchedulerActor.RunScheduledTaskMsg runTaskMsg = (AggTxSchedulerActor.RunScheduledTaskMsg) msg;

            final String taskId = runTaskMsg.getTaskId();

            // A non-empty entry means the previous run of this task still has nodes recorded. The
            // warning is logged and that map is cleared before this run starts.
            Map<NodeId, ActorRef> set = taskInProgressMap.get(taskId);

            if (set == null) {
                set = new HashMap<>();
            }
            else if (!set.isEmpty()) {
                logger.warning("the task is in progress. this should not happen!!!");
                set.clear();
            }

            // The stored InvocationMsg for the task. Each service gets its own copy with a new
            // message id, so onResponseOrUnreachable can match the reply to that one service.
            InvocationMsg invocationMsg = dashboardTaskMsgMap.get(taskId);
            // Built fresh for each run. A node is added only once its reply arrives, and this
            // whole map is then stored under the task id so cancelRequest can reach the nodes that
            // answered.
            final Map<NodeId, ActorRef> nodes = new HashMap<>();

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {
                final InvocationMsg invocationMsgCopy = InvocationMsg.copy(nextMsgId(), invocationMsg);
                final ActorRef service = entry.getValue();
                tell(service, invocationMsgCopy);
                // An Unreachable notice only logs and skips the node. Any other reply records the
                // node as running this task.
                onResponseOrUnreachable(invocationMsgCopy.getMsgId(), service, new MsgProcessor() {
                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof Unreachable) {
                            logger.error(service + " is unreachable. Not running dash task on that service");
                            return;
                        }

                        nodes.put(entry.getKey(), service);
                        taskInProgressMap.put(taskId, nodes);
                    }
                });
            }
            // This acknowledgement answers RunScheduledTaskMsg right after the sends, so the
            // scheduler never waits on node replies.
            respond(new ResultMsg<>(nextMsgId(), runTaskMsg.getMsgId(), Result.success(null)));
            return true;
        }

        // Every other QosQueryEngine call, and any listener event, arrives as an InvocationMsg
        // carrying the reflective Method and its arguments.
        if (msg instanceof InvocationMsg) {

            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            Class<?> declaringClass = method.getDeclaringClass();

            // Routing is by declaring class. If a dispatcher exists for that class, the invocation
            // belongs to a registered listener interface. It is then forwarded to the dispatcher
            // and acknowledged at once with a null success.
            ActorRef eventDispatchActor = eventDispatcherActors.get(declaringClass);

            if (eventDispatchActor != null) {
                tell(eventDispatchActor, invocationMsg);
                respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
                return true;
            }

            // Otherwise a new handler bound to this sender and this message receives the call.
            // Handler methods return null and send their real answer through
            // respondWithSuccessResult or respondWithFailureResult once the nodes have replied.
            // The sender may therefore get its answer well after handleMsg returns.
            QosQueryEngineInvocationHandlers handler = new QosQueryEngineInvocationHandlers(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);

            return true;
        }

        return false;
    }

    /**
     * Creates an unnamed child dispatcher built for the listener's runtime class and registers it
     * under the interface class. The map key and the dispatcher's class can therefore differ.
     */
    private ActorRef createEventDispatcherActor(Class<?> clazz, Object listener) {
        ActorRef eventDispatcherActor = getContext().actorOf(EventDispatcherActor.props(listener.getClass()));
        eventDispatcherActors.put(clazz, eventDispatcherActor);
        return eventDispatcherActor;
    }

    /**
     * Does nothing when clazz has no dispatcher. Otherwise the map entry is removed before the
     * child is stopped, so later lookups find no dispatcher for that interface.
     */
    private void removeAndStopEventDispatcherActor(Class<?> clazz) {
        ActorRef eventDispatcherActor = eventDispatcherActors.remove(clazz);
        if (eventDispatcherActor != null) {
            getContext().stop(eventDispatcherActor);
        }
    }

    /**
     * Implements QosQueryEngine so that invocationMsg.getInvocation().invoke can call the matching
     * method. One instance serves one request, taking its sender and invocationMsg from the
     * constructor. Every fan-out resends invocationMsg.getInvocation() unchanged, so the nodes see
     * the caller's own arguments. This class itself reads only the id and, for interface
     * statistics, the merge settings.
     */
    private class QosQueryEngineInvocationHandlers extends AbstractInvocationHandlers implements QosQueryEngine {

        public QosQueryEngineInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Records the reflective method before adding the listener. A service that joins later
         * then gets the same registration, even if the dispatcher in addListener turns out to be
         * unreachable.
         */
        @Override
        public void addInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
            addListenerMethods.put(QosInterfaceBandwidthListener.class, ADD_BW_LISTENER_METHOD);
            addListener(QosInterfaceBandwidthListener.class, listener);
        }

        /**
         * Removal works only on the dispatcher and the nodes; the addListenerMethods entry for
         * this interface stays in place.
         */
        @Override
        public void removeInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
            removeListener(QosInterfaceBandwidthListener.class, listener);
        }


        @Override
        public void addCpuUsageListener(QosCpuUsageListener listener) {
            addListenerMethods.put(QosCpuUsageListener.class, ADD_CPU_LISTENER_METHOD);
            addListener(QosCpuUsageListener.class, listener);
        }

        @Override
        public void removeCpuUsageListener(QosCpuUsageListener listener) {
            removeListener(QosCpuUsageListener.class, listener);
        }

        @Override
        public void addMemoryUsageListener(QosMemoryUsageListener listener) {
            addListenerMethods.put(QosMemoryUsageListener.class, ADD_MEM_LISTENER_METHOD);
            addListener(QosMemoryUsageListener.class, listener);
        }

        @Override
        public void removeMemoryUsageListener(QosMemoryUsageListener listener) {
            removeListener(QosMemoryUsageListener.class, listener);
        }

        @Override
        public void addInterfaceDropsListener(QosInterfaceDropsListener listener) {
            addListenerMethods.put(QosInterfaceDropsListener.class, ADD_DROPS_LISTENER_METHOD);
            addListener(QosInterfaceDropsListener.class, listener);
        }

        @Override
        public void removeInterfaceDropsListener(QosInterfaceDropsListener listener) {
            removeListener(QosInterfaceDropsListener.class, listener);
        }

        @Override
        public void addNbarInfoListener(QosNbarInfoListener listener) {
            addListenerMethods.put(QosNbarInfoListener.class, ADD_NBAR_LISTENER_METHOD);
            addListener(QosNbarInfoListener.class, listener);
        }

        @Override
        public void removeNbarInfoListener(QosNbarInfoListener listener) {
            removeListener(QosNbarInfoListener.class, listener);
        }

        @Override
        public void addClassInfoListener(QosClassInfoListener listener) {
            addListenerMethods.put(QosClassInfoListener.class, ADD_CLASS_LISTENER_METHOD);
            addListener(QosClassInfoListener.class, listener);
        }

        @Override
        public void removeClassInfoListener(QosClassInfoListener listener) {
            removeListener(QosClassInfoListener.class, listener);
        }

        @Override
        public void addQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
        }

        @Override
        public void removeQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
        }

        @Override
        public void addHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
        }

        /**
         * Writes null into the array returned by getArgs at index, then wraps it in a new
         * InvocationMsg that keeps the original message id, method and source id. With index 0 it
         * sends add and remove listener calls to nodes without the local listener object.
         */
        private InvocationMsg replaceArgWithNull(InvocationMsg msg, int index) {
            Object[] args = msg.getArgs();
            args[index] = null;
            return new InvocationMsg(msg.getMsgId(), msg.getMethod(), args, msg.getSourceId());
        }

        @Override
        public void removeHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
        }

        /**
         * The short form passes null time filters and time ranges. The fan-out resends the
         * caller's original invocation, so these nulls never reach the nodes.
         */
        @Override
        public QosQueryEvent getReportDataQuery(String id, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, InterfaceDirection direction, QosQueryType queryType, long startDate, long endDate, int numResults, boolean includeDefaultClass) {
            return getReportDataQuery(id, deviceSerial, flexSearchString, deviceSerialsToQueryFor, direction, queryType, startDate, endDate, numResults, includeDefaultClass, null, null);
        }

        /**
         * The user argument is not read here. The call becomes the same report fan-out as
         * getReportDataQuery, and the invocation sent to the nodes still carries the user.
         */
        @Override
        public QosQueryEvent getReportDataQueryImmediately(LiveActionUser liveActionUser, String id, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, InterfaceDirection direction, QosQueryType queryType, long startDate, long endDate, int numResults, boolean includeDefaultClass, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
            return getReportDataQuery(id, deviceSerial, flexSearchString, deviceSerialsToQueryFor, direction, queryType, startDate, endDate, numResults, includeDefaultClass, timeFilters, deviceSerialToTimeRanges);
        }

        /**
         * Returns null at once. The real answer is the QosQueryEvent merged by
         * invokeRemoteNodeReport from the replies of all nodes.
         */
        @Override
        public QosQueryEvent getReportDeviceInterfaceAvailabilityImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerials, Set<DeviceSerial> viewableSerials, Map<DeviceSerial, Set<String>> deviceSerialToInterfaceNameMap, QosQueryType queryType, long startDate, long endDate, boolean isInterface, String flexSearchString, Duration customBinDuration, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
            invokeRemoteNodeReport(id);
            return null;
        }

        /**
         * Uses the same report fan-out: each node's reply value is cast to QosQueryEvent and
         * merged with aggregateQosQueryEvents before being sent.
         */
        @Override
        public InterfacesSummaryEvent getReportInterfaceSummaryImmediately(LiveActionUser liveActionUser, String id, QosQueryType qosQueryType, Set<DeviceSerial> deviceSerials, Set<DeviceSerial> viewableSerials, Map<DeviceSerial, Set<String>> deviceSerialToInterfaceNameMap, long startDate, long endDate, String flexSearchString, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
            invokeRemoteNodeReport(id);
            return null;
        }

        /**
         * Fans the call out and merges node replies with aggregateSiteAvailabilityEvents. A node
         * failure is only logged, not sent to the caller, so the answer covers whichever nodes
         * succeeded. Unreachable nodes are listed by id at the end.
         */
        @Override
        public SiteAvailabilityDto getSiteAvailabilityDataImmediately(LiveActionUser liveActionUser, String id, String flexSearchString, Set<DeviceSerial> viewableSerials, long start, long end, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
            Map<NodeId, SiteAvailabilityDto> resultsMap = new HashMap<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            // The countdown starts at the current number of services. Each callback decrements it
            // once, whatever it received, and the callback that brings it to zero builds and sends
            // the answer. Example with three services: A succeeds, B fails and C is unreachable.
            // The count goes 2, 1, 0, and the third callback merges A's event alone.
            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                // The same nodes map is put under id on every loop pass, so by the end it lists
                // every contacted node. Replies remove their node. What is left is both the set
                // cancelRequest targets and the set reported as missing.
                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                // The node id goes in as the message's source id. The callback reads the reply's
                // source id back as a NodeId to learn which node answered.
                final InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, msg -> {
                    if (msg instanceof ResultMsg) {
                        @SuppressWarnings("unchecked") ResultMsg<SiteAvailabilityDto> resultMsg = (ResultMsg<SiteAvailabilityDto>) msg;
                        final NodeId nodeId1 = (NodeId) resultMsg.getSourceId();
                        if (resultMsg.getResult().isSuccess()) {
                            SiteAvailabilityDto event = resultMsg.getResult().getValue();
                            if (event != null) {
                                resultsMap.put(nodeId1, event);
                            }
                        }
                        else {
                            logger.error("failure result from " + nodeId1, resultMsg.getResult().getThrowable());
                        }

                        // Removed on any ResultMsg, success or failure. Only nodes whose callback
                        // saw Unreachable stay in the map.
                        nodes.remove(nodeId1);
                    }
                    else if (msg instanceof Unreachable) {
                        logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                    }

                    // Reached only by the last callback. Nodes still present got an Unreachable
                    // callback rather than a ResultMsg.
                    if (responsesLeft.decrementAndGet() == 0) {


                        if (!nodes.isEmpty()) {
                            logger.error("getReportDataQuery: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                        }

                        final SiteAvailabilityDto aggEvent = QosQueryDataUtils.aggregateSiteAvailabilityEvents(resultsMap.values());
                        respondWithSuccessResult(aggEvent);

                        // Dropping the id after answering means a later cancelRequest for it finds
                        // nothing to forward to the nodes.
                        taskInProgressMap.remove(id);
                    }
                });
            }

            return null;
        }

        @Override
        public QosQueryEvent getReportDataQuery(String id, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, InterfaceDirection direction, QosQueryType queryType, long startDate, long endDate, int numResults, boolean includeDefaultClass, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
            invokeRemoteNodeReport(id);
            return null;
        }

        /**
         * Collects successful node pairs and merges them with SiteCountByAlertTypeAggregator.
         * Unlike the report fan-outs, a node failure is sent to the caller at once and the task
         * entry is dropped. The failed node stays in nodes, so it is listed among the missing
         * responses when the count reaches zero.
         */
        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

            final List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> alertTypeDataList = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> resultMsg = (ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> siteAlertData = resultMsg.getResult().getValue();
                                alertTypeDataList.add(siteAlertData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                // The throwable from this node goes straight to the caller. Other
                                // nodes' callbacks keep counting down.
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        // Reached once every service has replied or been found unreachable. The
                        // merge runs over the successful pairs collected so far, which may be an
                        // empty list.
                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getSiteCountByAlertTypeData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Pair<List<FlexDataEntry>, FlexFlowOptionsManager>
                                aggAlertTypeData = QosQueryDataUtils.aggregateData(alertTypeDataList, new SiteCountByAlertTypeAggregator());
                            respondWithSuccessResult(aggAlertTypeData);

                            taskInProgressMap.remove(id);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Same fan-out shape as the site-count query. Successful node pairs are merged with
         * DeviceCountByAlertTypeAggregator.
         */
        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getDeviceCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

            final List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> countDataList = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> resultMsg = (ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> countAlertData = resultMsg.getResult().getValue();
                                countDataList.add(countAlertData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getDeviceCountByAlertTypeData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Pair<List<FlexDataEntry>, FlexFlowOptionsManager>
                                aggDeviceCountData = QosQueryDataUtils.aggregateData(countDataList, new DeviceCountByAlertTypeAggregator());
                            respondWithSuccessResult(aggDeviceCountData);

                            taskInProgressMap.remove(id);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Collects device status aggregations from every node and concatenates them in the order
         * replies arrive. No merge or de-duplication step is applied across nodes.
         */
        @Override
        public List<NxDeviceStatusAggregation> getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor) {

            final List<NxDeviceStatusAggregation> allNodeData = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<List<NxDeviceStatusAggregation>> resultMsg = (ResultMsg<List<NxDeviceStatusAggregation>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final List<NxDeviceStatusAggregation> nodeData = resultMsg.getResult().getValue();
                                // addAll appends this node's whole list to the shared result.
                                allNodeData.addAll(nodeData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getCurrentMonitorModelDeviceStatus: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            respondWithSuccessResult(allNodeData);

                            taskInProgressMap.remove(id);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Same as the device status query but for site aggregations. Lists from all nodes are
         * concatenated in reply order, with no merge step.
         */
        @Override
        public List<NxSiteStatusAggregation> getCurrentMonitorModelSiteStatusImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor) {

            final List<NxSiteStatusAggregation> allNodeData = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<List<NxSiteStatusAggregation>> resultMsg = (ResultMsg<List<NxSiteStatusAggregation>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final List<NxSiteStatusAggregation> nodeData = resultMsg.getResult().getValue();
                                allNodeData.addAll(nodeData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getCurrentMonitorModelSiteStatus: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            respondWithSuccessResult(allNodeData);

                            taskInProgressMap.remove(id);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Node recordsets are merged with DeviceStatusAggregationTask.mergeRecordsets.
         */
        @Override
        public Recordset getDeviceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

            final List<Recordset> allNodeData = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Recordset> resultMsg = (ResultMsg<Recordset>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Recordset nodeData = resultMsg.getResult().getValue();
                                // A successful null recordset is skipped, yet it still counts as a
                                // reply and removes the node from nodes.
                                if (nodeData != null) {
                                    allNodeData.add(nodeData);
                                }
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getDeviceStatusData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Recordset aggServerData = DeviceStatusAggregationTask.mergeRecordsets(allNodeData);
                            respondWithSuccessResult(aggServerData);

                            taskInProgressMap.remove(id);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Node pairs are merged with the one-argument QosQueryDataUtils.aggregateData, which takes
         * no aggregator, unlike the alert queries.
         */
        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getInterfaceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end, String flexSearchString) {

            final List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> allNodeData = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> resultMsg = (ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> nodeData = resultMsg.getResult().getValue();
                                allNodeData.add(nodeData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getInterfaceStatusData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggServerData = QosQueryDataUtils.aggregateData(allNodeData);
                            respondWithSuccessResult(aggServerData);

                            taskInProgressMap.remove(id);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Successful node pairs are merged with AlertsByApplicationAggregator once every node has
         * answered or been found unreachable.
         */
        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByApplicationDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

            final List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> allNodeData = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> resultMsg = (ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> nodeData = resultMsg.getResult().getValue();
                                allNodeData.add(nodeData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getAlertsByApplicationData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggServerData =
                                QosQueryDataUtils.aggregateData(allNodeData, new AlertsByApplicationAggregator());
                            respondWithSuccessResult(aggServerData);

                            taskInProgressMap.remove(id);
                        }
                    }
                });
            }

            return null;
        }


        /**
         * Recordsets from each node are merged with
         * AlertsUtilizationBySiteAggregationTask.mergeRecordsets. Null recordsets from successful
         * nodes are skipped but still count as replies.
         */
        @Override
        public Recordset getAlertsUtilizationBySiteDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

            final List<Recordset> siteAlertDataList = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Recordset> resultMsg = (ResultMsg<Recordset>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Recordset siteAlertData = resultMsg.getResult().getValue();
                                if (siteAlertData != null) {
                                    siteAlertDataList.add(siteAlertData);
                                }

                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getAlertsUtilizationBySiteData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Recordset aggSiteAlertData = AlertsUtilizationBySiteAggregationTask.mergeRecordsets(siteAlertDataList);
                            respondWithSuccessResult(aggSiteAlertData);

                            taskInProgressMap.remove(id);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Node pairs are merged with aggregateAlertsByDeviceData. The viewable serials reach the
         * nodes only inside the resent invocation; they are not read here.
         */
        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByDeviceDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> viewableDeviceSerials, long start, long end) {

            final List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> alertsByDeviceDataList = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> resultMsg = (ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> alertsByDeviceData = resultMsg.getResult().getValue();

                                alertsByDeviceDataList.add(alertsByDeviceData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getAlertsByDeviceData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Pair<List<FlexDataEntry>, FlexFlowOptionsManager>
                                aggAlertsByDeviceData = QosQueryDataUtils.aggregateAlertsByDeviceData(alertsByDeviceDataList);
                            respondWithSuccessResult(aggAlertsByDeviceData);

                            taskInProgressMap.remove(id);
                        }
                    }

                });
            }

            return null;
        }

        /**
         * Recordsets from each node are merged with
         * AlertsByInterfaceAggregationTask.mergeRecordsets. Null recordsets are skipped, as in the
         * other recordset queries.
         */
        @Override
        public Recordset getAlertsByInterfaceDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

            final List<Recordset> alertsByDeviceDataList = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Recordset> resultMsg = (ResultMsg<Recordset>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Recordset alertsByInterfaceData = resultMsg.getResult().getValue();
                                if (alertsByInterfaceData != null) {
                                    alertsByDeviceDataList.add(alertsByInterfaceData);
                                }

                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getAlertsByInterfaceData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Recordset aggAlertsByInterfaceData = AlertsByInterfaceAggregationTask.mergeRecordsets(alertsByDeviceDataList);
                            respondWithSuccessResult(aggAlertsByInterfaceData);

                            taskInProgressMap.remove(id);
                        }
                    }

                });
            }

            return null;
        }

        /**
         * Successful node pairs are merged with aggregateSiteAlertData. Failure handling matches
         * the other alert queries.
         */
        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> viewableDeviceSerials, long start, long end) {

            final List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> siteAlertDataList = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> resultMsg = (ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> siteAlertData = resultMsg.getResult().getValue();

                                siteAlertDataList.add(siteAlertData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getSiteAlertData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggSiteAlertData = QosQueryDataUtils.aggregateSiteAlertData(siteAlertDataList);
                            respondWithSuccessResult(aggSiteAlertData);

                            taskInProgressMap.remove(id);
                        }
                    }

                });
            }

            return null;
        }


        /**
         * Successful node pairs are merged with aggregateSiteAlertDetailData. Failure handling
         * matches the other alert queries.
         */
        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDetailDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

            final List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> siteAlertDetailDataList = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked") ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> resultMsg = (ResultMsg<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>>) msg;
                            final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                            if (resultMsg.getResult().isSuccess()) {
                                final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> siteAlertDetailData = resultMsg.getResult().getValue();

                                siteAlertDetailDataList.add(siteAlertDetailData);
                                nodes.remove(nodeId);
                            }
                            else {
                                Throwable throwable = resultMsg.getResult().getThrowable();

                                logger.error("unsuccessful result from " + nodeId, throwable);
                                respondWithFailureResult(throwable);

                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getSiteAlertDetailData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggSiteAlertDetailData = QosQueryDataUtils.aggregateSiteAlertDetailData(siteAlertDetailDataList);
                            respondWithSuccessResult(aggSiteAlertDetailData);

                            taskInProgressMap.remove(id);
                        }
                    }

                });
            }

            return null;
        }


        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getReportDeviceData(QosReportType qosReportType, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long startDate, long endDate) {
            return null;
        }

        /**
         * Flex entries from all nodes are concatenated into one list, with no further merge. On
         * failure nothing is logged: the throwable goes straight to the caller and the node is not
         * removed from nodes.
         */
        @Override
        public List<FlexDataEntry> getSiteDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long startDate, long endDate, String flexSearchString, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {

            final List<FlexDataEntry> aggSiteData = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {

                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked")
                            ResultMsg<List<FlexDataEntry>> resultMsg = (ResultMsg<List<FlexDataEntry>>) msg;

                            if (resultMsg.getResult().isSuccess()) {
                                final List<FlexDataEntry> siteData = resultMsg.getResult().getValue();
                                // A null list from a successful node adds nothing but still counts
                                // as that node's reply.
                                if (siteData != null) {
                                    aggSiteData.addAll(siteData);
                                }

                                // The node id is read only on success, so only successful nodes
                                // leave nodes.
                                final NodeId nodeId = (NodeId) resultMsg.getSourceId();
                                nodes.remove(nodeId);
                            }
                            else {
                                respondWithFailureResult(resultMsg.getResult().getThrowable());
                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getSiteData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            respondWithSuccessResult(aggSiteData);

                            taskInProgressMap.remove(id);
                        }
                    }

                });
            }

            return null;
        }

        /**
         * The user argument is dropped here. The nodes still receive the full original invocation
         * through the shared fan-out.
         */
        @Override
        public List<FlexDataEntry> getBurstableRateDataImmediately(LiveActionUser liveActionUser, String id, long startDate, long endDate, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
            return getBurstableRateData(id, startDate, endDate, flexSearchString, deviceSerialsToQueryFor, directionExpanded, retainInterfacesWithCapacityOnly, timeFilters, timeRanges);
        }

        /**
         * Entries from every successful node are appended to one list in reply order, and that
         * list is the answer. A failure goes to the caller at once, as in getSiteDataImmediately.
         */
        @Override
        public List<FlexDataEntry> getBurstableRateData(String id, long startDate, long endDate, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {

            final List<FlexDataEntry> burstableRateData = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {

                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked")
                            ResultMsg<List<FlexDataEntry>> resultMsg = (ResultMsg<List<FlexDataEntry>>) msg;

                            if (resultMsg.getResult().isSuccess()) {
                                final List<FlexDataEntry> interfaceBurstableRateData = resultMsg.getResult().getValue();
                                burstableRateData.addAll(interfaceBurstableRateData);

                                final NodeId nodeId = (NodeId) resultMsg.getSourceId();
                                nodes.remove(nodeId);
                            }
                            else {
                                respondWithFailureResult(resultMsg.getResult().getThrowable());
                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getSiteData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            respondWithSuccessResult(burstableRateData);

                            taskInProgressMap.remove(id);
                        }
                    }

                });
            }

            return null;
        }

        /**
         * Filter-entity form of the same fan-out. The filters travel to the nodes inside the
         * resent invocation and are not read here.
         */
        @Override
        public List<FlexDataEntry> getBurstableRateData(String id, long startDate, long endDate, Collection<FlexFilterEntity> flexFilterEntities, String directionExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilters) {

            final List<FlexDataEntry> burstableRateData = new ArrayList<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, new MsgProcessor() {

                    @Override
                    public void process(Object msg) throws Exception {

                        if (msg instanceof ResultMsg) {
                            @SuppressWarnings("unchecked")
                            ResultMsg<List<FlexDataEntry>> resultMsg = (ResultMsg<List<FlexDataEntry>>) msg;

                            if (resultMsg.getResult().isSuccess()) {
                                final List<FlexDataEntry> interfaceBurstableRateData = resultMsg.getResult().getValue();
                                burstableRateData.addAll(interfaceBurstableRateData);

                                final NodeId nodeId = (NodeId) resultMsg.getSourceId();
                                nodes.remove(nodeId);
                            }
                            else {
                                respondWithFailureResult(resultMsg.getResult().getThrowable());
                                taskInProgressMap.remove(id);
                            }

                        }
                        else if (msg instanceof Unreachable) {
                            logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                        }

                        if (responsesLeft.decrementAndGet() == 0) {

                            if (!nodes.isEmpty()) {
                                logger.error("getSiteData: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                            }

                            respondWithSuccessResult(burstableRateData);

                            taskInProgressMap.remove(id);
                        }
                    }

                });
            }

            return null;
        }

        /**
         * Fans out interface statistics and merges them locally. This is the one fan-out whose
         * merge uses the caller's arguments: aggregatedStatisticTypes, maxResults and sortBy. A
         * node failure is only logged, as in the report fan-out.
         */
        @Override
        public InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getInterfaceDatasetStatistics(String id,
                                                                                                Set<InterfaceStatDatasetType> interfaceDatasetTypes,
                                                                                                Set<AggregatedStatType> aggregatedStatisticTypes,
                                                                                                InterfaceStatSortBy sortBy,
                                                                                                int maxResults,
                                                                                                Map<DeviceSerial, Map<Integer, String>> deviceInterfacesMap,
                                                                                                long startMillis,
                                                                                                long endMillis,
                                                                                                boolean handleStartStopRecords,
                                                                                                ManualBinDuration binDuration,
                                                                                                Integer truncateField,
                                                                                                Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap,
                                                                                                UtilizationThresholdSettings utilizationThresholdSettings) {
            // These ValidationUtils checks run before services is read or any node is contacted.
            ValidationUtils.checkEmptyString(id);
            ValidationUtils.checkEmptyCollection(interfaceDatasetTypes);
            ValidationUtils.checkNull(aggregatedStatisticTypes);
            ValidationUtils.checkNull(sortBy);
            ValidationUtils.checkNull(deviceInterfacesMap);

            // Raw type because node replies carry InterfaceDatasetsStatisticsDto with an unchecked
            // key type. Each node's DTO is kept by node id until the merge.
            @SuppressWarnings("rawtypes")
            Map<NodeId, InterfaceDatasetsStatisticsDto> resultsMap = new HashMap<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return null;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, msg -> {
                    if (msg instanceof ResultMsg) {
                        @SuppressWarnings("unchecked") ResultMsg<InterfaceDatasetsStatisticsDto> resultMsg = (ResultMsg<InterfaceDatasetsStatisticsDto>) msg;
                        final NodeId nodeId1 = (NodeId) resultMsg.getSourceId();
                        if (resultMsg.getResult().isSuccess()) {
                            InterfaceDatasetsStatisticsDto nodeDto = resultMsg.getResult().getValue();
                            if (nodeDto != null) {
                                resultsMap.put(nodeId1, nodeDto);
                            }
                        }
                        else {
                            logger.error("failure result from " + nodeId1, resultMsg.getResult().getThrowable());
                        }

                        // Removed for success and failure alike, so only unreachable nodes remain
                        // for the missing-responses log.
                        nodes.remove(nodeId1);
                    }
                    else if (msg instanceof Unreachable) {
                        logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                    }

                    if (responsesLeft.decrementAndGet() == 0) {


                        if (!nodes.isEmpty()) {
                            logger.error("AggTxQosQueryEngineActor.invokeRemoteNodeReport: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                        }

                        final InterfaceDatasetsStatisticsDto<?> interfaceDataPointStatisticsDto;
                        // With no successful non-null DTO the answer is EMPTY_INSTANCE. Otherwise
                        // every node's keyed datasets are flattened into one list first.
                        if (!resultsMap.isEmpty()) {
                            List<KeyedInterfaceDatasetsDto<?>> keyedDatasets = new ArrayList<>();
                            for (InterfaceDatasetsStatisticsDto dto : resultsMap.values()) {
                                keyedDatasets.addAll(dto.getInterfaceDatasets());
                            }

                            // InterfaceDatasetUtils.merge combines the flattened datasets using
                            // the caller's statistic types, result cap and sort order. The cap
                            // therefore applies to the combined result after the nodes' lists are
                            // joined.
                            keyedDatasets = InterfaceDatasetUtils.merge(
                                    aggregatedStatisticTypes,
                                    keyedDatasets,
                                    maxResults,
                                    sortBy);
                            interfaceDataPointStatisticsDto = new InterfaceDatasetsStatisticsDto(keyedDatasets);
                        }
                        else {
                            interfaceDataPointStatisticsDto = InterfaceDatasetsStatisticsDto.EMPTY_INSTANCE;
                        }
                        respondWithSuccessResult(interfaceDataPointStatisticsDto);

                        taskInProgressMap.remove(id);
                    }
                });
            }

            return null;
        }

        /**
         * Shared by the report queries. It fans the current invocation out, logs node failures
         * without failing the request, and answers with aggregateQosQueryEvents over the non-null
         * events, capped by SERVER_RESULT_LIMIT.
         */
        private void invokeRemoteNodeReport(String id) {
            ValidationUtils.checkNull(id);

            Map<NodeId, QosQueryEvent> resultsMap = new HashMap<>();
            Map<NodeId, ActorRef> nodes = new HashMap<>();

            if (services.isEmpty()) {
                respondWithFailureResult(new Exception("No registered node actors"));
                return;
            }

            final AtomicInteger responsesLeft = new AtomicInteger(services.size());

            for (Map.Entry<NodeId, ActorRef> entry : services.entrySet()) {

                final NodeId nodeId = entry.getKey();
                final ActorRef service = entry.getValue();

                nodes.put(nodeId, service);
                // The id is registered before the send, so a cancelRequest that arrives while
                // replies are pending finds every node that has not answered yet.
                taskInProgressMap.put(id, nodes);

                InvocationMsg invoMsg = new InvocationMsg(nextMsgId(), invocationMsg.getInvocation(), nodeId);
                tell(service, invoMsg);

                onResponseOrUnreachable(invoMsg.getMsgId(), service, msg -> {
                    if (msg instanceof ResultMsg) {
                        @SuppressWarnings("unchecked") ResultMsg<QosQueryEvent> resultMsg = (ResultMsg<QosQueryEvent>) msg;
                        final NodeId nodeId1 = (NodeId) resultMsg.getSourceId();
                        if (resultMsg.getResult().isSuccess()) {
                            QosQueryEvent event = resultMsg.getResult().getValue();
                            if (event != null) {
                                resultsMap.put(nodeId1, event);
                            }
                        }
                        else {
                            logger.error("failure result from " + nodeId1, resultMsg.getResult().getThrowable());
                        }

                        // Removed on any ResultMsg, so the final log lists only the nodes whose
                        // callback reported Unreachable.
                        nodes.remove(nodeId1);
                    }
                    else if (msg instanceof Unreachable) {
                        logger.error("service " + ((Unreachable) msg).actorRef() + " is unreachable.");
                    }

                    if (responsesLeft.decrementAndGet() == 0) {


                        if (!nodes.isEmpty()) {
                            logger.error("AggTxQosQueryEngineActor.invokeRemoteNodeReport: did not receive ResultMsg responses from " + nodes.size() + " nodes. These services may have been unreachable." + nodes.keySet());
                        }

                        // If every node failed or was unreachable, resultsMap is empty and the
                        // merge receives an empty collection.
                        final QosQueryEvent aggEvent = QosQueryDataUtils.aggregateQosQueryEvents(resultsMap.values(), SERVER_RESULT_LIMIT);
                        respondWithSuccessResult(aggEvent);

                        taskInProgressMap.remove(id);
                    }
                });
            }
        }

        /**
         * The id is a random UUID string made locally and sent as the answer. No node is
         * contacted, and the null return is not the answer.
         */
        @Override
        public String generateId() {
            Object result = UUID.randomUUID().toString();
            respondWithSuccessResult(result);
            return null;
        }

        /**
         * Cancels in two places. The scheduler drops any scheduled task under id, and the cancel
         * invocation itself is forwarded to the nodes still recorded for id. The caller gets a
         * null success at once, whether or not anything was running.
         */
        @Override
        public void cancelRequest(String id) {
            AggTxSchedulerActor.CancelScheduledTaskMsg cancelMsg = new AggTxSchedulerActor.CancelScheduledTaskMsg(nextMsgId(), id);
            tell(aggTxSchedulerActor, cancelMsg);

            // remove both fetches and clears the entry, so a second cancel for the same id
            // forwards nothing to the nodes.
            Map<NodeId, ActorRef> set = taskInProgressMap.remove(id);
            if (set != null) {
                for (ActorRef service : set.values()) {
                    // The same InvocationMsg, with its original message id, goes to each pending
                    // node, and no reply is tracked.
                    tell(service, invocationMsg);
                }
            }
            respondWithSuccessResult(null);
        }

        /**
         * Gets or creates the dispatcher for clazz and hands it the listener. Only after the
         * dispatcher acknowledges are the nodes sent the add call, so nodes are asked to report
         * only once the listener is registered locally.
         */
        private void addListener(Class<?> clazz, Object listener) {
            ActorRef eventDispatcherActor = eventDispatcherActors.get(clazz);

            if (eventDispatcherActor == null) {
                eventDispatcherActor = createEventDispatcherActor(clazz, listener);
            }

            final ActorRef eventDispatcherActorRef = eventDispatcherActor;
            final int msgId = nextMsgId();
            tell(eventDispatcherActor, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            // On Unreachable the dispatcher is removed and stopped and the nodes are not told. The
            // addListenerMethods entry made by the caller stays.
            onResponseOrUnreachable(msgId, eventDispatcherActor, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        logger.error("eventDispatcherActor for " + clazz + " is unreachable: " + eventDispatcherActorRef);
                        removeAndStopEventDispatcherActor(clazz);
                        return;
                    }

                    // add service listener for each existing service in the network
                    for (ActorRef service : services.values()) {
                        // replaceArgWithNull builds a new message for each service, each keeping
                        // the original message id. The nodes receive the add call without the
                        // listener object.
                        InvocationMsg newMsg = replaceArgWithNull(invocationMsg, 0);
                        tell(service, newMsg);
                    }
                }
            });
        }

        /**
         * Does nothing when no dispatcher exists for clazz. Otherwise the dispatcher is asked to
         * drop the listener; after its reply the remove call goes to every node and the dispatcher
         * is stopped.
         */
        private void removeListener(Class<?> clazz, Object listener) {
            ActorRef eventDispatcherActor = eventDispatcherActors.get(clazz);
            if (eventDispatcherActor != null) {
                int msgId = nextMsgId();
                tell(eventDispatcherActor, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
                onResponseOrUnreachable(msgId, eventDispatcherActor, new MsgProcessor() {
                    @Override
                    public void process(Object msg) throws Exception {
                        // On Unreachable the nodes are not told, and the dispatcher is only
                        // stopped below.
                        if (msg instanceof Unreachable) {
                            // remove event dispatcher actor and continue below
                        }
                        else {
                            for (ActorRef service : services.values()) {
                                InvocationMsg newMsg = replaceArgWithNull(invocationMsg, 0);
                                tell(service, newMsg);
                            }
                        }
                        // Runs after either kind of reply, so every removal ends the dispatcher
                        // for this interface, and the next add builds a fresh one.
                        removeAndStopEventDispatcherActor(clazz);
                    }
                });
            }
        }
    }

}
