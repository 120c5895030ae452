/*
 * Keeps a cached configuration for each node and pushes changes in it to the services that consume
 * them, one service per node. The actor registers itself as a config-manager listener and a
 * node-manager listener, and those callbacks come back to it as invocation messages. It also asks
 * a helper actor to report when each node's setter service appears or disappears. Until the first
 * fetch of all node configs finishes, every incoming message is stashed. After that, device and
 * node events update the cached NodeConfig for the affected node and, if that node has a
 * registered service, send the same change through its setter proxy. A newly registered service is
 * first sent the node's whole cached config.
 */
package com.melritix.lanet.node.configmanager;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.function.TriConsumer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DefaultCliConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DefaultSnmpConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent2;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Runs as an actor, so its maps and default settings are only touched while one message is being
 * processed; events can reach the setter proxies only after handleMsg has dispatched them.
 */
public class AggTxNodeConfigManagerActor extends AbstractActorWithUnboundedStash {

    /**
     * Holds one setter proxy for each node whose service is currently registered. A node with
     * cached config but no entry here just has its changes cached; it receives them later through
     * setState when its service is added.
     */
    private final Map<NodeId, NodeConfigManagerSetters> nodeSettersMap = new HashMap<>();

    /**
     * The source of the initial node configs and of the listener callbacks that keep the cache up
     * to date.
     */
    private final SdfConfigManager configManager;

    /**
     * Stays null until the initial fetch completes; handleMsg stashes every message until then, so
     * no handler can reach this map while it is null.
     */
    private Map<NodeId, NodeConfig> nodeConfigMap;
    /**
     * Can be replaced later by DefaultSnmpConnectionEvent, and getDefaultNodeConfig reads the
     * current value, so nodes created after such an event start from the newer default.
     */
    private SnmpConnectionSettings defaultSnmpConnectionSettings;
    private CliConnectionSettings defaultCliConnectionSettings;

    /**
     * Gates handleMsg: false means stash, and it becomes true only in the callback that fills
     * nodeConfigMap.
     */
    private boolean initialized = false;

    /**
     * Wires the actor up in three steps: register listener proxies, start watching the node
     * service, then fetch the initial configs. Messages caused by the first two steps can arrive
     * before the fetch completes, which is why handleMsg stashes them.
     */
    private AggTxNodeConfigManagerActor(ActorRef aggTxHelperActor,
                                        SdfConfigManager configManager,
                                        NodeManager nodeManager,
                                        SnmpConnectionSettings defaultSnmpConnectionSettings,
                                        CliConnectionSettings defaultCliConnectionSettings) {
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(nodeManager);

        this.configManager = configManager;
        this.defaultSnmpConnectionSettings = defaultSnmpConnectionSettings;
        this.defaultCliConnectionSettings = defaultCliConnectionSettings;

        // These proxies turn each listener call into an InvocationMsg sent to this actor, so the
        // callbacks are handled one at a time with the rest of the messages rather than on the
        // caller's thread.
        SdfConfigListener configListener = proxySendingInvocationsToSelf(SdfConfigListener.class);
        NodeManagerListener nodeManagerListener = proxySendingInvocationsToSelf(NodeManagerListener.class);
        asyncProxy(this.configManager).addSdfConfigListener(configListener);
        asyncProxy(nodeManager).addNodeManagerListener(nodeManagerListener);

        // Asks the helper actor to watch the node config manager service; the helper's
        // ServiceAddedMsg and ServiceRemovedMsg are the messages handleMsg uses to keep
        // nodeSettersMap current.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_SDF_CONFIG_MANAGER_SERVICE_AID));
        // The callback keeps its own HashMap copy of the fetched configs so that later puts and
        // removes do not write into the wrapper's map. It then marks the actor initialized and
        // replays the stashed messages.
        invokeAsync(this.configManager, SdfConfigManager::getNodeConfigs, nodeConfigsMapWrapper -> {
            nodeConfigMap = new HashMap<>(nodeConfigsMapWrapper.getConfigs());
            initialized = true;
            unstashAll();
        });
    }

