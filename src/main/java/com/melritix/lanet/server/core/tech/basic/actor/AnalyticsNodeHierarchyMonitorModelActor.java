package com.melritix.lanet.server.core.tech.basic.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModelEvent;
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.commons.device.DeviceSerialToNameMappingsManager;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.InterfaceModelDto;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.node.actor.RemoteServiceActor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import static com.melritix.lanet.commons.core.service.HierarchyMonitorModelEvent.Type.*;

/**
 * Akka actor whose maps are plain, unsynchronized collections; they are read and written only
 * while a message is being handled, and Akka handles one message at a time per actor, so the
 * handler classes below can use them directly.
 */
public class AnalyticsNodeHierarchyMonitorModelActor extends AbstractActorWithUnboundedStash {

    /**
     * An invocation/message handler for Analytics Node's {@link SdfConfigListener}.
     */
    @SuppressWarnings("unused")
    private class SdfConfigListenerInvocationHandlers extends AbstractInvocationHandlers implements SdfConfigListener {

        /**
         * A new handler object is built for each incoming message, binding that message's sender
         * and invocation for a single dispatch.
         */
        public SdfConfigListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * DEVICE_ADDED builds a fresh router model from the event's DeviceInfo, and DEVICE_REMOVED
         * drops the router with all its interfaces, VLANs, policies and route maps before
         * recording the serial in queuedRemovedDevices; any other event type falls through the
         * switch and changes nothing.
         */
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            switch (event.getType()) {
                case DEVICE_ADDED:
                    // A new router starts as DOWN; its real status arrives later from the remote
                    // service as a DEVICE_STATUS_CHANGED update, which replaces this model object
                    // via routerStatusChanged.
                    RouterMonitorModel routerModel = new RouterMonitorModel(event.getDeviceInfo(), event.getDeviceInfo().getSystemDescription());
                    routerModel.setTrueStatus(QosNodeStatus.DOWN);
                    routerAdded(routerModel);
                    break;
                case DEVICE_REMOVED:
                    routerRemoved(event.getSerial());
                    queuedRemovedDevices.add(event.getSerial());
                    break;
            }
        }

