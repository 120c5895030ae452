package com.melritix.lanet.server.core.tech.basic.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.text.TimeIntervalFormat;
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
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.InterfaceModelDto;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.device.InterfaceConnectionResolver;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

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
import java.util.stream.Collectors;

/**
 * Aggregates the hierarchy monitor models reported by each node into one server-wide model. Node
 * states and events are applied here, and every change is re-published with its own sequence
 * numbers to replicable listeners and to monitor model listeners. Messages are stashed until the
 * initial device configuration has been loaded.
 */
public class AggTxHierarchyMonitorModelServiceActor extends AbstractActorWithUnboundedStash {

    /**
     * Used on the resolver executor thread to format run durations for the debug log.
     */
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    private final ActorRef replicableListeners;
    private final ActorRef monitorModelListeners;
    private final ReplicableListener replicableListenerDispatchingProxy;
    private final MonitorModelListener monitorModelListenerDispatchingProxy;

    /**
     * Buffered updates for a particular node while state is being applied.
     */
    private final Map<NodeId, List<ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent>>> bufferedEventUpdatesMap = new HashMap<>();
    /**
     * Node id mapped to the serials it owns. This set decides which node may update a device.
     */
    private final Map<NodeId, Set<DeviceSerial>> nodeDeviceMap = new HashMap<>();

    private final Map<DeviceSerial, RouterMonitorModel> routerMap = new HashMap<>();
    /**
     * Keyed by device, interface name and direction. A stored null policy reads the same as no
     * policy.
     */
    private final Map<ImmutableTriple<DeviceSerial, String, InterfaceDirection>, ServicePolicyMonitorModel> servicePolicyMap = new HashMap<>();
    private final Map<DeviceSerial, Map<String, InterfaceMonitorModel>> routerInterfaceMap = new HashMap<>();
    /**
     * Keyed by device and interface name.
     */
    private final Map<ImmutablePair<DeviceSerial, String>, RouteMapMonitorModel> routeMapMap = new HashMap<>();
    private final Map<DeviceSerial, Map<Integer, VlanMonitorModel>> devicesVlanMap = new HashMap<>();

    private final DeviceSerialToNameMappingsManager deviceNameMappings = new DeviceSerialToNameMappingsManager();
    private final InterfaceConnectionResolver ifConnectionResolver = new InterfaceConnectionResolver(deviceNameMappings);
    /**
     * Written by the actor when updates are queued, and replaced by the resolver executor when it
     * drains the queue. Insertion order is kept for the resolver.
     */
    private volatile Map<DeviceSerial, ServerInterfaceConfiguration> queuedIfConnectionDevices = new LinkedHashMap<>();
    /**
     * Devices whose interface connections must be dropped on the next resolver run. The set is
     * swapped out in the same way as queuedIfConnectionDevices.
     */
    private volatile Set<DeviceSerial> queuedRemovedDevices = new HashSet<>();
    /**
     * Runs interface connection resolution off the actor thread, one task at a time.
     */
    private final SerialExecutor ifConnectionsResolverExecutor;

    /**
     * Shared by dispatched events and state snapshots, and increases by one for each of them.
     */
    private int nextSequenceNumber;

    private boolean initialized = false;

    private AggTxHierarchyMonitorModelServiceActor(ActorRef aggTxHelperActor, SdfConfigManager configManager) {
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(configManager);

        // Config callbacks arrive as InvocationMsg to this actor, so they run on the actor thread
        // with the rest of the state.
        SdfConfigListener configListener = proxySendingInvocationsToSelf(SdfConfigListener.class);
        asyncProxy(configManager).addSdfConfigListener(configListener);

        // The executor name identifies its thread in logs.
        ifConnectionsResolverExecutor = new SkipToLastSerialExecutor("AggTxHierarchyMonitorModelServiceActor.InterfaceResolverExecutor");

        replicableListeners = getContext().actorOf(EventDispatcherActor.props(ReplicableListener.class, getSelf()));
        replicableListenerDispatchingProxy = AsyncInvocationSender.create(replicableListeners, ReplicableListener.class);

        monitorModelListeners = getContext().actorOf(EventDispatcherActor.props(MonitorModelListener.class, getSelf()));
        monitorModelListenerDispatchingProxy = AsyncInvocationSender.create(monitorModelListeners, MonitorModelListener.class);

        // Asks the helper to report ServiceAddedMsg and ServiceRemovedMsg as node services come
        // and go.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_HIERARCHY_MONITOR_MODEL_AID));

        // after processing message requesting node deviceInfoMap make ourselves initialized
        invokeAsync(configManager, SdfConfigManager::getNodeDeviceInfoMap, nodeDeviceInfoMap -> {
            init(nodeDeviceInfoMap);
            initialized = true;
            unstashAll();
        });
    }

    public static Props props(ActorRef aggTxHelperActor, SdfConfigManager configManager) {
        return Props.create(AggTxHierarchyMonitorModelServiceActor.class, aggTxHelperActor, configManager);
    }

    /**
     * Creates and maps router map for each device in each node.
     *
     * @param nodeDeviceMap Map of hashmaps containing the node to its devices information.
     */
    private void init(Map<NodeId, Map<DeviceSerial, DeviceInfo>> nodeDeviceMap) {

        // First iteration of for loop creates a deviceSerial map containing each node id and all
        // the devices contained inside of that node
        for (Map.Entry<NodeId, Map<DeviceSerial, DeviceInfo>> entry : nodeDeviceMap.entrySet()) {
            NodeId nodeId = entry.getKey(); // node id
            // returns a map of deviceSerial and device with that specified node id
            Map<DeviceSerial, DeviceInfo> deviceMap = entry.getValue();
            // Stores all the device serials for the node into a hashmap.
            this.nodeDeviceMap.put(nodeId, new HashSet<DeviceSerial>(deviceMap.keySet()));

            // Second iteration of for loop creates a RouterMonitorModel of each device and inserts it into a
            // hashmap containing their specified deviceSerial
            for (Map.Entry<DeviceSerial, DeviceInfo> entry2 : deviceMap.entrySet()) {
                DeviceSerial deviceSerial = entry2.getKey(); // router device serial
                DeviceInfo deviceInfo = entry2.getValue(); // returns device information about the specified router

                if (deviceInfo != null) {
                    // Stores a routerModel with RouterMonitorModel field parameters
                    RouterMonitorModel routerModel = new RouterMonitorModel(deviceInfo, deviceInfo.getSystemDescription());
                    // Devices are shown as DOWN until their node reports a state.
                    routerModel.setTrueStatus(QosNodeStatus.DOWN);
                    // adds RouterMonitorModel to a map with deviceSerial being the key and routerModel being the value
                    routerMap.put(deviceSerial, routerModel);
                    // Creates an interface table for the specified device Serial
                    routerInterfaceMap.put(deviceSerial, new HashMap<String, InterfaceMonitorModel>());
                    // Creates a VLAN table for the specified device Serial
                    devicesVlanMap.put(deviceSerial, new HashMap<Integer, VlanMonitorModel>());
                    deviceNameMappings.addOrUpdateDevice(deviceInfo);
                } else {
                    logger.error("DeviceInfo is null for serial " + deviceSerial);
                }
            }
        }
    }

    /**
     * Returns a boolean for if the deviceSerial is in its associated nodeId hashmap or not.
     *
     * @param nodeId       The device's provided nodeId.
     * @param deviceSerial The device serial.
     * @return boolean The node contains a device or it doesn't.
     */
    private boolean isDeviceInNode(NodeId nodeId, DeviceSerial deviceSerial) {
        // An unknown node owns no devices.
        Set<DeviceSerial> serialSet = nodeDeviceMap.get(nodeId); // a set of specified nodeId's assigned devices
        return serialSet != null && serialSet.contains(deviceSerial);
    }