    /**
     * Akka creates the actor reflectively from these arguments, so their order and types must
     * match the private constructor.
     */
    public static Props props(ActorRef aggTxHelperActor,
                              SdfConfigManager configManager,
                              NodeManager nodeManager,
                              SnmpConnectionSettings defaultSnmpConnectionSettings,
                              CliConnectionSettings defaultCliConnectionSettings) {
        return Props.create(AggTxNodeConfigManagerActor.class, aggTxHelperActor, configManager, nodeManager, defaultSnmpConnectionSettings, defaultCliConnectionSettings);
    }

    @Override
    public boolean handleMsg(Object msg) throws Exception {
        // Every message that arrives before initialization, including service and invocation
        // messages, is deferred rather than dropped, and is replayed by unstashAll once
        // nodeConfigMap is filled.
        if(!initialized) {
            stash();
            return true;
        } else if(msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg)msg;
            ActorRef service = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

            // Calls on this proxy become messages to the node's service actor. A second
            // ServiceAddedMsg for the same node replaces the earlier proxy.
            NodeConfigManagerSetters nodeConfigSetterActor = proxySendingInvocations(service, NodeConfigManagerSetters.class);
            nodeSettersMap.put(nodeId, nodeConfigSetterActor);

            // If there is no cached config for the node, a default one is cached first, so that
            // the config sent to the service and the one that later events update are the same
            // entry.
            NodeConfig nodeConfig = nodeConfigMap.get(nodeId);
            if(nodeConfig == null) {
                nodeConfig = getDefaultNodeConfig();
                nodeConfigMap.put(nodeId, nodeConfig);

                logger.warning(String.format("ServiceAdded NodeConfig is null for node %s. Using default configuration.", nodeId.getUuid().toString()));
            }
            // Sends the node's full current config so the new service starts in step with the
            // cache; only later changes are sent as individual setter calls.
            nodeConfigSetterActor.setState(nodeConfig);
            return true;
        } else if(msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg)msg;
            // Only the proxy is dropped; the node's cached config is kept, so a later
            // ServiceAddedMsg sends it again in full.
            nodeSettersMap.remove(removedMsg.getNodeId());
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Chooses a handler by the interface that declares the invoked method. A fresh handler
            // object is built for each message and carries the sender and the invocation.
            Class<?> clazz = invocationMsg.getMethod().getDeclaringClass();
            if (clazz.equals(NodeManagerListener.class)) {
                new NodeManagerListenerInvocationHandlers(getSender(), invocationMsg).dispatchInvocation();
                return true;
            } else if (clazz.equals(SdfConfigListener.class)) {
                new SdfConfigListenerInvocationHandlers(getSender(), invocationMsg).dispatchInvocation();
                return true;
            } else {
                // Returning false tells the caller this actor did not handle the invocation.
                logger.error("invocation for unhandled type: " + clazz);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds a NodeConfig from the current default SNMP and CLI settings. Because
     * default-connection events can replace those fields, each call reflects the latest defaults.
     */
    @SuppressWarnings("squid:S1172")
    private NodeConfig getDefaultNodeConfig() {
        return new NodeConfig(defaultSnmpConnectionSettings, defaultCliConnectionSettings);
    }

    /**
     * Handles node-manager callbacks, which change only which nodes have a cached config; no
     * setter call is made here.
     */
    private class NodeManagerListenerInvocationHandlers extends AbstractInvocationHandlers implements NodeManagerListener {

        public NodeManagerListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void nodeManagerEvent(NodeManagerEvent event) {
            // For NODE_ADDED, put replaces any config already cached for the node with a fresh
            // default. For NODE_REMOVED, only the config is dropped and any registered setter
            // proxy stays in nodeSettersMap.
            NodeId nodeId = event.getNodeId();
            if (event.getType() == NodeManagerEvent.Type.NODE_ADDED) {
                nodeConfigMap.put(nodeId, getDefaultNodeConfig());
            } else if (event.getType() == NodeManagerEvent.Type.NODE_REMOVED) {
                nodeConfigMap.remove(nodeId);
            }
        }
    }

    /**
     * Handles config-manager callbacks. Only device events and node config events change state
     * here; the other callbacks in this class have empty bodies.
     */
    private class SdfConfigListenerInvocationHandlers extends AbstractInvocationHandlers implements SdfConfigListener {

        public SdfConfigListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @SuppressWarnings("squid:S1192")
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            // Only these six event types reach updateConfig; any other type is ignored without
            // logging.
            switch (event.getType()) {
                case DEVICE_ADDED:
                case DEVICE_REMOVED:
                case DEVICE_SETTINGS_CHANGED:
                case EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED:
                case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
                case DEVICE_INFO_CHANGED:
                    updateConfig(event);
                    break;
                default:
                    break;
            }
        }

        @SuppressWarnings("squid:S1192")
        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            // Uses the same filter as the single-device handler, but leads to the bulk handlers,
            // which group the events by node.
            switch (event.getType()) {
                case DEVICE_ADDED:
                case DEVICE_REMOVED:
                case DEVICE_SETTINGS_CHANGED:
                case EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED:
                case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
                case DEVICE_INFO_CHANGED:
                    updateConfig(event);
                    break;
                default:
                    break;
            }
        }

