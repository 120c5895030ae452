/*
 * Keeps a live hierarchy monitor model of devices, interfaces, VLANs, route maps, service policies
 * and health flags up to date. It is fed by device configuration events, hierarchy cache and
 * hierarchy change events, config model cache events, alerts, and per-device flow store poll
 * notifications. Each registered listener is wrapped by ExecutorProxy so its callbacks run as
 * tasks on one serial executor, and after every task the executor's transformer fires the model's
 * pending events. The constructor queues a bootstrap task that registers most listeners and seeds
 * the model from devices already known. close() unregisters the listeners, drains the executor and
 * then drops the per-device poll listeners, while most callbacks bracket their work with the
 * shutdown synchronizer's acquire and release.
 */
package com.melritix.lanet.server.monitormodel;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SizeAwareSerialExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.TransformingSerialExecutor;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.monitor.SingleTaskTimer;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.LacpMappings;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfigurationUtil;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.model.hierarchy.nodes.HierarchyNodeFactory;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicymapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.commons.monitormodel.InterfaceDirectionNode;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.StatusEngine;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.DeviceStatusQueryTask;
import com.melritix.lanet.server.core.tech.basic.InterfaceStatusQueryTask;
import com.melritix.lanet.server.core.tech.flow.store.AbstractFlowStorePollListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.flow.store.FlowStorePollListener;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import com.melritix.lanet.server.model.cache.HierarchyCache;
import com.melritix.lanet.server.model.cache.HierarchyCacheEvent;
import com.melritix.lanet.server.model.cache.HierarchyCacheListener;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeAdapter;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeListener;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeMonitor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The model and the per-device listener maps are mutated from executor tasks, which run one at a
 * time on a single named thread, so callbacks never run concurrently with each other.
 */
@ThreadSafe
public final class StatusEngineImpl implements StatusEngine {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * With this false, the Timers instance is built disabled: start and stop do nothing, and no
     * timer report is scheduled.
     */
    private static final boolean DEBUG_LOGGING = false;

    /**
     * Five minutes, which is 300000 ms. It is the period of both the executor queue-size log and
     * the timer report, and both are aligned to multiples of this period.
     */
    private static final long EXECUTOR_QUEUE_SIZE_LOGGING_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();

    private static final String EXECUTOR_THREAD_NAME = StatusEngineImpl.class.getSimpleName() + ".Executor";

    private final SdfConfigManager configManager;
    private final DeviceInfoCache deviceInfoCache;
    private final HierarchyCache hierarchyCache;
    private final HierarchyChangeMonitor hierarchyChangeMonitor;
    private final ConfigModelCache configModelCache;
    private final AlertsManager alertsManager;
    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    /**
     * Created in the constructor from the alerts and config managers. Listener callbacks update it
     * from executor tasks, and its queued events are delivered when each task finishes.
     */
    private final HierarchyMonitorModelImpl monitorModel;

    /**
     * The SerializingExecutor runs tasks one after another on the named thread.
     * TransformingSerialExecutor passes each task through FirePendingEventsTransformer so model
     * events are fired after the task, even if it throws. The outer wrapper records the queue size
     * left behind by each task for the periodic log line.
     */
    private final SerialExecutor executor = new LoggingQueueSizeSerialExecutor(
            new TransformingSerialExecutor(new SerializingExecutor(EXECUTOR_THREAD_NAME), new FirePendingEventsTransformer()),
            EXECUTOR_QUEUE_SIZE_LOGGING_INTERVAL_MILLIS);
    /**
     * Receives registrations of the per-device router and interface poll listeners; it is the
     * source of the flow store insertion events those listeners handle.
     */
    private final FlowStoreNotifier notificationManager;

    /**
     * Called directly by code that already runs on the executor: the bootstrap task and
     * ConfigListener. Its work then happens inside the current task instead of being queued behind
     * other tasks, and the resulting model events fire when that task ends.
     */
    private final HierarchyChangeListener hierarchyChangeListenerDirect = new HierarchyChangeListenerImpl();