    /**
     * Debug hook for tracing the processing of updates; currently does nothing.
     */
    private void logDebugResultFlowMessage(String message) {
    }

    /**
     * Handles incoming messaging and its type to produce a message invocation handler (a handler to process message events).
     * Built on top of Akka messaging queues.
     *
     * @param msg message and message type
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected synchronized boolean handleMsg(Object msg) {
        // Stashes incoming messages until the node device info map has been loaded
        if (!initialized) {
            stash();
            return true;
        }

        // A node's service became available: register a listener for it
        else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef service = addedMsg.getService(); // returns the service of the node
            NodeId nodeId = addedMsg.getNodeId(); // returns node id of the node
            // Events from this node arriving before its full state are queued in this list and
            // replayed once the state result arrives. This keeps the state and the incremental
            // updates in sequence order.
            bufferedEventUpdatesMap.put(nodeId, new ArrayList<ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent>>());
            // Every service gets its own child actor. It stamps the node id on replies and
            // invocations, which is how the ResultMsg and replicableEvent handlers know which node
            // a message came from.
            ActorRef intermediary = context().actorOf(Props.create(SetSourceIdActor.class, self(), nodeId)); // wraps the message with the intended source node id
            onUnreachableStop(service, intermediary);
            // The intermediary is the sender, so the node's state reply and its later events pass
            // through it and arrive carrying this node's id.
            tell(service, "AddListener", intermediary);
            return true;
        }

        // A node's service went away: mark its devices down
        else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            // The node's devices are marked down but kept, and buffered events for the node are
            // left as they are.
            updateClientNodeDown(removedMsg.getNodeId());
            return true;
        }
        // Full state of a node: apply it, then replay buffered updates newer than the state
        else if (msg instanceof ResultMsg) {
            ResultMsg<?> resultMsg = (ResultMsg<?>) msg;
            // Results that do not carry a ReplicableState are accepted and ignored.
            if (resultMsg.getResult().getValue() instanceof ReplicableState) {
                @SuppressWarnings("unchecked")
                ReplicableState<MonitorModelDto> state = (ReplicableState<MonitorModelDto>) resultMsg.getResult().getValue();
                Object sourceId = resultMsg.getSourceId();
                if (sourceId instanceof NodeId) {
                    NodeId nodeId = (NodeId) resultMsg.getSourceId();
                    processState(nodeId, state.getState());
                    long sequenceNumber = state.getSequenceNumber();
                    // The node's full state already contains every event up to its own sequence
                    // number, so buffered events are replayed only if newer. For example, with a
                    // state at 10 and buffered events 9, 10, 11 and 12, only 11 and 12 are
                    // applied. Removing the list also ends buffering, so later events for this
                    // node are applied directly. The buffer created on ServiceAddedMsg is expected
                    // to exist here.
                    for (ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent> event : bufferedEventUpdatesMap.remove(nodeId)) {
                        if (event.getSequenceNumber() > sequenceNumber) {
                            processUpdate(nodeId, event.getUpdate());
                        }
                    }
                    // Pushes the freshly applied state of this node to both listener kinds.
                    updateClientState(nodeId);
                } else {
                    logger.error("source id is not a NodeId; was: " + sourceId);
                }
            }
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Class<?> clazz = invocationMsg.getMethod().getDeclaringClass();
            // Invocations are routed by the interface that declares the method. Anything that is
            // neither a config listener call nor a replicable listener call is treated as a
            // service call.
            if (clazz.equals(SdfConfigListener.class)) {
                new SdfConfigListenerInvocationHandlers(getSender(), invocationMsg).dispatchInvocation();
            } else if (clazz.equals(ReplicableListener.class)) {
                new ReplicableListenerInvocationHandlers(getSender(), invocationMsg).dispatchInvocation();
            } else {
                new ServerHierarchyMonitorModelInvocationHandlers(getSender(), invocationMsg).dispatchInvocation();
            }
            return true;
        }
        return false;
    }

    /**
     * Updates the state of the node and its information. Fires changes on interfaces, routers and VLAN information.
     *
     * @param nodeId
     */
    private void updateClientState(NodeId nodeId) {
        // Re-fires the current model of every device in the node, so listeners that saw the node
        // go down receive fresh values for everything.
        Set<DeviceSerial> nodeDevices = nodeDeviceMap.get(nodeId); // Set of device serials grouped in the specified node
        if (nodeDevices == null) {
            return;
        }
        for (DeviceSerial nodeDevice : nodeDevices) {
            RouterMonitorModel routerModel = routerMap.get(nodeDevice);
            if (routerModel == null) {
                continue;
            }
            // find the routerModel with the specified device serial, stores the router's information into an object
            InterfaceConfiguration ifConfig = routerModel.getInterfaceConfiguration();
            if (ifConfig != null) {
                fireRouterMonitorModelInterfaceInfoChanged(routerModel);
            }
            fireRouterStatusChanged(routerModel);

            DeviceSerial serial = routerModel.getSerial(); // returns the router model's device serial
            // put a series of interface models into a list where the interface models are refered to using the specified serial from the specified router model
            List<InterfaceMonitorModel> interfaceModels = new ArrayList<InterfaceMonitorModel>(routerInterfaceMap.get(serial).values());

            // Iterate through interface models and fire their status, service policies and route maps
            for (InterfaceMonitorModel interfaceModel : interfaceModels) {
                fireInterfaceStatusChanged(serial, interfaceModel);

                String interfaceName = interfaceModel.getName(); // get name of interface
                // Get the input/output service policy for specified interface and fire it
                ServicePolicyMonitorModel inServicePolicy = servicePolicyMap.get(new ImmutableTriple<DeviceSerial, String, InterfaceDirection>(serial, interfaceName, InterfaceDirection.INPUT));
                ServicePolicyMonitorModel outServicePolicy = servicePolicyMap.get(new ImmutableTriple<DeviceSerial, String, InterfaceDirection>(serial, interfaceName, InterfaceDirection.OUTPUT));
                fireServicePolicyChanged(serial, interfaceModel, inServicePolicy, InterfaceDirection.INPUT);
                fireServicePolicyChanged(serial, interfaceModel, outServicePolicy, InterfaceDirection.OUTPUT);

                RouteMapMonitorModel routeMapModel = routeMapMap.get(new ImmutablePair<DeviceSerial, String>(serial, interfaceName));
                if (routeMapModel != null) {
                    fireRouteMapChanged(serial, interfaceModel, routeMapModel);
                }
            }

            Map<Integer, VlanMonitorModel> tempVlanMap = devicesVlanMap.get(serial);
            if (tempVlanMap != null) {
                for (VlanMonitorModel vlanModel : tempVlanMap.values()) {
                    //notify client of vlan change
                    fireVlanChanged(serial, vlanModel);
                }
            }
        }

        // The connection mappings cover all devices, not only this node's. The immutable map is
        // copied into a plain Map for the event.
        ImmutableMap<DeviceSerial, ImmutableMap<Integer, InterfaceInfoConnection>> deviceIfConnections = ifConnectionResolver.getInterfaceConnectionMappings().getDevicesInterfaceConnectionsMap();
        fireDeviceInterfaceConnectionsChanged(
                deviceIfConnections.entrySet().stream().collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue
                        )
                )
        );
    }

    /**
     * If the device exists in its specified nodeid hashmap, the device's routerModel status is set to DOWN,
     * as well as the status of its interfaces and their input and output directions. If the VLAN map of the
     * specified device is not null, the VLANs' current status is set to DOWN.
     *
     * @param nodeId the defined node id
     */
    private void updateClientNodeDown(NodeId nodeId) {
        if (nodeDeviceMap.containsKey(nodeId)) { // checks to see if the current node id hashmap contains the specified node id
            for (DeviceSerial deviceSerial : nodeDeviceMap.get(nodeId)) {
                RouterMonitorModel routerMonitorModel = routerMap.get(deviceSerial);
                if (routerMonitorModel == null) {
                    continue;
                }
                routerMonitorModel.setTrueStatus(QosNodeStatus.DOWN);
                fireRouterStatusChanged(routerMonitorModel);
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
        } else {
            logger.error("Node map does not contain nodeId " + nodeId);
        }
    }

    /**
     * Applies the full monitor model state received from a node.
     *
     * @param nodeId The node the state was received from.
     * @param state  Represents the state of the device model.
     */
    private void processState(NodeId nodeId, MonitorModelDto state) {
        Map<DeviceSerial, ServerInterfaceConfiguration> deviceSerialToServerIfConfigMap = new LinkedHashMap<>();
        // This local shadows the routerMap field, so the field is written below through the
        // qualified this.
        Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> routerMap = state.getRouterMap();

        for (Map.Entry<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> entry : routerMap.entrySet()) {
            RouterMonitorModel routerMonitorModel = entry.getKey();
            DeviceSerial deviceSerial = routerMonitorModel.getSerial();

            // Skip devices that don't belong to the specified node
            if (!isDeviceInNode(nodeId, deviceSerial)) {
                continue;
            }

            DeviceInfo deviceInfo = routerMonitorModel.getDeviceInfo();
            deviceNameMappings.addOrUpdateDevice(deviceInfo);

            RouterMonitorModel existingRmm = AggTxHierarchyMonitorModelServiceActor.this.routerMap.put(deviceSerial, routerMonitorModel);

            InterfaceConfiguration ifConfig = routerMonitorModel.getInterfaceConfiguration();
            if (ifConfig != null && ifConfig instanceof ServerInterfaceConfiguration) {
                ServerInterfaceConfiguration serverIfConfig = (ServerInterfaceConfiguration) ifConfig;
                // The wrapped server configuration goes to the connection resolver, and the stored
                // router model keeps only the inner configuration.
                deviceSerialToServerIfConfigMap.put(deviceSerial, serverIfConfig);
                routerMonitorModel.setInterfaceConfiguration(serverIfConfig.getInterfaceConfiguration());
            }

            ConcurrentMap<String, InterfaceMonitorModel> interfaceMap = new ConcurrentHashMap<>();
            // The device's interface map is replaced, not merged, so interfaces missing from this
            // state disappear.
            AggTxHierarchyMonitorModelServiceActor.this.routerInterfaceMap.put(deviceSerial, interfaceMap);
            if (!entry.getValue().getFirst().isEmpty()) {

                List<MonitorModelInterfaceAddedEvent> tempAddedInterfaces = new ArrayList<>();
                for (InterfaceModelDto interfaceDto : entry.getValue().getFirst()) {
                    InterfaceMonitorModel interfaceModel = interfaceDto.getInterfaceModel();
                    String interfaceName = interfaceModel.getName();
                    interfaceMap.put(interfaceName, interfaceModel);

                    ServicePolicyMonitorModel inPolicy = interfaceDto.getInServicePolicy();
                    ServicePolicyMonitorModel outPolicy = interfaceDto.getOutServicePolicy();
                    RouteMapMonitorModel routeMap = interfaceDto.getRouteMapModel();

                    if (inPolicy != null) {
                        servicePolicyMap.put(new ImmutableTriple<DeviceSerial, String, InterfaceDirection>(deviceSerial, interfaceName, InterfaceDirection.INPUT), inPolicy);
                    }

                    if (outPolicy != null) {
                        servicePolicyMap.put(new ImmutableTriple<DeviceSerial, String, InterfaceDirection>(deviceSerial, interfaceName, InterfaceDirection.OUTPUT), outPolicy);
                    } if (routeMap != null) {
                        routeMapMap.put(ImmutablePair.makePair(deviceSerial, interfaceName), routeMap);
                    }

                    tempAddedInterfaces.add(new MonitorModelInterfaceAddedEvent(interfaceModel, inPolicy, outPolicy, routeMap));
                }
                // Goes only to the monitor model listeners. Replicable listeners get the whole
                // picture afterwards from updateClientState.
                serverInterfaceAddedEventDispatch(deviceSerial, tempAddedInterfaces);
            }

            ConcurrentMap<Integer, VlanMonitorModel> vlanMap = new ConcurrentHashMap<>();
            for (VlanMonitorModel vlanModel : entry.getValue().getSecond()) {
                vlanMap.put(vlanModel.getVlanIndex(), vlanModel);
            }
            // The VLAN map is replaced as a whole, keyed by VLAN index. A later VLAN with the same
            // index overwrites an earlier one.
            AggTxHierarchyMonitorModelServiceActor.this.devicesVlanMap.put(deviceSerial, vlanMap);
        }

        Set<DeviceSerial> emptyDevices = Collections.emptySet();
        // A full state never removes connections: the removed-device set is empty, and only
        // devices with a server configuration are passed in.
        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections = ifConnectionResolver.updateInterfaceConnections(deviceSerialToServerIfConfigMap, emptyDevices);
        if (!changedDeviceIfConnections.isEmpty()) {
            interfaceConnectionsChanged(changedDeviceIfConnections);
            serverConnectionUpdateEvent(changedDeviceIfConnections);
        }
    }

    /**
     * Updates interfaces that changed on the device.
     */
    private void refreshInterfaceConnectionsAsync() {
        // This runs on the executor's thread, not the actor's. The queued map and set are swapped
        // for fresh ones at the start of each run. Entries added after the swap go to the next
        // run, so each run handles everything queued before it began.
        ifConnectionsResolverExecutor.execute(() -> {
            synchronized (AggTxHierarchyMonitorModelServiceActor.this) {
            long startTime = System.currentTimeMillis();
            Map<DeviceSerial, ServerInterfaceConfiguration> currentQueuedIfConnectionDevices = queuedIfConnectionDevices;
            queuedIfConnectionDevices = new LinkedHashMap<>();
            Set<DeviceSerial> currentQueuedRemovedDevices = queuedRemovedDevices;
            queuedRemovedDevices = new HashSet<>();
            // A device that was queued for an update and then removed before the run is dropped
            // from the update batch and only processed as removed.
            currentQueuedRemovedDevices.forEach(removedDevice -> currentQueuedIfConnectionDevices.remove(removedDevice));
                Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections = ifConnectionResolver.updateInterfaceConnections(currentQueuedIfConnectionDevices, currentQueuedRemovedDevices);
                if (!changedDeviceIfConnections.isEmpty()) {
                    interfaceConnectionsChanged(changedDeviceIfConnections);
                    serverConnectionUpdateEvent(changedDeviceIfConnections);
                }
            long duration = System.currentTimeMillis() - startTime;
            logger.debug("Processed queued devices for interface connections in " + timeIntervalFormat.format(duration) + ": " + currentQueuedIfConnectionDevices.keySet());
            }
            // rate-limit by sleeping for a bit
            ThreadUtils.sleepUninterruptibly(5000);
        });
    }

    /**
     * Handles change in state of the device or any of its objects.
     *
     * @param update Any effected updated device data.
     */
    private void processUpdate(NodeId nodeId, HierarchyMonitorModelEvent update) {
        RouterMonitorModel rmm = update.getRouterModel();
        DeviceSerial serial = update.getDeviceSerial();
        if (serial == null) {
            logger.warning("***** Serial is null " + update.getType());
            return;
        }

        // A node can only update devices that are listed under it in nodeDeviceMap. Updates for
        // devices that are not configured there, or that are configured under another node, are
        // ignored.
        if (!isDeviceInNode(nodeId, serial)) {
            return;
        }

        // Updates for a device with no router model are dropped, except DEVICE_ADDED. That case
        // still reaches the connection-resolver queue below.
        if (!routerMap.containsKey(serial) && !update.getType().equals(HierarchyMonitorModelEvent.Type.DEVICE_ADDED)) {
            return;
        }

        // Both trace calls go to a hook whose body is empty.
        logDebugResultFlowMessage("processUpdate() started for nodeId=" + nodeId.getUuid().toString());

        if (rmm != null) {
            InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
            if (ifConfig != null && ifConfig instanceof ServerInterfaceConfiguration) {
                ServerInterfaceConfiguration serverIfConfig = (ServerInterfaceConfiguration) ifConfig;
                // Device name mappings are refreshed from node updates only on status changes, and
                // only when the model carries a server interface configuration.
                if (update.getType() == HierarchyMonitorModelEvent.Type.DEVICE_STATUS_CHANGED) {
                    DeviceInfo deviceInfo = rmm.getDeviceInfo();
                    if (deviceInfo != null) {
                        deviceNameMappings.addOrUpdateDevice(deviceInfo);
                    }
                }
                // The router model keeps the inner interface configuration, and the server-side
                // wrapper goes only to the connection resolver.
                rmm.setInterfaceConfiguration(serverIfConfig.getInterfaceConfiguration());

                boolean updateInterfaceConnections = false;
                if (update.getType() == HierarchyMonitorModelEvent.Type.DEVICE_INTERACE_LIST_CHANGED
                        || update.getType() == HierarchyMonitorModelEvent.Type.DEVICE_ADDED) {
                    DeviceSerial deviceSerial = rmm.getSerial();
                    queuedIfConnectionDevices.put(deviceSerial, serverIfConfig);
                    updateInterfaceConnections = true;
                } else if (update.getType() == HierarchyMonitorModelEvent.Type.DEVICE_REMOVED) {
                    DeviceSerial deviceSerial = rmm.getSerial();
                    queuedRemovedDevices.add(deviceSerial);
                    updateInterfaceConnections = true;
                }

                if (updateInterfaceConnections) {
                    refreshInterfaceConnectionsAsync();
                }
            }
        }

        // routerStatusChanged ignores serials not yet in routerMap. A DEVICE_ADDED for a device
        // not yet added through configuration therefore only feeds the connection resolver.
        switch (update.getType()) {
            case DEVICE_ADDED:
                routerStatusChanged(rmm);
                break;
            // A node's DEVICE_REMOVED does not remove the router model. Models are removed only by
            // the configuration DEVICE_REMOVED event in routerRemoved.
            case DEVICE_REMOVED:
                // Intentional fall-through.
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
                servicePolicyChanged(update.getDeviceSerial(), update.getInterfaceModel(), InterfaceDirection.INPUT, update.getInputPolicyModel());
                break;
            case OUTPUT_SERVICE_POLICY_CHANGED:
                servicePolicyChanged(update.getDeviceSerial(), update.getInterfaceModel(), InterfaceDirection.OUTPUT, update.getOutputPolicyModel());
                break;
            case ROUTE_MAP_CHANGED:
                routeMapChanged(update.getDeviceSerial(), update.getInterfaceModel(), update.getRouteMapModel());
                break;
            default:
                // Every event type has to be listed here. An unlisted type throws, and when called
                // from replicableEvent that exception is returned to the node as a failure result.
                throw new RuntimeException("unhandled event type: " + update.getType());
        }
        logDebugResultFlowMessage("processUpdate() started for nodeId=" + nodeId.getUuid().toString());
    }

    /**
     * Defines and declares all the properties regarding the current state of the device.
     *
     * @return MonitorModelDto Values of inteface information, router information, and VLAN information of the device.
     */
    private MonitorModelDto getState() {
        Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> tempRouterMap =
                new LinkedHashMap<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>>();

        for (RouterMonitorModel routerModel : routerMap.values()) {
            DeviceSerial serial = routerModel.getSerial();
            List<InterfaceMonitorModel> interfaceModels = new ArrayList<InterfaceMonitorModel>(routerInterfaceMap.get(serial).values());

            ImmutableMap<DeviceSerial, ImmutableMap<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap
                    = ifConnectionResolver.getInterfaceConnectionMappings().getDevicesInterfaceConnectionsMap();

            Collection<InterfaceModelDto> interfaceDtos = new ArrayList<InterfaceModelDto>();
            for (InterfaceMonitorModel interfaceModel : interfaceModels) {
                String interfaceName = interfaceModel.getName();
                ServicePolicyMonitorModel inServicePolicy = servicePolicyMap.get(new ImmutableTriple<DeviceSerial, String, InterfaceDirection>(serial, interfaceName, InterfaceDirection.INPUT));
                ServicePolicyMonitorModel outServicePolicy = servicePolicyMap.get(new ImmutableTriple<DeviceSerial, String, InterfaceDirection>(serial, interfaceName, InterfaceDirection.OUTPUT));
                RouteMapMonitorModel routeMapModel = routeMapMap.get(new ImmutablePair<DeviceSerial, String>(serial, interfaceName));
                interfaceDtos.add(new InterfaceModelDto(
                        interfaceModel.copy(),
                        inServicePolicy != null ? inServicePolicy.copy() : null,
                        outServicePolicy != null ? outServicePolicy.copy() : null,
                        routeMapModel != null ? routeMapModel.copy() : null));
            }

            Collection<VlanMonitorModel> vlanModels = new ArrayList<VlanMonitorModel>();
            Map<Integer, VlanMonitorModel> tempVlanMap = devicesVlanMap.get(serial);
            if (tempVlanMap != null) {
                for (VlanMonitorModel vlanModel : tempVlanMap.values()) {
                    vlanModels.add(vlanModel.copy());
                }
            }
            Map<Integer, InterfaceInfoConnection> ifInfoConnectionMap = deviceIfConnectionsMap.get(serial);
            if (ifInfoConnectionMap == null) {
                // Devices with no resolved connections get an empty map, never null.
                ifInfoConnectionMap = Collections.emptyMap();
            }
            tempRouterMap.put(
                    routerModel.copy(),
                    ImmutableTriple.makeTriple(interfaceDtos, vlanModels, ifInfoConnectionMap)
            );
        }

        MonitorModelDto state = new MonitorModelDto(tempRouterMap);
        return state;
    }

    /**
     * The interface map is removed without touching the policies or route maps keyed by the same
     * names. Callers must clear those first.
     */
    private void removeAllInterfaceForRouter(DeviceSerial serial) {
        routerInterfaceMap.remove(serial);
    }

    private void removeAllVlansForRouter(DeviceSerial serial) {
        devicesVlanMap.remove(serial);
    }

    private void removeServicePolicy(DeviceSerial serial, String interfaceName, InterfaceDirection direction) {
        servicePolicyMap.remove(ImmutableTriple.makeTriple(serial, interfaceName, direction));
    }

    private void removeAllServicePolicyForInterface(DeviceSerial serial, String interfaceName) {
        removeServicePolicy(serial, interfaceName, InterfaceDirection.INPUT);
        removeServicePolicy(serial, interfaceName, InterfaceDirection.OUTPUT);
    }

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

    private void removeAllRouteMapForRouter(DeviceSerial serial) {
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
        if (interfaceMap != null) {
            for (String interfaceName : interfaceMap.keySet()) {
                removeRouteMap(serial, interfaceName);
            }
        }
    }

    /**
     * Stores the added interfaces with their service policies and route maps and fires the interface added event.
     *
     * @param deviceSerial    Device serial.
     * @param addedInterfaces The added interfaces with their service policies and route maps.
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
                // An interface with the same name replaces the earlier one. Its policies and route
                // map are overwritten only when the new event carries them.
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
     * Removes all of the selected interface's data information.
     *
     * @param serial        Device serial.
     * @param interfaceName Name of interface.
     */
    private void interfaceRemoved(DeviceSerial serial, String interfaceName) {
        //remove all associated interfaceConfigurations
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
     * Sets the state of the router if the current router is in the router hashmap.
     * <p>
     * Fires the router's current state to the event dispatch thread.
     *
     * @param router
     */
    private void routerStatusChanged(RouterMonitorModel router) {
        DeviceSerial serial = router.getSerial();
        // Unknown serials are ignored, so a status change cannot create a router.
        if (routerMap.containsKey(serial)) { // checks to make sure current device model is in the map
            routerMap.put(serial, router); // adds device model to the router map
            fireRouterStatusChanged(router); // fires the device model status change event to the dispatch thread
        }
    }

    /**
     * Sets the state of the interface only if the device has an interface map.
     *
     * @param serial    Represents the device serial.
     * @param interfce  Interface information.
     */
    private void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
        if (interfaceMap != null) {
            interfaceMap.put(interfce.getName(), interfce);
            fireInterfaceStatusChanged(serial, interfce);
        }
    }

    /**
     * Updates the current interface model with the new interface information and fires the property changed.
     *
     * @param serial    Device serial of the device to be checked.
     * @param interfce  Interface information.
     */
    private void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
        if (interfaceMap != null) {
            interfaceMap.put(interfce.getName(), interfce);
            fireInterfaceInfoChanged(serial, interfce);
        }
    }

    /**
     * Stores the router in the router map and fires the interface configuration change.
     *
     * @param router Current router being tested.
     */
    private void interfaceRouterMonitorModelInfoChanged(RouterMonitorModel router) {
        // Stored unconditionally; processUpdate has already rejected devices without a router
        // model.
        routerMap.put(router.getSerial(), router);
        fireRouterMonitorModelInterfaceInfoChanged(router);
    }

    /**
     * Fires out all device connections that changed on the device.
     *
     * @param changedDeviceIfConnections
     */
    private void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections) {
        fireDeviceInterfaceConnectionsChanged(changedDeviceIfConnections);
    }

    /**
     * Creates a hashmap interface table and VLAN table for the specified device, together with a holder for device information,
     * and notifies the client of the routerMonitorModel change.
     *
     * @param nodeId The node to which the device has been added.
     * @param router The router model containing the router device information.
     */
    private void routerAdded(NodeId nodeId, RouterMonitorModel router) {
        DeviceSerial deviceSerial = router.getSerial(); // serial value of device
        DeviceInfo deviceInfo = router.getDeviceInfo(); // retrieves that devices info
        deviceNameMappings.addOrUpdateDevice(deviceInfo);
        routerMap.put(deviceSerial, router); // stores the device serial along with its associated router information
        // The node's device set is created on first use, so configuration events may add devices
        // to nodes unknown at startup.
        Set<DeviceSerial> deviceSet = nodeDeviceMap.get(nodeId); // gets the device serials of the corresponding node id
        if (deviceSet == null) {
            deviceSet = new HashSet<DeviceSerial>();
            nodeDeviceMap.put(nodeId, deviceSet);
        }
        deviceSet.add(deviceSerial); // adds the device serial to the node id
        // An existing device added again gets fresh empty interface and VLAN maps, and its
        // previous interfaces and VLANs are dropped.
        Map<String, InterfaceMonitorModel> interfaceMap = new HashMap<String, InterfaceMonitorModel>();
        routerInterfaceMap.put(deviceSerial, interfaceMap);
        Map<Integer, VlanMonitorModel> vlanMap = new HashMap<>();
        devicesVlanMap.put(deviceSerial, vlanMap);
        fireRouterAdded(router);
    }

    /**
     * Removes the device and all its service policies, route maps, interfaces and VLANs if the device serial
     * belongs to the specified node, and fires the router removed event.
     *
     * @param nodeId The node ID to which the device serial is associated with.
     * @param serial The device serial.
     */
    private void routerRemoved(NodeId nodeId, DeviceSerial serial) {
        Set<DeviceSerial> deviceSet = nodeDeviceMap.get(nodeId); // grab the hashset of the specified node key
        if (deviceSet != null) {
            // Cleanup runs only if the serial was listed under this node. A removal naming the
            // wrong node leaves the device untouched.
            if (deviceSet.remove(serial)) { // be sure that the hash set did not return false when removing the device serial from the device set
                deviceNameMappings.removeDevice(serial);
                // The service policy and route map removals walk the device's interface map to
                // find names. They must run before removeAllInterfaceForRouter, or those entries
                // would stay behind.
                removeAllServicePolicyForRouter(serial);
                removeAllRouteMapForRouter(serial);
                removeAllInterfaceForRouter(serial);
                removeAllVlansForRouter(serial);
                // The router model is taken out of routerMap last, after all of its dependent maps
                // have been cleared.
                fireRouterRemoved(routerMap.remove(serial));
            }
        }
    }

    /**
     * Check if there is a device model associated with the device serial inside of the router map.
     * If there is, the service policy for the interface and direction is stored and fired to the dispatch thread.
     *
     * @param deviceSerial The device serial info.
     * @param interfce     The interface info.
     * @param direction    The interface direction on the device.
     * @param policy       The service policy info.
     */
    private void servicePolicyChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce, InterfaceDirection direction,
                                      ServicePolicyMonitorModel policy) {
        if (routerMap.containsKey(deviceSerial)) {
            String interfaceName = interfce.getName(); // device interface name
            // Sets the policy for the specific device serial, interface name, and interface direction on the device
            servicePolicyMap.put(ImmutableTriple.makeTriple(deviceSerial, interfaceName, direction), policy);
            fireServicePolicyChanged(deviceSerial, interfce, policy, direction);
        }
    }

    /**
     * Gets the route map model from the device model map and set its value.
     *
     * @param serial
     * @param interfce
     * @param routeMap
     */
    private void routeMapChanged(DeviceSerial serial, InterfaceMonitorModel interfce, RouteMapMonitorModel routeMap) {
        String interfaceName = interfce.getName(); // get the name of the interface
        if (routerMap.containsKey(serial)) { // sets the route map model
            // A null route map may be stored and published.
            routeMapMap.put(ImmutablePair.makePair(serial, interfaceName), routeMap);
            fireRouteMapChanged(serial, interfce, routeMap);
        }
    }

    /**
     * Adds a VLAN model to the device.
     *
     * @param serial Device serial
     * @param vlan   VLAN model containing information about the vlan.
     */
    private void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
        Map<Integer, VlanMonitorModel> vlanMap;
        vlanMap = devicesVlanMap.get(serial);
        if (vlanMap != null) {
            // A VLAN with the same index is replaced.
            vlanMap.put(vlan.getVlanIndex(), vlan);
            fireVlanAdded(serial, vlan);
        } else {
            logger.warning("devicesVlanMap does not exist for " + serial);
        }
    }

    /**
     * Checks the VLAN hashmap for the specified device serial. This is to ensure that the hash map does exist.
     * If it does, the specified vlan is removed from the map and fired to the dispatch thread.
     *
     * @param serial The device serial information.
     * @param vlan   The vlan information.
     */
    private void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
        Map<Integer, VlanMonitorModel> vlanMap;
        vlanMap = devicesVlanMap.get(serial);
        if (vlanMap != null) {
            // Removes by index, so any VLAN model with the same index matches.
            vlanMap.remove(vlan.getVlanIndex());
            fireVlanRemoved(serial, vlan);
        } else {
            logger.warning("devicesVlanMap does not exist for " + serial);
        }
    }

    /**
     * Gets the serial's associated vlan map and replaces the vlan index number with the vlan that has changed.
     *
     * @param serial
     * @param vlan
     */
    private void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
        Map<Integer, VlanMonitorModel> vlanMap;
        vlanMap = devicesVlanMap.get(serial);
        if (vlanMap != null) {
            vlanMap.put(vlan.getVlanIndex(), vlan);
            fireVlanChanged(serial, vlan);
        } else {
            logger.debug("VlanMonitorModel map is null");
        }
    }

    /**
     * Defines the routerrModel and uses it to fire the router added event to the dispatch thread.
     *
     * @param router Current device model.
     */
    private void fireRouterAdded(RouterMonitorModel router) {

        // Replicable listeners and monitor model listeners receive this same copy, never the live
        // model.
        RouterMonitorModel routerMonitorModelCopy = router.copy();

        DeviceSerial serial = router.getSerial();

        replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_ADDED, serial, routerMonitorModelCopy, null, null, null, null, null, null, null);

        serverRouterAddedEventDispatch(routerMonitorModelCopy);
    }

    /**
     * Fires the router removed event with a copy of the router model.
     *
     * @param routerModel An object containing the device's information.
     */
    private void fireRouterRemoved(RouterMonitorModel routerModel) {

        @SuppressWarnings("UnnecessaryLocalVariable")
        DeviceSerial serial = routerModel.getSerial();

        @SuppressWarnings("UnnecessaryLocalVariable")
        RouterMonitorModel routerMonitorModelCopy = routerModel.copy();

        replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_REMOVED, serial, routerMonitorModelCopy, null, null, null, null, null, null, null);

        serverRouterRemovedEventDispatch(serial);
    }

    private void fireRouterStatusChanged(RouterMonitorModel router) {

        DeviceSerial serial = router.getSerial();

        RouterMonitorModel routerMonitorModelCopy = router.copy();

        replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_STATUS_CHANGED, serial, routerMonitorModelCopy, null, null, null, null, null, null, null);

        // Monitor model listeners receive the live router model here, while the replicable event
        // carries the copy.
        serverRouterStatusChangedEventDispatch(router);
    }

    private void fireRouterMonitorModelInterfaceInfoChanged(RouterMonitorModel router) {

        RouterMonitorModel routerMonitorModelCopy = router.copy();

        DeviceSerial serial = router.getSerial();

        replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_INTERACE_LIST_CHANGED, serial, routerMonitorModelCopy, null, null, null, null, null, null, null);

        serverInterfaceRouterMonitorModelConfigurationChangedEventDispatch(routerMonitorModelCopy);
    }

    private void fireDeviceInterfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections) {
        // Connection changes carry no device serial; the whole per-device map travels in the
        // event.
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_INTERFACE_CONNECTIONS_CHANGED, null, null, null, null, null, null, null, changedDeviceIfConnections, null);
    }

    /**
     * notify client of interface added
     *
     * @param deviceSerial   Device serial
     * @param addedInterfaces Interface to be added
     */
    private void fireInterfaceAdded(DeviceSerial deviceSerial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
        // New event objects wrap the same interface, policy and route map models, which are not
        // copied. The one list is passed to both listener kinds.
        List<MonitorModelInterfaceAddedEvent> tempAddedInterfaces = new ArrayList<>();

        for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
            // send new event objects to the client
            tempAddedInterfaces.add(
                    new MonitorModelInterfaceAddedEvent(addedInterface.getInterface(), addedInterface.getInputServicePolicy(),
                            addedInterface.getOutputServicePolicy(), addedInterface.getRouteMap()));
        }
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.INTERFACE_ADDED, deviceSerial, null, null, null, null, null, null, null, tempAddedInterfaces);

        serverInterfaceAddedEventDispatch(deviceSerial, tempAddedInterfaces);
    }

    /**
     * Notifies subscribers that the interface has been removed.
     *
     * @param serial         Device serial.
     * @param interfaceModel Interface model to be removed.
     */
    private void fireInterfaceRemoved(DeviceSerial serial, InterfaceMonitorModel interfaceModel) {
        InterfaceMonitorModel interfaceMonitorModelCopy = interfaceModel.copy();
        // Interface removed update
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.INTERFACE_REMOVED, serial, null, interfaceMonitorModelCopy, null, null, null, null, null, null);

        serverInterfaceRemovedEventDispatch(serial, interfaceModel.getName());
    }

    /**
     * Notifies the monitor model listeners that a router has been added.
     *
     * @param routerMonitorModel The device's RouterMonitorModel
     */
    private void serverRouterAddedEventDispatch(RouterMonitorModel routerMonitorModel) {
        monitorModelListenerDispatchingProxy.routerAdded(routerMonitorModel);
    }

    /**
     * Notifies the monitor model listeners of a device's removal.
     *
     * @param deviceSerial The device serial information.
     */
    private void serverRouterRemovedEventDispatch(DeviceSerial deviceSerial) {
        monitorModelListenerDispatchingProxy.routerRemoved(deviceSerial);
    }

    /**
     * Signals listener that the monitor model interface configuration has changed.
     *
     * @param routerMonitorModel Object which holds the device information.
     */
    private void serverInterfaceRouterMonitorModelConfigurationChangedEventDispatch(RouterMonitorModel routerMonitorModel) {
        monitorModelListenerDispatchingProxy.interfaceRouterMonitorModelConfigurationChanged(routerMonitorModel);
    }

    /**
     * interfaceAdded
     *
     * @param deviceSerial    Device Serial
     * @param addedInterfaces List of interfaces to be added
     */
    private void serverInterfaceAddedEventDispatch(DeviceSerial deviceSerial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
        monitorModelListenerDispatchingProxy.interfaceAdded(deviceSerial, addedInterfaces);
    }

    /**
     * Depending on the device serial and interface name, the server picks up the interface removed event and sends it out to the listener.
     *
     * @param deviceSerial  Device serial.
     * @param interfaceName Name of interface.
     */
    private void serverInterfaceRemovedEventDispatch(DeviceSerial deviceSerial, String interfaceName) {
        monitorModelListenerDispatchingProxy.interfaceRemoved(deviceSerial, interfaceName);
    }

    private void serverConnectionUpdateEvent(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections) {
        monitorModelListenerDispatchingProxy.interfaceConnectionsChanged(changedDeviceIfConnections);
    }

    /**
     * routerStatusChanged
     *
     * @param router router to fire status change of
     */
    private void serverRouterStatusChangedEventDispatch(RouterMonitorModel router) {
        monitorModelListenerDispatchingProxy.routerStatusChanged(router, router.getSerial());
    }


    /**
     * Makes a copy of the interface model and sends the interface status change out to the client.
     *
     * @param serial   Device serial of device being checked.
     * @param interfce Interface information.
     */
    private void fireInterfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        // Status changes go only to replicable listeners.
        InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
        // Interface status update
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.INTERFACE_STATUS_CHANGED, serial, null, interfaceMonitorModelCopy, null, null, null, null, null, null);
    }

    /**
     * Makes a copy of the interface model and sends the interface info change out to the client.
     *
     * @param serial   Device serial of device being checked.
     * @param interfce Interface information.
     */
    private void fireInterfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
        // Interface info update
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.INTERFACE_INFO_CHANGED, serial, null, interfaceMonitorModelCopy, null, null, null, null, null, null);
    }

    /**
     * Copies the information of the VLAN to the current VLAN Monitor Model and sends the information out to the replicable listener.
     *
     * @param serial Device serial.
     * @param vlan   The logical local area network.
     */
    private void fireVlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
        VlanMonitorModel vlanCopy = vlan.copy();
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.VLAN_ADDED, serial, null, null, vlanCopy, null, null, null, null, null);
    }

    /**
     * Notifies the replicable listeners that the VLAN has been removed.
     *
     * @param serial Device serial.
     * @param vlan   VLAN model with the VLAN information
     */
    private void fireVlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
        VlanMonitorModel vlanCopy = vlan.copy();
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.VLAN_REMOVED, serial, null, null, vlanCopy, null, null, null, null, null);
    }

    /**
     * Makes a copy of the vlan and notifies the replicable listeners of the vlan change.
     *
     * @param serial
     * @param vlan
     */
    private void fireVlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
        VlanMonitorModel vlanCopy = vlan.copy();
        // notify clients of vlan change
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.VLAN_CHANGED, serial, null, null, vlanCopy, null, null, null, null, null);
    }

    /**
     * Creates a route map monitor model
     * of the routeMap argument passed through this function.
     *
     * @param serial   DeviceSerial of the specified device.
     * @param interfce The interface model being specified.
     * @param routeMap The map being used denoting route paths.
     */
    private void fireRouteMapChanged(DeviceSerial serial, InterfaceMonitorModel interfce, RouteMapMonitorModel routeMap) {
        InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
        RouteMapMonitorModel routeMapCopy = (routeMap == null) ? null : routeMap.copy();
        // Interface route map changed
        replicableEventDispatch(HierarchyMonitorModelEvent.Type.ROUTE_MAP_CHANGED, serial, null,
                interfaceMonitorModelCopy, null, null, null, routeMapCopy, null, null);
    }

    /**
     * Makes a copy of the interface model and policy and dispatches it according to the direction.
     *
     * @param serial         Device serial of the device.
     * @param interfaceModel Device interface model.
     * @param policy         The policy values of the device.
     * @param direction      The direction of the interface. Either input or output-side.
     */
    private void fireServicePolicyChanged(DeviceSerial serial, InterfaceMonitorModel interfaceModel, ServicePolicyMonitorModel policy,
                                          InterfaceDirection direction) {
        InterfaceMonitorModel interfaceMonitorModelCopy = interfaceModel.copy();
        // A null policy is published as null, which marks that the interface has no policy in that
        // direction.
        ServicePolicyMonitorModel policyCopy = (policy == null) ? null : policy.copy();
        // Service policy changed
        if (direction == InterfaceDirection.INPUT) {
            replicableEventDispatch(HierarchyMonitorModelEvent.Type.INPUT_SERVICE_POLICY_CHANGED, serial, null,
                    interfaceMonitorModelCopy, null, policyCopy, null, null, null, null);
        } else {
            replicableEventDispatch(HierarchyMonitorModelEvent.Type.OUTPUT_SERVICE_POLICY_CHANGED, serial, null,
                    interfaceMonitorModelCopy, null, null, policyCopy, null, null, null);
        }
    }

    /**
     * Sends the event information about the hierarchy (service policy, routing tables, etc.) to the replicable listeners.
     *
     * @param eventType Represents the type of event that is being replicated.
     * @param serial    The device serial.
     * @param rmm       The router monitor model containing specific information about the router hardware.
     * @param imm       The interface monitor model containing specific information about the device interface.
     * @param vmm       The logical local area network monitoring model for the device.
     * @param ippm      The input service policy monitor model.
     * @param oppm      The output service policy monitor model.
     * @param rtmm      The routing map monitor model.
     * @param ifc       The interface info connections per device serial.
     * @param ifaed     The monitor model interface added events.
     */
    private void replicableEventDispatch(HierarchyMonitorModelEvent.Type eventType, DeviceSerial serial, RouterMonitorModel rmm, InterfaceMonitorModel imm,
                                         VlanMonitorModel vmm, ServicePolicyMonitorModel ippm, ServicePolicyMonitorModel oppm, RouteMapMonitorModel rtmm,
                                         Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> ifc, List<MonitorModelInterfaceAddedEvent> ifaed) {
        // Events and state snapshots draw from the same counter. A receiver holding a snapshot
        // numbered N can therefore drop events numbered N or lower, the same rule this actor
        // applies to node states.
        HierarchyMonitorModelEvent event = new HierarchyMonitorModelEvent(eventType, serial, rmm, imm, vmm, ippm, oppm, rtmm, ifc, ifaed);
        // Every dispatched event consumes one sequence number.
        replicableListenerDispatchingProxy.replicableEvent(new ReplicableEvent<>(nextSequenceNumber++, null, event, false));
    }

    /**
     * Handles invocations of the config listener.
     */
    private class SdfConfigListenerInvocationHandlers extends AbstractActorWithUnboundedStash.AbstractInvocationHandlers
            implements SdfConfigListener {

        /**
         * @param sender        ref to actor
         * @param invocationMsg the invocation to handle
         */
        public SdfConfigListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Handles creation and removal of device events created by adding or removing devices from the application
         *
         * @param evt Represents the current state of the devices.
         */
        @Override
        public void deviceConfigEvent(DeviceConfigEvent evt) {
            // Only device additions and removals matter here. Other event types fall through
            // without effect.
            switch (evt.getType()) {
                case DEVICE_ADDED:
                    RouterMonitorModel routerModel = new RouterMonitorModel(evt.getDeviceInfo(), evt.getDeviceInfo().getSystemDescription());
                    // A device added by configuration is shown DOWN until its node reports on it.
                    routerModel.setTrueStatus(QosNodeStatus.DOWN); // defaults the router status
                    routerAdded(evt.getNodeId(), routerModel);
                    break;
                case DEVICE_REMOVED:
                    routerRemoved(evt.getNodeId(), evt.getSerial());
                    // The device is queued for connection removal whether or not routerRemoved
                    // found it under that node.
                    queuedRemovedDevices.add(evt.getSerial());
                    refreshInterfaceConnectionsAsync();
                    break;
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent evt) {
            // Single events are applied in the order the bulk event lists them.
            for (DeviceConfigEvent e : evt.getSingleDeviceConfigEvents()) {
                deviceConfigEvent(e);
            }
        }

        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent evt) {
        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent evt) {
        }

        @Override
        public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent evt) {
        }

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent evt) {
        }

        @Override
        public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent evt) {
        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent evt) {
        }

        @Override
        public void customReportEvent(CustomReportEvent evt) {
        }

        @Override
        public void customReportBulkEvent(CustomReportBulkEvent evt) {
        }

        @Override
        public void ipslaThresholdEvent(IpslaThresholdEvent evt) {
        }

        @Override
        public void reportScheduleEvent(ReportScheduleEvent evt) {
        }

        @Override
        public void nodeConfigEvent(NodeConfigEvent evt) {
        }

        @Override
        public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent evt) {
        }
    }

    /**
     * Handles replicable events received from the nodes.
     */
    private class ReplicableListenerInvocationHandlers extends AbstractActorWithUnboundedStash.AbstractInvocationHandlers
            implements ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> {

        /**
         * @param sender ref of the actor
         */
        public ReplicableListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Collects an event and the information of what the event affects and who it affects.
         * Depending on whether there has been a change or an event update, the procedure was successful or not depending on if
         * an exception is thrown.
         *
         * @param event Represents the event information.
         */
        @Override
        public void replicableEvent(ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent> event) {
            // Events must arrive through a SetSourceIdActor; without a node id they are logged and
            // dropped without any reply.
            Object sourceId = invocationMsg.getSourceId();
            if (!(sourceId instanceof NodeId)) {
                logger.error("event message is missing node id! source id was: " + sourceId);
                return;
            }
            NodeId nodeId = (NodeId) invocationMsg.getSourceId();
            try {
                List<ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent>> eventList = bufferedEventUpdatesMap.get(nodeId);

                // While a node's state is outstanding its events are only buffered. Once the state
                // is applied the list no longer exists and events go straight to processUpdate.
                if (eventList != null) {
                    eventList.add(event);
                } else {
                    processUpdate(nodeId, event.getUpdate());
                }
                // The node receives a success reply both when the event is buffered and when it is
                // applied.
                respondWithSuccessResult(null);
            } catch (Exception e) {
                logger.error("", e);
                // Any exception while applying the update goes back to the node as a failure
                // result rather than stopping the actor.
                respondWithFailureResult(e);
            }
        }
    }

    /**
     * Handles invocations of the hierarchy monitor model service.
     */
    private class ServerHierarchyMonitorModelInvocationHandlers
            extends AbstractActorWithUnboundedStash.AbstractInvocationHandlers
            implements ServerHierarchyMonitorModel {

        public ServerHierarchyMonitorModelInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Registers the replicable listener with the dispatcher actor and replies with a success result.
         *
         * @param listener A replicable listener.
         */
        public void addOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
            int msgId = nextMsgId();
            tell(replicableListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            respondWithSuccessResult(null);
        }

        public void removeOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
            int msgId = nextMsgId();
            tell(replicableListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            respondWithSuccessResult(null);
        }

        public ReplicableState<MonitorModelDto> getOobReplicableState() {
            // State change.
            // Sequence number has now been incremented.
            respondWithSuccessResult
                    (new ReplicableState<>(nextSequenceNumber++, getState()));
            // The caller gets its answer through the result reply; the return value is not used as
            // the answer.
            return null;
        }

        /**
         * The listener is registered before the snapshot is numbered. Messages from this actor
         * reach the dispatcher in send order, so any event dispatched after this call reaches the
         * new listener and carries a higher number than the snapshot.
         */
        public ReplicableState<MonitorModelDto> getOobReplicableState(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
            int msgId = nextMsgId();
            tell(replicableListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            // State change.
            // Sequence number has now been incremented.
            respondWithSuccessResult
                    (new ReplicableState<>(nextSequenceNumber++, getState()));
            return null;
        }

        /**
         * Handles the processes of the monitor model listener.
         *
         * @param listener Manages the monitor model listeners.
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

        @Override
        public List<RouterMonitorModel> getRouters() {
            // The list is new, but it holds the live router models.
            respondWithSuccessResult(new ArrayList<RouterMonitorModel>(routerMap.values()));
            return null;
        }

        @Override
        public RouterMonitorModel getRouter(DeviceSerial serial) {
            respondWithSuccessResult(routerMap.get(serial));
            return null;
        }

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
                logger.debug("InterfaceMonitorModel is null for " + new InterfaceId(serial, interfaceName) +
                        "--interface might be a non-selected interface or the device has not finished loading");
            }
            respondWithSuccessResult(imm);
            return null;
        }

        @Override
        public List<InterfaceMonitorModel> getInterfacesForRouter(DeviceSerial serial) {
            Map<String, InterfaceMonitorModel> map = routerInterfaceMap.get(serial);
            List<InterfaceMonitorModel> interfaces = (map != null) ? new ArrayList<InterfaceMonitorModel>(map.values()) : Collections.<InterfaceMonitorModel>emptyList();
            respondWithSuccessResult(interfaces);
            return null;
        }

        @Override
        public Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces() {
            // Each device's map is copied, but the interface models inside are shared with this
            // actor.
            Map<DeviceSerial, Map<String, InterfaceMonitorModel>> copy = new HashMap<DeviceSerial, Map<String, InterfaceMonitorModel>>();
            for (Map.Entry<DeviceSerial, Map<String, InterfaceMonitorModel>> entry : routerInterfaceMap.entrySet()) {
                copy.put(entry.getKey(), new HashMap<String, InterfaceMonitorModel>(entry.getValue()));
            }
            respondWithSuccessResult(copy);
            return null;
        }

        @Override
        public VlanMonitorModel getVlan(DeviceSerial deviceSerial, int vlanIndex) {
            // VLAN lookups are not served by this aggregate, and callers get a failure result.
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
            respondWithSuccessResult(servicePolicyMap.get(new ImmutableTriple<DeviceSerial, String, InterfaceDirection>(serial, interfaceName, direction)));
            return null;
        }

        @Override
        public RouteMapMonitorModel getRouteMap(DeviceSerial serial, String interfaceName) {
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
            return null;
        }

        public void setHierarchyLoaded(DeviceSerial deviceSerial, boolean loadSucceeded) {
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
        }

        @Override
        public void setHierarchyLoading(DeviceSerial deviceSerial, boolean isMonitorOnlyDevice) {
            respondWithFailureResult(new UnsupportedOperationException("Not supported."));
        }

        public boolean containsInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
            boolean result = ifConnectionResolver.getInterfaceConnectionMappings().containsInterfaceConnection(deviceSerial, ifIndex);
            respondWithSuccessResult(result);
            // The answer is both sent as the result reply and returned.
            return result;
        }

        @Override
        public InterfaceInfoConnection getInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
            InterfaceInfoConnection interfaceConnection = ifConnectionResolver.getInterfaceConnectionMappings().getInterfaceConnection(deviceSerial, ifIndex);
            respondWithSuccessResult(interfaceConnection);
            return interfaceConnection;
        }

        public Map<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial deviceSerial) {
            Map<DeviceSerial, ImmutableMap<Integer, InterfaceInfoConnection>> devicesIfConnectionsMap
                    = ifConnectionResolver.getInterfaceConnectionMappings().getDevicesInterfaceConnectionsMap();

            Map<Integer, InterfaceInfoConnection> ifConnectionsMap = devicesIfConnectionsMap.get(deviceSerial);
            respondWithSuccessResult(ifConnectionsMap);
            return ifConnectionsMap;
        }

        @Override
        public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {
            ImmutableMap<DeviceSerial, ImmutableMap<Integer, InterfaceInfoConnection>> immutableDevicesIfConnectionsMap
                    = ifConnectionResolver.getInterfaceConnectionMappings().getDevicesInterfaceConnectionsMap();

            // The immutable mapping is handed out as the reply, through a read-only view typed as
            // the interface expects.
            Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> devicesIfConnectionsMap = Collections.unmodifiableMap(immutableDevicesIfConnectionsMap);
            respondWithSuccessResult(devicesIfConnectionsMap);
            return devicesIfConnectionsMap;
        }
    }

    /**
     * Forwards result and invocation messages to the recipient with the source id set.
     */
    private static class SetSourceIdActor extends AbstractActor {
        private final ActorRef recipient;
        private final Object sourceId;

        /**
         * @param recipient the actor the messages are forwarded to
         * @param sourceId  the source id set on each forwarded message
         */
        public SetSourceIdActor(ActorRef recipient, Object sourceId) {
            this.recipient = recipient;
            this.sourceId = sourceId;
        }

        @Override
        protected boolean handleMsg(Object msg) throws Exception {
            if (msg instanceof ResultMsg) {
                ResultMsg<?> resultMsg = (ResultMsg<?>) msg;
                // The recipient receives the message returned by setSourceId, carrying this
                // actor's source id.
                tell(recipient, resultMsg.setSourceId(sourceId));
                return true;
            } else if (msg instanceof InvocationMsg) {
                InvocationMsg invocationMsg = (InvocationMsg) msg;
                tell(recipient, invocationMsg.setSourceId(sourceId));
                return true;
            }
            return false;
        }
    }
}
