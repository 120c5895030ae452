/*
 * Actor that stands in for a QosQueryEngine, passing engine calls on to a delegate actor and
 * routing listener callbacks back to the actor that subscribed. Each incoming InvocationMsg is
 * rebuilt with the node id learned from NodeAddedMsg. It is then dispatched by the interface that
 * declares the invoked method: a listener interface with a recorded subscriber is told to that
 * subscriber, and an engine call runs on a fresh QosQueryEngineInvocationHandlers. The handlers
 * swap each listener argument for a proxy built on this actor before telling delegate, and hand
 * query calls to delegate unchanged. txListeners and the six per-interface proxy maps are shared
 * state that the add and remove calls keep in step.
 */
package com.melritix.lanet.server.core.qos.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.Recordset;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosClassInfoListener;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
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
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds at most one subscriber per listener interface. txListeners maps the interface class to the
 * ActorRef that asked to subscribe, while each typed map keeps the proxy given to delegate, so
 * that the same instance can be sent again on removal.
 */
public class AggRxQosQueryEngineActor extends AbstractActor {
    /**
     * Receives every passed-on engine call; set once, and never null because both props and the
     * constructor reject null.
     */
    private final ActorRef delegate;
    /**
     * Keyed by listener interface class, for example QosCpuUsageListener.class. handleMsg looks up
     * every InvocationMsg here by the method's declaring class, so only an entry in this map lets
     * a callback reach a subscriber.
     */
    private final Map<Class<?>, ActorRef> txListeners = new HashMap<>();

    /**
     * Each of these six maps holds at most one entry, keyed by its own listener interface class.
     * The entry exists only between the matching add and remove calls and is written together with
     * the txListeners entry for the same key.
     */
    private final Map<Class<?>, QosInterfaceBandwidthListener> interfaceBandwidthListeners = new HashMap<>();
    private final Map<Class<?>, QosCpuUsageListener> cpuUsageListeners = new HashMap<>();
    private final Map<Class<?>, QosMemoryUsageListener> memoryUsageListeners = new HashMap<>();
    private final Map<Class<?>, QosInterfaceDropsListener> interfaceDropsListeners = new HashMap<>();
    private final Map<Class<?>, QosNbarInfoListener> nbarInfoListeners = new HashMap<>();
    private final Map<Class<?>, QosClassInfoListener> classInfoListeners = new HashMap<>();

    /**
     * Taken from the latest NodeAddedMsg and stamped on every InvocationMsg this actor rebuilds;
     * it stays null until such a message arrives, and a later NodeAddedMsg overwrites it.
     */
    private NodeId nodeId;


    /**
     * Private, so instances come only through props, from which Akka builds the actor reflectively
     * with the delegate argument.
     */
    private AggRxQosQueryEngineActor(final ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        this.delegate = delegate;
    }

