/*
 * Keeps a node-local cache of historical device and interface records. It builds the cache by
 * merging what the persistent store holds with the config manager's current devices and, when
 * historical devices are hidden, with the monitor model's router interface configurations, then
 * writes the result back to the store. Config, device-info-cache, hierarchy-cache and
 * state-received callbacks are queued on eventProcessingExecutor, and flow-store events on
 * mountEventProcessorExecutor. Each job changes the cache while holding cacheUpdateLock, persists
 * the change and, when the change result is non-empty, dispatches it to local listeners and to
 * replicate listeners tagged with nodeId. The hideHistoricalDevices flag decides whether devices
 * and interfaces no longer in the current configuration are dropped or kept.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfoObjectsFactory;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoCache;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangeResult;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoUtils;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheEvent;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheListener;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;
import com.melritix.lanet.node.configmanager.NodeConfigManagerStateReceivedListener;
import com.melritix.lanet.server.core.devicestore.DbStoreId;
import com.melritix.lanet.server.core.devicestore.FlowStoreHistoricalDeviceInfoStore;
import com.melritix.lanet.server.core.devicestore.HistoricalDeviceInfoStore2;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsChangeListener;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreListener;
import com.melritix.lanet.server.model.cache.HierarchyCacheEvent;
import com.melritix.lanet.server.model.cache.HierarchyCacheListener;
import com.melritix.lanet.server.monitormodel.StatusEngineImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeHistoricalDeviceInfoService extends SdfConfigAdapter implements NodeReplicateHistoricalDeviceInfoService, FlowStoreListener, DeviceInfoCacheListener, ServerToNodeSettingsChangeListener, NodeConfigManagerStateReceivedListener, HierarchyCacheListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every listener registration, event handler and queued job acquires this and releases it in a
     * finally block. Once shutdown() has started, acquire returns false: most entry points then
     * throw IllegalStateException, while updateDeviceHistoricalInfoInterfaces just drops the work.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Backed by a single-thread executor, so config, bulk config, device-info-cache,
     * hierarchy-cache and state-received jobs, plus the per-device interface jobs that hierarchy
     * events enqueue, run one at a time on one thread.
     */
    private final SerialExecutor eventProcessingExecutor;
    /**
     * Flow store events run here, apart from the main queue; the populateCache call made on this
     * path still takes cacheUpdateLock, and that lock is what keeps it from interleaving with the
     * other update jobs.
     */
    private final SerialExecutor mountEventProcessorExecutor;

    /**
     * Held across each change to cache together with the store write and event dispatch that
     * follow it. This keeps the diff stored and dispatched for one change from mixing with another
     * change made on a different thread.
     */
    private final Object cacheUpdateLock = new Object();

    @GuardedBy("cacheUpdateLock")
    private final HistoricalDeviceInfoCache cache;

    /**
     * Replicate listeners receive each change with this node's nodeId attached, and fireState
     * pushes the full cache state through the same dispatcher.
     */
    private final EventDispatcher<NodeReplicateHistoricalDeviceInfoListener> replicateEventDispatcher = EventDispatcher.makeDispatcher(NodeReplicateHistoricalDeviceInfoListener.class);

    /**
     * Local listeners receive the same change events as replicate listeners, but without the node
     * id.
     */
    private final EventDispatcher<HistoricalDeviceInfoListener> eventDispatcher = EventDispatcher.makeDispatcher(HistoricalDeviceInfoListener.class);

    /**
     * Source of the current device serials, device infos and device settings that are merged over
     * the stored history.
     */
    private final SdfConfigManager configManager;

    private final HistoricalDeviceInfoStore2 store;

    /**
     * Read only for its CDP-with-LACP flag, which is needed when interface configurations for
     * virtual devices are derived from manual settings.
     */
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    private final NodeId nodeId;

    /**
     * Set after construction and read only while hideHistoricalDevices is true. The constructor's
     * populateCache runs before this can be set, so the first population never merges router
     * interface configurations. While it is null, reinitializeCache refuses to switch hiding on.
     */
    private volatile HierarchyMonitorModel monitorModel;

    /**
     * Volatile because settingsChanged writes it on the caller's thread while queued handlers read
     * it on executor threads.
     */
    private volatile boolean hideHistoricalDevices;

    /**
     * Zero means unset. Any positive value replaces the clock in getCurrentTimestamp, which only
     * populateCache and updateDeviceHistoricalInfoInterfaces use; the device config and
     * device-info-cache handlers read System.currentTimeMillis directly.
     */
    private volatile long currentTimestamp = 0;

    /**
     * Validates the collaborators and then fills the cache synchronously. At that point no
     * listeners are registered, so the initial diff reaches none; later listeners must read
     * getState or wait for fireState to catch up.
     */
    public NodeHistoricalDeviceInfoService(final NodeId nodeId,
                                           final SdfConfigManager configManager,
                                           final HistoricalDeviceInfoStore2 store,
                                           final ServerToNodeSettingsService serverToNodeSettingsService,
                                           boolean hideHistoricalDevices) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(store);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        this.nodeId = nodeId;
        this.cache = new HistoricalDeviceInfoCache(!hideHistoricalDevices, true);
        this.configManager = configManager;
        this.store = store;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.hideHistoricalDevices = hideHistoricalDevices;
        // The single-thread executor wrapped here is what serialises all the main handlers and
        // jobs.
        this.eventProcessingExecutor = new SerializingExecutor(getClass().getSimpleName() + " event processor", Executors.newSingleThreadExecutor());
        this.mountEventProcessorExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + "-MountEventProcessorExecutor");
        // Runs last so that every field it reads, including the store and hideHistoricalDevices,
        // is already assigned.
        populateCache();
    }

    /**
     * Changing the model does not trigger a repopulation. It must be set before hiding is switched
     * on through settingsChanged, or reinitializeCache throws.
     */
    public void setHierarchyMonitorModel(HierarchyMonitorModel monitorModel) {
        this.monitorModel = monitorModel;
    }

    /**
     * Rebuilds the complete device and interface state and installs it with cache.setState, which
     * returns the diff against the previous state. That diff is what gets stored and dispatched,
     * so a rebuild that changes nothing produces no events. It is called from the constructor,
     * reinitializeCache, flowStoreEvent and stateReceived.
     */
    private HistoricalDeviceInfoStateChangeResult populateCache() {

        HistoricalDeviceInfoStateChangeResult stateChangeResult;

        synchronized (cacheUpdateLock) {
            // A single timestamp for the whole pass gives every freshly created device and
            // interface record in this rebuild the same time.
            long timestamp = getCurrentTimestamp();

            // Combines historical device info from stores and current configuration
            Map<DeviceSerial, HistoricalDeviceInfo2> deviceInfoMap = getDevicesFromStoresAndModels(timestamp);
            // Combines historical interfaces from stores and current configuration
            Map<DeviceSerial, List<HistoricalInterfaceInfo>> deviceToInterfacesMap = getDeviceInterfacesFromStoresAndModels(timestamp);

            HistoricalDeviceInfoStateDto state = new HistoricalDeviceInfoStateDto(
                    CollectionUtils.toImmutableList(deviceInfoMap.values()),
                    HistoricalDeviceInfoUtils.toImmutableDevicesInterfacesMap(deviceToInterfacesMap));

            // The cache is updated before the store, because the store call needs the change
            // result that setState computes.
            stateChangeResult = cache.setState(state);
            // The store receives the full merged maps as well as the diff.
            store.storeHistoricalDeviceInfo(deviceInfoMap, deviceToInterfacesMap, stateChangeResult);

            // An empty diff means the rebuild matched the previous cache state, so listeners and
            // replication are skipped.
            if (!stateChangeResult.isEmpty()) {
                HistoricalDeviceInfoStateChangedEvent stateChangedEvent = new HistoricalDeviceInfoStateChangedEvent(stateChangeResult);

                // Inform listeners with historical device info
                eventDispatcher.getDispatchingProxy().stateChanged(stateChangedEvent);

                // Replicate historical device info from node to server
                replicateEventDispatcher.getDispatchingProxy().stateChanged(nodeId, stateChangedEvent);
            }

            LOGGER.trace("***Historical Device Info*** Populating cache with device serials: {}", deviceInfoMap.values());
            LOGGER.trace("***Historical Device Info*** Populating cache with interfaces: {}", deviceToInterfacesMap);

            validateWrittenDataWithCache();
        }

        // Only reinitializeCache uses this result; the other callers ignore it.
        return stateChangeResult;
    }

    /**
     * Starts from every device the store holds in every DbStoreId and overlays a fresh record for
     * each currently configured device. For example, a stored record from t=1000 and an unchanged
     * configured device rebuilt at t=5000: equalsIgnoreTimestamp holds and 1000 < 5000, so the
     * stored record from t=1000 is put back and the first-seen time survives. If any other field
     * differs, the t=5000 record stays.
     */
    private ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getDevicesFromStoresAndModels(long timestamp) {

        // Put historical devices from store into cache
        Map<DeviceSerial, HistoricalDeviceInfo2> deviceInfoMap = store.getAllHistoricalDevicesInfoMap(EnumSet.allOf(DbStoreId.class));
        ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2> deviceInfoMapBuilder = new ImmutableMapBuilder<>(true);
        deviceInfoMapBuilder.putAll(deviceInfoMap);

        // The same serial list drives both the overlay loop and the removal step below.
        List<DeviceSerial> currentDeviceSerials = configManager.getDeviceSerials();

        for (DeviceSerial deviceSerial : currentDeviceSerials) {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            HistoricalDeviceInfo2 historicalDeviceInfo = HistoricalDeviceInfoObjectsFactory.createHistoricalDeviceInfo2(timestamp, deviceInfo);
            // The builder's put returns the value it replaced, which is the stored record if there
            // was one, so the comparison below needs no separate lookup.
            HistoricalDeviceInfo2 existingHistoricalDeviceInfo = deviceInfoMapBuilder.put(deviceSerial, historicalDeviceInfo);

            // Use store timestamp value when stored and current are equal
            if (    existingHistoricalDeviceInfo != null &&
                    existingHistoricalDeviceInfo.equalsIgnoreTimestamp(historicalDeviceInfo) &&
                    existingHistoricalDeviceInfo.getTimestamp() < historicalDeviceInfo.getTimestamp()) {
                // Put original store historical device info back
                deviceInfoMapBuilder.put(deviceSerial, existingHistoricalDeviceInfo);
            }
        }

        // Only remove devices when hideHistoricalDevices == true
        if (hideHistoricalDevices) {
            // Remove obsolete devices in cache
            Set<DeviceSerial> removedDeviceSerials = CollectionUtils.setDifference(deviceInfoMapBuilder.keySet(), currentDeviceSerials);
            for (DeviceSerial removedDeviceSerial : removedDeviceSerials) {
                deviceInfoMapBuilder.remove(removedDeviceSerial);
            }
        }

        LOGGER.debug("getDevicesFromStoresAndModels() currentDeviceSerials={}, deviceInfoMap={}", currentDeviceSerials, deviceInfoMapBuilder);

        return deviceInfoMapBuilder.freeze();
    }

    /**
     * Builds interfaces in three layers. The first is the store. The second is virtual device
     * settings, which replace a device's stored interfaces wholesale without keeping older
     * timestamps. The third, only while hiding and with a monitor model present, is each router's
     * live interface configuration, which keeps the older timestamp per interface index.
     */
    private Map<DeviceSerial, List<HistoricalInterfaceInfo>> getDeviceInterfacesFromStoresAndModels(long timestamp) {

        // Fill interfaces map from the store
        Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> ifInfoMapTemp = store.getAllHistoricalDeviceInterfacesMap(EnumSet.allOf(DbStoreId.class));
        // A LinkedHashMap keeps store order, and that order carries through to the final
        // flattening loop.
        Map<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> ifInfoMap = new LinkedHashMap<>();

        for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> deviceEntry : ifInfoMapTemp.entrySet()) {
            DeviceSerial deviceSerial = deviceEntry.getKey();
            // Each device's store map is copied into a frozen map, so every value in ifInfoMap has
            // the same immutable type as the maps put later.
            ImmutableMapBuilder<Long, HistoricalInterfaceInfo> deviceIfInfoMap = new ImmutableMapBuilder<>(true);
            deviceIfInfoMap.putAll(deviceEntry.getValue());
            ifInfoMap.put(deviceSerial, deviceIfInfoMap.freeze());
        }

        List<DeviceSerial> currentDeviceSerials = configManager.getDeviceSerials();

        // Update/fill interfaces map from device settings
        for (DeviceSerial deviceSerial : currentDeviceSerials) {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings.isVirtualDevice()) {
                DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
                Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = deviceSettings.getManualIfNodeDtoMap();
                // A router node is built from the device info and given the manual ifIndex mapping
                // from settings, so a virtual device gets an interface configuration derived from
                // its manual settings.
                ServerRouterNode serverNode = new ServerRouterNode(deviceInfo);
                StatusEngineImpl.ManualRouterNodeConfigurator.configureRouterNodeWithManualIfIndexMapping(serverNode.getRouterNode(), manualIfNodeDtoMap, serverToNodeSettingsService.getSettings().isUseCdpWithLacp());
                InterfaceConfiguration ifConfig = serverNode.getRouterNode().getInterfaceConfiguration();

                // Get latest historical interfaces from settings
                List<HistoricalInterfaceInfo> historicalInterfaces = HistoricalDeviceInfoObjectsFactory.createHistoricalInterfaceInfoList(timestamp, deviceSerial, ifConfig, deviceSettings);
                // Convert list to map
                ImmutableMap<Long, HistoricalInterfaceInfo> ifIndexInfoMap = createIfIndexInfoMap(historicalInterfaces);
                // Put/replace historical interface info in cache
                ifInfoMap.put(deviceSerial, ifIndexInfoMap);
            }
        }

        // Only remove devices when hideHistoricalDevices == true
        if (hideHistoricalDevices) {
            // Remove obsolete devices in cache
            Set<DeviceSerial> removedDeviceSerials = CollectionUtils.setDifference(ifInfoMap.keySet(), currentDeviceSerials);
            for (DeviceSerial removedDeviceSerial : removedDeviceSerials) {
                ifInfoMap.remove(removedDeviceSerial);
            }

            if (monitorModel != null) {
                List<RouterMonitorModel> routers = monitorModel.getRouters();
                for (RouterMonitorModel router : routers) {
                    // Routers without an interface configuration are skipped and keep whatever the
                    // store or settings layers supplied.
                    if (router.getInterfaceConfiguration() != null) {
                        DeviceSerial deviceSerial = router.getSerial();
                        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                        InterfaceConfiguration ifConfig = router.getInterfaceConfiguration();
                        // Get latest historical interfaces from the monitor model
                        List<HistoricalInterfaceInfo> historicalInterfaces = HistoricalDeviceInfoObjectsFactory.createHistoricalInterfaceInfoList(timestamp, deviceSerial, ifConfig, deviceSettings);
                        // Convert list to map
                        ImmutableMap<Long, HistoricalInterfaceInfo> currentIfInfoMap = createIfIndexInfoMap(historicalInterfaces);

                        // For a virtual device this is the map derived from settings above;
                        // otherwise it is the store's map.
                        Map<Long, HistoricalInterfaceInfo> existingIfInfoMap = ifInfoMap.get(deviceSerial);
                        if (existingIfInfoMap != null) {
                            ImmutableMapBuilder<Long, HistoricalInterfaceInfo> currentIfInfoMapCopy = new ImmutableMapBuilder<>(true);
                            currentIfInfoMapCopy.putAll(currentIfInfoMap);
                            // The existing map is frozen, so it is copied before removals; the
                            // copy is only read here and is not written back.
                            existingIfInfoMap = new HashMap<>(existingIfInfoMap); // Mutable copy to allow removals below

                            Set<Long> removedInterfaces = CollectionUtils.setDifference(existingIfInfoMap.keySet(), currentIfInfoMap.keySet());
                            for (long removedInterface : removedInterfaces) {
                                existingIfInfoMap.remove(removedInterface);
                            }

                            // Keep the older stored timestamp where an interface already existed
                            Iterator<Map.Entry<Long, HistoricalInterfaceInfo>> iterator = currentIfInfoMapCopy.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<Long, HistoricalInterfaceInfo> entry = iterator.next();
                                long ifIndex = entry.getKey();
                                HistoricalInterfaceInfo ifInfo = entry.getValue();
                                HistoricalInterfaceInfo existingIfInfo = existingIfInfoMap.get(ifIndex);
                                if (existingIfInfo != null &&
                                        existingIfInfo.getTimestamp() < ifInfo.getTimestamp()) {
                                    entry.setValue(existingIfInfo);
                                }
                            }
                            ifInfoMap.put(deviceSerial, currentIfInfoMapCopy.freeze());
                        } else {
                            // With no earlier interfaces for this router, the live map is used as
                            // is, every entry carrying the current timestamp.
                            ifInfoMap.put(deviceSerial, currentIfInfoMap);
                        }
                    }
                }
            }
        }

        // Flattens each device's index map to a list in map order; an empty interface map becomes
        // an empty list, not a missing device.
        ImmutableMapBuilder<DeviceSerial, List<HistoricalInterfaceInfo>> deviceToInterfacesMap = new ImmutableMapBuilder<>(true);
        for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> entry : ifInfoMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            ImmutableMap<Long, HistoricalInterfaceInfo> interfacesMap = entry.getValue();
            deviceToInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableList(interfacesMap.values()));
        }

        return deviceToInterfacesMap.freeze();
    }

    /**
     * Keys interfaces by interface index. If two share an index, the later one in iteration order
     * replaces the earlier one. Both null and empty input return an empty map.
     */
    private ImmutableMap<Long, HistoricalInterfaceInfo> createIfIndexInfoMap(Collection<HistoricalInterfaceInfo> interfaces) {
        if (interfaces == null || interfaces.isEmpty()) {
            return CollectionUtils.emptyImmutableMap();
        } else {
            ImmutableMapBuilder<Long, HistoricalInterfaceInfo> ifIndexInfoMap = new ImmutableMapBuilder<>(true);
            for (HistoricalInterfaceInfo historicalInterface : interfaces) {
                ifIndexInfoMap.put(historicalInterface.getInterfaceIndex(), historicalInterface);
            }
            return ifIndexInfoMap.freeze();
        }
    }

    /**
     * Throws when asked to hide historical devices while no monitor model is set, even if the flag
     * would not change. When the flag changes, it is written before the lock is taken so that
     * populateCache's helpers see the new value. The cache's ignore-removals mode is then flipped
     * and the cache rebuilt. When the flag already matches, an empty result is returned and
     * nothing is stored or dispatched.
     */
    private HistoricalDeviceInfoStateChangeResult reinitializeCache(boolean hideHistoricalDevices) {

        if (hideHistoricalDevices && monitorModel == null) {
            throw new IllegalStateException("monitorModel is null");
        }

        if (this.hideHistoricalDevices != hideHistoricalDevices) {
            this.hideHistoricalDevices = hideHistoricalDevices;
            synchronized (cacheUpdateLock) {
                cache.setIgnoreRemovals(!hideHistoricalDevices);
                return populateCache();
            }
        } else {
            // The four empty collections mirror the fields of a change result (changed devices,
            // changed interfaces, removed devices, removed interfaces), so isEmpty holds for this
            // result.
            return new HistoricalDeviceInfoStateChangeResult(CollectionUtils.emptyImmutableMap(), CollectionUtils.emptyImmutableMap(), CollectionUtils.emptyImmutableSet(), CollectionUtils.emptyImmutableMap());
        }
    }

    /**
     * Sends the whole current cache state to replicate listeners as a full snapshot, unlike
     * stateChanged, which carries only diffs. Local listeners are not notified.
     */
    public void fireState() {
        HistoricalDeviceInfoStateDto historicalDeviceInfoState = cache.getState();
        replicateEventDispatcher.getDispatchingProxy().stateFired(nodeId, historicalDeviceInfoState);
    }

    /**
     * A new listener receives only changes made after registration; nothing already in the cache
     * is replayed to it.
     */
    @Override
    public void addListener(final HistoricalDeviceInfoListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeListener(final HistoricalDeviceInfoListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addNodeReplicateListener(final NodeReplicateHistoricalDeviceInfoListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
        }
        try {
            replicateEventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void removeNodeReplicateListener(final NodeReplicateHistoricalDeviceInfoListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
        }
        try {
            replicateEventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * These read accessors forward to the cache as it stands at the call and change no state.
     */
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    @Override
    public boolean hasHistoricalDeviceInfo(final DeviceSerial deviceSerial) {
        return cache.hasHistoricalDeviceInfo(deviceSerial);
    }

    @Override
    public HistoricalDeviceInfo2 getHistoricalDeviceInfo(DeviceSerial deviceSerial) {
        return cache.getHistoricalDeviceInfo(deviceSerial);
    }

    @Override
    public String getHistoricalDeviceSystemName(DeviceSerial deviceSerial) {
        return cache.getHistoricalDeviceSystemName(deviceSerial);
    }

    @Override
    public DeviceSerial getLatestDeviceSerial(String systemName) {
        return cache.getLatestDeviceSerial(systemName);
    }

    @Override
    public ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap() {
        return cache.getAllHistoricalDevicesInfoMap();
    }

    @Override
    public ImmutableSet<DeviceSerial> getAllHistoricalDeviceSerials() {
        return cache.getAllHistoricalDeviceSerials();
    }

    @Override
    public boolean hasHistoricalInterfaces(DeviceSerial deviceSerial) {
        return cache.hasHistoricalInterfaces(deviceSerial);
    }

    public boolean hasHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
        return cache.hasHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
    }

    @Override
    public HistoricalInterfaceInfo getHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
        return cache.getHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
    }

    @Override
    public ImmutableSet<String> getHistoricalInterfaceNames(DeviceSerial deviceSerial) {
        return cache.getHistoricalInterfaceNames(deviceSerial);
    }

    @Override
    public ImmutableSet<String> getHistoricalSelectedInterfaceNames(DeviceSerial deviceSerial) {
        return cache.getHistoricalSelectedInterfaceNames(deviceSerial);
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceInterfaceNamesMap() {
        return cache.getAllDeviceInterfaceNamesMap();
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceSelectedInterfaceNamesMap() {
        return cache.getAllDeviceSelectedInterfaceNamesMap();
    }

    @Override
    public ImmutableMap<Long, HistoricalInterfaceInfo> getDeviceInterfaceIndexMap(DeviceSerial deviceSerial) {
        return cache.getDeviceInterfaceIndexMap(deviceSerial);
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllDeviceInterfaceIndexMap() {
        return cache.getAllDeviceInterfaceIndexMap();
    }

    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceIndexMap() {
        return cache.getAllSelectedDeviceInterfaceIndexMap();
    }

    @Override
    public InterfaceInfoMap getInterfaceInfoMap(DeviceSerial deviceSerial) {
        return cache.getInterfaceInfoMap(deviceSerial);
    }

    @Override
    public String getInterfaceName(DeviceSerial deviceSerial, long interfaceIndex) {
        return cache.getInterfaceName(deviceSerial, interfaceIndex);
    }

    @Override
    public Long getInterfaceIndex(DeviceSerial deviceSerial, String interfaceName) {
        return cache.getInterfaceIndex(deviceSerial, interfaceName);
    }

    @Override
    public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllDevicesInterfaceInfoMaps() {
        return cache.getAllDevicesInterfaceInfoMaps();
    }

    @Override
    public InterfaceInfoMap getSelectedInterfaceInfoMap(DeviceSerial deviceSerial) {
        return cache.getSelectedInterfaceInfoMap(deviceSerial);
    }

    public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllSelectedDevicesInterfaceInfoMaps() {
        return cache.getAllSelectedDevicesInterfaceInfoMaps();
    }

    @Override
    public ImmutableList<HistoricalDeviceInfo2> getSortedDevicesList() {
        return cache.getSortedDevicesList();
    }

    @Override
    public ImmutableList<DeviceId> getSortedDeviceIdList() {
        return cache.getSortedDeviceIdList();
    }

    @Override
    public ImmutableMap<String, Integer> getDeviceNameCountsMap() {
        return cache.getDeviceNameCountsMap();
    }

    @Override
    public DeviceId getModifiedDeviceId(DeviceSerial deviceSerial) {
        return cache.getModifiedDeviceId(deviceSerial);
    }

    /**
     * Returns the same snapshot that fireState sends to replicate listeners.
     */
    public HistoricalDeviceInfoStateDto getState() {
        return cache.getState();
    }

    /**
     * Only the first call proceeds. The order is to stop both executors and wait for them, then
     * sync both dispatchers so pending deliveries finish, and finally wait for in-flight acquirers
     * to release. A job that runs after shutdown has begun fails its acquire and throws inside its
     * executor.
     */
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            eventProcessingExecutor.shutdownAndWait();
            mountEventProcessorExecutor.shutdownAndWait();
            replicateEventDispatcher.syncListeners();
            eventDispatcher.syncListeners();
            shutdownSynchronizer.waitForShutdown();
        }
    }

    private void logModelUpdateEvents(Supplier<String> message) {
    }

    private void validateWrittenDataWithCache() {
    }

    /**
     * A positive override wins. Otherwise wall-clock time is used and, for a flow store, raised to
     * the last packet time when that is later. For example, with the clock at 1000, a last packet
     * time of 1500 yields 1500, while 800 yields 1000.
     */
    private long getCurrentTimestamp() {
        if (currentTimestamp > 0) {
            return currentTimestamp;
        } else {
            long timestamp = System.currentTimeMillis();
            if (store instanceof FlowStoreHistoricalDeviceInfoStore) {
                long lastPacketTime = ((FlowStoreHistoricalDeviceInfoStore) store).getLastPacketTime();
                // Prefer the last packet time when it lies ahead of the system clock
                timestamp = System.currentTimeMillis();
                if (lastPacketTime > timestamp) {
                    timestamp = lastPacketTime;
                }
            }
            return timestamp;
        }
    }

    /**
     * Setting zero or a negative value returns getCurrentTimestamp to clock-based behaviour.
     */
    public void setCurrentTimestamp(long timestamp) {
        this.currentTimestamp = timestamp;
    }

    /**
     * Called from the hierarchy event job, which is already running on eventProcessingExecutor. It
     * queues a separate job on that same executor instead of working inline, so each device's
     * update becomes its own job. The outer acquire only guards the enqueue; after shutdown the
     * update is dropped without an exception.
     */
    private void updateDeviceHistoricalInfoInterfaces(final DeviceSerial deviceSerial, final InterfaceConfiguration ifConfig) {
        if (shutdownSynchronizer.acquire()) {
            try {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The shutdown state is checked again when the job runs, because shutdown
                        // may have begun after it was queued.
                        if (shutdownSynchronizer.acquire()) {
                            try {
                                logModelUpdateEvents(() -> "Updating device info for " + deviceSerial.getSerialString());
                                synchronized (cacheUpdateLock) {
                                    long timestamp = getCurrentTimestamp();
                                    DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                                    // When the config manager returns null settings for the
                                    // device, neither the device record nor its interfaces are
                                    // touched.
                                    if (deviceSettings != null) {
                                        // Only virtual devices have their device record refreshed
                                        // on this path; other devices change only their interfaces
                                        // here.
                                        if (deviceSettings.isVirtualDevice()) {
                                            // Get latest historical device from settings
                                            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
                                            HistoricalDeviceInfo2 historicalDevice = HistoricalDeviceInfoObjectsFactory.createHistoricalDeviceInfo2(timestamp, deviceInfo);
                                            // Put/replace historical device info in cache
                                            Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfoMap = Collections.singletonMap(deviceSerial, historicalDevice);
                                            updateHistoricalDeviceInfos(historicalDeviceInfoMap);
                                        }

                                        // Get latest historical interfaces from settings
                                        List<HistoricalInterfaceInfo> historicalInterfaces = HistoricalDeviceInfoObjectsFactory.createHistoricalInterfaceInfoList(timestamp, deviceSerial, ifConfig, deviceSettings);
                                        // Put/replace historical interface info in cache
                                        Map<DeviceSerial, List<HistoricalInterfaceInfo>> historicalInterfacesMap;
                                        // An empty interface list is passed as an empty map rather
                                        // than as a device entry with an empty list.
                                        if (!historicalInterfaces.isEmpty()) {
                                            historicalInterfacesMap = Collections.singletonMap(deviceSerial, historicalInterfaces);
                                        } else {
                                            historicalInterfacesMap = Collections.emptyMap();
                                        }

                                        // Must run with cacheUpdateLock held, as here, because the
                                        // cache is guarded by that lock.
                                        // It stores and dispatches the interface change itself;
                                        // the device record, if refreshed, was stored by
                                        // updateHistoricalDeviceInfos above.
                                        updateHistoricalInterfaceInfos(historicalInterfacesMap);

                                        validateWrittenDataWithCache();
                                    }
                                }
                            } finally {
                                shutdownSynchronizer.release();
                            }
                        }
                    }
                };

                eventProcessingExecutor.execute(runnable);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    @Override
    public void hierarchyCacheEvents(List<HierarchyCacheEvent> events) {
        eventProcessingExecutor.execute(() -> {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
            }
            try {
                for (HierarchyCacheEvent event : events) {
                    logModelUpdateEvents(() -> "Received ifConfig change event for " + (event.getRouterNode() != null ? event.getRouterNode().getName() + " (" + event.getDeviceSerial().getSerialString() + "): " + event : event.getDeviceSerial().getSerialString() + ": " + event));
                    if (event.getType() == HierarchyCacheEvent.Type.LOADED_CHANGED) {
                        DeviceSerial deviceSerial = event.getDeviceSerial();
                        RouterNode routerNode = event.getRouterNode();
                        InterfaceConfiguration ifConfig = routerNode.getInterfaceConfiguration();

                        // Each changed device is handed off as its own queued job instead of being
                        // processed inside this batch.
                        updateDeviceHistoricalInfoInterfaces(deviceSerial, ifConfig);
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        });
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
        eventProcessingExecutor.execute(() -> {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
            }
            logModelUpdateEvents(() -> "Received device config change event for " + (event.getDeviceInfo() != null ? event.getDeviceInfo().getSystemName() + " (" + event.getSerial().getSerialString() + "): " + event : event.getSerial().getSerialString() + ": " + event));
            try {
                switch (event.getType()) {
                    case DEVICE_ADDED:
                        // addDevices takes the same lock again, which Java monitors allow for the
                        // owning thread.
                        synchronized (cacheUpdateLock) {
                            HistoricalDeviceInfo2 historicalDeviceInfo = HistoricalDeviceInfoObjectsFactory.createHistoricalDeviceInfo2(System.currentTimeMillis(), event.getDeviceInfo());
                            addDevices(Collections.singletonList(historicalDeviceInfo));
                        }
                        break;
                    case DEVICE_REMOVED:
                        // Only remove when in hideHistoricalDevices==true
                        if (hideHistoricalDevices) {
                            removeDevices(Collections.singletonList(event.getSerial()));
                        }
                        break;
                    default:
                        break;
                }
            } finally {
                shutdownSynchronizer.release();
            }
        });
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        eventProcessingExecutor.execute(() -> {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
            }
            try {
                switch (event.getType()) {
                    case DEVICE_ADDED:
                        List<HistoricalDeviceInfo2> historicalDeviceInfos = event.getSingleDeviceConfigEvents().stream()
                                .map(configEvent -> HistoricalDeviceInfoObjectsFactory.createHistoricalDeviceInfo2(System.currentTimeMillis(), configEvent.getDeviceInfo()))
                                .collect(Collectors.toList());
                        addDevices(historicalDeviceInfos);
                        break;
                    case DEVICE_REMOVED:
                        // Only remove when in hideHistoricalDevices==true
                        if (hideHistoricalDevices) {
                            Collection<DeviceSerial> removedDeviceSerials = event.getSerials();
                            removeDevices(removedDeviceSerials);
                        }
                        break;
                    default:
                        break;
                }
            } finally {
                shutdownSynchronizer.release();
            }
        });
    }

    /**
     * Removes the devices and then only the interfaces of the devices the cache reports as
     * actually removed. The change result therefore holds removals only, and serials the cache did
     * not hold add nothing to it.
     */
    private void removeDevices(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        synchronized (cacheUpdateLock) {
            ImmutableSet<DeviceSerial> removedDeviceSerials = cache.removeHistoricalDevices(deviceSerials);
            if (!removedDeviceSerials.isEmpty()) {
                LOGGER.debug(() -> "***Historical Device Info*** Removed Devices: " + removedDeviceSerials.stream().map(DeviceSerial::getSerialString).collect(Collectors.joining(", ")));
            }

            // The returned set, not the input collection, drives interface removal, so interfaces
            // of unknown serials are not looked up.
            ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedInterfaces = cache.removeDevicesHistoricalInterfaces(removedDeviceSerials);

            HistoricalDeviceInfoStateChangeResult stateChangeResult = new HistoricalDeviceInfoStateChangeResult(
                    CollectionUtils.emptyImmutableMap(),
                    CollectionUtils.emptyImmutableMap(),
                    removedDeviceSerials,
                    removedInterfaces);
            if (!stateChangeResult.isEmpty()) {
                HistoricalDeviceInfoStateChangedEvent stateChangedEvent = new HistoricalDeviceInfoStateChangedEvent(stateChangeResult);

                // Inform listeners with historical device info
                eventDispatcher.getDispatchingProxy().stateChanged(stateChangedEvent);

                // Replicate historical device info from node to server
                replicateEventDispatcher.getDispatchingProxy().stateChanged(nodeId, stateChangedEvent);
            }
        }
    }

    /**
     * Adds or updates device records in the cache and turns the cache's added and updated maps
     * into one change result. Only those changed devices are stored, with no interface data, and
     * listeners are notified when anything changed.
     */
    private void addDevices(final Collection<HistoricalDeviceInfo2> historicalDeviceInfos) {
        ValidationUtils.checkNull(historicalDeviceInfos);
        synchronized (cacheUpdateLock) {
            HistoricalDeviceInfoCache.HistoricalDeviceUpdateResult historicalDeviceUpdateResult = cache.addOrUpdateHistoricalDevices(historicalDeviceInfos, true);
            LOGGER.debug(() -> "***Historical Device Info*** " + historicalDeviceUpdateResult);
            HistoricalDeviceInfoStateChangeResult stateChangeResult = convertHistoricalDeviceUpdateResultToStateChangeResult(historicalDeviceUpdateResult);
            LOGGER.debug(() -> "***Historical Device Info*** Storing device serials: " + stateChangeResult.getAddedOrUpdatedHistoricalDevicesMap().keySet().stream().map(DeviceSerial::getSerialString).collect(Collectors.joining(", ")));
            store.storeHistoricalDeviceInfo(stateChangeResult.getAddedOrUpdatedHistoricalDevicesMap(), Collections.emptyMap(), stateChangeResult);
            if (!stateChangeResult.isEmpty()) {
                HistoricalDeviceInfoStateChangedEvent stateChangedEvent = new HistoricalDeviceInfoStateChangedEvent(stateChangeResult);
                // Inform listeners with historical device info
                eventDispatcher.getDispatchingProxy().stateChanged(stateChangedEvent);
                // Replicate historical device info from node to server
                replicateEventDispatcher.getDispatchingProxy().stateChanged(nodeId, stateChangedEvent);
            }
        }
        validateWrittenDataWithCache();
    }

    /**
     * Merges added and updated devices into one map; for a serial present in both, the updated
     * record is put last and wins.
     */
    private HistoricalDeviceInfoStateChangeResult convertHistoricalDeviceUpdateResultToStateChangeResult(HistoricalDeviceInfoCache.HistoricalDeviceUpdateResult historicalDeviceUpdateResult) {
        ValidationUtils.checkNull(historicalDeviceUpdateResult);

        Map<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedHistoricalDevicesMap = new HashMap<>();
        addedOrUpdatedHistoricalDevicesMap.putAll(historicalDeviceUpdateResult.getAddedDevicesMap());
        addedOrUpdatedHistoricalDevicesMap.putAll(historicalDeviceUpdateResult.getUpdatedDevicesMap());

        return new HistoricalDeviceInfoStateChangeResult(
                CollectionUtils.toImmutableMap(addedOrUpdatedHistoricalDevicesMap),
                CollectionUtils.emptyImmutableMap(),
                CollectionUtils.emptyImmutableSet(),
                CollectionUtils.emptyImmutableMap());
    }

    /**
     * Callers must already hold cacheUpdateLock, as both the interface job and the
     * device-info-cache job do. The result is stored and dispatched the same way as in addDevices,
     * but its return value is not used by either caller.
     */
    private HistoricalDeviceInfoStateChangeResult updateHistoricalDeviceInfos(Map<DeviceSerial, HistoricalDeviceInfo2> updatedDeviceInfosMap) {
        HistoricalDeviceInfoCache.HistoricalDeviceUpdateResult result = cache.addOrUpdateHistoricalDevices(updatedDeviceInfosMap.values(), true);
        LOGGER.debug(() -> "***Historical Device Info*** " + result);

        ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedHistoricalDevicesMap = new ImmutableMapBuilder<>();

        addedOrUpdatedHistoricalDevicesMap.putAll(result.getAddedDevicesMap());
        addedOrUpdatedHistoricalDevicesMap.putAll(result.getUpdatedDevicesMap());

        if (result.hasAddedDevices() || result.hasUpdatedDevices()) {
            LOGGER.debug(() -> "***Historical Device Info*** Storing device serials: " + addedOrUpdatedHistoricalDevicesMap.keySet());
        }

        HistoricalDeviceInfoStateChangeResult stateChangeResult = new HistoricalDeviceInfoStateChangeResult(
                addedOrUpdatedHistoricalDevicesMap.freeze(),
                CollectionUtils.emptyImmutableMap(),
                CollectionUtils.emptyImmutableSet(),
                CollectionUtils.emptyImmutableMap());

        store.storeHistoricalDeviceInfo(addedOrUpdatedHistoricalDevicesMap, Collections.emptyMap(), stateChangeResult);

        if (!stateChangeResult.isEmpty()) {
            HistoricalDeviceInfoStateChangedEvent stateChangedEvent = new HistoricalDeviceInfoStateChangedEvent(stateChangeResult);

            // Inform listeners with historical device info
            eventDispatcher.getDispatchingProxy().stateChanged(stateChangedEvent);

            // Replicate historical device info from node to server
            replicateEventDispatcher.getDispatchingProxy().stateChanged(nodeId, stateChangedEvent);

            validateWrittenDataWithCache();
        }

        return stateChangeResult;
    }

    /**
     * Replaces the interfaces of each device in the input map and converts the cache's added,
     * updated and removed maps into one change result. Callers must hold cacheUpdateLock. The
     * store receives the full input map together with that result.
     */
    private HistoricalDeviceInfoStateChangeResult updateHistoricalInterfaceInfos(Map<DeviceSerial, List<HistoricalInterfaceInfo>> deviceToInterfacesMap) {
        HistoricalDeviceInfoCache.HistoricalInterfacesUpdateResult updateResult = cache.setHistoricalDeviceInterfacesMap(deviceToInterfacesMap);
        LOGGER.debug(() -> "***Historical Device Info*** " + updateResult);

        Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> addedOrUpdatedDeviceHistoricalInterfacesMap = new LinkedHashMap<>();

        for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> entry : updateResult.getAddedInterfacesMap().entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            Map<Long, HistoricalInterfaceInfo> deviceIfMap = new LinkedHashMap<>(entry.getValue());
            addedOrUpdatedDeviceHistoricalInterfacesMap.put(deviceSerial, deviceIfMap);
        }

        // When a device appears in both the added and updated maps, an updated interface replaces
        // the added one if none exists, if the content differs, or if the content matches and its
        // timestamp is earlier. For example, added ifIndex 2 at t=5000 and an equal updated one at
        // t=1000 give t=1000; an equal one at t=6000 leaves t=5000.
        for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceEntry : updateResult.getUpdatedInterfacesMap().entrySet()) {
            DeviceSerial deviceSerial = deviceEntry.getKey();
            Map<Long, HistoricalInterfaceInfo> deviceInterfacesMap = new LinkedHashMap<>(deviceEntry.getValue());
            Map<Long, HistoricalInterfaceInfo> existingDeviceInterfacesMap = addedOrUpdatedDeviceHistoricalInterfacesMap.get(deviceSerial);

            if (existingDeviceInterfacesMap != null) {
                for (Map.Entry<Long, HistoricalInterfaceInfo> entry : deviceInterfacesMap.entrySet()) {
                    long ifIndex = entry.getKey();
                    HistoricalInterfaceInfo ifInfo = entry.getValue();
                    HistoricalInterfaceInfo existingIfInfo = existingDeviceInterfacesMap.get(ifIndex);
                    if (existingIfInfo == null || !existingIfInfo.equalsIgnoreTimestamp(ifInfo) || (existingIfInfo.equalsIgnoreTimestamp(ifInfo) && ifInfo.getTimestamp() < existingIfInfo.getTimestamp())) {
                        existingDeviceInterfacesMap.put(ifIndex, ifInfo);
                    }
                }
            } else {
                addedOrUpdatedDeviceHistoricalInterfacesMap.put(deviceSerial, deviceInterfacesMap);
            }
        }

        Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> removedDeviceInterfacesMap = new LinkedHashMap<>();
        for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> entry : updateResult.getRemovedInterfacesMap().entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            Map<Long, HistoricalInterfaceInfo> deviceIfMap = new LinkedHashMap<>(entry.getValue());
            removedDeviceInterfacesMap.put(deviceSerial, deviceIfMap);
        }

        // Remove interfaces of obsolete devices in cache
        Set<DeviceSerial> currentDeviceSerials = new HashSet<>(configManager.getDeviceSerials());
        Set<DeviceSerial> removedDeviceSerials = CollectionUtils.setDifference(deviceToInterfacesMap.keySet(), currentDeviceSerials);
        for (DeviceSerial removedDeviceSerial : removedDeviceSerials) {
            Map<Long, HistoricalInterfaceInfo> removeDeviceInterfaces = cache.removeHistoricalInterfaces(removedDeviceSerial);
            // A null return means the cache held no interfaces for that serial, so nothing is
            // added to the removed map.
            if (removeDeviceInterfaces != null) {
                Map<Long, HistoricalInterfaceInfo> existingRemovedDeviceInterfaces = removedDeviceInterfacesMap.get(removedDeviceSerial);
                if (existingRemovedDeviceInterfaces != null) {
                    existingRemovedDeviceInterfaces.putAll(removeDeviceInterfaces);
                } else {
                    removedDeviceInterfacesMap.put(removedDeviceSerial, removeDeviceInterfaces);
                }
            }
        }

        HistoricalDeviceInfoStateChangeResult stateChangeResult = new HistoricalDeviceInfoStateChangeResult(
                CollectionUtils.emptyImmutableMap(),
                HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(addedOrUpdatedDeviceHistoricalInterfacesMap),
                CollectionUtils.emptyImmutableSet(),
                HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(removedDeviceInterfacesMap));

        // The store is given the whole input map and the diff, not only the interfaces that
        // changed.
        store.storeHistoricalDeviceInfo(Collections.emptyMap(), deviceToInterfacesMap, stateChangeResult);

        if (!stateChangeResult.isEmpty()) {
            HistoricalDeviceInfoStateChangedEvent stateChangedEvent = new HistoricalDeviceInfoStateChangedEvent(stateChangeResult);

            // Inform listeners with historical device info
            eventDispatcher.getDispatchingProxy().stateChanged(stateChangedEvent);

            // Replicate historical device info from node to server
            replicateEventDispatcher.getDispatchingProxy().stateChanged(nodeId, stateChangedEvent);
        }

        validateWrittenDataWithCache();

        return stateChangeResult;
    }

    @Override
    public void deviceInfoCacheEvents(List<DeviceInfoCacheEvent> events) {
        eventProcessingExecutor.execute(() -> {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
            }
            try {
                for (DeviceInfoCacheEvent event : events) {
                    logModelUpdateEvents(() -> "Received device info cache event for " + (event.getDeviceInfo() != null ? event.getDeviceInfo().getSystemName() + " (" + event.getDeviceSerial().getSerialString() + "): " + event : event.getDeviceSerial().getSerialString() + ": " + event));
                }
                synchronized (cacheUpdateLock) {
                    long timestamp = System.currentTimeMillis();

                    Map<DeviceSerial, HistoricalDeviceInfo2> updatedDeviceInfosMap = new HashMap<>();
                    for (DeviceInfoCacheEvent event : events) {
                        if (event.getType() == DeviceInfoCacheEvent.Type.LOADED_CHANGED) {
                            DeviceSerial deviceSerial = event.getDeviceSerial();

                            if (configManager.getDeviceSerials().contains(deviceSerial)) {
                                // Create historical device from the event's device info
                                DeviceInfo deviceInfo = event.getDeviceInfo();
                                HistoricalDeviceInfo2 historicalDeviceInfo = HistoricalDeviceInfoObjectsFactory.createHistoricalDeviceInfo2(timestamp, deviceInfo);
                                updatedDeviceInfosMap.put(deviceSerial, historicalDeviceInfo);
                            }
                        }
                    }
                    // When no event qualified, nothing is stored or dispatched.
                    if (!updatedDeviceInfosMap.isEmpty()) {
                        updateHistoricalDeviceInfos(updatedDeviceInfosMap);
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        });
    }

    @Override
    public void flowStoreEvent(FlowStoreEvent event) {
        mountEventProcessorExecutor.execute(() -> {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
            }
            try {
                FlowStoreEvent.Type flowStoreEventType = event.getType();
                if (!hideHistoricalDevices && store instanceof FlowStoreHistoricalDeviceInfoStore && flowStoreEventType == FlowStoreEvent.Type.MOUNTS_CHANGED) {
                    populateCache();
                }
            } finally {
                shutdownSynchronizer.release();
            }
        });
    }

    @Override
    public void settingsChanged(ServerToNodeSettings oldSettings, ServerToNodeSettings newSettings) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
        }
        try {
            if (oldSettings.getHideHistoricalDevices() != newSettings.getHideHistoricalDevices()) {
                reinitializeCache(newSettings.getHideHistoricalDevices());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void stateReceived() {
        LOGGER.debug("NodeSdfConfigManager stateReceived");
        if (hideHistoricalDevices) {
            eventProcessingExecutor.execute(() -> {
                if (!shutdownSynchronizer.acquire()) {
                    throw new IllegalStateException(getClass().getSimpleName() + " is shut down");
                }
                try {
                    synchronized (cacheUpdateLock) {
                        populateCache();
                    }
                } finally {
                    shutdownSynchronizer.release();
                }
            });
        }
    }

}