        /**
         * Callbacks from here through subnetOverrideInterfaceEvent, except nodeConfigEvent, are
         * received but leave the cache and the nodes unchanged.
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
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {}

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
        public void reportScheduleEvent(ReportScheduleEvent event) {}

        @Override
        public void nodeConfigEvent(NodeConfigEvent event) {
            // Every node config event goes to updateNodeConfig, which acts only on the three
            // subtypes it checks for.
            updateNodeConfig(event);
        }

        @Override
        public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
        }

    }

    /**
     * Sends each single-device event type to its handler; the bulk overload below does the same
     * for bulk events.
     */
    private void updateConfig(DeviceConfigEvent event) {
        switch (event.getType()) {
            case DEVICE_ADDED:
                deviceAdded(event);
                break;
            case DEVICE_REMOVED:
                deviceRemoved(event);
                break;
            case DEVICE_SETTINGS_CHANGED:
                deviceSettingsChanged(event);
                break;
            case EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED:
                explicitCliConnectionChanged(event);
                break;
            case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
                explicitSnmpConnectionChanged(event);
                break;
            case DEVICE_INFO_CHANGED:
                deviceInfoChanged(event);
                break;
            default:
                break;
        }

    }

    private void updateConfig(DeviceConfigBulkEvent event) {
        switch (event.getType()) {
            case DEVICE_ADDED:
                deviceAddedBulk(event);
                break;
            case DEVICE_REMOVED:
                deviceRemovedBulk(event);
                break;
            case DEVICE_SETTINGS_CHANGED:
                deviceSettingsBulkChanged(event);
                break;
            case EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED:
                explicitCliConnectionBulkChanged(event);
                break;
            case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
                explicitSnmpConnectionBulkChanged(event);
                break;
            case DEVICE_INFO_CHANGED:
                deviceInfoChangedBulk(event);
                break;
            default:
                break;
        }
    }

    /**
     * The three arguments tell the shared handler what to read from the event (CLI settings), how
     * to apply it to the cached RouterConfig, and which setter to call on the node.
     */
    private void explicitCliConnectionChanged(DeviceConfigEvent event) {
        handleSingleChangedEvent(event, DeviceConfigEvent::getCliConnectionSettings, RouterConfig::setCliConnectionSettings, NodeConfigManagerSetters::setExplicitCliConnectionSettings2);
    }