    /**
     * Checks delegate here as well, because Props.create defers construction: without this, a null
     * would only fail later, when Akka instantiates the actor.
     */
    public static Props props(final ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        return Props.create(AggRxQosQueryEngineActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(final Object msg) throws Exception {
        // Termination notices are consumed without any change to the listener maps.
        if (msg instanceof Terminated) {
            return true;
        }

        // The node id must be recorded before invocations arrive; messages handled earlier go out
        // stamped with a null node.
        if (msg instanceof AggTxHelperActor.NodeAddedMsg) {
            final AggTxHelperActor.NodeAddedMsg infoMsg = (AggTxHelperActor.NodeAddedMsg) msg;
            nodeId = infoMsg.getNodeId();
            return true;
        }

        if (msg instanceof InvocationMsg) {
            final InvocationMsg invMsg = (InvocationMsg) msg;
            // Builds a copy rather than changing the incoming message. The copy keeps the same
            // message id and invocation but carries this actor's nodeId, so both callbacks told to
            // subscribers and calls handed to delegate identify the node.
            final InvocationMsg invocationMsg = new InvocationMsg(invMsg.getMsgId(), invMsg.getInvocation(), nodeId);

            final Method method = invocationMsg.getMethod();
            // The declaring class picks the route: for a callback it is the listener interface,
            // such as QosCpuUsageListener, and for an engine call it is the type that declares the
            // method, such as QosQueryEngine.
            final Class<?> declaringClass = method.getDeclaringClass();
            final ActorRef txListener = txListeners.get(declaringClass);

            // Checked first, so a subscribed listener interface always wins. The isAssignableFrom
            // test below is true for this handler class and for every type it extends or
            // implements, including QosQueryEngine and Object, so methods such as toString also
            // land on the handler.
            if (txListener != null) {
                // we have a registered listener - forward update msg to right receiver proxy
                tell(txListener, invocationMsg);
            } else if (declaringClass.isAssignableFrom(QosQueryEngineInvocationHandlers.class)) {
                // no registered listener - handle the invocation locally
                final QosQueryEngineInvocationHandlers handler = new QosQueryEngineInvocationHandlers(getSender(), invocationMsg);
                // A new handler is made per message, so its sender and invocationMsg belong to
                // this call alone. handleMsg ignores whatever invoke returns, which is why the
                // query handlers can return null.
                invocationMsg.getInvocation().invoke(handler);
            }
            // otherwise it is a callback for a listener that is no longer registered, and it is dropped
            return true;
        }

        // Any other message type is reported as not handled by returning false.
        return false;
    }

    /**
     * Carries out one QosQueryEngine invocation on behalf of its sender. The sender and
     * invocationMsg passed to super are the values the handler methods read, so each handler
     * instance serves exactly one message.
     */
    private class QosQueryEngineInvocationHandlers extends AbstractInvocationHandlers implements QosQueryEngine {
        public QosQueryEngineInvocationHandlers(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addInterfaceBandwidthListener(final QosInterfaceBandwidthListener listener) {
            final Class<QosInterfaceBandwidthListener> keyClazz = QosInterfaceBandwidthListener.class;

            if (txListeners.containsKey(keyClazz)) {
                logger.warning("Already contains listener " + keyClazz);
                return;
            }

            // The listener argument is not passed on. A proxy created from getSelf() takes its
            // place, so delegate is only handed an object built on this actor's own reference.
            final QosInterfaceBandwidthListener senderProxy = AsyncInvocationSender.create(getSelf(), keyClazz);
            // txListeners records the requesting actor, not the proxy; handleMsg tells bandwidth
            // callbacks to this actor.
            txListeners.put(keyClazz, sender);

            interfaceBandwidthListeners.put(keyClazz, senderProxy);
            // Uses a fresh id from nextMsgId() with the same method, so delegate receives an
            // ordinary addInterfaceBandwidthListener call whose only argument is the proxy.
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void removeInterfaceBandwidthListener(final QosInterfaceBandwidthListener listener) {
            final Class<QosInterfaceBandwidthListener> keyClazz = QosInterfaceBandwidthListener.class;

            if (!txListeners.containsKey(keyClazz)) {
                logger.warning("Not removing listener: does not contain listener of " + keyClazz);
                return;
            }

            // Because an actor handles one message at a time, any bandwidth callback handled after
            // this message no longer reaches the old subscriber.
            txListeners.remove(keyClazz);

            // Sends the stored proxy rather than a new one, so delegate gets back the instance it
            // was given on add. The containsKey check above makes it non-null, because both maps
            // are filled and cleared together.
            final QosInterfaceBandwidthListener senderProxy = interfaceBandwidthListeners.remove(keyClazz);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void addCpuUsageListener(final QosCpuUsageListener listener) {
            final Class<QosCpuUsageListener> keyClazz = QosCpuUsageListener.class;

            if (txListeners.containsKey(keyClazz)) {
                logger.warning("Already contains listener " + keyClazz);
                return;
            }

            final QosCpuUsageListener senderProxy = AsyncInvocationSender.create(getSelf(), keyClazz);
            txListeners.put(keyClazz, sender);

            cpuUsageListeners.put(keyClazz, senderProxy);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void removeCpuUsageListener(final QosCpuUsageListener listener) {
            final Class<QosCpuUsageListener> keyClazz = QosCpuUsageListener.class;

            if (!txListeners.containsKey(keyClazz)) {
                logger.warning("Not removing listener: does not contain listener of " + keyClazz);
                return;
            }

            txListeners.remove(keyClazz);

            final QosCpuUsageListener senderProxy = cpuUsageListeners.remove(keyClazz);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void addMemoryUsageListener(final QosMemoryUsageListener listener) {
            final Class<QosMemoryUsageListener> keyClazz = QosMemoryUsageListener.class;

            if (txListeners.containsKey(keyClazz)) {
                logger.warning("Already contains listener " + keyClazz);
                return;
            }

            final QosMemoryUsageListener senderProxy = AsyncInvocationSender.create(getSelf(), keyClazz);
            txListeners.put(keyClazz, sender);

            memoryUsageListeners.put(keyClazz, senderProxy);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void removeMemoryUsageListener(final QosMemoryUsageListener listener) {
            final Class<QosMemoryUsageListener> keyClazz = QosMemoryUsageListener.class;

            if (!txListeners.containsKey(keyClazz)) {
                logger.warning("Not removing listener: does not contain listener of " + keyClazz);
                return;
            }

            txListeners.remove(keyClazz);

            final QosMemoryUsageListener senderProxy = memoryUsageListeners.remove(keyClazz);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void addInterfaceDropsListener(final QosInterfaceDropsListener listener) {
            final Class<QosInterfaceDropsListener> keyClazz = QosInterfaceDropsListener.class;

            if (txListeners.containsKey(keyClazz)) {
                logger.warning("Already contains listener " + keyClazz);
                return;
            }

            final QosInterfaceDropsListener senderProxy = AsyncInvocationSender.create(getSelf(), keyClazz);
            txListeners.put(keyClazz, sender);

            interfaceDropsListeners.put(keyClazz, senderProxy);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void removeInterfaceDropsListener(final QosInterfaceDropsListener listener) {
            final Class<QosInterfaceDropsListener> keyClazz = QosInterfaceDropsListener.class;

            if (!txListeners.containsKey(keyClazz)) {
                logger.warning("Not removing listener: does not contain listener of " + keyClazz);
                return;
            }

            txListeners.remove(keyClazz);

            final QosInterfaceDropsListener senderProxy = interfaceDropsListeners.remove(keyClazz);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void addNbarInfoListener(final QosNbarInfoListener listener) {
            final Class<QosNbarInfoListener> keyClazz = QosNbarInfoListener.class;

            if (txListeners.containsKey(keyClazz)) {
                logger.warning("Already contains listener " + keyClazz);
                return;
            }

            final QosNbarInfoListener senderProxy = AsyncInvocationSender.create(getSelf(), keyClazz);
            txListeners.put(keyClazz, sender);

            nbarInfoListeners.put(keyClazz, senderProxy);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void removeNbarInfoListener(final QosNbarInfoListener listener) {
            final Class<QosNbarInfoListener> keyClazz = QosNbarInfoListener.class;

            if (!txListeners.containsKey(keyClazz)) {
                logger.warning("Not removing listener: does not contain listener of " + keyClazz);
                return;
            }

            txListeners.remove(keyClazz);

            final QosNbarInfoListener senderProxy = nbarInfoListeners.remove(keyClazz);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void addClassInfoListener(final QosClassInfoListener listener) {
            final Class<QosClassInfoListener> keyClazz = QosClassInfoListener.class;

            if (txListeners.containsKey(keyClazz)) {
                logger.warning("Already contains listener " + keyClazz);
                return;
            }

            final QosClassInfoListener senderProxy = AsyncInvocationSender.create(getSelf(), keyClazz);
            txListeners.put(keyClazz, sender);

            classInfoListeners.put(keyClazz, senderProxy);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
        }

        @Override
        public void removeClassInfoListener(final QosClassInfoListener listener) {
            final Class<QosClassInfoListener> keyClazz = QosClassInfoListener.class;

            if (!txListeners.containsKey(keyClazz)) {
                logger.warning("Not removing listener: does not contain listener of " + keyClazz);
                return;
            }

            txListeners.remove(keyClazz);

            final QosClassInfoListener senderProxy = classInfoListeners.remove(keyClazz);
            tell(delegate, new InvocationMsg(nextMsgId(), invocationMsg.getMethod(), new Object[] {senderProxy}));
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

        @Override
        public void removeHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {

        }

        /**
         * The whole invocationMsg, already carrying nodeId, goes to delegate with its arguments
         * untouched. The null returned here goes nowhere, because handleMsg discards the result of
         * invoke.
         */
        @Override
        public QosQueryEvent getReportDataQuery(final String id, final String deviceSerial, final String flexSearchString, final Set<DeviceSerial> deviceSerialsToQueryFor,
                                                final InterfaceDirection direction, final QosQueryType queryType, final long startDate,
                                                final long endDate, final int numResults, final boolean includeDefaultClass) {
            forward(delegate, invocationMsg);
            return null;
        }

        /**
         * Overload that adds per-device time filters and time ranges; it is passed on to delegate
         * exactly like the shorter form.
         */
        @Override
        public QosQueryEvent getReportDataQuery(final String id, final String deviceSerial, final String flexSearchString, final Set<DeviceSerial> deviceSerialsToQueryFor,
                                                final InterfaceDirection direction, final QosQueryType queryType, final long startDate,
                                                final long endDate, final int numResults, final boolean includeDefaultClass,
                                                final Map<DeviceSerial, TimeFilter> timeFilters, final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
            forward(delegate, invocationMsg);
            return null;
        }

        /**
         * The user and the filters are not inspected here; delegate receives them exactly as they
         * arrived inside invocationMsg.
         */
        @Override
        public QosQueryEvent getReportDataQueryImmediately(LiveActionUser liveActionUser, final String id, final String deviceSerial, final String flexSearchString, final Set<DeviceSerial> deviceSerialsToQueryFor,
                                                           final InterfaceDirection direction, final QosQueryType queryType, final long startDate,
                                                           final long endDate, final int numResults, final boolean includeDefaultClass,
                                                           final Map<DeviceSerial, TimeFilter> timeFilters, final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public QosQueryEvent getReportDeviceInterfaceAvailabilityImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, Set<DeviceSerial> viewableSerials, Map<DeviceSerial, Set<String>> deviceSerialToViewableInterfaceMap, QosQueryType queryType, long startDate, long endDate, boolean isInterface, String flexSearchString, Duration customBinDuration, Map<DeviceSerial, TimeFilter> timeFiltersByDevice) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public InterfacesSummaryEvent getReportInterfaceSummaryImmediately(LiveActionUser liveActionUser, String id, final QosQueryType queryType, final Set<DeviceSerial> deviceSerialsToQueryFor, Set<DeviceSerial> viewableSerials, Map<DeviceSerial, Set<String>> deviceSerialToViewableInterfaceMap, final long startDate, final long endDate, String flexSearchString, Map<DeviceSerial, TimeFilter> timeFiltersByDevice) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public SiteAvailabilityDto getSiteAvailabilityDataImmediately(LiveActionUser liveActionUser, String id, String flexSearchString, Set<DeviceSerial> viewabledeviceSerialsToQueryFor, long start, long end, Map<DeviceSerial, TimeFilter> timeFilters) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getDeviceCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public List<NxDeviceStatusAggregation> getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public List<NxSiteStatusAggregation> getCurrentMonitorModelSiteStatusImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Recordset getDeviceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getInterfaceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end, String flexSearchString) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByApplicationDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Recordset getAlertsUtilizationBySiteDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByDeviceDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Recordset getAlertsByInterfaceDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> viewableDeviceSerials, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDetailDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public List<FlexDataEntry> getSiteDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long startDate, long endDate, String flexSearchString, Map<DeviceSerial, TimeFilter> timeFiltersByDevice) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getReportDeviceData(QosReportType type, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long startDate, long endDate) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public List<FlexDataEntry> getBurstableRateData(final String id, final long start, final long end,
                                                        final String flexSearchExpression, final Set<DeviceSerial> viewableDeviceSerialsToQueryFor,
                                                        final String directionExpanded, final boolean retainInterfacesWithCapacityOnly, final Map<DeviceSerial, TimeFilter> timeFilters,
                                                        final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public List<FlexDataEntry> getBurstableRateDataImmediately(LiveActionUser liveActionUser, String id, long start, long end, String searchFilter, Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public List<FlexDataEntry> getBurstableRateData(final String id, final long start, final long end,
                                                        final Collection<FlexFilterEntity> flexFilterEntities, final String directionExpanded,
                                                        final boolean retainInterfacesWithCapacityOnly, final Map<DeviceSerial, TimeFilter> timeFilters) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getInterfaceDatasetStatistics(final String id,
                                                                                                final Set<InterfaceStatDatasetType> interfaceDatasetTypes, final Set<AggregatedStatType> aggregatedStatisticTypes,
                                                                                                final InterfaceStatSortBy interfaceStatSortBy, final int maxResults,
                                                                                                final Map<DeviceSerial, Map<Integer, String>> deviceInterfacesMap, final long startTime, final long endTime,
                                                                                                final boolean handleStartStopRecords, final ManualBinDuration binDuration,
                                                                                                final Integer truncateField, final Map<DeviceSerial, TimeFilter> timeFilters, final UtilizationThresholdSettings utilizationThresholdSettings) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public String generateId() {
            return null;
        }

        @Override
        public void cancelRequest(final String id) {
            forward(delegate, invocationMsg);
        }
    }
}
