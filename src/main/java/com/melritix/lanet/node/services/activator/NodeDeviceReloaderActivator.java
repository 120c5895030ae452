/*
 * Keeps each configured device's cached device info, config model and hierarchy reloaded on this
 * node, driven by configuration changes, cache events and refresh requests. On start one listener
 * is registered with the config manager and the three caches, with its calls queued onto a single
 * serial executor; then a refresh starts for every non-virtual device. Each device gets a
 * SequentialDeviceRefreshHandler that reloads device info first, then either the hierarchy
 * (monitor-only devices) or the config model, and folds requests that arrive meanwhile into one
 * pending refresh. A ShutdownSynchronizer gates handler work so doStop can unregister everything,
 * drain the executor and finish the remaining handlers.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.service.AutoBundleActivator;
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
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheEvent;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheListener;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.DeviceRefreshRequestListener;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.model.cache.BatchedDeviceGroupLoadLogger;
import com.melritix.lanet.server.model.cache.BatchedDeviceLoadLogger;
import com.melritix.lanet.server.model.cache.HierarchyCache;
import com.melritix.lanet.server.model.cache.HierarchyCacheEvent;
import com.melritix.lanet.server.model.cache.HierarchyCacheListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static java.util.Collections.singletonList;

public final class NodeDeviceReloaderActivator extends AutoBundleActivator {

    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();
    /**
     * Serials of devices without settings are added here rather than logged one by one, so they
     * come out together in a WARN line of the polling logger; the builder gets a one-second
     * duration expressed in milliseconds.
     */
    private BatchingItemLogger missingDeviceSettingsLogger =
        new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
            POLLING_LOGGER,
            Level.WARN,
            "The following devices were not refreshed due to missing device settings: {}",
            Duration.ofSeconds(1).toMillis()
        ).build());
    private SdfConfigManager configManager;
    private DeviceInfoCache deviceInfoCache;
    private ConfigModelCache configModelCache;
    private HierarchyCache hierarchyCache;
    private ServerHierarchyMonitorModel monitorModel;
    private AdvisoryForwarder advisoryForwarder;
    private DeviceCacheManager deviceCacheManager;

    /**
     * A single serializing executor, so the proxied reloadListener handles config and cache events
     * one at a time, in arrival order, away from the thread that raised them.
     */
    private SerialExecutor eventDispatchExecutor = new SerializingExecutor("NodeDeviceReloaderActivator.eventDispatchExecutor");
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ERROR_DEVICE_REFRESH_CLOSED = "Device reloader is shutdown";

    /**
     * Every handler entry point acquires this before touching the caches and releases it in a
     * finally block; once acquire returns false the handler throws IllegalStateException with
     * ERROR_DEVICE_REFRESH_CLOSED instead of starting more reloads.
     */
    private final ShutdownSynchronizer shutdownSynchronizer;
    /**
     * One handler per device serial, created lazily by loadCached. Entries are dropped on
     * DEVICE_REMOVED and cleared in doStop. It is a concurrent map because loadCached runs from
     * doStart, from the dispatch executor and from the thread that calls refreshDevices.
     */
    private final Map<DeviceSerial, SequentialDeviceRefreshHandler> deviceRefreshHandlers;
    private ReloadListener reloadListener;
    private WarnOnConnectFailureListener warnListener;
    private DeviceRefreshRequestListener deviceRefreshRequestListener;
    private BatchedDeviceGroupLoadLogger deviceGroupLoadLogger;
    private BatchedDeviceLoadLogger deviceLoadLogger;

    public NodeDeviceReloaderActivator() {
        // The first list holds the seven services that doStart fetches with get; the second list
        // is empty.
        super(sids(NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.DEVICE_INFO_CACHE_SID,
                NodeServicesSids.CONFIG_MODEL_CACHE_SID,
                NodeServicesSids.HIERARCHY_CACHE_SID,
                NodeServicesSids.ADVISORY_FORWARDER_SID,
                NodeServicesSids.NODE_DEVICE_CACHE_MANAGER_SID,
                NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID),
                sids());
        shutdownSynchronizer = new ShutdownSynchronizer();
        deviceRefreshHandlers = new ConcurrentHashMap<>();
        // The object registered with the config manager and caches is this proxy, not the
        // implementation, so each callback is queued asynchronously on eventDispatchExecutor.
        reloadListener = ExecutorProxy.wrap(new ReloadListenerImpl()).async().on(eventDispatchExecutor);
        // Not proxied: refresh requests run loadCached directly on the caller's thread.
        deviceRefreshRequestListener = new DeviceRefreshRequestListenerImpl();
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        deviceInfoCache = get(NodeServicesSids.DEVICE_INFO_CACHE_SID);
        configModelCache = get(NodeServicesSids.CONFIG_MODEL_CACHE_SID);
        hierarchyCache = get(NodeServicesSids.HIERARCHY_CACHE_SID);
        monitorModel = get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);

        advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);
        deviceCacheManager = get(NodeServicesSids.NODE_DEVICE_CACHE_MANAGER_SID);

        // Listeners are registered before the initial loadCached, so events raised by the first
        // loads also reach reloadListener.
        configManager.addSdfConfigListener(reloadListener);
        deviceInfoCache.addDeviceInfoCacheListener(reloadListener);
        configModelCache.addConfigModelCacheListener(reloadListener);
        hierarchyCache.addHierarchyCacheListener(reloadListener);
        deviceCacheManager.addListener(deviceRefreshRequestListener);

        // Serials of all configured devices whose settings are not virtual; the same list seeds
        // the warn listener, the group load logger and the initial load.
        final List<DeviceSerial> devices = configManager.getDeviceSettingsBulk().entrySet().stream().filter((entry) -> !entry.getValue().isVirtualDevice()).map(Map.Entry::getKey).collect(Collectors.toList());
        // With no devices warnListener stays null, and doStop skips removing it.
        if (!devices.isEmpty()) {
            warnListener = new WarnOnConnectFailureListener(devices);
            hierarchyCache.addHierarchyCacheListener(warnListener);
        }

        final Duration logInterval = Duration.ofMinutes(5);
        // The group logger gets the startup device list; logStartRefresh and logStopRefresh use it
        // while it still reports a device as not loaded and use deviceLoadLogger after that.
        deviceGroupLoadLogger = new BatchedDeviceGroupLoadLogger(configManager, POLLING_LOGGER, Level.INFO, devices);
        deviceLoadLogger = new BatchedDeviceLoadLogger(configManager, POLLING_LOGGER, Level.DEBUG, logInterval);

        loadCached(devices);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Shutdown comes first, so any handler callback or startDeviceRefresh that runs during the
        // teardown below fails fast instead of registering new listeners or starting reloads.
        shutdownSynchronizer.shutdown();

        if (warnListener != null) {
            hierarchyCache.removeHierarchyCacheListener(warnListener);
            warnListener = null;
        }

        configManager.removeSdfConfigListener(reloadListener);
        deviceInfoCache.removeDeviceInfoCacheListener(reloadListener);
        configModelCache.removeConfigModelCacheListener(reloadListener);
        hierarchyCache.removeHierarchyCacheListener(reloadListener);
        deviceCacheManager.removeListener(deviceRefreshRequestListener);

        // Queued reload events are drained first; then waitForShutdown waits for handler calls
        // that are still holding the synchronizer.
        eventDispatchExecutor.shutdownAndWait();
        shutdownSynchronizer.waitForShutdown();

        // Each remaining handler is detached from all three caches whatever stage it reached. Its
        // pending request is dropped by moving REFRESHING_AND_PENDING to REFRESHING, so
        // finishDeviceRefresh(true) records a failed stop and sets IDLE without calling
        // startDeviceRefresh, which would throw now.
        for (SequentialDeviceRefreshHandler sequentialDeviceRefreshHandler : deviceRefreshHandlers.values()) {
            deviceInfoCache.removeDeviceInfoCacheListener(sequentialDeviceRefreshHandler);
            configModelCache.removeConfigModelCacheListener(sequentialDeviceRefreshHandler);
            hierarchyCache.removeHierarchyCacheListener(sequentialDeviceRefreshHandler);
            sequentialDeviceRefreshHandler.refreshState.compareAndSet(RefreshState.REFRESHING_AND_PENDING, RefreshState.REFRESHING);
            sequentialDeviceRefreshHandler.finishDeviceRefresh(true);
        }
        deviceRefreshHandlers.clear();

        configManager = null;
        deviceInfoCache = null;
        configModelCache = null;
        hierarchyCache = null;
        deviceCacheManager = null;
        eventDispatchExecutor = null;
        reloadListener = null;
        warnListener = null;
    }

    /**
     * Settings are read fresh for each serial at call time. Missing settings go to the batched
     * warning, and virtual devices are skipped. Otherwise the device's handler is fetched or
     * created and refreshed. A serial listed twice gives two refresh calls: the first moves IDLE
     * to REFRESHING and starts the reload, the second only moves it to REFRESHING_AND_PENDING.
     * After shutdown refresh throws IllegalStateException, which ends the loop for the remaining
     * serials.
     */
    private void loadCached(final Collection<DeviceSerial> devices) {
        checkNull(devices);
        for (final DeviceSerial deviceSerial : devices) {
            final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings != null) {
                    /*
                     * NOTE: Cached values are not loaded for virtual devices.
                     */
                if (!deviceSettings.isVirtualDevice()) {
                    deviceRefreshHandlers
                            .computeIfAbsent(deviceSerial, SequentialDeviceRefreshHandler::new)
                            .refresh();
                }
            } else {
                logMissingDeviceSettings(deviceSerial);
            }
        }
    }

    /**
     * Joins the four listener interfaces so one proxied object can be registered with the config
     * manager and all three caches.
     */
    private interface ReloadListener extends SdfConfigListener, DeviceInfoCacheListener, ConfigModelCacheListener, HierarchyCacheListener {
    }

    /**
     * Runs on eventDispatchExecutor through the proxy, so its methods never overlap with each
     * other.
     */
    private class ReloadListenerImpl implements ReloadListener {

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            // Event types without a case here are ignored.
            switch (event.getType()) {
                case DEVICE_ADDED:
                case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
                    loadCached(singletonList(event.getSerial()));
                    break;
                case DEVICE_REMOVED:
                    removeRefreshHandler(event.getSerial());
                    break;
                // If only one side is virtual, the change goes to loadCached, which refreshes only
                // when the current settings are non-virtual. For example, a virtual device
                // becoming physical is reloaded, while a physical device becoming virtual is
                // skipped and keeps its existing handler in the map.
                case DEVICE_SETTINGS_CHANGED:
                    DeviceSettings oldDeviceSettings = event.getOldDeviceSettings();
                    DeviceSettings deviceSettings = event.getDeviceSettings();
                    if (deviceSettings.isVirtualDevice() && oldDeviceSettings.isVirtualDevice()) {
                        /*
                         * Virtual devices are not reloaded; only their hierarchy cache value is invalidated
                         * so that it gets recomputed.
                         */
                        hierarchyCache.invalidateCachedValue(event.getSerial());
                        break;
                    }
                    loadCached(singletonList(event.getSerial()));
                    break;
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            // The bulk form mirrors deviceConfigEvent but batches the loads into one loadCached
            // call per event.
            switch (event.getType()) {
                case DEVICE_SETTINGS_CHANGED: {
                    final Map<DeviceSerial, Pair<DeviceSettings, DeviceSettings>> settingsMap =
                            event.getDeviceSettingsComparisonMap();
                    final List<DeviceSerial> serialsToLoad = new ArrayList<>();
                    for (Map.Entry<DeviceSerial, Pair<DeviceSettings, DeviceSettings>> e : settingsMap.entrySet()) {
                        final DeviceSerial serial = e.getKey();
                        final DeviceSettings oldDeviceSettings = e.getValue().getFirst();
                        final DeviceSettings deviceSettings = e.getValue().getSecond();
                        // Serials that stay virtual are invalidated in the hierarchy cache and
                        // still added to the load list; loadCached then skips them when their
                        // current settings are virtual.
                        if (deviceSettings.isVirtualDevice() && oldDeviceSettings.isVirtualDevice()) {
                            /*
                             * For virtual devices the hierarchy cache value is invalidated so that it gets
                             * recomputed; loadCached skips virtual devices.
                             */
                            hierarchyCache.invalidateCachedValue(serial);
                            serialsToLoad.add(serial);
                        } else {
                            serialsToLoad.add(serial);
                        }
                    }
                    loadCached(serialsToLoad);
                    break;
                }
                case DEVICE_ADDED:
                case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED: {
                    // The event's serials are copied into a list before being handed to
                    // loadCached.
                    final List<DeviceSerial> serials = new ArrayList<>(event.getSerials());
                    loadCached(serials);
                    break;
                }
                case DEVICE_REMOVED: {
                    for (final DeviceSerial deviceSerial : event.getSerials()) {
                        removeRefreshHandler(deviceSerial);
                    }
                    break;
                }
                // Any other bulk type is replayed as its single-device events through
                // deviceConfigEvent.
                default:
                    for (final DeviceConfigEvent evt : event.getSingleDeviceConfigEvents()) {
                        deviceConfigEvent(evt);
                    }
                    break;
            }
        }

        /**
         * These configuration events trigger no reload and are ignored.
         */
        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
        }

        @Override
        public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
        }

        @Override
        public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
        }

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
        }

        /**
         * Any invalidation of a device still in the configuration leads to an immediate load of
         * its device info, separate from the handler chain; LOAD_FAILED is only logged, and other
         * event types are ignored.
         */
        @Override
        public void deviceInfoCacheEvents(List<DeviceInfoCacheEvent> events) {
            for (final DeviceInfoCacheEvent event : events) {
                switch (event.getType()) {
                    case INVALIDATED:
                        if (configManager.hasDeviceSerial(event.getDeviceSerial())) {
                            deviceInfoCache.loadCachedValue(event.getDeviceSerial());
                        }
                        break;
                    case LOAD_FAILED:
                        LOGGER.error("Failed to load device info for " + event.getDeviceSerial());
                        break;
                }
            }
        }

        @Override
        public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
            for (final ConfigModelCacheEvent event : events) {
                switch (event.getType()) {
                    case INVALIDATED:
                        // Monitor-only devices are excluded here, matching the handler, which
                        // loads the hierarchy instead of the config model for them.
                        if (configManager.hasDeviceSerial(event.getDeviceSerial()) && !configManager.isMonitorOnlyDevice(event.getDeviceSerial())) {
                            configModelCache.loadCachedValue(event.getDeviceSerial());
                        }
                        break;
                    case LOAD_FAILED:
                        LOGGER.error("Failed to load config model for " + event.getDeviceSerial());
                        break;
                }
            }

        }

        @Override
        public void hierarchyCacheEvents(List<HierarchyCacheEvent> events) {
            for (final HierarchyCacheEvent event : events) {
                switch (event.getType()) {
                    case INVALIDATED:
                        if (configManager.hasDeviceSerial(event.getDeviceSerial())) {
                            hierarchyCache.loadCachedValue(event.getDeviceSerial());
                        }
                        break;
                    case LOAD_FAILED:
                        LOGGER.error("Failed to load hierarchy for " + event.getDeviceSerial());
                        break;
                }
            }
        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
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

        /**
         * The handler is removed from the map first, so a later loadCached for the same serial
         * builds a fresh one. The pending request is then dropped, the stop is recorded as failed,
         * the state is set to IDLE, and the handler is detached from every cache it may still be
         * listening to.
         */
        private void removeRefreshHandler(DeviceSerial deviceSerial) {
            SequentialDeviceRefreshHandler refreshHandler = deviceRefreshHandlers.remove(deviceSerial);
            if (refreshHandler != null) {
                refreshHandler.refreshState.compareAndSet(RefreshState.REFRESHING_AND_PENDING, RefreshState.REFRESHING);
                refreshHandler.finishDeviceRefresh(true);
                deviceInfoCache.removeDeviceInfoCacheListener(refreshHandler);
                hierarchyCache.removeHierarchyCacheListener(refreshHandler);
                configModelCache.removeConfigModelCacheListener(refreshHandler);
            }
        }
    }

    /**
     * Refresh requests from the device cache manager go straight to loadCached.
     */
    private class DeviceRefreshRequestListenerImpl implements DeviceRefreshRequestListener {
        @Override
        public void refreshDevices(Collection<DeviceSerial> devicesToRefresh) {
            loadCached(devicesToRefresh);
        }
    }

    /**
     * Watches the startup devices' hierarchy loads. The first LOAD_FAILED for a device whose
     * settings exist and are not virtual sends one durable error advisory to all users and
     * unregisters this listener. It also unregisters once every device in the list has loaded.
     */
    private class WarnOnConnectFailureListener implements HierarchyCacheListener {

        private final List<DeviceSerial> devices;
        /**
         * Stays true after the first advisory; the loop keeps going through the rest of the
         * current batch after the listener unregisters, and this flag stops a second advisory from
         * that batch.
         */
        private boolean warnedCantConnect;

        public WarnOnConnectFailureListener(List<DeviceSerial> devices) {
            if (devices == null) {
                throw new IllegalArgumentException("devices is null");
            }
            // Copied because entries are removed as devices load, and the caller's list was also
            // given to BatchedDeviceGroupLoadLogger.
            this.devices = new ArrayList<>(devices);
        }

        @Override
        public void hierarchyCacheEvents(List<HierarchyCacheEvent> events) {
            for (final HierarchyCacheEvent event : events) {
                final DeviceSerial serial = event.getDeviceSerial();
                // Events for serials outside the startup list, or already loaded, are ignored.
                if (devices.contains(serial)) {
                    switch (event.getType()) {
                        case LOAD_FAILED:
                            final DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
                            if (deviceSettings != null) {
                                if (!deviceSettings.isVirtualDevice()) {
                                    if (!warnedCantConnect) {
                                        warnedCantConnect = true;
                                        hierarchyCache.removeHierarchyCacheListener(this);
                                        final String title = "Error Connecting to Device";
                                        final String message = "One or more devices could not be connected to.  To reconfigure a device or re-enter a connection password, right-click its node in the tree and choose \"Edit Device Settings\".";
                                        AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asError().asDurable().finish();
                                        advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
                                    }
                                }
                            }
                            break;
                        case LOADED_CHANGED:
                        case LOADED_UNCHANGED:
                            // A failed device is never removed, so only a successful load of every
                            // listed device empties the list.
                            devices.remove(serial);
                            if (devices.isEmpty()) {
                                hierarchyCache.removeHierarchyCacheListener(this);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * The serial is handed to the batching logger as its serial string.
     */
    private void logMissingDeviceSettings(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);
        missingDeviceSettingsLogger.addItem(deviceSerial.getSerialString());
    }

    /**
     * Carries out one device's refresh as a chain of cache callbacks: startDeviceRefresh registers
     * for device info and reloads it. A loaded or failed device-info event registers for the
     * hierarchy or config model and reloads that. A loaded or failed event from that second cache
     * calls finishDeviceRefresh. A device-info failure still moves on to the second stage.
     */
    private class SequentialDeviceRefreshHandler implements DeviceInfoCacheListener, ConfigModelCacheListener, HierarchyCacheListener {

        private final DeviceSerial deviceSerial;
        /**
         * Volatile because it is written in startDeviceRefresh and read in cache callbacks that
         * may run on other threads. The snapshot taken at the start of a refresh decides its
         * second stage even if the settings change before it ends.
         */
        private volatile DeviceSettings deviceSettings;
        private final AtomicReference<RefreshState> refreshState = new AtomicReference<>(RefreshState.IDLE);

        public SequentialDeviceRefreshHandler(DeviceSerial deviceSerial) {
            checkNull(deviceSerial);
            this.deviceSerial = deviceSerial;
        }

        public void refresh() {
            startDeviceRefresh();
        }

        @Override
        public void deviceInfoCacheEvents(List<DeviceInfoCacheEvent> events) {
            checkNull(events);
            // Each callback holds the synchronizer for its whole body, so doStop's waitForShutdown
            // cannot return while a callback is still registering listeners or reloading.
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(ERROR_DEVICE_REFRESH_CLOSED);
            }
            try {
                for (DeviceInfoCacheEvent event : events) {
                    // The cache notifies about every device, so only events for this serial count.
                    if (event.getDeviceSerial().equals(deviceSerial)) {
                        if (event.getType().isLoadedOrFailed()) {
                            // Unregistering before the next stage stops a later device-info event
                            // for this serial from starting the second stage again.
                            deviceInfoCache.removeDeviceInfoCacheListener(this);
                            if (deviceSettings.isMonitorOnly()) {
                                hierarchyCache.addHierarchyCacheListener(this);
                                hierarchyCache.reloadCachedValue(deviceSerial);
                            } else {
                                configModelCache.addConfigModelCacheListener(this);
                                configModelCache.reloadCachedValue(deviceSerial);
                            }
                        }
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        }

        @Override
        public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(ERROR_DEVICE_REFRESH_CLOSED);
            }
            try {
                for (ConfigModelCacheEvent event : events) {
                    // The monitor-only check makes only the stage picked in deviceInfoCacheEvents
                    // able to finish the refresh.
                    if (event.getDeviceSerial().equals(deviceSerial) && !deviceSettings.isMonitorOnly()) {
                        if (event.getType().isLoadedOrFailed()) {
                            configModelCache.removeConfigModelCacheListener(this);
                            // LOAD_FAILED is reported as a failed load; any other loaded type
                            // counts as success.
                            boolean loadFailed = event.getType() == ConfigModelCacheEvent.Type.LOAD_FAILED;
                            finishDeviceRefresh(loadFailed);
                        }
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        }

        @Override
        public void hierarchyCacheEvents(List<HierarchyCacheEvent> events) {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(ERROR_DEVICE_REFRESH_CLOSED);
            }
            try {
                for (HierarchyCacheEvent event : events) {
                    // Mirrors configModelCacheEvents for monitor-only devices, whose second stage
                    // is the hierarchy.
                    if (event.getDeviceSerial().equals(deviceSerial) && deviceSettings.isMonitorOnly()) {
                        if (event.getType().isLoadedOrFailed()) {
                            hierarchyCache.removeHierarchyCacheListener(this);
                            boolean loadFailed = event.getType() == HierarchyCacheEvent.Type.LOAD_FAILED;
                            finishDeviceRefresh(loadFailed);
                        }
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        }

        /**
         * getAndUpdate makes the state change atomic. IDLE becomes REFRESHING and returns IDLE, so
         * the reload starts. REFRESHING becomes REFRESHING_AND_PENDING and REFRESHING_AND_PENDING
         * stays as it is; both return a refreshing state, so no work starts. However many requests
         * arrive during a refresh, at most one more refresh follows it.
         */
        private void startDeviceRefresh() {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(ERROR_DEVICE_REFRESH_CLOSED);
            }
            try {
                final RefreshState previousRefreshState = refreshState.getAndUpdate((state) -> state.isRefreshing() ? RefreshState.REFRESHING_AND_PENDING : RefreshState.REFRESHING);
                if (!previousRefreshState.isRefreshing()) {
                    final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                    if (deviceSettings != null) {
                        // Virtual or missing settings put the state back to IDLE, so the next
                        // request can start again.
                        if (!deviceSettings.isVirtualDevice()) {
                            this.deviceSettings = deviceSettings;
                            // The monitor model is given the serial and whether the device is
                            // monitor-only before any reload begins.
                            monitorModel.setHierarchyLoading(deviceSerial, deviceSettings.isMonitorOnly());
                            logStartRefresh();
                            // The listener is added before the reload is requested, so even a load
                            // that finishes at once delivers its event here.
                            deviceInfoCache.addDeviceInfoCacheListener(this);
                            deviceInfoCache.reloadCachedValue(deviceSerial);
                        } else {
                            refreshState.set(RefreshState.IDLE);
                        }
                    } else {
                        refreshState.set(RefreshState.IDLE);
                        logMissingDeviceSettings(deviceSerial);
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        }

        /**
         * Called from inside a callback that already holds the synchronizer, so the restart's
         * acquire is nested within it. Example: two requests during a config model load leave
         * REFRESHING_AND_PENDING; when the load ends, getAndSet returns that state and leaves
         * IDLE, and startDeviceRefresh then begins one new refresh with freshly read settings.
         */
        private void finishDeviceRefresh(boolean loadFailed) {
            logStopRefresh(loadFailed);
            final RefreshState previousRefreshState = refreshState.getAndSet(RefreshState.IDLE);
            if (previousRefreshState.hasPendingRefresh()) {
                startDeviceRefresh();
            }
        }

        /**
         * The loggers are created in doStart after the listeners are registered, so a refresh
         * started by an early event skips timing. IllegalStateException and
         * IllegalArgumentException from the loggers become a polling warning, so timing cannot
         * abort a refresh.
         */
        private void logStartRefresh() {
            if (deviceGroupLoadLogger == null || deviceLoadLogger == null) {
                return;
            }
            try {
                if (deviceGroupLoadLogger.isDeviceNotLoaded(deviceSerial)) {
                    deviceGroupLoadLogger.startDeviceLoad(deviceSerial);
                } else {
                    deviceLoadLogger.startDeviceLoad(deviceSerial);
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                POLLING_LOGGER.warn("{} while attempting to start a timer: {}", e.getClass().getSimpleName(), e.getMessage());
            }
        }

        /**
         * Uses the same logger choice as logStartRefresh, so a timer started in one logger is
         * stopped in that logger unless the group logger's view of the device changed between
         * start and stop.
         */
        private void logStopRefresh(boolean loadFailed) {
            if (deviceGroupLoadLogger == null || deviceLoadLogger == null) {
                return;
            }
            try {
                if (deviceGroupLoadLogger.isDeviceNotLoaded(deviceSerial)) {
                    deviceGroupLoadLogger.stopDeviceLoad(deviceSerial, loadFailed);
                } else {
                    deviceLoadLogger.stopDeviceLoad(deviceSerial, loadFailed);
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                POLLING_LOGGER.warn("{} while attempting to stop a timer: {}", e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Per-device refresh state: idle, one refresh running, or one running with another requested
     * meanwhile. Only startDeviceRefresh and finishDeviceRefresh change it, apart from a discarded
     * handler dropping its pending refresh.
     */
    private enum RefreshState {
        IDLE(false, false),
        REFRESHING(true, false),
        REFRESHING_AND_PENDING(true, true);

        /**
         * refreshing is true for both busy states; pendingRefresh is true only for
         * REFRESHING_AND_PENDING, which finishDeviceRefresh turns into a new refresh.
         */
        private final boolean refreshing;
        private final boolean pendingRefresh;

        RefreshState(boolean refreshing, boolean pendingRefresh) {
            this.refreshing = refreshing;
            this.pendingRefresh = pendingRefresh;
        }

        public boolean isRefreshing() {
            return refreshing;
        }

        public boolean hasPendingRefresh() {
            return pendingRefresh;
        }
    }

}