    /**
     * The bulk form sends the node a single map from serial to CLI settings rather than one call
     * per device.
     */
    private void explicitCliConnectionBulkChanged(DeviceConfigBulkEvent event) {
        handleBulkChangeEvent(event, DeviceConfigEvent::getCliConnectionSettings, RouterConfig::setCliConnectionSettings, NodeConfigManagerSetters::setExplicitCliConnectionSettingsBulk2);
    }

    /**
     * For SNMP the value read from the event and passed on is the settings spec, not concrete
     * connection settings.
     */
    private void explicitSnmpConnectionChanged(DeviceConfigEvent event) {
        handleSingleChangedEvent(event, DeviceConfigEvent::getSnmpConnectionSettingsSpec, RouterConfig::setSnmpConnectionSettingsSpec, NodeConfigManagerSetters::setExplicitSnmpConnectionSettingsSpec2);
    }

    private void explicitSnmpConnectionBulkChanged(DeviceConfigBulkEvent event) {
        handleBulkChangeEvent(event, DeviceConfigEvent::getSnmpConnectionSettingsSpec, RouterConfig::setSnmpConnectionSettingsSpec, NodeConfigManagerSetters::setExplicitSnmpConnectionSettingsSpecBulk2);
    }

    /**
     * Adds a router only if its serial is not yet cached for the node. A repeated add for a known
     * serial changes nothing and sends nothing to the node.
     */
    private void deviceAdded(DeviceConfigEvent event) {
        DeviceSerial deviceSerial = event.getSerial();
        NodeId nodeId = event.getNodeId();
        DeviceInfo deviceInfo = event.getDeviceInfo();
        DeviceSettings deviceSettings = event.getDeviceSettings();
        CliConnectionSettings cliConnectionSettings = event.getCliConnectionSettings();
        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = event.getSnmpConnectionSettingsSpec();

        String methodName = "deviceAdded()";

        NodeConfig nodeConfig = getNodeConfig(nodeId, methodName);
        // A private HashMap copy is edited so that the map held by the current NodeConfig is not
        // written to; the copy is then attached with setRouterConfigMap.
        Map<DeviceSerial, RouterConfig> routerMap = new HashMap<>(nodeConfig.getRouterConfigMap());

        if( !routerMap.containsKey(deviceSerial)) {
            RouterConfig router = new RouterConfig(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
            routerMap.put(deviceSerial, router);
            nodeConfig = nodeConfig.setRouterConfigMap(routerMap);

            NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
            if(setter != null) {
                setter.addDevice2(router);
            }
        }
        // This runs even when the device already existed, which stores back the same config; any
        // default created by getNodeConfig is already cached at this point.
        nodeConfigMap.put(nodeId, nodeConfig);
    }

    private void deviceAddedBulk(DeviceConfigBulkEvent event) {

        // Groups the batch by node so that each node's config is rebuilt once and its service gets
        // one addDeviceBulk2 call.
        Map<NodeId, List<DeviceConfigEvent>> nodeToEventsMap = event.getSingleDeviceConfigEvents().stream().collect(Collectors.groupingBy(DeviceConfigEvent::getNodeId));

        String methodName = "deviceAddedBulk()";
        for (Map.Entry<NodeId, List<DeviceConfigEvent>> entry : nodeToEventsMap.entrySet()) {
            NodeId nodeId = entry.getKey();
            NodeConfig nodeConfig = getNodeConfig(nodeId, methodName);
            List<RouterConfig> addedDevices = new ArrayList<>();
            ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>(nodeConfig.getRouterConfigMap());
            // The stream runs in order, one element at a time, so the filter sees routers put by
            // earlier elements. For example, serials A, B, A for one node add only the first A,
            // and addedDevices becomes [A, B].
            entry.getValue()
                    .stream()
                    .filter(singleEvent -> !routerMap.containsKey(singleEvent.getSerial()))
                    .map(singleEvent -> new RouterConfig(singleEvent.getNodeId(), singleEvent.getDeviceInfo(), singleEvent.getDeviceSettings(), singleEvent.getCliConnectionSettings(),
                            singleEvent.getSnmpConnectionSettingsSpec()))
                    .forEach(routerConfig -> {
                        routerMap.put(routerConfig.getSerial(), routerConfig);
                        addedDevices.add(routerConfig);
                    });

            // The node's config is stored even when every device was already known. In that case
            // addDeviceBulk2 below receives an empty list.
            nodeConfigMap.put(nodeId, nodeConfig.setRouterConfigMap(routerMap.freeze()));

            NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
            if (setter != null) {
                setter.addDeviceBulk2(addedDevices);
            }
        }
    }

    /**
     * Removes the serial from the node's cached routers and tells the node to do the same. The
     * node is told even when the serial was not cached.
     */
    private void deviceRemoved(DeviceConfigEvent event) {
        DeviceSerial deviceSerial = event.getSerial();
        NodeId nodeId = event.getNodeId();

        String methodName = "deviceRemoved()";
        NodeConfig nodeConfig = getNodeConfig(nodeId, methodName);
        nodeConfigMap.put(nodeId, nodeConfig.setRouterConfigMap(CollectionUtils.immutableRemove(nodeConfig.getRouterConfigMap(), deviceSerial)));

        NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
        if (setter != null) {
            setter.removeDevice2(deviceSerial);
        }
    }

    private void deviceRemovedBulk(DeviceConfigBulkEvent event) {
        // Groups the batch by node so that each node gets one rebuilt router map and one
        // removeDeviceBulk2 call.
        Map<NodeId, List<DeviceSerial>> nodesToSerials = getNodeIdsToSerials(event);

        String methodName = "deviceRemovedBulk()";
        for(NodeId nodeId : nodesToSerials.keySet()) {
            NodeConfig nodeConfig = getNodeConfig(nodeId, methodName);

            List<DeviceSerial> serials = nodesToSerials.get(nodeId);
            ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>(nodeConfig.getRouterConfigMap());
            // A serial that is absent from the builder is simply removed again, with no warning,
            // unlike the change handlers.
            for(DeviceSerial serial : serials) {
                routerMap.remove(serial);
            }
            nodeConfigMap.put(nodeId, nodeConfig.setRouterConfigMap(routerMap.freeze()));

            NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
            if(setter != null) {
                setter.removeDeviceBulk2(serials);
            }
        }
    }

    /**
     * Groups the event's serials by the node the event gives for each one, keeping event order
     * within each list. For example, A→n1, B→n2, C→n1 gives {n1:[A,C], n2:[B]}.
     */
    private static Map<NodeId, List<DeviceSerial>> getNodeIdsToSerials(DeviceConfigBulkEvent event) {
        Map<NodeId, List<DeviceSerial>> nodesToSerials = new HashMap<>();
        for(DeviceSerial serial : event.getSerials()) {
            NodeId nodeId = event.getNodeId(serial);
            List<DeviceSerial> serials = nodesToSerials.get(nodeId);
            if(serials == null) {
                serials = new ArrayList<>();
                nodesToSerials.put(nodeId, serials);
            }
            serials.add(serial);
        }
        return nodesToSerials;
    }

    /**
     * Replaces the cached DeviceSettings of one known router and forwards them; an unknown serial
     * is logged and skipped.
     */
    private void deviceSettingsChanged(DeviceConfigEvent event) {
        handleSingleChangedEvent(event, DeviceConfigEvent::getDeviceSettings, RouterConfig::setDeviceSettings, NodeConfigManagerSetters::setDeviceSettings2);
    }

    private void deviceSettingsBulkChanged(DeviceConfigBulkEvent event) {
        handleBulkChangeEvent(event, DeviceConfigEvent::getDeviceSettings, RouterConfig::setDeviceSettings, NodeConfigManagerSetters::setDeviceSettingsBulk2);
    }

    /**
     * Works the same way as the settings handlers, but for the router's DeviceInfo.
     */
    private void deviceInfoChanged(DeviceConfigEvent event) {
        handleSingleChangedEvent(event, DeviceConfigEvent::getDeviceInfo, RouterConfig::setDeviceInfo, NodeConfigManagerSetters::setDeviceInfo2);
    }

    private void deviceInfoChangedBulk(DeviceConfigBulkEvent event) {
        handleBulkChangeEvent(event, DeviceConfigEvent::getDeviceInfo, RouterConfig::setDeviceInfo, NodeConfigManagerSetters::setDeviceInfoBulk2);
    }
    /**
     * Handles three NodeConfigEvent subtypes, default CLI settings, default SNMP settings and a
     * full NodeConfigEvent2. Any other subtype is ignored.
     */
    private void updateNodeConfig(NodeConfigEvent event) {
        String methodName = "updateNodeConfig()";
        if(event instanceof DefaultCliConnectionEvent) {
            DefaultCliConnectionEvent cliConnectionEvent = (DefaultCliConnectionEvent)event;
            // The default for the whole actor is overwritten before the comparison below, so it
            // changes even when this node's cached default already equals the new value.
            defaultCliConnectionSettings = cliConnectionEvent.getCliConnectionSettings();
            NodeId nodeId = event.getNodeId();

            NodeConfig nodeConfig = getNodeConfig(nodeId, methodName);
            // A change is cached and sent only if it differs; for example, an event with the same
            // settings the node already holds causes neither a put nor a setter call.
            if( !Objects.equals(cliConnectionEvent.getCliConnectionSettings(), nodeConfig.getDefaultCliConnectionSettings())) {
                nodeConfigMap.put(nodeId, nodeConfig.setDefaultCliConnectionSettings(cliConnectionEvent.getCliConnectionSettings()));

                NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
                if(setter != null) {
                    setter.setDefaultCliConnectionSettings2(cliConnectionEvent.getCliConnectionSettings());
                }
            }
        }
        else if(event instanceof DefaultSnmpConnectionEvent) {
            DefaultSnmpConnectionEvent snmpConnectionEvent = (DefaultSnmpConnectionEvent)event;
            // Works like the CLI branch: the shared default is always replaced, and the node is
            // updated only if its own default differs.
            defaultSnmpConnectionSettings = snmpConnectionEvent.getSnmpConnectionSettings();
            NodeId nodeId = event.getNodeId();

            NodeConfig nodeConfig = getNodeConfig(nodeId, methodName);
            if( !Objects.equals(snmpConnectionEvent.getSnmpConnectionSettings(), nodeConfig.getDefaultSnmpConnectionSettings())) {
                nodeConfigMap.put(nodeId, nodeConfig.setDefaultSnmpConnectionSettings(snmpConnectionEvent.getSnmpConnectionSettings()));

                NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
                if(setter != null) {
                    setter.setDefaultSnmpConnectionSettings2(snmpConnectionEvent.getSnmpConnectionSettings());
                }
            }
        }
        else if(event instanceof NodeConfigEvent2) {
            NodeConfigEvent2 nodeConfigEvent = (NodeConfigEvent2)event;
            NodeId nodeId = nodeConfigEvent.getNodeId();

            // Only the four store configs are taken from the event's NodeConfig; its router map
            // and default connection settings are not used here.
            NodeConfig eventConfig = nodeConfigEvent.getConfig();
            NodeConfig cachedConfig = getNodeConfig(nodeId, methodName);
            // If any one of the four differs, all four are copied and all four are sent, so an
            // unchanged store config is also sent again whenever another one changes.
            if (!Objects.equals(eventConfig.getFlowStoreSampleBaseConfig(), cachedConfig.getFlowStoreSampleBaseConfig())
                    || !Objects.equals(eventConfig.getSnmpStoreSampleBaseConfig(), cachedConfig.getSnmpStoreSampleBaseConfig())
                    || !Objects.equals(eventConfig.getAlertStoreSampleBaseConfig(), cachedConfig.getAlertStoreSampleBaseConfig())
                    || !Objects.equals(eventConfig.getLongTermFlowStoreConfig(), cachedConfig.getLongTermFlowStoreConfig())) {
                cachedConfig = cachedConfig
                        .setFlowStoreSampleBaseConfig(eventConfig.getFlowStoreSampleBaseConfig())
                        .setSnmpStoreSampleBaseConfig(eventConfig.getSnmpStoreSampleBaseConfig())
                        .setAlertStoreSampleBaseConfig(eventConfig.getAlertStoreSampleBaseConfig())
                        .setLongTermFlowStoreConfig(eventConfig.getLongTermFlowStoreConfig());

                nodeConfigMap.put(nodeId, cachedConfig);

                NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
                if(setter != null) {
                    setter.setFlowStoreConfig2(eventConfig.getFlowStoreSampleBaseConfig());
                    setter.setSnmpStoreConfig2(eventConfig.getSnmpStoreSampleBaseConfig());
                    setter.setAlertStoreConfig2(eventConfig.getAlertStoreSampleBaseConfig());
                    setter.setLongTermFlowStoreConfig2(eventConfig.getLongTermFlowStoreConfig());
                }
            }
        }
    }

    /**
     * Shared path for single-device changes: read the value from the event, apply it to the cached
     * router, store a rebuilt router map in the node config, then pass the serial and value to the
     * node's setter. Nothing is stored or sent if the node has no cached router for that serial.
     */
    private <T> void handleSingleChangedEvent(DeviceConfigEvent event, Function<DeviceConfigEvent, T> eventValueExtractor, BiFunction<RouterConfig, T, RouterConfig> routerConfigUpdateFunction, TriConsumer<NodeConfigManagerSetters, DeviceSerial, T> setterConsumer) {
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(eventValueExtractor);
        ValidationUtils.checkNull(routerConfigUpdateFunction);
        ValidationUtils.checkNull(setterConsumer);

        DeviceSerial deviceSerial = event.getSerial();
        NodeId nodeId = event.getNodeId();
        // Depth 3 counts getStackTrace (0), getCallingMethodName (1), this method (2) and its
        // caller (3), for example explicitCliConnectionChanged, so logs name the entry handler.
        String methodName = getCallingMethodName(3);

        NodeConfig nodeConfig = getNodeConfig(nodeId, methodName);
        RouterConfig routerConfig = getRouterConfig(deviceSerial, nodeConfig.getRouterConfigMap(), methodName);

        if(routerConfig != null) {
            T setterValue = eventValueExtractor.apply(event);

            // The value forwarded to the node is the one read from the event, not a value read
            // back from the updated RouterConfig.
            routerConfig = routerConfigUpdateFunction.apply(routerConfig, setterValue);
            Map<DeviceSerial, RouterConfig> routerMap = CollectionUtils.immutablePut(nodeConfig.getRouterConfigMap(), deviceSerial, routerConfig);
            nodeConfigMap.put(nodeId, nodeConfig.setRouterConfigMap(routerMap));

            NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
            if(setter != null) {
                setterConsumer.accept(setter, deviceSerial, setterValue);
            }
        }
        else {
            logger.warning("RouterConfig is null for {} when calling {}", deviceSerial.getSerialString(), methodName);
        }
    }

    /**
     * Bulk form of the change path: events are grouped by node, known routers are updated in one
     * builder per node, and each node receives one map from serial to the value applied.
     */
    private <T> void handleBulkChangeEvent(DeviceConfigBulkEvent event, Function<DeviceConfigEvent, T> eventValueExtractor, BiFunction<RouterConfig, T, RouterConfig> routerConfigUpdateFunction, BiConsumer<NodeConfigManagerSetters, Map<DeviceSerial, T>> setterConsumer) {
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(routerConfigUpdateFunction);
        ValidationUtils.checkNull(eventValueExtractor);

        Map<NodeId, List<DeviceConfigEvent>> nodeToEventsMap = event.getSingleDeviceConfigEvents().stream().collect(Collectors.groupingBy(DeviceConfigEvent::getNodeId));

        String methodName = getCallingMethodName(3);
        for (Map.Entry<NodeId, List<DeviceConfigEvent>> entry : nodeToEventsMap.entrySet()) {
            NodeId nodeId = entry.getKey();
            NodeConfig nodeConfig = getNodeConfig(nodeId, methodName);

            Map<DeviceSerial, T> setterValuesMap = new HashMap<>();
            ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>(nodeConfig.getRouterConfigMap());

            // Lookups read the node's map as it was before this batch. If two events in the batch
            // name the same serial, each is applied to the old RouterConfig and the later put wins
            // in both maps.
            entry.getValue().stream().forEach(evt -> {
                RouterConfig routerConfig = getRouterConfig(evt.getSerial(), nodeConfig.getRouterConfigMap(), methodName);
                if (routerConfig != null) {
                    T setterValue = eventValueExtractor.apply(evt);
                    routerConfig = routerConfigUpdateFunction.apply(routerConfig, setterValue);
                    routerMap.put(routerConfig.getSerial(), routerConfig);
                    setterValuesMap.put(evt.getSerial(), setterValue);
                }
            });
            // The node's config is stored even when no serial in its group was known; its setter
            // then receives an empty map.
            nodeConfigMap.put(nodeId, nodeConfig.setRouterConfigMap(routerMap.freeze()));

            NodeConfigManagerSetters setter = getNodeSetters(nodeId, methodName);
            if (setter != null) {
                setterConsumer.accept(setter, setterValuesMap);
            }
        }
    }

    // Describes the stack frame at the given depth, where getStackTrace itself is depth 0
    private String getCallingMethodName(int depth) {
        // StackTraceElement.toString gives the class and method, usually with file and line, so
        // the label is more than a bare method name.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        // The JVM may omit stack frames, so a short trace yields the label "unknown" rather than
        // an index error.
        return stackTraceElements.length > depth ? stackTraceElements[depth].toString() : "unknown";
    }

    /**
     * Never returns null. An unknown node is given a default config, which is cached and logged,
     * so change events for it go ahead against that default rather than being dropped.
     */
    private NodeConfig getNodeConfig(NodeId nodeId, String methodName) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(methodName);

        NodeConfig nodeConfig = nodeConfigMap.get(nodeId);
        if (nodeConfig == null) {
            nodeConfig = getDefaultNodeConfig();
            nodeConfigMap.put(nodeId, nodeConfig);

            logger.warning(String.format("%s NodeConfig is null for node %s...creating a new instance.", methodName, nodeId.getUuid().toString()));
        }
        return nodeConfig;
    }

    /**
     * Returns null for a serial that is not in the given map, after logging a warning tagged with
     * the calling handler's label; callers skip that device.
     */
    private RouterConfig getRouterConfig(DeviceSerial deviceSerial, Map<DeviceSerial, RouterConfig> routerMap, String methodName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(routerMap);
        ValidationUtils.checkNull(methodName);

        RouterConfig routerConfig = routerMap.get(deviceSerial);
        if(routerConfig == null) {
            logger.warning(String.format("%s RouterConfig is null for device %s", methodName, deviceSerial.getSerialString()));
        }

        return routerConfig;
    }

    /**
     * Returns null for a node with no registered service, after logging a warning. Callers still
     * update the cache and skip only the send, since the node receives its full state later
     * through setState.
     */
    private NodeConfigManagerSetters getNodeSetters(NodeId nodeId, String methodName) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(methodName);

        NodeConfigManagerSetters nodeSetters= nodeSettersMap.get(nodeId);
        if(nodeSetters == null) {
            logger.warning(String.format("%s NodeConfigManagerSetters is null for node %s", methodName, nodeId.getUuid().toString()));
        }

        return nodeSetters;
    }
}