    /**
     * Proxied version registered with the hierarchy change monitor. Each callback from another
     * thread becomes a queued executor task that runs the direct listener.
     */
    private final HierarchyChangeListener hierarchyChangeListener = ExecutorProxy.wrap(hierarchyChangeListenerDirect).async().on(executor);
    /**
     * The remaining listeners are proxied the same way, so cache, config, config model and alert
     * callbacks all run serialized on the executor thread.
     */
    private final HierarchyCacheListener hierarchyCacheListener = ExecutorProxy.wrap(new HierarchyCacheListenerImpl()).async().on(executor);
    private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener()).async().on(executor);
    private final ConfigModelCacheListener configModelListener = ExecutorProxy.wrap(new ConfigModelListener()).async().on(executor);
    private final AlertListener alertListener = ExecutorProxy.wrap(new AlertListenerImpl()).async().on(executor);

    /**
     * At most one listener per device in each map. Every shown caller of the create and remove
     * methods runs on the executor thread, and these plain HashMaps are touched only from there,
     * and by close() once the executor has stopped.
     */
    private final Map<DeviceSerial, FlowStorePollListener> routerSampleChangeListeners = new HashMap<>();
    private final Map<DeviceSerial, FlowStorePollListener> interfaceSampleChangeListeners = new HashMap<>();

    /**
     * close() triggers it once. After that, callbacks whose acquire fails return without touching
     * the model, and close() waits for in-flight holders to release before returning.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Disabled while DEBUG_LOGGING is false. When enabled, it measures invocation count and
     * average time per TimerType.
     */
    private final Timers timers = new Timers(DEBUG_LOGGING, EXECUTOR_QUEUE_SIZE_LOGGING_INTERVAL_MILLIS);

    /**
     * Convenience form with no initial monitor model listeners; it delegates to the varargs
     * constructor with an empty array.
     */
    public StatusEngineImpl(final SdfConfigManager configManager,
                            final DeviceInfoCache deviceInfoCache,
                            final HierarchyCache hierarchyCache,
                            final HierarchyChangeMonitor hierarchyChangeMonitor,
                            final ConfigModelCache configModelCache,
                            final FlowStore snmpStore,
                            final AlertsManager alertsManager,
                            final FlowStoreNotifier notificationManager,
                            final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                            final ServerToNodeSettingsService serverToNodeSettingsService) {
        this(configManager,
                deviceInfoCache,
                hierarchyCache,
                hierarchyChangeMonitor,
                configModelCache,
                snmpStore,
                alertsManager,
                notificationManager,
                snmpStoreSchemaVersionManager,
                serverToNodeSettingsService,
                new MonitorModelListener[0]);
    }

    /**
     * Rejects null collaborators and a null listener array with ValidationUtils, then builds the
     * model. The model is seeded asynchronously, so it can still be empty when the constructor
     * returns.
     */
    public StatusEngineImpl(final SdfConfigManager configManager,
                            final DeviceInfoCache deviceInfoCache,
                            final HierarchyCache hierarchyCache,
                            final HierarchyChangeMonitor hierarchyChangeMonitor,
                            final ConfigModelCache configModelCache,
                            final FlowStore snmpStore,
                            final AlertsManager alertsManager,
                            final FlowStoreNotifier notificationManager,
                            final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                            final ServerToNodeSettingsService serverToNodeSettingsService,
                            final MonitorModelListener... monitorModelListeners) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceInfoCache);
        ValidationUtils.checkNull(hierarchyCache);
        ValidationUtils.checkNull(hierarchyChangeMonitor);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(monitorModelListeners);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(notificationManager);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        this.configManager = configManager;
        this.deviceInfoCache = deviceInfoCache;
        this.hierarchyCache = hierarchyCache;
        this.hierarchyChangeMonitor = hierarchyChangeMonitor;
        this.configModelCache = configModelCache;
        this.alertsManager = alertsManager;
        this.snmpStore = snmpStore;
        this.notificationManager = notificationManager;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        // The model must exist before any listener is registered, because every callback writes to
        // it.
        monitorModel = new HierarchyMonitorModelImpl(alertsManager, configManager);

        // Registered from the constructing thread rather than inside the bootstrap task. Because
        // the listener is proxied, alert callbacks still run as executor tasks.
        this.alertsManager.addAlertListener(alertListener);

        // Added before the bootstrap task is queued, so these listeners receive the events the
        // seeding produces once that task finishes.
        for (final MonitorModelListener monitorModelListener : monitorModelListeners) {
            monitorModel.addMonitorModelListener(monitorModelListener);
        }

        // Registration happens inside this task, so any event raised by these sources is queued
        // behind the task. The seeding below therefore finishes before any incremental update is
        // applied.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                configManager.addSdfConfigListener(configListener);
                hierarchyCache.addHierarchyCacheListener(hierarchyCacheListener);
                hierarchyChangeMonitor.addHierarchyChangeListener(hierarchyChangeListener);
                configModelCache.addConfigModelCacheListener(configModelListener);

                // Devices whose settings are missing are skipped entirely; they get neither a
                // router model nor a LOADING entry.
                for (final DeviceSerial serial : configManager.getDeviceSerials()) {
                    final DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
                    if (deviceSettings == null) {
                        continue;
                    }

                    RouterNode routerNode;
                    // Virtual devices have no cached hierarchy, so their router node and
                    // interfaces are built from the manual interface map in the settings. Other
                    // devices use the hierarchy cache, which may not have loaded yet and can yield
                    // null.
                    if (deviceSettings.isVirtualDevice()) {
                        routerNode = ManualRouterNodeConfigurator.configureRouterNodeWithManualIfIndexMapping(
                                new RouterNode(configManager.getDeviceInfo(serial)), deviceSettings.getManualIfNodeDtoMap(),
                                serverToNodeSettingsService.getSettings().isUseCdpWithLacp());
                    } else {
                        final ServerRouterNode serverRouterNode = hierarchyCache.getCachedValue(serial);
                        routerNode = serverRouterNode != null ? serverRouterNode.getRouterNode() : null;
                    }

                    if (routerNode != null) {
                        // NORMAL on a router not yet in the model creates its RouterMonitorModel
                        // and, for non-virtual devices, its poll listeners and VLAN models. The
                        // listener's finally block marks the hierarchy loaded only if the router's
                        // interface configuration is present.
                        hierarchyChangeListenerDirect.hierarchyStatusChanged(routerNode, QosNodeStatus.NORMAL);

                        // Check and set the config model loaded state
                        ConfigModel configModel = null;
                        // Monitor-only devices never get a config model here. configModel stays
                        // null, the loaded flag is left alone, and the route map step below is
                        // skipped.
                        if (!StatusEngineImpl.this.configManager.isMonitorOnlyDevice(serial)) {
                            configModel = configModelCache.getCachedValue(serial);
                            if (configModel != null) {
                                monitorModel.setConfigModelLoaded(serial, true);
                            }
                        }

                        // Initialize the current interface states
                        final List<InterfaceNode> nodeList = new ArrayList<InterfaceNode>(routerNode.getInterfaceNodes());
                        // interfaceAdded keeps only interfaces named in the device's selected
                        // interface names, so a non-empty node list can still add nothing.
                        if (!nodeList.isEmpty()) {
                            hierarchyChangeListenerDirect.interfaceAdded(routerNode.getSerial(), nodeList);
                        }

                        // Initialize the route maps, if applicable
                        for (final InterfaceNode interfaceNode : nodeList) {
                            if (configModel != null) {
                                final String interfaceName = interfaceNode.getName();

                                // The "local" name is matched case-insensitively and accepted even
                                // when the config model has no such interface.
                                if ("local".equalsIgnoreCase(interfaceName) || configModel.hasInterface(interfaceName)) {
                                    final String routeMapName = configModel.getRouteMapNameForInterface(interfaceName);
                                    monitorModel.setRouteMap(serial, interfaceName, new RouteMapMonitorModel(routeMapName));
                                }
                            }
                        }

                        // Initialize the current VLAN states
                        for (final VlanMonitorModel vmm : createVlanMonitorModels(routerNode)) {
                            monitorModel.addVlanModel(vmm);
                        }
                    } else {
                        // Without a router node, the device is shown as LOADING. This uses its
                        // bare device info when the config manager knows it, so the device appears
                        // in the model before its hierarchy arrives.
                        final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                        if (deviceInfo != null) {
                            hierarchyChangeListenerDirect.hierarchyStatusChanged(new RouterNode(deviceInfo), QosNodeStatus.LOADING);
                        }
                    }

                } // end for loop: serial
            }
        });
    }

    /**
     * Runs on the caller's thread, not the executor, and throws IllegalArgumentException for null
     * before reaching the model.
     */
    @Override
    public void addMonitorModelListener(final MonitorModelListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        monitorModel.addMonitorModelListener(listener);
    }

    /**
     * Mirrors addMonitorModelListener: null throws IllegalArgumentException, and the removal is
     * made directly on the model from the caller's thread.
     */
    @Override
    public void removeMonitorModelListener(final MonitorModelListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        monitorModel.removeMonitorModelListener(listener);
    }

    /**
     * Returns null when the router has no interface configuration or the VLAN index is no longer
     * in it, and logs at debug only in the second case. The IP address is taken from the layer 2
     * interface for the VLAN's ifIndex if present, otherwise from the layer 3 interface.
     */
    private static VlanMonitorModel createVlanMonitorModel(final RouterNode routerNode, final int vlanIndex) {
        VlanMonitorModel vmm = null;
        final InterfaceConfiguration ifConfig = routerNode.getInterfaceConfiguration();
        if (ifConfig != null) {
            final Vlan vlan = ifConfig.getVlan(vlanIndex);
            if (vlan != null) {
                vmm = new VlanMonitorModel(routerNode.getSerial(), vlanIndex);

                // The VLAN interface may be missing from both the layer 2 and layer 3 interfaces,
                // in which case the IP address stays null.
                IpAddress ipAddress = null;
                if (ifConfig.containsLayer2Interface(vlan.getIfIndex())) {
                    final InterfaceInfoV3 l2IfInfo = ifConfig.getLayer2Interface(vlan.getIfIndex());
                    ipAddress = l2IfInfo.getIpAddress();
                } else if (ifConfig.containsLayer3Interface(vlan.getIfIndex())) {
                    final InterfaceInfoV3 l3IfInfo = ifConfig.getLayer3Interface(vlan.getIfIndex());
                    ipAddress = l3IfInfo.getIpAddress();
                }

                vmm.setIpAddress(ipAddress);
            } else {
                LOGGER.debug(String.format("Unable to create VLAN monitor model for VLAN index %s on %s due to the VLAN no longer existing.", vlanIndex,
                        routerNode.getSerial().getSerialString()));
            }
        }
        return vmm;
    }

    /**
     * Builds models only for non-virtual devices that have settings and an interface
     * configuration, and skips selected VLANs for which hasSvi is true. Example: selected {10, 20,
     * 30}, where 20 has an SVI and 30 is missing from the configuration, yields a single model for
     * VLAN 10.
     */
    private List<VlanMonitorModel> createVlanMonitorModels(final RouterNode routerNode) {
        if (routerNode == null) {
            throw new IllegalArgumentException("routerNode is null");
        }

        final List<VlanMonitorModel> vlans = new ArrayList<>();

        final InterfaceConfiguration ifConfig = routerNode.getInterfaceConfiguration();
        if (ifConfig != null) {
            final DeviceSettings deviceSettings = configManager.getDeviceSettings(routerNode.getSerial());
            if (deviceSettings != null && !deviceSettings.isVirtualDevice()) {
                for (final int vlanIndex : deviceSettings.getSelectedVlanIndexes()) {
                    if (ifConfig.hasSvi(vlanIndex)) {
                        continue;
                    }
                    final VlanMonitorModel vmm = createVlanMonitorModel(routerNode, vlanIndex);
                    if (vmm != null) {
                        vlans.add(vmm);
                    }
                }
            }
        }
        return vlans;
    }

    /**
     * Makes the router's VLAN models match its selected VLANs, comparing the old and new models by
     * equals. Example: existing {10, 20} and selected {20, 30} gives 20 updated only if its new
     * model differs, 30 added and 10 removed. A virtual device has all its VLANs removed, and
     * missing settings or interface configuration leave the model unchanged.
     */
    private void reconcileSelectedVlansInMonitorModel(final RouterNode routerNode) {
        if (routerNode == null) {
            throw new IllegalArgumentException("routerNode is null");
        }

        final DeviceSerial deviceSerial = routerNode.getSerial();
        final DeviceSettings deviceSettings = configManager.getDeviceSettings(routerNode.getSerial());
        if (deviceSettings == null) {
            return;
        }

        // Device settings exist. If this is now a virtual device, remove all vlans.
        if (deviceSettings.isVirtualDevice()) {
            final List<VlanMonitorModel> vlanModels = monitorModel.getVlansForRouter(deviceSerial);
            for (final VlanMonitorModel vlanModel : vlanModels) {
                final int vlanIndex = vlanModel.getVlanIndex();
                monitorModel.removeVlanModel(deviceSerial, vlanIndex);
            }
            return;
        }

        final InterfaceConfiguration ifConfig = routerNode.getInterfaceConfiguration();
        if (ifConfig == null) {
            return;
        }

        final Set<Integer> selectedVlanIndexes = deviceSettings.getSelectedVlanIndexes();
        final List<VlanMonitorModel> existingVlans = monitorModel.getVlansForRouter(routerNode.getSerial());

        // Starts as every existing VLAN and shrinks as selected VLANs are matched. Whatever is
        // left at the end is removed, including existing VLANs that now have an SVI.
        final Map<Integer, VlanMonitorModel> vlansToRemove = new HashMap<>();
        for (final VlanMonitorModel vmm : existingVlans) {
            vlansToRemove.put(vmm.getVlanIndex(), vmm);
        }

        for (final Integer vlanIndex : selectedVlanIndexes) {
            if (ifConfig.hasSvi(vlanIndex)) {
                continue;
            }
            final VlanMonitorModel existingVmm = vlansToRemove.remove(vlanIndex);
            final VlanMonitorModel newVmm = createVlanMonitorModel(routerNode, vlanIndex);
            if (newVmm != null) {
                if (existingVmm == null) {
                    monitorModel.addVlanModel(newVmm);
                } else {
                    // Check if the VLAN changed.
                    if (!existingVmm.equals(newVmm)) {
                        monitorModel.updateVlanModel(newVmm);
                    }
                }
            }
        }

        // Remove all remaining VLAN models that no longer exist in the selected list.
        for (final VlanMonitorModel removedVlan : vlansToRemove.values()) {
            monitorModel.removeVlanModel(removedVlan.getDeviceSerial(), removedVlan.getVlanIndex());
        }
    }

    /**
     * The body runs only for the call where shutdown() returns true. Listeners are removed first
     * so no new tasks are queued, then the executor is drained and stopped. Only after that are
     * the listener maps touched from this thread, because no executor task can then run
     * concurrently.
     */
    public void close() {
        if (shutdown.shutdown()) {
            configManager.removeSdfConfigListener(configListener);
            hierarchyCache.removeHierarchyCacheListener(hierarchyCacheListener);
            hierarchyChangeMonitor.removeHierarchyChangeListener(hierarchyChangeListener);
            configModelCache.removeConfigModelCacheListener(configModelListener);
            alertsManager.removeAlertListener(alertListener);

            executor.shutdownAndWait();

            // Iterates over a copy of the keys because removeRouterSampleListener removes entries
            // from the map being walked.
            for (final DeviceSerial serial : new ArrayList<>(routerSampleChangeListeners.keySet())) {
                removeRouterSampleListener(serial);
            }
            for (final DeviceSerial serial : new ArrayList<>(interfaceSampleChangeListeners.keySet())) {
                removeInterfaceSampleListeners(serial);
            }

            // Blocks until every callback that acquired the synchronizer before shutdown has
            // released it.
            shutdown.waitForShutdown();
        }
    }

    /**
     * Returns the live model itself. Reads from other threads can observe it while executor tasks
     * are updating it.
     */
    @Override
    public HierarchyMonitorModel getHierarchyMonitorModel() {
        return monitorModel;
    }

    /**
     * Devices without settings and virtual devices get no router poll listener. At most one is
     * kept per serial. The listener is proxied, so its poll events run as executor tasks.
     */
    private void createRouterSampleListener(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        // Return early if there are no settings or this is a virtual device.
        final DeviceSettings settings = configManager.getDeviceSettings(deviceSerial);
        if (settings == null || settings.isVirtualDevice()) {
            return;
        }

        if (!routerSampleChangeListeners.containsKey(deviceSerial)) {
            final FlowStorePollListener routerSampleListener = ExecutorProxy.wrap(new RouterSampleListener(deviceSerial)).async().on(executor);
            routerSampleChangeListeners.put(deviceSerial, routerSampleListener);
            notificationManager.addFlowStoreInserationListener(routerSampleListener);
        }
    }

    /**
     * Unlike the router variant, this does not check settings or the virtual flag itself; its
     * shown caller only reaches it for non-virtual devices. A serial that already has a listener
     * is left alone.
     */
    private void createInterfaceSampleListener(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        if (!interfaceSampleChangeListeners.containsKey(deviceSerial)) {
            final FlowStorePollListener interfaceSampleListener = ExecutorProxy.wrap(new InterfaceSampleListener(deviceSerial)).async().on(executor);
            interfaceSampleChangeListeners.put(deviceSerial, interfaceSampleListener);
            notificationManager.addFlowStoreInserationListener(interfaceSampleListener);
        }
    }

    /**
     * Unregisters and forgets the device's router poll listener. A serial with none registered is
     * a no-op.
     */
    private void removeRouterSampleListener(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        final FlowStorePollListener routerSampleListener = routerSampleChangeListeners.remove(deviceSerial);
        if (routerSampleListener != null) {
            notificationManager.removeFlowStoreInserationListener(routerSampleListener);
        }
    }

    /**
     * Same as removeRouterSampleListener but for the interface poll listener map.
     */
    private void removeInterfaceSampleListeners(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        final FlowStorePollListener intefaceSampleListener = interfaceSampleChangeListeners.remove(deviceSerial);
        if (intefaceSampleListener != null) {
            notificationManager.removeFlowStoreInserationListener(intefaceSampleListener);
        }
    }

    /**
     * Applies device lifecycle and settings changes. It runs on the executor, so it can call the
     * direct hierarchy change listener and the listener-map methods without further locking.
     */
    private class ConfigListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigEvent(final DeviceConfigEvent event) {
            if (!shutdown.acquire()) {
                return;
            }
            timers.start(TimerType.CONFIG_LISTENER);

            try {
                final DeviceSerial serial = event.getSerial();
                final DeviceSettings deviceSettings = event.getDeviceSettings();

                switch (event.getType()) {
                    // A new device enters as LOADING, and virtual devices already carry their
                    // synthesized interfaces. A device whose info is unknown is ignored.
                    case DEVICE_ADDED: {
                        final DeviceInfo deviceInfo = configManager.getDeviceInfo(event.getSerial());
                        if (deviceInfo != null) {
                            RouterNode routerNode;
                            if (deviceSettings.isVirtualDevice()) {
                                routerNode = ManualRouterNodeConfigurator.configureRouterNodeWithManualIfIndexMapping(new RouterNode(deviceInfo),
                                        deviceSettings.getManualIfNodeDtoMap(), serverToNodeSettingsService.getSettings().isUseCdpWithLacp());
                            } else {
                                routerNode = new RouterNode(deviceInfo);
                            }

                            hierarchyChangeListenerDirect.hierarchyStatusChanged(routerNode, QosNodeStatus.LOADING);
                        }
                        break;
                    }
                    // Poll listeners are removed first so no further poll tasks are queued for the
                    // device before its router model is dropped.
                    case DEVICE_REMOVED: {
                        removeRouterSampleListener(serial);
                        removeInterfaceSampleListeners(serial);
                        monitorModel.removeRouter(serial);
                        break;
                    }
                    case DEVICE_INFO_CHANGED: {
                        monitorModel.handleDeviceChanged(serial, event.getDeviceInfo(), deviceSettings);
                        break;
                    }
                    case DEVICE_SETTINGS_CHANGED: {
                        final DeviceSettings oldDeviceSettings = event.getOldDeviceSettings();

                        // Only the non-virtual to virtual transition is handled in this block.
                        // Health flags are reset to healthy, the router gets the virtual status,
                        // and every manual interface is cleared. The three caches are then
                        // invalidated for the serial.
                        if (!oldDeviceSettings.isVirtualDevice() && deviceSettings.isVirtualDevice()) {
                            // The device is now a 'virtual' device. Reset any health status and invalidate the caches.
                            monitorModel.setDeviceIsCpuHealthy(serial, true);
                            monitorModel.setDeviceIsMemoryHealthy(serial, true);
                            monitorModel.setRouterStatus(serial, RouterMonitorModel.getVirtualDeviceStatus());

                            // Mark all interfaces as normal.
                            final Map<String, IfNodeForVirtualDeviceDto> manualIfNodeMap = deviceSettings.getManualIfNodeDtoMap();
                            // Each manual interface gets its input and output drop flags cleared
                            // and NORMAL admin and operational status. The statuses are applied as
                            // one batch by setInterfaceStatus.
                            final List<HierarchyMonitorModelImpl.InterfaceStatus> interfaceStatusList = new ArrayList<>();
                            for (final String interfaceName : manualIfNodeMap.keySet()) {
                                monitorModel.setInterfaceHasDrops(serial, interfaceName, InterfaceDirection.INPUT, false);
                                monitorModel.setInterfaceHasDrops(serial, interfaceName, InterfaceDirection.OUTPUT, false);
                                interfaceStatusList.add(
                                        new HierarchyMonitorModelImpl.InterfaceStatus(interfaceName, QosNodeStatus.NORMAL, QosNodeStatus.NORMAL));
                            }
                            monitorModel.setInterfaceStatus(serial, interfaceStatusList);

                            deviceInfoCache.invalidateCachedValue(serial);
                            hierarchyCache.invalidateCachedValue(serial);
                            configModelCache.invalidateCachedValue(serial);
                        }

                        // VLANs are reconciled only when the selected VLAN set changed and a
                        // cached hierarchy exists; otherwise the VLAN models stay as they were.
                        if (!oldDeviceSettings.getSelectedVlanIndexes().equals(deviceSettings.getSelectedVlanIndexes())) {
                            final ServerRouterNode serverRouterNode = hierarchyCache.getCachedValue(serial);
                            final RouterNode routerNode = serverRouterNode != null ? serverRouterNode.getRouterNode() : null;
                            if (routerNode != null) {
                                reconcileSelectedVlansInMonitorModel(routerNode);
                            }
                        }

                        // Applied after the virtual reset and VLAN reconcile, so the model sees
                        // the device change last.
                        monitorModel.handleDeviceChanged(serial, event.getDeviceInfo(), deviceSettings);

                        // Route maps are refreshed for every selected interface the config model
                        // knows. "Local" is checked with hasRouteMapApplied rather than
                        // hasInterface.
                        final ConfigModel configModel = configModelCache.getCachedValue(serial);
                        if (configModel != null) {
                            for (final String interfaceName : deviceSettings.getSelectedInterfaceNames()) {
                                if (configModel.hasInterface(interfaceName)) {
                                    monitorModel.handleRouteMapChanged(serial, interfaceName,
                                            new RouteMapMonitorModel(configModel.getRouteMapNameForInterface(interfaceName)));
                                }
                            }
                            if (configModel.hasRouteMapApplied("Local")) {
                                final String routeMapName = configModel.getRouteMapNameForInterface("Local");
                                monitorModel.handleRouteMapChanged(serial, "Local", new RouteMapMonitorModel(routeMapName));
                            }
                        }
                        break;
                    }
                }
            } finally {
                shutdown.release();
                timers.stop(TimerType.CONFIG_LISTENER);
            }
        }

    }

    /**
     * Handles batches of config model cache events. Route maps are set only for LOADED_CHANGED,
     * and a config model or settings that are null skip that step.
     */
    private class ConfigModelListener implements ConfigModelCacheListener {

        @Override
        public void configModelCacheEvents(final List<ConfigModelCacheEvent> events) {
            if (!shutdown.acquire()) {
                return;
            }
            timers.start(TimerType.CONFIG_MODEL_LISTENER);

            try {
                for (final ConfigModelCacheEvent event : events) {
                    final DeviceSerial serial = event.getDeviceSerial();

                    try {
                        switch (event.getType()) {
                            case LOADED_CHANGED: {
                                final ConfigModel configModel = event.getConfigModel();
                                final DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
                                if (configModel != null && deviceSettings != null) {
                                    for (final String interfaceName : deviceSettings.getSelectedInterfaceNames()) {
                                        if (configModel.hasInterface(interfaceName)) {
                                            monitorModel.setRouteMap(serial, interfaceName,
                                                    new RouteMapMonitorModel(configModel.getRouteMapNameForInterface(interfaceName)));
                                        }
                                    }
                                    if (configModel.hasRouteMapApplied("Local")) {
                                        final String routeMapName = configModel.getRouteMapNameForInterface("Local");
                                        monitorModel.setRouteMap(serial, "Local", new RouteMapMonitorModel(routeMapName));
                                    }
                                }
                                break;
                            }
                        }
                    } finally {
                        switch (event.getType()) {
                            case LOADED_CHANGED: {
                                monitorModel.setConfigModelLoaded(serial, true);
                                break;
                            }
                            case LOADED_UNCHANGED: {
                                monitorModel.setConfigModelLoaded(serial, true);
                                break;
                            }
                            case LOAD_FAILED: {
                                monitorModel.setConfigModelLoaded(serial, false);
                                break;
                            }
                        }
                    }

                }
            } finally {
                shutdown.release();
                timers.stop(TimerType.CONFIG_MODEL_LISTENER);
            }

        }

    }

    /**
     * Tracks hierarchy cache loading per device. INVALIDATED shows loading, a load with or without
     * changes stores the interface configuration, and a failed load marks the router DOWN.
     */
    private class HierarchyCacheListenerImpl implements HierarchyCacheListener {

        @Override
        public void hierarchyCacheEvents(final List<HierarchyCacheEvent> events) {
            if (!shutdown.acquire()) {
                return;
            }
            timers.start(TimerType.HIERARCHY_CACHE_LISTENER);

            try {
                for (final HierarchyCacheEvent event : events) {
                    final DeviceSerial deviceSerial = event.getDeviceSerial();

                    switch (event.getType()) {
                        case INVALIDATED: {
                            final boolean isMonitorOnlyDevice = configManager.isMonitorOnlyDevice(deviceSerial);
                            monitorModel.setHierarchyLoading(deviceSerial, isMonitorOnlyDevice);
                            break;
                        }
                        case LOADED_CHANGED:
                        case LOADED_UNCHANGED: {
                            final InterfaceConfiguration ifConfig = event.getRouterNode().getInterfaceConfiguration();
                            // The interface configuration is stored before the loaded flag is set.
                            // The interface poll listener and the hierarchy loaded check both read
                            // it from the router model and skip their work while it is null.
                            monitorModel.setRouterMonitorModelInterfaceConfiguration(deviceSerial, ifConfig);

                            monitorModel.setHierarchyLoaded(deviceSerial, true);
                            LOGGER.debug("InterfaceConfiguration loaded for {}", () -> deviceSerial.getSerialString());
                            break;
                        }
                        case LOAD_FAILED: {
                            monitorModel.setHierarchyLoaded(deviceSerial, false);
                            monitorModel.setRouterStatus(deviceSerial, QosNodeStatus.DOWN);
                            break;
                        }
                    }
                }
            } finally {
                shutdown.release();
                timers.stop(TimerType.HIERARCHY_CACHE_LISTENER);
            }
        }

    }

    /**
     * Turns hierarchy changes into model updates. hierarchyStatusChanged creates or updates the
     * router; the interface and policy callbacks edit single entries by interface name.
     */
    private class HierarchyChangeListenerImpl extends HierarchyChangeAdapter {

        /**
         * A device with unknown info or settings gets no model change, but the finally block still
         * updates the loaded flag. An unknown router is created with the given status; a known one
         * is updated and its VLANs reconciled.
         */
        @Override
        public void hierarchyStatusChanged(final RouterNode routerNode, final QosNodeStatus status) {
            if (!shutdown.acquire()) {
                return;
            }
            timers.start(TimerType.HIERARCHY_CHANGE_LISTENER);

            final DeviceSerial serial = routerNode.getSerial();
            LOGGER.debug(() -> "Hierarchy status changed event for " + serial.getSerialString() + " " + status);
            try {
                final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                final DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);

                if (deviceInfo != null && deviceSettings != null) {
                    final boolean isMonitorOnlyDevice = deviceSettings.isMonitorOnly();
                    final boolean isVirtualDevice = deviceSettings.isVirtualDevice();

                    RouterMonitorModel router = monitorModel.getRouter(serial);
                    if (router == null) {
                        //create one if we can find its deviceInfo and deviceSettings
                        router = new RouterMonitorModel(deviceInfo, deviceInfo.getSystemDescription());
                        router.setIsVirtualDevice(isVirtualDevice);
                        router.setInterfaceConfiguration(routerNode.getInterfaceConfiguration());

                        monitorModel.addRouter(serial, router, status, configManager.isMonitorOnlyDevice(serial), deviceSettings.isEnablePoll());

                        // Virtual devices always enter loading, because their hierarchy is
                        // reloaded from the cache just below.
                        if (status == QosNodeStatus.LOADING || isVirtualDevice) {
                            monitorModel.setHierarchyLoading(serial, isMonitorOnlyDevice);
                        }

                        // Only non-virtual devices get poll listeners and VLAN models. Virtual
                        // devices instead ask the hierarchy cache to load any cached value.
                        if (!isVirtualDevice) {
                            createRouterSampleListener(serial);
                            for (final VlanMonitorModel vmm : createVlanMonitorModels(routerNode)) {
                                monitorModel.addVlanModel(vmm);
                            }
                            createInterfaceSampleListener(serial);
                        } else {
                            // if there is a cached value for this virtual device, load the hierarchy
                            hierarchyCache.loadCachedValue(serial);
                        }
                    } else {
                        if (status == QosNodeStatus.LOADING) {
                            monitorModel.setHierarchyLoading(serial, isMonitorOnlyDevice);
                        }

                        router.setIsVirtualDevice(isVirtualDevice);

                        reconcileSelectedVlansInMonitorModel(routerNode);

                        LOGGER.debug("Hierarchy status changed for {}", () -> deviceInfo.getSystemName());
                        monitorModel.setRouterStatus(serial, status);
                    }
                }
            } finally {
                // LOADING leaves the loaded flag alone. NORMAL sets it true only when the router
                // model has an interface configuration, so a router created from bare device info
                // is not marked loaded. Any other status, for example DOWN, sets it false.
                if (status != QosNodeStatus.LOADING) {
                    final boolean loadSucceeded = status == QosNodeStatus.NORMAL;
                    if (loadSucceeded) {
                        final RouterMonitorModel rmm = monitorModel.getRouter(serial);
                        if (rmm != null && rmm.getInterfaceConfiguration() != null) {
                            monitorModel.setHierarchyLoaded(serial, loadSucceeded);
                        }
                    } else {
                        monitorModel.setHierarchyLoaded(serial, loadSucceeded);
                    }
                }
                shutdown.release();
                timers.stop(TimerType.HIERARCHY_CHANGE_LISTENER);
            }
        }

        /**
         * Builds one triple of interface model and input and output service policy models for each
         * selected interface, then adds them all in one addInterface call. That call is made even
         * when the filtered list is empty. Missing settings return early, and the release still
         * happens in finally.
         */
        @Override
        public void interfaceAdded(final DeviceSerial deviceSerial, final List<InterfaceNode> interfacesAdded) {
            if (!shutdown.acquire()) {
                return;
            }
            try {

                final DeviceSettings settings = configManager.getDeviceSettings(deviceSerial);
                if (settings == null) {
                    return;
                }
                final boolean isVirtualDevice = settings.isVirtualDevice();

                final List<ImmutableTriple<InterfaceMonitorModel, ServicePolicyMonitorModel, ServicePolicyMonitorModel>> interfaceList;
                interfaceList = new ArrayList<ImmutableTriple<InterfaceMonitorModel, ServicePolicyMonitorModel, ServicePolicyMonitorModel>>();

                for (final InterfaceNode interfaceNode : interfacesAdded) {
                    // Filter based off device settings.
                    final String interfaceName = interfaceNode.getName();
                    if (!settings.getSelectedInterfaceNames().contains(interfaceName)) {
                        continue;
                    }

                    final InterfaceMonitorModel interModel = new InterfaceMonitorModel(deviceSerial, interfaceNode.getName(),
                            interfaceNode.getIfIndex(), interfaceNode.getDescription(), interfaceNode.getInterfaceType().getDisplayName(),
                            interfaceNode.getSpeed(), interfaceNode.getIpAddress(), interfaceNode.getSubnetMask(), interfaceNode.getMtu());

                    // Only flags that are down are overridden. A virtual device shows the virtual
                    // status; any other device shows DOWN.
                    final QosNodeStatus interfaceStatus = isVirtualDevice ? RouterMonitorModel.getVirtualDeviceStatus() : QosNodeStatus.DOWN;
                    if (!interfaceNode.isAdministrative()) {
                        interModel.setAdminStatus(interfaceStatus);
                    }
                    if (!interfaceNode.isOperational()) {
                        interModel.setOpStatus(interfaceStatus);
                    }

                    String inServicePolicyName = QosStrings.NO_POLICY;
                    String outServicePolicyName = QosStrings.NO_POLICY;
                    boolean inServicePolicyHasMultiplePolicies = false;
                    boolean outServicePolicyHasMultiplePolicies = false;

                    boolean isInServicePolicyHasTunnel = false;
                    boolean isOutServicePolicyHasTunnel = false;

                    // Two children are expected, one per direction, looked up by the direction's
                    // unique id. The first child of each is taken as the policy map; more than one
                    // child sets the multiple-policies flag, and a non-empty tunnel destination
                    // sets the tunnel flag. Any other child count keeps NO_POLICY and false flags.
                    if (interfaceNode.getChildCount() == 2) {
                        final InterfaceDirectionNode inIfDirectionNode = (InterfaceDirectionNode) interfaceNode
                                .getChildAt(InterfaceDirection.INPUT.getUniqueId());
                        inServicePolicyHasMultiplePolicies = inIfDirectionNode.getChildCount() > 1;
                        final PolicymapNode inPolicyMapNode = (PolicymapNode) inIfDirectionNode.getChildAt(0);

                        // - set if tunnel
                        final String inTunnelDstAddr = inPolicyMapNode.getTunnelDstAddr();
                        inServicePolicyName = inPolicyMapNode.getName();
                        isInServicePolicyHasTunnel = (inTunnelDstAddr != null && !inTunnelDstAddr.isEmpty());

                        final InterfaceDirectionNode outIfDirectionNode = (InterfaceDirectionNode) interfaceNode
                                .getChildAt(InterfaceDirection.OUTPUT.getUniqueId());
                        outServicePolicyHasMultiplePolicies = outIfDirectionNode.getChildCount() > 1;
                        final PolicymapNode outPolicyMapNode = (PolicymapNode) outIfDirectionNode.getChildAt(0);

                        // - set if tunnel
                        final String outTunnelDstAddr = outPolicyMapNode.getTunnelDstAddr();
                        outServicePolicyName = outPolicyMapNode.getName();
                        isOutServicePolicyHasTunnel = (outTunnelDstAddr != null && !outTunnelDstAddr.isEmpty());
                    } else {
                        LOGGER.warn("InterfaceNode {} on {} missing direction nodes", interfaceNode.getName(), deviceSerial.getSerialString());
                    }

                    // create service policy models
                    final ServicePolicyMonitorModel inServicePolicy = new ServicePolicyMonitorModel(inServicePolicyName,
                            inServicePolicyHasMultiplePolicies, isInServicePolicyHasTunnel);
                    final ServicePolicyMonitorModel outServicePolicy = new ServicePolicyMonitorModel(outServicePolicyName,
                            outServicePolicyHasMultiplePolicies, isOutServicePolicyHasTunnel);

                    interfaceList.add(new ImmutableTriple<>(interModel, inServicePolicy, outServicePolicy));
                }

                monitorModel.addInterface(deviceSerial, interfaceList);

            } finally {
                shutdown.release();
            }

        }

        /**
         * Removes by interface name only; the interface node's other fields are not consulted.
         */
        @Override
        public void interfaceRemoved(final RouterNode routerNode, final InterfaceNode interfaceNode) {
            if (!shutdown.acquire()) {
                return;
            }

            try {
                final DeviceSerial serial = routerNode.getSerial();
                final String interfaceName = interfaceNode.getName();
                monitorModel.removeInterface(serial, interfaceName);
            } finally {
                shutdown.release();
            }
        }

        /**
         * Forwards the statuses as a one-element batch, using the same setInterfaceStatus entry
         * point as the interface poll listener.
         */
        @Override
        public void interfaceStatusChanged(final RouterNode routerNode, final InterfaceNode interfaceNode, final QosNodeStatus adminStatus,
                                           final QosNodeStatus opStatus) {
            if (!shutdown.acquire()) {
                return;
            }
            timers.start(TimerType.HIERARCHY_CHANGE_LISTENER);

            try {
                final DeviceSerial serial = routerNode.getSerial();
                final String interfaceName = interfaceNode.getName();
                monitorModel.setInterfaceStatus(serial, Collections.singletonList(
                        new HierarchyMonitorModelImpl.InterfaceStatus(interfaceName, adminStatus, opStatus)));
            } finally {
                shutdown.release();
                timers.stop(TimerType.HIERARCHY_CHANGE_LISTENER);
            }
        }

        /**
         * Hands the whole interface node to the model, which takes its properties from it.
         */
        @Override
        public void interfaceInfoChanged(final RouterNode routerNode, final InterfaceNode interfaceNode) {
            if (!shutdown.acquire()) {
                return;
            }

            try {
                final DeviceSerial serial = routerNode.getSerial();
                final String interfaceName = interfaceNode.getName();
                monitorModel.setInterfaceProperties(serial, interfaceName, interfaceNode);
            } finally {
                shutdown.release();
            }
        }

        /**
         * Rebuilds the service policy model for one direction. The multiple-policies flag comes
         * from the number of children under that direction's node, and the tunnel flag from a
         * non-empty tunnel destination.
         */
        @Override
        public void servicePolicyChanged(final RouterNode routerNode, final InterfaceNode interfaceNode, final PolicymapNode policyNode) {
            if (!shutdown.acquire()) {
                return;
            }

            try {
                final DeviceSerial serial = routerNode.getSerial();
                final String interfaceName = interfaceNode.getName();
                final InterfaceDirection direction = policyNode.getDirection();
                final InterfaceDirectionNode ifDirectionNode = (InterfaceDirectionNode) interfaceNode.getChildAt(direction.getUniqueId());
                String tunnelDstAddr = policyNode.getTunnelDstAddr();
                final ServicePolicyMonitorModel servicePolicy = new ServicePolicyMonitorModel(policyNode.getName(), ifDirectionNode.getChildCount() > 1,
                        tunnelDstAddr == null || tunnelDstAddr.isEmpty() ? false : true);
                monitorModel.setServicePolicy(serial, interfaceName, direction, servicePolicy);
            } finally {
                shutdown.release();
            }
        }

    }

    /**
     * Created per device for DEVICE_STATS_CHANGE insertion events. On each event it sets the
     * router status from the device status query, then reads the configuration history fields from
     * the SNMP store and pushes them as the router's config state.
     */
    private class RouterSampleListener extends AbstractFlowStorePollListener {

        private final DeviceStatusQueryTask deviceStatusQueryTask;
        private DeviceSerial serial;

        public RouterSampleListener(final DeviceSerial serial) {
            super(serial, FlowStoreInsertionEvent.Type.DEVICE_STATS_CHANGE);
            if (serial == null) {
                throw new IllegalArgumentException("serial is null");
            }
            this.serial = serial;
            deviceStatusQueryTask = new DeviceStatusQueryTask(this.serial, snmpStore, configManager, snmpStoreSchemaVersionManager);
        }

        private long getPollingIntervalForDevice(final DeviceSerial serial) {
            final DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
            // Falls back to 30 seconds when the device has no settings.
            final long interval = (deviceSettings != null) ? deviceSettings.getPollInterval() : 30_000L;
            return interval;
        }

        /**
         * Queries the window that ends now and reaches back one poll interval. For example, a
         * 60000 ms interval gives start = end - 60000. It returns the first record whose six
         * fields all read successfully; records that fail are logged and skipped, and null is
         * returned if none succeed. Try-with-resources closes the iterator on the early return
         * too.
         */
        private RouterConfigData queryRouterConfigData() {
            RouterConfigData rcd = null;
            final long end = System.currentTimeMillis();
            final long start = end - getPollingIntervalForDevice(serial);

            try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryDeviceConfig(snmpStore, snmpStoreSchemaVersionManager, Arrays
                    .asList(serial), start, end)) {
                while (iter.hasNext()) {
                    final DataRecord record = iter.next();
                    try {
                        final long rawLastChanged = record.readFieldValue(SnmpInfoElements.CCM_HISTORY_RUNNING_LAST_CHANGED)
                                .toSigned();
                        final long rawLastSaved = record.readFieldValue(SnmpInfoElements.CCM_HISTORY_RUNNING_LAST_SAVED).toSigned();
                        final long rawStartupLastChanged = record.readFieldValue(SnmpInfoElements.CCM_HISTORY_STARTUP_LAST_CHANGED)
                                .toSigned();
                        final long lastChanged = record.readFieldValue(SnmpInfoElements.DERIVED_RUNNING_LAST_CHANGED_DATE).getTime();
                        final long lastSaved = record.readFieldValue(SnmpInfoElements.DERIVED_RUNNING_LAST_SAVED_DATE).getTime();
                        final long lastStartupChanged = record.readFieldValue(SnmpInfoElements.DERIVED_STARTUP_LAST_CHANGED_DATE).getTime();

                        rcd = new RouterConfigData(rawLastChanged, rawLastSaved, rawStartupLastChanged, lastChanged, lastSaved, lastStartupChanged);
                        return rcd;
                    } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                        LOGGER.error("", e);
                    }
                }
            }

            return rcd;
        }

        /**
         * Holds three raw history values read as signed longs, and three derived dates converted
         * to epoch milliseconds.
         */
        private class RouterConfigData {

            private long rawLastChanged;
            private long rawLastSaved;
            private long rawStartupLastChanged;
            private long lastChanged;
            private long lastSaved;
            private long startupChanged;

            public RouterConfigData(final long rawLastChanged, final long rawLastSaved, final long rawStartupLastChanged, final long lastChanged,
                                    final long lastSaved, final long startupChanged) {
                this.rawLastChanged = rawLastChanged;
                this.rawLastSaved = rawLastSaved;
                this.rawStartupLastChanged = rawStartupLastChanged;
                this.lastChanged = lastChanged;
                this.lastSaved = lastSaved;
                this.startupChanged = startupChanged;
            }

            public long getRawLastChanged() {
                return rawLastChanged;
            }

            public long getRawLastSaved() {
                return rawLastSaved;
            }

            public long getRawStartupLastChanged() {
                return rawStartupLastChanged;
            }

            public long getLastChanged() {
                return lastChanged;
            }

            public long getLastSaved() {
                return lastSaved;
            }

            public long getStartupChanged() {
                return startupChanged;
            }

        }

        @Override
        public void flowStorePollEvent(final FlowStoreInsertionEvent pollEvent) {
            if (!shutdown.acquire()) {
                return;
            }

            try {
                // The status is queried and applied before the config query, and outside the
                // DEVICE_STATUS_QUERY timer, which measures only the config history read.
                final QosNodeStatus status = deviceStatusQueryTask.call();
                monitorModel.setRouterStatus(serial, status);

                // Retrieve the global configurations
                timers.start(TimerType.DEVICE_STATUS_QUERY);

                final RouterConfigData configStatus = queryRouterConfigData();
                timers.stop(TimerType.DEVICE_STATUS_QUERY);

                if (configStatus != null) {
                    final Long rawLastChanged;
                    final Long rawLastSaved;
                    final Long rawStartupLastChanged;
                    final Long lastChanged;
                    final Long lastSaved;
                    final Long startupChanged;

                    rawLastChanged = configStatus.getRawLastChanged();
                    rawLastSaved = configStatus.getRawLastSaved();
                    rawStartupLastChanged = configStatus.getRawStartupLastChanged();
                    lastChanged = configStatus.getLastChanged();
                    lastSaved = configStatus.getLastSaved();
                    startupChanged = configStatus.getStartupChanged();

                    if (rawLastChanged != null && lastChanged != null && rawLastSaved != null && lastSaved != null && rawStartupLastChanged != null &&
                            startupChanged != null) {
                        timers.start(TimerType.DEVICE_STATUS_UPDATE);
                        try {
                            // The argument order pairs each raw value with its derived date:
                            // running changed, running saved, startup changed. This differs from
                            // the RouterConfigData constructor order.
                            monitorModel
                                    .setConfigState(serial, rawLastChanged, lastChanged, rawLastSaved, lastSaved, rawStartupLastChanged, startupChanged);
                        } finally {
                            timers.stop(TimerType.DEVICE_STATUS_UPDATE);
                        }
                    }
                }
            } finally {
                shutdown.release();
            }
        }
    }

    /**
     * Created per device for INTERFACE_STATS_CHANGE insertion events. It maps polled statuses from
     * ifIndex to interface name through the router's interface configuration and applies them as a
     * single batch.
     */
    private class InterfaceSampleListener extends AbstractFlowStorePollListener {

        private final DeviceSerial deviceSerial;
        private final InterfaceStatusQueryTask ifStatusQueryTask;

        public InterfaceSampleListener(final DeviceSerial deviceSerial) {
            super(deviceSerial, FlowStoreInsertionEvent.Type.INTERFACE_STATS_CHANGE);
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }
            this.deviceSerial = deviceSerial;
            ifStatusQueryTask = new InterfaceStatusQueryTask(this.deviceSerial, configManager, snmpStore, snmpStoreSchemaVersionManager);
        }

        @Override
        public void flowStorePollEvent(final FlowStoreInsertionEvent pollEvent) {
            if (!shutdown.acquire()) {
                return;
            }

            try {
                timers.start(TimerType.INTERFACE_STATUS_QUERY);
                // Keyed by ifIndex; each pair holds the admin status first and the operational
                // status second.
                final Map<Integer, ImmutablePair<QosNodeStatus, QosNodeStatus>> statusByIfIndex = ifStatusQueryTask.getData();
                timers.stop(TimerType.INTERFACE_STATUS_QUERY);

                timers.start(TimerType.INTERFACE_STATUS_UPDATE);
                final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                // Virtual devices, devices without settings, and routers without an interface
                // configuration get no status update from polling.
                if (deviceSettings != null && !deviceSettings.isVirtualDevice()) {
                    final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
                    final InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
                    if (ifConfig != null) {
                        final List<HierarchyMonitorModelImpl.InterfaceStatus> interfaceStatusList = new ArrayList<>();
                        for (final Map.Entry<Integer, ImmutablePair<QosNodeStatus, QosNodeStatus>> entry : statusByIfIndex.entrySet()) {
                            final Integer ifIndex = entry.getKey();
                            final InterfaceInfoV3 ifInfo = ifConfig.getInterfaceInfo(ifIndex);
                            // Entries are dropped when the ifIndex is unknown to the configuration
                            // or the interface is not in the model. Example: {3: (NORMAL, DOWN),
                            // 7: ...}, where only ifIndex 3 maps to a monitored interface, sends
                            // one status.
                            if (ifInfo != null) {
                                final String interfaceName = ifInfo.getInterfaceName();
                                final InterfaceMonitorModel imm = monitorModel.getInterface(deviceSerial, interfaceName);
                                if (imm != null) {
                                    final ImmutablePair<QosNodeStatus, QosNodeStatus> statusPair = entry.getValue();
                                    final QosNodeStatus adminStatus = statusPair.getFirst();
                                    final QosNodeStatus opStatus = statusPair.getSecond();
                                    interfaceStatusList
                                            .add(new HierarchyMonitorModelImpl.InterfaceStatus(interfaceName, adminStatus, opStatus));
                                }
                            }
                        }
                        monitorModel.setInterfaceStatus(deviceSerial, interfaceStatusList);
                    }
                }
                timers.stop(TimerType.INTERFACE_STATUS_UPDATE);
            } catch (final DataAccessException ex) {
                LOGGER.error("Error querying for interface status.", ex);
            } finally {
                shutdown.release();
            }
        }

    }

    /**
     * Applies alert batches to drop and health flags in dispatch order. This callback does not use
     * the shutdown synchronizer.
     */
    private class AlertListenerImpl implements AlertListener {

        @Override
        public void alertsDispatched(final List<Alert> alerts) {
            timers.start(TimerType.ALERT_LISTENER);

            try {
                for (final Alert alert : alerts) {
                    updateModels(alert);
                }
            } finally {
                timers.stop(TimerType.ALERT_LISTENER);
            }
        }

        /**
         * Only five triggers are handled: interface drops, class drops, class-default drops, high
         * CPU and high memory. The device is resolved from the "Device address" field to a serial,
         * and a missing address or unknown device is logged and ignored.
         */
        private void updateModels(final Alert alert) {
            ValidationUtils.checkNull(alert);
            final TriggerId id = alert.getTriggerDescriptor().getId();
            final boolean isInterfaceTrigger = id.equals(Triggers.QOS_INTERFACE_DROPS_RATE.getId());
            final boolean isClassTrigger = id.equals(Triggers.QOS_CLASS_DROPS_RATE.getId()) || id.equals(Triggers.QOS_CLASS_DEFAULT_DROPS_RATE.getId());
            final boolean isCpuTrigger = id.equals(Triggers.QOS_HIGH_CPU.getId());
            final boolean isMemoryTrigger = id.equals(Triggers.QOS_HIGH_MEMORY.getId());
            if (!isInterfaceTrigger && !isClassTrigger && !isCpuTrigger && !isMemoryTrigger) {
                return;
            }

            // Grab shared fields
            // Device
            IpAddress ipAddress = null;
            if (alert.isHasField("Device address")) {
                ipAddress = (IpAddress) alert.getFieldValue("Device address");
            }

            if (ipAddress == null) {
                LOGGER.warn("IP address is null.");
                return;
            }

            final DeviceSerial serial = configManager.getDeviceSerialForAddress(ipAddress);

            if (serial == null) {
                LOGGER.warn("Device does not exist: " + ipAddress);
                return;
            }

            // Handle health triggers first
            boolean isDeviceHealthy;
            // Health alerts need only the device, so they are handled before the interface fields
            // are read. For example, a negative high-CPU alert sets the CPU flag back to healthy.
            if (isCpuTrigger || isMemoryTrigger) {
                // A negative alert means the device is healthy again.
                isDeviceHealthy = alert.isNegativeAlert();

                if (isCpuTrigger) {
                    monitorModel.setDeviceIsCpuHealthy(serial, isDeviceHealthy);
                } else {
                    monitorModel.setDeviceIsMemoryHealthy(serial, isDeviceHealthy);
                }
                return;
            }

            // Interface
            String interfaceName = null;
            if (alert.isHasField("Interface name")) {
                interfaceName = alert.getFieldValue("Interface name").toString();
            }

            if (interfaceName == null) {
                LOGGER.warn("Interface name is null.");
                return;
            }

            // Direction
            InterfaceDirection direction = null;
            if (alert.isHasField("Interface direction")) {
                // The direction is parsed from its display name, and a null result is logged and
                // ignored.
                direction = InterfaceDirection.getEnumForDisplayName(alert.getFieldValue("Interface direction").toString());
            }

            if (direction == null) {
                LOGGER.warn("Direction is null.");
                return;
            }

            // Handle trigger into models
            // An active drop alert marks drops; a negative alert clears them.
            final boolean hasDrops = !alert.isNegativeAlert();
            // An interface not in the model is handled as an access port. Its ifIndex is looked
            // up, trunking ports are skipped, and the drop flag is set on the first VLAN of its
            // associated set, in that set's iteration order, provided that VLAN has a model.
            if (isInterfaceTrigger) {
                // If the interface does not exist, assume we are dealing with a switchport.
                final InterfaceMonitorModel interfaceModel = monitorModel.getInterface(serial, interfaceName);
                if (interfaceModel == null) {
                    final RouterMonitorModel router = monitorModel.getRouter(serial);

                    if (router == null) {
                        LOGGER.warn("[" + serial + "] Router monitor model is null.");
                        return;
                    }

                    final InterfaceConfiguration ifConfig = router.getInterfaceConfiguration();
                    if (ifConfig != null) {
                        final Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);
                        if (ifIndex != null && !ifConfig.isTrunking(ifIndex)) {
                            final Set<Integer> vlanIndexes = ifConfig.getAssociatedVlanIndexes(ifIndex);
                            if (!vlanIndexes.isEmpty()) {
                                // Use the first associated VLAN.
                                final int vlanIndex = vlanIndexes.iterator().next();

                                // Skip VLANs that have no monitor model.
                                final VlanMonitorModel vlanModel = monitorModel.getVlan(serial, vlanIndex);
                                if (vlanModel != null) {
                                    monitorModel.setAccessPortHasDrops(serial, vlanModel.getVlanIndex(), direction, interfaceName, hasDrops);
                                }
                            }
                        }
                    }
                } else {
                    monitorModel.setInterfaceHasDrops(serial, interfaceName, direction, hasDrops);
                }
            } else if (isClassTrigger) {
                // Class alerts must carry both names. A missing one throws
                // IllegalArgumentException, which propagates out of alertsDispatched and leaves
                // the rest of that batch unprocessed.
                String policyName = null;
                if (alert.isHasField("Policy name")) {
                    policyName = alert.getFieldValue("Policy name").toString();
                }
                if (policyName == null) {
                    throw new IllegalArgumentException("policyName is null");
                }

                String className = null;
                if (alert.isHasField("Class name")) {
                    className = alert.getFieldValue("Class name").toString();
                }
                if (className == null) {
                    throw new IllegalArgumentException("className is null");
                }

                monitorModel.setClassHasDrops(serial, interfaceName, direction, policyName, className, hasDrops);
            }

        }

    }

    /**
     * Builds the interface hierarchy of a virtual device from its manual interface map. A null
     * router node returns null, and a null map returns the node unchanged. Each non-null entry
     * becomes a child interface node, and the interface configuration is then set on the node.
     */
    public static class ManualRouterNodeConfigurator {

        public static RouterNode configureRouterNodeWithManualIfIndexMapping(final RouterNode routerNode,
                                                                             final Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap,
                                                                             final boolean useCdpWithLacp) {
            if (routerNode == null) {
                return null;
            }

            if (manualIfNodeDtoMap == null) {
                return routerNode;
            }

            final Map<Integer, InterfaceNode> interfaceNodeMap = new HashMap<>();
            final Map<String, InterfaceNode> selectableInterfaceNodeMap = new LinkedHashMap<>();

            for (final IfNodeForVirtualDeviceDto ifDto : manualIfNodeDtoMap.values()) {
                if (ifDto == null) {
                    continue;
                }

                final int ifIndex = ifDto.getIfIndex();
                final InterfaceNode ifNode = getConfiguredInterfaceNode(ifDto);

                routerNode.add(ifNode);
                // Keyed by ifIndex. If two entries share an ifIndex, the later one replaces the
                // earlier in both maps, but both nodes stay added to the router node.
                interfaceNodeMap.put(ifIndex, ifNode);

                // Keyed by the ifIndex string; the LinkedHashMap keeps the insertion order.
                final String ifIndexString = String.valueOf(ifIndex);
                selectableInterfaceNodeMap.put(ifIndexString, ifNode);
            }

            // Create the interface configuration
            final InterfaceConfiguration ifConfig = InterfaceConfigurationUtil.createInterfaceConfig(routerNode.getDeviceInfo().getAddress(), Vendor.UNKNOWN,
                    interfaceNodeMap,
                    null, null, null, null, null, null, null, null, null, useCdpWithLacp);
            // Wrapped with empty LACP mappings and an empty final map. The selectable nodes are
            // keyed by ifIndex string in map iteration order.
            final ServerInterfaceConfiguration serverIfConfig = new ServerInterfaceConfiguration(LacpMappings.getEmptyInstance(), ifConfig,
                    selectableInterfaceNodeMap, Collections.emptyMap());
            routerNode.setInterfaceConfiguration(serverIfConfig);

            return routerNode;
        }

        /**
         * Each synthesized interface is Ethernet-typed and carries the virtual device status. IP
         * address and mask are applied together, and only when both are formatted IPv4 addresses
         * and isValidSubnetMask accepts the mask; otherwise neither is set.
         */
        private static InterfaceNode getConfiguredInterfaceNode(final IfNodeForVirtualDeviceDto ifDto) {
            ValidationUtils.checkNull(ifDto);

            final InterfaceNode ifNode = new InterfaceNode();
            ifNode.setIfIndex(ifDto.getIfIndex());
            ifNode.setName(ifDto.getName());
            ifNode.setAbbreviatedName(ifDto.getAbbreviatedName());
            ifNode.setDescription(ifDto.getDescription());
            ifNode.setStatus(RouterMonitorModel.getVirtualDeviceStatus());
            ifNode.setInterfaceType(InterfaceType.ETHERNET_CSMACD);
            if (Ipv4Address.checkIsFormatted(ifDto.getIpAddress())
                    && Ipv4Address.checkIsFormatted(ifDto.getSubnetMask())
                    && Ipv4SubnetAddress.isValidSubnetMask(new Ipv4Address(ifDto.getSubnetMask()))) {
                ifNode.setIpAddress(new Ipv4Address(ifDto.getIpAddress()));
                ifNode.setSubnetMask(new Ipv4Address(ifDto.getSubnetMask()));
            }

            // Adds the input and output direction nodes that interfaceAdded expects when it checks
            // for two children and looks them up by direction id.
            ifNode.add(HierarchyNodeFactory.createDefaultInterfaceDirectionNode(ifNode.getIfIndex(), InterfaceDirection.INPUT));
            ifNode.add(HierarchyNodeFactory.createDefaultInterfaceDirectionNode(ifNode.getIfIndex(), InterfaceDirection.OUTPUT));

            return ifNode;
        }
    }

    /**
     * Wraps each executor task so the model's queued events are fired once per task, after it
     * finishes, even when it throws.
     */
    private class FirePendingEventsTransformer implements Function<Runnable, Runnable> {

        @Override
        public Runnable apply(final Runnable runnable) {
            return () -> {
                try {
                    runnable.run();
                } finally {
                    monitorModel.firePendingEvents();
                }
            };
        }
    }

    /**
     * Decorates the serial executor to log, once per interval, the minimum and maximum queue
     * length seen after tasks since the previous log line. A non-size-aware executor is wrapped in
     * SizeAwareSerialExecutor so the length can be read.
     */
    private static class LoggingQueueSizeSerialExecutor implements SerialExecutor {

        /**
         * Sentinel meaning no samples since the last report; a null on either side makes the
         * report say "none reported".
         */
        private static ImmutablePair<Integer, Integer> NULL_PAIR = new ImmutablePair<>(null, null);

        private final SizeAwareSerialExecutor serialExecutor;
        private final AtomicReference<ImmutablePair<Integer, Integer>> minMaxPairRef = new AtomicReference<>(NULL_PAIR);

        /**
         * @param serialExecutor        SerialExecutor the runnables are pushed to.
         * @param loggingIntervalMillis the interval, in milliseconds, at which the queue sizes are logged.
         */
        public LoggingQueueSizeSerialExecutor(final SerialExecutor serialExecutor, final long loggingIntervalMillis) {
            ValidationUtils.checkNull(serialExecutor);
            this.serialExecutor = serialExecutor instanceof SizeAwareSerialExecutor ? (SizeAwareSerialExecutor) serialExecutor : new SizeAwareSerialExecutor(
                    serialExecutor);

            // Schedule the logging every loggingIntervalMillis milliseconds, aligned to multiples of the interval.
            long delay = loggingIntervalMillis - (System.currentTimeMillis() % loggingIntervalMillis);
            // Example: with the 300000 ms interval and a clock 120000 ms past a boundary, the
            // delay is 180000 ms, so the first report falls on the next five-minute mark.
            ThreadManagement.getSharedScheduledExecutorService()
                    .scheduleAtFixedRate(() -> LOGGER.info("StatusEngine Executor Queue Size: {}", this::getQueueSizeRangeString), delay, loggingIntervalMillis,
                            TimeUnit.MILLISECONDS);
        }

        @Override
        public void execute(final Runnable command) {
            ValidationUtils.checkNull(command);

            // Decorate the runnable to record the queue size after it has run, not counting the runnable itself.
            final Runnable wrappedRunnable = () -> {
                try {
                    command.run();
                } finally {
                    // Clamped so the value never goes negative. For example, a reported size of 1
                    // is recorded as 0, and so is 0.
                    cacheStatusEngineExecutorQueueSize(Math.max(serialExecutor.getQueueSize() - 1, 0));
                }
            };
            serialExecutor.execute(wrappedRunnable);
        }

        public boolean isInExecutorThread() {
            return serialExecutor.isInExecutorThread();
        }

        @Override
        public void sync() throws IllegalStateException {
            serialExecutor.sync();
        }

        @Override
        public void shutdown() {
            serialExecutor.shutdown();
        }

        public void waitForShutdown() throws IllegalStateException {
            serialExecutor.waitForShutdown();
        }

        @Override
        public void shutdownAndWait() throws IllegalStateException {
            serialExecutor.shutdownAndWait();
        }

        /**
         * getAndUpdate retries the function if another thread changes the pair at the same moment.
         * A null side takes the new size, and the pair is replaced only when the range widens.
         * Example: (2, 5) with size 7 becomes (2, 7), and size 3 keeps (2, 5).
         */
        private void cacheStatusEngineExecutorQueueSize(final int queueSize) {
            minMaxPairRef.getAndUpdate(pair -> {
                final Integer min = (pair.getFirst() != null && queueSize >= pair.getFirst()) ? pair.getFirst() : queueSize;
                final Integer max = (pair.getSecond() != null && queueSize <= pair.getSecond()) ? pair.getSecond() : queueSize;
                if (pair.getFirst() == min && pair.getSecond() == max) {
                    return pair;
                }
                return new ImmutablePair<>(min, max);
            });
        }

        /**
         * getAndSet swaps in the sentinel, so each report covers only the interval since the
         * previous one. Results look like "none reported", "4" or "2-7".
         */
        private String getQueueSizeRangeString() {
            final ImmutablePair<Integer, Integer> minMaxPairLocal = minMaxPairRef.getAndSet(NULL_PAIR);
            if (minMaxPairLocal.getFirst() == null || minMaxPairLocal.getSecond() == null) {
                return "none reported";
            } else {
                final int min = minMaxPairLocal.getFirst();
                final int max = minMaxPairLocal.getSecond();
                if (min == max) {
                    return String.valueOf(min);
                } else {
                    return min + "-" + max;
                }
            }
        }
    }

    /**
     * Optional per-task timing. When disabled, it holds an empty map and schedules nothing. When
     * enabled, it creates one timer for each of the nine TimerType values and logs all of them
     * every interval.
     */
    private static class Timers {

        private final TimeIntervalFormat format = new TimeIntervalFormat();
        private final Map<TimerType, SingleTaskTimer> timersMap;
        private final boolean isEnabled;

        public Timers(final boolean enable, final long loggingIntervalMillis) {
            isEnabled = enable;
            if (enable) {
                final Map<TimerType, SingleTaskTimer> timersMap = new EnumMap<>(TimerType.class);
                timersMap.put(TimerType.HIERARCHY_CHANGE_LISTENER, new SingleTaskTimer());
                timersMap.put(TimerType.HIERARCHY_CACHE_LISTENER, new SingleTaskTimer());
                timersMap.put(TimerType.CONFIG_LISTENER, new SingleTaskTimer());
                timersMap.put(TimerType.CONFIG_MODEL_LISTENER, new SingleTaskTimer());
                timersMap.put(TimerType.ALERT_LISTENER, new SingleTaskTimer());
                timersMap.put(TimerType.DEVICE_STATUS_QUERY, new SingleTaskTimer());
                timersMap.put(TimerType.DEVICE_STATUS_UPDATE, new SingleTaskTimer());
                timersMap.put(TimerType.INTERFACE_STATUS_QUERY, new SingleTaskTimer());
                timersMap.put(TimerType.INTERFACE_STATUS_UPDATE, new SingleTaskTimer());
                this.timersMap = Collections.unmodifiableMap(timersMap);

                // Schedule the logging every loggingIntervalMillis milliseconds, aligned to multiples of the interval.
                long delay = loggingIntervalMillis - (System.currentTimeMillis() % loggingIntervalMillis);
                ThreadManagement.getSharedScheduledExecutorService()
                        .scheduleAtFixedRate(() -> LOGGER.info(getTimerResultsString()), delay, loggingIntervalMillis, TimeUnit.MILLISECONDS);
            } else {
                timersMap = Collections.emptyMap();
            }
        }

        /**
         * The null check runs even when disabled. A type without a timer in the map is ignored.
         */
        public void start(final TimerType timerType) {
            ValidationUtils.checkNull(timerType);
            if (isEnabled) {
                SingleTaskTimer timer = timersMap.get(timerType);
                if (timer != null) {
                    timer.start();
                }
            }
        }

        public void stop(final TimerType timerType) {
            ValidationUtils.checkNull(timerType);
            if (isEnabled) {
                SingleTaskTimer timer = timersMap.get(timerType);
                if (timer != null) {
                    timer.stop();
                }
            }
        }

        /**
         * Reading each timer's state also resets it, so every report covers one interval. Entries
         * appear in EnumMap order, which is the enum's declaration order.
         */
        private String getTimerResultsString() {
            if (isEnabled) {
                return timersMap.entrySet().stream()
                        .map(entry -> {
                            final TimerType timerType = entry.getKey();
                            final SingleTaskTimer timer = entry.getValue();
                            final SingleTaskTimer.TimerState timerState = timer.getTimerStateAndReset();
                            return "[" + timerType + ": invocations=" + timerState.getTaskCount() + ", averageTime=" + format.format(
                                    timerState.getAverageTaskTimeMillis()) + "]";
                        })
                        .collect(Collectors.joining(", "));
            } else {
                return "Timers are not enabled";
            }
        }
    }

    /**
     * QUERY types time reads from the SNMP store, UPDATE types time the resulting model writes,
     * and the rest time whole listener callbacks.
     */
    private enum TimerType {
        HIERARCHY_CHANGE_LISTENER,
        HIERARCHY_CACHE_LISTENER,
        CONFIG_LISTENER,
        CONFIG_MODEL_LISTENER,
        ALERT_LISTENER,
        DEVICE_STATUS_QUERY,
        DEVICE_STATUS_UPDATE,
        INTERFACE_STATUS_QUERY,
        INTERFACE_STATUS_UPDATE;
    }

}