        /**
         * Unpacks the bulk event and handles each single event in order exactly as if it had
         * arrived alone; an empty bulk event does nothing.
         */
        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            for (DeviceConfigEvent evt : event.getSingleDeviceConfigEvents()) {
                deviceConfigEvent(evt);
            }
        }

        /**
         * The remaining config events carry nothing this model tracks, so their handlers are
         * intentionally empty.
         */
        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
        }

        @Override
        public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
        }

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
        }

        @Override
        public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
        }

        @Override
        public void customReportEvent(CustomReportEvent event) {

        }

        @Override
        public void customReportBulkEvent(CustomReportBulkEvent event) {

        }

        @Override
        public void ipslaThresholdEvent(IpslaThresholdEvent event) {

        }

        @Override
        public void reportScheduleEvent(ReportScheduleEvent event) {
        }

        @Override
        public void nodeConfigEvent(NodeConfigEvent event) {
        }

        @Override
        public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
        }
    }

    /**
     * An invocation/message handler for Analytics Node's {@link ReplicableListener} (listens to the remote service).
     */
    @SuppressWarnings("unused")
    private class ReplicableListenerInvocationHandlers extends AbstractInvocationHandlers implements ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> {

        /**
         * Handles events pushed by the remote hierarchy monitor model service after this actor
         * registered itself as its listener.
         */
        public ReplicableListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Replies success even when the event is only buffered; an exception from processUpdate,
         * such as the RuntimeException for an unhandled event type, is logged and returned to the
         * sender as a failure instead of escaping.
         */
        @Override
        public void replicableEvent(ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent> event) {
            try {
                // A non-null buffer means a snapshot has been requested but not yet applied, so
                // the event is held for the sequence-number filter in handleMsg rather than
                // applied to state the snapshot is about to overwrite.
                if (bufferedEventUpdates != null) {
                    bufferedEventUpdates.add(event);
                } else {
                    processUpdate(event.getUpdate());
                }
                respondWithSuccessResult(null);
            } catch (Exception e) {
                logger.error("", e);
                respondWithFailureResult(e);
            }
        }
    }

    /**
     * An invocation/message handler for Analytics Node's {@link ServerHierarchyMonitorModel}.
     */
    @SuppressWarnings("unused")
    private class ServerHierarchyMonitorModelInvocationHandlers extends AbstractInvocationHandlers implements ServerHierarchyMonitorModel {

        /**
         * Serves the public ServerHierarchyMonitorModel queries; each method answers through
         * respondWithSuccessResult or respondWithFailureResult, and the Java return value is not
         * what the caller receives.
         */
        public ServerHierarchyMonitorModelInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Registration is forwarded to the dispatcher child rather than stored here, and success
         * is replied at once; because Akka keeps message order between one sender and one
         * receiver, every event fired after this call reaches the dispatcher behind the
         * AddListenerMsg.
         */
        public void addOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
            int msgId = nextMsgId();
            tell(replicableListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            respondWithSuccessResult(null);
        }

        /**
         * Removal is likewise a message to the dispatcher; events already queued there ahead of
         * the RemoveListenerMsg may still be delivered to the listener.
         */
        public void removeOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
            int msgId = nextMsgId();
            tell(replicableListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            respondWithSuccessResult(null);
        }

        /**
         * The snapshot is deep-copied by getState and stamped with the shared counter, so every
         * event fired afterwards carries a higher number and a client can discard any event at or
         * below the snapshot's number.
         */
        public ReplicableState<MonitorModelDto> getOobReplicableState() {
            respondWithSuccessResult(new ReplicableState<MonitorModelDto>(nextSequenceNumber++, getState()));
            return null;
        }

        /**
         * Registers the listener before building the snapshot, so the listener's registration is
         * queued ahead of every later event, and those events all carry numbers above the
         * snapshot's; this lets the caller join the stream without a gap.
         */
        public ReplicableState<MonitorModelDto> getOobReplicableState(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
            int msgId = nextMsgId();
            tell(replicableListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            respondWithSuccessResult(new ReplicableState<MonitorModelDto>(nextSequenceNumber++, getState()));
            return null;
        }

        /**
         * MonitorModelListener subscribers are held by the second dispatcher child and receive the
         * server-side calls made by the server*Dispatch methods.
         */
        @Override
        public void addMonitorModelListener(MonitorModelListener listener) {
            int msgId = nextMsgId();
            tell(monitorModelListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            respondWithSuccessResult(null);
        }

        @Override
        public void removeMonitorModelListener(MonitorModelListener listener) {
            int msgId = nextMsgId();
            tell(monitorModelListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            respondWithSuccessResult(null);
        }

        /**
         * The list is new, so the caller never sees the live map change, but the router models
         * inside it are the same objects this actor keeps updating.
         */
        @Override
        public List<RouterMonitorModel> getRouters() {
            respondWithSuccessResult(new ArrayList<>(routerMap.values()));
            return null;
        }

        @Override
        public RouterMonitorModel getRouter(DeviceSerial serial) {
            // Replies null when the serial is unknown, for example a device whose DeviceInfo was
            // null at init.
            respondWithSuccessResult(routerMap.get(serial));
            return null;
        }

        /**
         * Two-level lookup, serial then interface name; null is replied both when the device has
         * no interface map and when the interface is absent. The serial is dereferenced for
         * logging on both failure paths, so it must not be null.
         */
        @Override
        public InterfaceMonitorModel getInterface(DeviceSerial serial, String interfaceName) {
            Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
            InterfaceMonitorModel imm = null;
            if (interfaceMap != null) {
                imm = interfaceMap.get(interfaceName);
            } else {
                logger.debug("interfaceMap is null for " + serial.getSerialString() + "--device might be a historical device");
            }
            if (imm == null) {
                logger.debug("InterfaceMonitorModel is null for " + new InterfaceId(serial, interfaceName) + "--interface might be a non-selected interface or the device has not finished loading");
            }
            respondWithSuccessResult(imm);
            return null;
        }

        @Override
        public List<InterfaceMonitorModel> getInterfacesForRouter(DeviceSerial serial) {
            // An unknown device yields an empty list rather than a failure, so callers can iterate
            // the reply without a null check.
            final Map<String, InterfaceMonitorModel> map = routerInterfaceMap.get(serial);
            final List<InterfaceMonitorModel> interfaces = map != null
                    ? new ArrayList<>(map.values())
                    : Collections.emptyList();
            respondWithSuccessResult(interfaces);
            return null;
        }

        @Override
        public Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces() {
            // Both map levels are freshly built so the reply cannot be altered by later puts or
            // removes here, but the interface models themselves are shared rather than copied.
            final Map<DeviceSerial, Map<String, InterfaceMonitorModel>> copy = new HashMap<>();
            for (Map.Entry<DeviceSerial, Map<String, InterfaceMonitorModel>> entry : routerInterfaceMap.entrySet()) {
                copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
            respondWithSuccessResult(copy);
            return null;
        }

        @Override
        public VlanMonitorModel getVlan(DeviceSerial deviceSerial, int vlanIndex) {
            // VLAN, service policy and route map lookups are answered with an
            // UnsupportedOperationException failure rather than a value.
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
            return null;
        }

        @Override
        public List<VlanMonitorModel> getVlansForRouter(DeviceSerial deviceSerial) {
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
            return null;
        }

        @Override
        public ServicePolicyMonitorModel getServicePolicy(DeviceSerial serial, String interfaceName, InterfaceDirection direction) {
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
            return null;
        }

        @Override
        public RouteMapMonitorModel getRouteMap(DeviceSerial serial, String interfaceName) {
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
            return null;
        }

        /**
         * Load state cannot be set through this actor; the call is answered with a failure.
         */
        public void setHierarchyLoaded(DeviceSerial deviceSerial, boolean loadSucceeded) {
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
        }

        @Override
        public void setHierarchyLoading(DeviceSerial deviceSerial, boolean isMonitorOnlyDevice) {
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
        }

        /**
         * Interface connections are never tracked here, so this reports false both in the reply
         * and as the return value.
         */
        public boolean containsInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
            respondWithSuccessResult(false);
            return false;
        }

        @Override
        public InterfaceInfoConnection getInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
            // Always answers with the shared no-connection instance, whatever the device or
            // ifIndex.
            respondWithSuccessResult(InterfaceInfoConnection.getNoConnectionInstance());
            return null;
        }

        /**
         * Always answers with a new empty map.
         */
        public Map<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial deviceSerial) {
            respondWithSuccessResult(new HashMap<>());
            return null;
        }

        @Override
        public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {

            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
            return null;
        }
    }

    /**
     * Proxy whose method calls arrive at this actor as InvocationMsg, so config manager callbacks
     * are processed in mailbox order with the other messages.
     */
    private final SdfConfigListener configListener;

    /**
     * Child dispatcher actors holding the registered ReplicableListener and MonitorModelListener
     * subscribers respectively; they are created by this actor through getContext().
     */
    private final ActorRef replicableListeners;
    private final ActorRef monitorModelListeners;

    /**
     * Calling a listener method on one of these proxies sends that call as a message to the
     * matching dispatcher child; it does not run the listeners on this thread.
     */
    private final ReplicableListener replicableListenerDispatchingProxy;
    private final MonitorModelListener monitorModelListenerDispatchingProxy;

    /**
     * Null means live mode, where remote events are applied at once; a non-null list means a
     * snapshot has been requested after ServiceAddedMsg and incoming events are held until it is
     * applied.
     */
    private List<ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent>> bufferedEventUpdates;

    /**
     * Serial to router model; membership here is the test processUpdate and several change
     * handlers use to decide whether a device is known.
     */
    private final Map<DeviceSerial, RouterMonitorModel> routerMap = new HashMap<>();

    /**
     * Keyed by serial, interface name and direction, so an interface holds at most one input and
     * one output policy.
     */
    private final Map<ImmutableTriple<DeviceSerial, String, InterfaceDirection>, ServicePolicyMonitorModel> servicePolicyMap = new HashMap<>();

    /**
     * Per device, interface name to model; interface updates for a serial with no entry here are
     * silently ignored.
     */
    private final Map<DeviceSerial, Map<String, InterfaceMonitorModel>> routerInterfaceMap = new HashMap<>();

    /**
     * At most one route map per serial and interface name.
     */
    private final Map<ImmutablePair<DeviceSerial, String>, RouteMapMonitorModel> routeMapMap = new HashMap<>();

    /**
     * Per device, VLAN index to model; vlanAdded and vlanRemoved log a warning when a device has
     * no entry.
     */
    private final Map<DeviceSerial, Map<Integer, VlanMonitorModel>> devicesVlanMap = new HashMap<>();

    /**
     * Updated when a router is added, when a snapshot is applied, and on a status change that
     * carries DeviceInfo; the device is removed in routerRemoved.
     */
    private final DeviceSerialToNameMappingsManager deviceNameMappings = new DeviceSerialToNameMappingsManager();

    /**
     * LinkedHashMap keeps devices in the order processUpdate queued them for DEVICE_ADDED or
     * DEVICE_INTERACE_LIST_CHANGED; a later entry for the same serial replaces its configuration
     * without changing that position.
     */
    private volatile Map<DeviceSerial, ServerInterfaceConfiguration> queuedIfConnectionDevices = new LinkedHashMap<>();
    private volatile Set<DeviceSerial> queuedRemovedDevices = new HashSet<>();

    /**
     * A single counter shared by outgoing events and handed-out snapshots, so their numbers are
     * comparable; it starts at 0 and each event or snapshot takes the next value.
     */
    private int nextSequenceNumber;

    /**
     * False until the config manager's device map has been loaded; while false, handleMsg stashes
     * every message.
     */
    private boolean initialized = false;

    /**
     * Steps run in order: subscribe to config events, create both dispatcher children and their
     * proxies, ask the remote service actor to watch the hierarchy service, then fetch the device
     * map asynchronously. Config events and service messages that arrive before the map are
     * stashed and replayed after init, so a device found in both the map and a stashed
     * DEVICE_ADDED ends up with the event's model and empty interface and VLAN maps.
     */
    private AnalyticsNodeHierarchyMonitorModelActor(ActorRef remoteServiceActor, SdfConfigManager configManager) {

        ValidationUtils.checkNull(remoteServiceActor);
        ValidationUtils.checkNull(configManager);

        configListener = proxySendingInvocationsToSelf(SdfConfigListener.class);
        asyncProxy(configManager).addSdfConfigListener(configListener);

        replicableListeners = getContext().actorOf(EventDispatcherActor.props(ReplicableListener.class, getSelf()));
        replicableListenerDispatchingProxy = AsyncInvocationSender.create(replicableListeners, ReplicableListener.class);

        monitorModelListeners = getContext().actorOf(EventDispatcherActor.props(MonitorModelListener.class, getSelf()));
        monitorModelListenerDispatchingProxy = AsyncInvocationSender.create(monitorModelListeners, MonitorModelListener.class);


        tell(remoteServiceActor, new RemoteServiceActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_HIERARCHY_MONITOR_MODEL_AID));

        // Only this callback sets initialized and unstashes, so if the fetch never completes the
        // actor keeps stashing forever.
        invokeAsync(configManager, SdfConfigManager::getDeviceInfoMap, deviceInfoMap -> {
            init(deviceInfoMap);
            initialized = true;
            unstashAll();
        });
    }

    /**
     * The constructor is private, so the actor can only be created from these Props, which pass
     * the two arguments to it when Akka builds the instance.
     */
    public static Props props(ActorRef remoteServiceActor, SdfConfigManager configManager) {
        return Props.create(AnalyticsNodeHierarchyMonitorModelActor.class, remoteServiceActor, configManager);
    }

    /**
     * Each device gets a DOWN router model, empty interface and VLAN maps, and a name mapping; a
     * null DeviceInfo is logged and skipped, so for {A: info, B: null} only A appears in any map.
     */
    private void init(Map<DeviceSerial, DeviceInfo> deviceMap) {
        for (Map.Entry<DeviceSerial, DeviceInfo> entry : deviceMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            DeviceInfo deviceInfo = entry.getValue();
            if (deviceInfo != null) {
                RouterMonitorModel routerModel = new RouterMonitorModel(deviceInfo, deviceInfo.getSystemDescription());
                routerModel.setTrueStatus(QosNodeStatus.DOWN);
                routerMap.put(deviceSerial, routerModel);
                routerInterfaceMap.put(deviceSerial, new HashMap<>());
                devicesVlanMap.put(deviceSerial, new HashMap<>());
                deviceNameMappings.addOrUpdateDevice(deviceInfo);
            } else {
                logger.error("DeviceInfo is null for serial " + deviceSerial);
            }
        }
    }

    @SuppressWarnings("unused")
    private void logDebugFlowResultMessage(String message) {}

    /**
     * Returns true for each message type it handles and false for anything else; ResultMsg replies
     * whose value is not a ReplicableState are also consumed and ignored.
     */
    @Override
    protected boolean handleMsg(Object msg) {

        // Stashing rather than dropping keeps early config events, service notifications and
        // queries so they are replayed in order once init has run.
        if (!this.initialized) {
            stash();
            return true;
        }

        if (msg instanceof RemoteServiceActor.ServiceAddedMsg) {
            // service has connected, listen for updates
            RemoteServiceActor.ServiceAddedMsg addedMsg = ((RemoteServiceActor.ServiceAddedMsg) msg);

            ActorRef service = addedMsg.getService();

            // Buffering begins before the listener request goes out, so events that arrive ahead
            // of the snapshot are kept and filtered rather than applied to state that the snapshot
            // will overwrite.
            bufferedEventUpdates = new ArrayList<>();

            // Asks the connected service to register this actor as its listener; the snapshot is
            // applied when a ResultMsg carrying a ReplicableState reaches the branch below.
            tell(service, "AddListener", getSelf());
            return true;
        }

        if (msg instanceof RemoteServiceActor.ServiceRemovedMsg) {
            // Losing the service only marks models DOWN and keeps them, so queries still answer
            // and a later snapshot restores real statuses.
            updateNodeDown();
            return true;
        }

        if (msg instanceof ResultMsg) {
            ResultMsg<?> resultMsg = (ResultMsg<?>) msg;
            if (resultMsg.getResult().getValue() instanceof ReplicableState) {
                @SuppressWarnings("unchecked")
                ReplicableState<MonitorModelDto> state = (ReplicableState<MonitorModelDto>) resultMsg.getResult().getValue();

                // Overwrites the entry of each router that is in the snapshot; routers missing
                // from it keep their current models.
                processState(state.getState());

                long sequenceNumber = state.getSequenceNumber();

                //update latest state only
                if (bufferedEventUpdates != null) {
                    // Example: a snapshot numbered 10 with buffered events 9, 10, 11 and 12
                    // applies only 11 and 12, because the snapshot already includes the effects of
                    // 9 and 10.
                    for (ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent> event : bufferedEventUpdates) {
                        if (event.getSequenceNumber() > sequenceNumber) {
                            processUpdate(event.getUpdate());
                        }
                    }
                    // Clearing the buffer returns to live mode, and updateClientState then
                    // re-fires the whole model, since processState itself only tells
                    // MonitorModelListeners about interfaces. A state reply received with no
                    // buffer active is applied but triggers neither the replay nor the
                    // re-broadcast.
                    bufferedEventUpdates = null;
                    updateClientState();
                }
            }
            return true;
        }

        // handle listener messages before server messages
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Routes by the interface that declares the invoked method: config manager callbacks,
            // remote service events, and everything else to the server query handlers.
            Class<?> clazz = invocationMsg.getMethod().getDeclaringClass();

            if (clazz.equals(SdfConfigListener.class)) {
                // SDF_CONFIG_MANAGER
                new SdfConfigListenerInvocationHandlers(getSender(), invocationMsg)
                        .dispatchInvocation();
                return true;
            } else if (clazz.equals(ReplicableListener.class)) {
                // remote service actor listener
                new ReplicableListenerInvocationHandlers(getSender(), invocationMsg)
                        .dispatchInvocation();
                return true;
            }

            new ServerHierarchyMonitorModelInvocationHandlers(getSender(), invocationMsg)
                    .dispatchInvocation();
            return true;
        }

        return false;
    }

    /**
     * Re-announces every router: its interface configuration if set, its status, each interface's
     * status with its policies and route map, then its VLANs. Example: a router with a
     * configuration, two interfaces (one with an input policy) and one VLAN fires 1 + 1 + 2 + 1 +
     * 1 = 6 replicable events, taking six sequence numbers.
     */
    private void updateClientState() {
        for (RouterMonitorModel routerModel : routerMap.values()) {
            InterfaceConfiguration ifConfig = routerModel.getInterfaceConfiguration();
            if (ifConfig != null) {
                fireRouterMonitorModelInterfaceInfoChanged(routerModel);
            }
            fireRouterStatusChanged(routerModel);
            DeviceSerial serial = routerModel.getSerial();
            // Relies on each router in routerMap also having an interface map; init, routerAdded
            // and processState create the two together.
            List<InterfaceMonitorModel> interfaceModels = new ArrayList<>(routerInterfaceMap.get(serial).values());
            for (InterfaceMonitorModel interfaceModel : interfaceModels) {
                fireInterfaceStatusChanged(serial, interfaceModel);
                String interfaceName = interfaceModel.getName();
                ServicePolicyMonitorModel inServicePolicy = servicePolicyMap.get(new ImmutableTriple<>(serial, interfaceName, InterfaceDirection.INPUT));
                ServicePolicyMonitorModel outServicePolicy = servicePolicyMap.get(new ImmutableTriple<>(serial, interfaceName, InterfaceDirection.OUTPUT));

                if (inServicePolicy != null) {
                    fireServicePolicyChanged(serial, interfaceModel, inServicePolicy, InterfaceDirection.INPUT);
                }
                if (outServicePolicy != null) {
                    fireServicePolicyChanged(serial, interfaceModel, outServicePolicy, InterfaceDirection.OUTPUT);
                }

                RouteMapMonitorModel routeMapModel = routeMapMap.get(new ImmutablePair<>(serial, interfaceName));
                if (routeMapModel != null) {
                    fireRouteMapChanged(serial, interfaceModel, routeMapModel);
                }
            }

            Map<Integer, VlanMonitorModel> tempVlanMap = devicesVlanMap.get(serial);
            if (tempVlanMap != null) {
                for (VlanMonitorModel vlanModel : tempVlanMap.values()) {
                    fireVlanChanged(serial, vlanModel);
                }
            }
        }
    }

    /**
     * Statuses are changed in place on the stored models (overall and per direction for interfaces
     * and VLANs), and an event is fired for each, so subscribers see DOWN without anything being
     * removed.
     */
    private void updateNodeDown() {
        for (Map.Entry<DeviceSerial, RouterMonitorModel> entry : routerMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            RouterMonitorModel routerMonitorModel = entry.getValue();
            routerMonitorModel.setTrueStatus(QosNodeStatus.DOWN);

            fireRouterStatusChanged(routerMonitorModel);

            // Uses get without a null check, so it relies on the same router-to-interface-map
            // pairing as updateClientState.
            for (InterfaceMonitorModel interfaceMonitorModel : routerInterfaceMap.get(deviceSerial).values()) {
                interfaceMonitorModel.setTrueStatus(QosNodeStatus.DOWN);
                interfaceMonitorModel.setTrueStatus(InterfaceDirection.INPUT, QosNodeStatus.DOWN);
                interfaceMonitorModel.setTrueStatus(InterfaceDirection.OUTPUT, QosNodeStatus.DOWN);
                fireInterfaceStatusChanged(deviceSerial, interfaceMonitorModel);
            }

            Map<Integer, VlanMonitorModel> tempVlanMap = devicesVlanMap.get(deviceSerial);
            if (tempVlanMap != null) {
                for (VlanMonitorModel vlanModel : tempVlanMap.values()) {
                    vlanModel.setTrueStatus(QosNodeStatus.DOWN);
                    vlanModel.setTrueStatus(InterfaceDirection.INPUT, QosNodeStatus.DOWN);
                    vlanModel.setTrueStatus(InterfaceDirection.OUTPUT, QosNodeStatus.DOWN);
                    fireVlanChanged(deviceSerial, vlanModel);
                }
            }
        }
    }

    /**
     * Applies a remote snapshot router by router, replacing the router model, its interface map
     * and its VLAN map, and adding the policies and route maps it carries. The only notification
     * sent is one interfaceAdded batch per router to MonitorModelListeners; replicable listeners
     * learn of the changes from updateClientState.
     */
    private void processState(MonitorModelDto state) {
        Map<DeviceSerial, ServerInterfaceConfiguration> deviceSerialToServerIfConfigMap = new LinkedHashMap<>();

        for (Map.Entry<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> entry : state.getRouterMap().entrySet()) {
            RouterMonitorModel routerMonitorModel = entry.getKey();
            DeviceSerial deviceSerial = routerMonitorModel.getSerial();
            DeviceInfo deviceInfo = routerMonitorModel.getDeviceInfo();
            deviceNameMappings.addOrUpdateDevice(deviceInfo);

            RouterMonitorModel existingRmm = routerMap.put(deviceSerial, routerMonitorModel);

            InterfaceConfiguration ifConfig = routerMonitorModel.getInterfaceConfiguration();
            // Snapshot routers can carry a ServerInterfaceConfiguration wrapper; the stored model
            // keeps only the inner configuration it wraps.
            if (ifConfig != null && ifConfig instanceof ServerInterfaceConfiguration) {
                final ServerInterfaceConfiguration serverIfConfig = (ServerInterfaceConfiguration) ifConfig;
                deviceSerialToServerIfConfigMap.put(deviceSerial, serverIfConfig);
                routerMonitorModel.setInterfaceConfiguration(serverIfConfig.getInterfaceConfiguration());
            }

            // A fresh map replaces the old one, so interfaces that are not in the snapshot
            // disappear from this device.
            ConcurrentMap<String, InterfaceMonitorModel> interfaceMap = new ConcurrentHashMap<>();
            routerInterfaceMap.put(deviceSerial, interfaceMap);

            List<MonitorModelInterfaceAddedEvent> tempAddedInterfaces = new ArrayList<>();
            for (InterfaceModelDto interfaceDto : entry.getValue().getFirst()) {
                InterfaceMonitorModel interfaceModel = interfaceDto.getInterfaceModel();
                String interfaceName = interfaceModel.getName();
                interfaceMap.put(interfaceName, interfaceModel);

                ServicePolicyMonitorModel inPolicy = interfaceDto.getInServicePolicy();
                ServicePolicyMonitorModel outPolicy = interfaceDto.getOutServicePolicy();
                RouteMapMonitorModel routeMap = interfaceDto.getRouteMapModel();

                if (inPolicy != null) {
                    servicePolicyMap.put(new ImmutableTriple<>(deviceSerial, interfaceName, InterfaceDirection.INPUT), inPolicy);
                }
                if (outPolicy != null) {
                    servicePolicyMap.put(new ImmutableTriple<>(deviceSerial, interfaceName, InterfaceDirection.OUTPUT), outPolicy);
                }
                if (routeMap != null) {
                    routeMapMap.put(ImmutablePair.makePair(deviceSerial, interfaceName), routeMap);
                }

                tempAddedInterfaces.add(new MonitorModelInterfaceAddedEvent(interfaceModel, inPolicy, outPolicy, routeMap));
            }
            // Sent even when the router has no interfaces, in which case the batch is empty.
            serverInterfaceAddedEventDispatch(deviceSerial, tempAddedInterfaces);

            ConcurrentMap<Integer, VlanMonitorModel> vlanMap = new ConcurrentHashMap<>();
            // Also a fresh map, so VLANs that are not in the snapshot disappear, and a duplicate
            // VLAN index keeps the last model seen.
            for (VlanMonitorModel vlanModel : entry.getValue().getSecond()) {
                vlanMap.put(vlanModel.getVlanIndex(), vlanModel);
            }
            devicesVlanMap.put(deviceSerial, vlanMap);

        }

    }

    /**
     * Applies one remote event. A null serial is logged and dropped, and an unknown serial is
     * dropped unless the event is DEVICE_ADDED. Even then, DEVICE_ADDED goes through
     * routerStatusChanged, which only replaces routers the config manager already added, so for a
     * new serial it changes nothing here.
     */
    private void processUpdate(HierarchyMonitorModelEvent update) {
        RouterMonitorModel rmm = update.getRouterModel();
        DeviceSerial serial = update.getDeviceSerial();
        if (serial == null) {
            logger.warning("***** Serial is null " + update.getType());
            return;
        }
        if (!routerMap.containsKey(serial) && !update.getType().equals(HierarchyMonitorModelEvent.Type.DEVICE_ADDED)) {
            return;
        }

        logDebugFlowResultMessage("processUpdate() started");

        if (rmm != null) {
            InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
            // Unwraps the ServerInterfaceConfiguration onto the model before the switch, so every
            // handler and subscriber sees only the inner configuration.
            if (ifConfig != null && ifConfig instanceof ServerInterfaceConfiguration) {
                final ServerInterfaceConfiguration serverIfConfig = (ServerInterfaceConfiguration) ifConfig;
                if (update.getType() == HierarchyMonitorModelEvent.Type.DEVICE_STATUS_CHANGED) {

                    DeviceInfo deviceInfo = rmm.getDeviceInfo();
                    // Only status-change events refresh the name mapping here, and only when they
                    // carry DeviceInfo.
                    if (deviceInfo != null) {
                        deviceNameMappings.addOrUpdateDevice(deviceInfo);
                    }
                }

                rmm.setInterfaceConfiguration(serverIfConfig.getInterfaceConfiguration());

                if (update.getType() == HierarchyMonitorModelEvent.Type.DEVICE_INTERACE_LIST_CHANGED
                        || update.getType() == HierarchyMonitorModelEvent.Type.DEVICE_ADDED) {
                    DeviceSerial deviceSerial = rmm.getSerial();
                    queuedIfConnectionDevices.put(deviceSerial, serverIfConfig);
                } else if (update.getType() == HierarchyMonitorModelEvent.Type.DEVICE_REMOVED) {
                    DeviceSerial deviceSerial = rmm.getSerial();
                    queuedRemovedDevices.add(deviceSerial);
                }
            }
        }

        // DEVICE_REMOVED and DEVICE_INTERFACE_CONNECTIONS_CHANGED leave the maps unchanged;
        // routers leave this model only through the config manager's DEVICE_REMOVED.
        switch (update.getType()) {
            case DEVICE_ADDED:
                routerStatusChanged(rmm);
                break;
            case DEVICE_REMOVED:
                break;
            case DEVICE_INTERFACE_CONNECTIONS_CHANGED:
                break;
            case INTERFACE_ADDED:
                interfaceAdded(update.getDeviceSerial(), update.getAddedInterfaces());
                break;
            case INTERFACE_REMOVED:
                interfaceRemoved(update.getDeviceSerial(), update.getInterfaceModel().getName());
                break;
            case VLAN_ADDED:
                vlanAdded(update.getDeviceSerial(), update.getVlanModel());
                break;
            case VLAN_REMOVED:
                vlanRemoved(update.getDeviceSerial(), update.getVlanModel());
                break;

            case DEVICE_STATUS_CHANGED:
                routerStatusChanged(rmm);
                break;
            case INTERFACE_STATUS_CHANGED:
                interfaceStatusChanged(update.getDeviceSerial(), update.getInterfaceModel());
                break;
            case VLAN_CHANGED:
                vlanChanged(update.getDeviceSerial(), update.getVlanModel());
                break;
            case INTERFACE_INFO_CHANGED:
                interfaceInfoChanged(update.getDeviceSerial(), update.getInterfaceModel());
                break;
            case DEVICE_INTERACE_LIST_CHANGED:
                interfaceRouterMonitorModelInfoChanged(rmm);
                break;

            case INPUT_SERVICE_POLICY_CHANGED:
                servicePolicyChanged(update.getDeviceSerial(), update.getInterfaceModel(), InterfaceDirection.INPUT,
                                update.getInputPolicyModel());
                break;
            case OUTPUT_SERVICE_POLICY_CHANGED:
                servicePolicyChanged(update.getDeviceSerial(), update.getInterfaceModel(), InterfaceDirection.OUTPUT,
                                update.getOutputPolicyModel());
                break;
            case ROUTE_MAP_CHANGED:
                routeMapChanged(update.getDeviceSerial(), update.getInterfaceModel(), update.getRouteMapModel());
                break;

            // The exception propagates to the caller: replicableEvent turns it into a failure
            // reply, while during the buffered replay in handleMsg it escapes handleMsg.
            default:
                throw new RuntimeException("unhandled event type: " + update.getType());
        }
    }

    /**
     * Builds a snapshot from copy() of every router, interface, policy, route map and VLAN, so a
     * receiver cannot alter the live models; router order follows routerMap's HashMap iteration,
     * and the connection map of each router is always empty.
     */
    private MonitorModelDto getState() {
        Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> tempRouterMap = new LinkedHashMap<>();

        for (RouterMonitorModel routerModel : routerMap.values()) {
            DeviceSerial serial = routerModel.getSerial();
            // Uses get without a null check, relying on each router having an interface map.
            List<InterfaceMonitorModel> interfaceModels = new ArrayList<>(routerInterfaceMap.get(serial).values());
            Collection<InterfaceModelDto> interfaceDtos = new ArrayList<>();
            for (InterfaceMonitorModel interfaceModel : interfaceModels) {
                String interfaceName = interfaceModel.getName();
                ServicePolicyMonitorModel inServicePolicy = servicePolicyMap.get(new ImmutableTriple<>(serial, interfaceName, InterfaceDirection.INPUT));
                ServicePolicyMonitorModel outServicePolicy = servicePolicyMap.get(new ImmutableTriple<>(serial, interfaceName, InterfaceDirection.OUTPUT));

                RouteMapMonitorModel routeMapModel = routeMapMap.get(new ImmutablePair<>(serial, interfaceName));

                // Absent policies and route maps stay null in the DTO instead of being copied.
                interfaceDtos.add(new InterfaceModelDto(interfaceModel.copy(),
                        inServicePolicy != null ? inServicePolicy.copy() : null,
                        outServicePolicy != null ? outServicePolicy.copy() : null,
                        routeMapModel != null ? routeMapModel.copy() : null));
            }

            Collection<VlanMonitorModel> vlanModels = new ArrayList<>();
            Map<Integer, VlanMonitorModel> tempVlanMap = devicesVlanMap.get(serial);
            if (tempVlanMap != null) {
                for (VlanMonitorModel vlanModel : tempVlanMap.values()) {
                    vlanModels.add(vlanModel.copy());
                }
            }

            Map<Integer, InterfaceInfoConnection> ifInfoConnectionMap = new HashMap<>();
            tempRouterMap.put(routerModel.copy(), ImmutableTriple.makeTriple(
                    interfaceDtos, vlanModels, ifInfoConnectionMap));
        }

        MonitorModelDto state = new MonitorModelDto(tempRouterMap);

        return state;
    }

    private void removeAllInterfaceForRouter(DeviceSerial serial) {
        routerInterfaceMap.remove(serial);
    }

    private void removeAllVlansForRouter(DeviceSerial serial) {
        devicesVlanMap.remove(serial);
    }

    /**
     * Removes one policy; removing a key that is not present does nothing.
     */
    private void removeServicePolicy(DeviceSerial serial, String interfaceName, InterfaceDirection direction) {
        servicePolicyMap.remove(ImmutableTriple.makeTriple(serial, interfaceName, direction));
    }

    private void removeAllServicePolicyForInterface(DeviceSerial serial, String interfaceName) {
        removeServicePolicy(serial, interfaceName, InterfaceDirection.INPUT);
        removeServicePolicy(serial, interfaceName, InterfaceDirection.OUTPUT);
    }

    /**
     * Finds policy keys through the device's interface names, so it must run while that interface
     * map still exists.
     */
    private void removeAllServicePolicyForRouter(DeviceSerial serial) {
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
        if (interfaceMap != null) {
            for (String interfaceName : interfaceMap.keySet()) {
                removeAllServicePolicyForInterface(serial, interfaceName);
            }
        }
    }

    private void removeRouteMap(DeviceSerial serial, String interfaceName) {
        routeMapMap.remove(ImmutablePair.makePair(serial, interfaceName));
    }
    /**
     * Likewise walks the interface names to build route map keys, so it must run before
     * removeAllInterfaceForRouter.
     */
    private void removeAllRouteMapForRouter(DeviceSerial serial) {
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
        if (interfaceMap != null) {
            for (String interfaceName : interfaceMap.keySet()) {
                removeRouteMap(serial, interfaceName);
            }
        }
    }

    /**
     * Ignored when the device has no interface map. An interface name that already exists is
     * replaced together with any policies or route map supplied for it, and one batch event is
     * fired for the whole list, even when the list is empty.
     */
    private void interfaceAdded(DeviceSerial deviceSerial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(deviceSerial);
        if (interfaceMap != null) {
            for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
                InterfaceMonitorModel interfce = addedInterface.getInterface();
                ServicePolicyMonitorModel inPolicy = addedInterface.getInputServicePolicy();
                ServicePolicyMonitorModel outPolicy = addedInterface.getOutputServicePolicy();
                RouteMapMonitorModel routeMap = addedInterface.getRouteMap();

                String interfaceName = interfce.getName();
                interfaceMap.put(interfaceName, interfce);

                if (inPolicy != null) {
                    servicePolicyMap.put(ImmutableTriple.makeTriple(deviceSerial, interfaceName, InterfaceDirection.INPUT), inPolicy);
                }

                if (outPolicy != null) {
                    servicePolicyMap.put(ImmutableTriple.makeTriple(deviceSerial, interfaceName, InterfaceDirection.OUTPUT), outPolicy);
                }

                if (routeMap != null) {
                    routeMapMap.put(ImmutablePair.makePair(deviceSerial, interfaceName), routeMap);
                }
            }
            fireInterfaceAdded(deviceSerial, addedInterfaces);
        }
    }

    /**
     * Policies and route map are removed whether or not the interface is known, but the removal
     * event is fired only when an interface was actually taken out of the map.
     */
    private void interfaceRemoved(DeviceSerial serial, String interfaceName) {
        removeAllServicePolicyForInterface(serial, interfaceName);
        removeRouteMap(serial, interfaceName);
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
        if (interfaceMap != null) {
            InterfaceMonitorModel interfce = interfaceMap.remove(interfaceName);
            if (interfce != null) {
                fireInterfaceRemoved(serial, interfce);
            }
        }
    }

    /**
     * Replaces the whole stored model rather than only its status; an unknown serial is ignored
     * and fires nothing.
     */
    private void routerStatusChanged(RouterMonitorModel router) {
        DeviceSerial serial = router.getSerial();
        if (routerMap.containsKey(serial)) {
            routerMap.put(serial, router);
            fireRouterStatusChanged(router);
        }
    }

    /**
     * Stores the event's model under its name, adding it if it was absent, and fires a status
     * event; a device without an interface map makes this a no-op.
     */
    private void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
        if (interfaceMap != null) {
            interfaceMap.put(interfce.getName(), interfce);
            fireInterfaceStatusChanged(serial, interfce);
        }
    }

    /**
     * Same store-and-fire rule as interfaceStatusChanged, but fires an info-changed event.
     */
    private void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
        if (interfaceMap != null) {
            interfaceMap.put(interfce.getName(), interfce);
            fireInterfaceInfoChanged(serial, interfce);
        }
    }

    /**
     * Stores the router model without checking that the serial is already known, then fires the
     * interface list change.
     */
    private void interfaceRouterMonitorModelInfoChanged(RouterMonitorModel router) {
        routerMap.put(router.getSerial(), router);
        fireRouterMonitorModelInterfaceInfoChanged(router);
    }

    /**
     * Installs the router with new empty interface and VLAN maps, replacing any maps a device with
     * the same serial already had, then fires the add to both kinds of listener.
     */
    private void routerAdded(RouterMonitorModel router) {
        DeviceSerial deviceSerial = router.getSerial();
        DeviceInfo deviceInfo = router.getDeviceInfo();
        deviceNameMappings.addOrUpdateDevice(deviceInfo);
        routerMap.put(deviceSerial, router);
        Map<String, InterfaceMonitorModel> interfaceMap = new HashMap<>();
        routerInterfaceMap.put(deviceSerial, interfaceMap);
        Map<Integer, VlanMonitorModel> vlanMap = new HashMap<>();
        devicesVlanMap.put(deviceSerial, vlanMap);
        fireRouterAdded(router);
    }

    /**
     * Does nothing for an unknown serial; otherwise policies and route maps are removed before the
     * interface map, because both lookups read the interface names from that map.
     */
    private void routerRemoved(DeviceSerial serial) {
        RouterMonitorModel rmm;
        if ((rmm = routerMap.remove(serial)) != null) {
            deviceNameMappings.removeDevice(serial);
            removeAllServicePolicyForRouter(serial);
            removeAllRouteMapForRouter(serial);
            removeAllInterfaceForRouter(serial);
            removeAllVlansForRouter(serial);
            fireRouterRemoved(rmm);
        }
    }

    /**
     * Ignored for unknown devices; otherwise the policy replaces any previous one for that
     * interface and direction, and the event is fired.
     */
    private void servicePolicyChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce,
                                      InterfaceDirection direction, ServicePolicyMonitorModel policy) {
        if (routerMap.containsKey(deviceSerial)) {
            String interfaceName = interfce.getName();
            servicePolicyMap.put(ImmutableTriple.makeTriple(deviceSerial, interfaceName, direction), policy);
            fireServicePolicyChanged(deviceSerial, interfce, policy, direction);
        }
    }

    /**
     * The interface name is read before the known-device check, so the interface model must be
     * non-null even when the event is ignored. A null route map is stored as null and fired with a
     * null copy.
     */
    private void routeMapChanged(DeviceSerial serial, InterfaceMonitorModel interfce, RouteMapMonitorModel routeMap) {
        String interfaceName = interfce.getName();
        if (routerMap.containsKey(serial)) {
            routeMapMap.put(ImmutablePair.makePair(serial, interfaceName), routeMap);
            fireRouteMapChanged(serial, interfce, routeMap);
        }
    }

    /**
     * Stores the VLAN by its index, replacing any VLAN with the same index, and fires an add
     * event.
     */
    private void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
        Map<Integer, VlanMonitorModel> vlanMap = devicesVlanMap.get(serial);
        if (vlanMap != null) {
            vlanMap.put(vlan.getVlanIndex(), vlan);
            fireVlanAdded(serial, vlan);
        } else {
            logger.warning("devicesVlanMap does not exist for " + serial);
        }
    }

    /**
     * Removes by the index of the given model, so it need not be the same object that was stored;
     * the removal event is fired even when no VLAN had that index.
     */
    private void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
        Map<Integer, VlanMonitorModel> vlanMap = devicesVlanMap.get(serial);
        if (vlanMap != null) {
            vlanMap.remove(vlan.getVlanIndex());
            fireVlanRemoved(serial, vlan);
        } else {
            logger.warning("devicesVlanMap does not exist for " + serial);
        }
    }

    /**
     * Same replace-by-index as vlanAdded but fires VLAN_CHANGED; a missing device map is logged
     * only at debug level.
     */
    private void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
        Map<Integer, VlanMonitorModel> vlanMap = devicesVlanMap.get(serial);
        if (vlanMap != null) {
            vlanMap.put(vlan.getVlanIndex(), vlan);
            fireVlanChanged(serial, vlan);
        } else {
            logger.debug("VlanMonitorModel map is null");
        }
    }

    /**
     * Both listener kinds receive the same copy, so a later change to the stored model does not
     * leak into queued events.
     */
    private void fireRouterAdded(RouterMonitorModel router) {
        RouterMonitorModel routerMonitorModelCopy = router.copy();
        DeviceSerial serial = router.getSerial();

        replicableEventDispatch(DEVICE_ADDED, serial, routerMonitorModelCopy, null, null, null, null, null, null, null);
        serverRouterAddedEventDispatch(routerMonitorModelCopy);
    }

    /**
     * Replicable listeners get a copy of the removed model, while MonitorModelListeners get only
     * the serial.
     */
    private void fireRouterRemoved(RouterMonitorModel routerModel) {
        DeviceSerial serial = routerModel.getSerial();
        RouterMonitorModel routerMonitorModelCopy = routerModel.copy();

        replicableEventDispatch(DEVICE_REMOVED, serial, routerMonitorModelCopy, null, null, null, null, null, null, null);
        serverRouterRemovedEventDispatch(serial);
    }

    /**
     * The replicable event carries a copy, but the MonitorModelListener call is given the live
     * stored model.
     */
    private void fireRouterStatusChanged(RouterMonitorModel router) {
        DeviceSerial serial = router.getSerial();
        RouterMonitorModel routerMonitorModelCopy = router.copy();

        replicableEventDispatch(DEVICE_STATUS_CHANGED, serial, routerMonitorModelCopy, null, null, null, null, null, null, null);
        serverRouterStatusChangedEventDispatch(router);
    }

    /**
     * Sends one copy of the router to both kinds of listener, with the interface list change event
     * type.
     */
    private void fireRouterMonitorModelInterfaceInfoChanged(RouterMonitorModel router) {
        RouterMonitorModel routerMonitorModelCopy = router.copy();
        DeviceSerial serial = router.getSerial();
        replicableEventDispatch(DEVICE_INTERACE_LIST_CHANGED, serial, routerMonitorModelCopy, null, null, null, null, null, null, null);
        serverInterfaceRouterMonitorModelConfigurationChangedEventDispatch(routerMonitorModelCopy);
    }

    private void fireDeviceInterfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections) {
        replicableEventDispatch(DEVICE_INTERFACE_CONNECTIONS_CHANGED, null, null, null, null, null, null, null, changedDeviceIfConnections, null);
    }

    /**
     * The rebuilt events reuse the same interface, policy and route map objects rather than
     * copies, and the same new list goes to both kinds of listener.
     */
    private void fireInterfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
        List<MonitorModelInterfaceAddedEvent> tempAddedInterfaces = new ArrayList<>();
        for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
            tempAddedInterfaces.add(new MonitorModelInterfaceAddedEvent(addedInterface.getInterface(),
                    addedInterface.getInputServicePolicy(),
                    addedInterface.getOutputServicePolicy(),
                    addedInterface.getRouteMap()));
        }

        replicableEventDispatch(INTERFACE_ADDED, serial, null, null, null, null, null, null, null, tempAddedInterfaces);
        serverInterfaceAddedEventDispatch(serial, tempAddedInterfaces);
    }

    /**
     * Each server*Dispatch method makes one call on the MonitorModelListener proxy, which sends it
     * to the dispatcher child instead of running it here.
     */
    private void serverRouterAddedEventDispatch(RouterMonitorModel routerMonitorModel) {
        monitorModelListenerDispatchingProxy.routerAdded(routerMonitorModel);
    }

    private void serverRouterRemovedEventDispatch(DeviceSerial deviceSerial) {
        monitorModelListenerDispatchingProxy.routerRemoved(deviceSerial);
    }

    private void serverInterfaceRouterMonitorModelConfigurationChangedEventDispatch(RouterMonitorModel routerMonitorModel) {
        monitorModelListenerDispatchingProxy.interfaceRouterMonitorModelConfigurationChanged(routerMonitorModel);
    }

    private void serverInterfaceAddedEventDispatch(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
        monitorModelListenerDispatchingProxy.interfaceAdded(serial, addedInterfaces);
    }

    private void serverConnectionUpdateEvent(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections) {
        monitorModelListenerDispatchingProxy.interfaceConnectionsChanged(changedDeviceIfConnections);
    }

    private void serverRouterStatusChangedEventDispatch(RouterMonitorModel router) {
        monitorModelListenerDispatchingProxy.routerStatusChanged(router, router.getSerial());
    }

    /**
     * Interface and VLAN events go only to replicable listeners, each with a copy of the model;
     * MonitorModelListeners do not receive them.
     */
    private void fireInterfaceRemoved(DeviceSerial serial, InterfaceMonitorModel interfaceModel) {
        InterfaceMonitorModel interfaceMonitorModelCopy = interfaceModel.copy();
        replicableEventDispatch(INTERFACE_REMOVED, serial, null, interfaceMonitorModelCopy, null, null, null, null, null, null);
    }

    private void fireInterfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
        replicableEventDispatch(INTERFACE_STATUS_CHANGED, serial, null, interfaceMonitorModelCopy, null, null, null, null, null, null);
    }

    private void fireInterfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
        replicableEventDispatch(INTERFACE_INFO_CHANGED, serial, null, interfaceMonitorModelCopy, null, null, null, null, null, null);
    }

    private void fireVlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
        VlanMonitorModel vlanCopy = vlan.copy();
        replicableEventDispatch(VLAN_ADDED, serial, null, null, vlanCopy, null, null, null, null, null);
    }

    private void fireVlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
        VlanMonitorModel vlanCopy = vlan.copy();
        replicableEventDispatch(VLAN_REMOVED, serial, null, null, vlanCopy, null, null, null, null, null);
    }

    private void fireVlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
        VlanMonitorModel vlanCopy = vlan.copy();
        replicableEventDispatch(VLAN_CHANGED, serial, null, null, vlanCopy, null, null, null, null, null);
    }

    /**
     * Unlike the policy version, this accepts a null route map and sends null in the route map
     * slot.
     */
    private void fireRouteMapChanged(DeviceSerial serial, InterfaceMonitorModel interfce, RouteMapMonitorModel routeMap) {
        InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
        RouteMapMonitorModel routeMapCopy = routeMap == null ? null : routeMap.copy();
        replicableEventDispatch(ROUTE_MAP_CHANGED, serial, null, interfaceMonitorModelCopy, null, null, null, routeMapCopy, null, null);
    }

    /**
     * The direction chooses both the event type and the slot the policy copy is placed in; any
     * direction other than INPUT is treated as output. The policy must be non-null because it is
     * copied unconditionally.
     */
    private void fireServicePolicyChanged(DeviceSerial serial, InterfaceMonitorModel interfaceModel,
            ServicePolicyMonitorModel policy, InterfaceDirection direction) {

        InterfaceMonitorModel interfaceMonitorModelCopy = interfaceModel.copy();
        ServicePolicyMonitorModel policyCopy = policy.copy();

        if (direction == InterfaceDirection.INPUT) {
            replicableEventDispatch(INPUT_SERVICE_POLICY_CHANGED, serial, null, interfaceMonitorModelCopy, null, policyCopy, null, null, null, null);
        } else {
            replicableEventDispatch(OUTPUT_SERVICE_POLICY_CHANGED, serial, null, interfaceMonitorModelCopy, null, null, policyCopy, null, null, null);
        }
    }

    /**
     * Builds the event from positional arguments, where null marks an unused slot, and takes one
     * number from the shared counter for each event. Example: with the counter at 5, this event
     * gets 5 and a snapshot requested right after gets 6.
     */
    private void replicableEventDispatch(HierarchyMonitorModelEvent.Type type, DeviceSerial deviceSerial,
                                         RouterMonitorModel routerModel, InterfaceMonitorModel interfaceModel, VlanMonitorModel vlanModel,
                                         ServicePolicyMonitorModel inPolicyModel, ServicePolicyMonitorModel outPolicyModel, RouteMapMonitorModel routeMapModel,
                                         Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections,
                                         List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
        HierarchyMonitorModelEvent event = new HierarchyMonitorModelEvent(type, deviceSerial, routerModel, interfaceModel, vlanModel,
                inPolicyModel, outPolicyModel, routeMapModel, changedDeviceIfConnections, addedInterfaces);
        replicableListenerDispatchingProxy.replicableEvent(new ReplicableEvent<>(nextSequenceNumber++, null, event, false));
    }
}
