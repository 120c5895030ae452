/*
 * Keeps the latest routing neighbor data for each configured device and pushes it to registered
 * RoutingDataListener instances. Devices arrive from the config manager, through an initial scan
 * and through add, remove and change events. Both are handled on serialExecutor, which also
 * applies every query result to the shared maps. Queries run on queryExecutor, and their results
 * are handed back to serialExecutor before the cache is updated and an event is fired. Per-device
 * flow store listeners, which trigger re-queries on routing changes, are attached only while at
 * least one RoutingDataListener is registered, and the eventDispatcher lock ties that count to
 * attaching and detaching them.
 */
package com.melritix.lanet.server.core.tech.routing;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDataEvent;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDeviceDto;
import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.server.core.tech.flow.store.AbstractFlowStorePollListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoutingNeighborServiceImpl implements RoutingNeighborService {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Used as a set of known devices: every value stored is true, and only containsKey and keySet
     * are read.
     */
    private Map<DeviceSerial, Boolean> enabledDevices = new ConcurrentHashMap<>();
    /**
     * Holds at most one flow store listener per device, so the same listener instance can later be
     * found and unregistered.
     */
    private Map<DeviceSerial, SampleListener> sampleListenerMap = new ConcurrentHashMap<>();
    /**
     * Last query result per device. It is replayed whole by fireDataCache and serves as the
     * baseline that SampleListener compares new results against.
     */
    private Map<DeviceSerial, RoutingDeviceDto> dtoCacheMap = new ConcurrentHashMap<>();

    /**
     * Single thread of control for config events, the initial scan and every cache update, so
     * those steps never interleave.
     */
    private final SerialExecutor serialExecutor = new SerializingExecutor("RoutingManager");
    /**
     * Runs the neighbor-table queries one at a time, away from serialExecutor, so a slow query
     * does not hold up config events or cache updates.
     */
    private final SerialExecutor queryExecutor = new SerializingExecutor("RoutingManagerQuery");
    private final EventDispatcher<RoutingDataListener> eventDispatcher = new EventDispatcher<>(RoutingDataListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    /**
     * Config callbacks are re-posted asynchronously onto serialExecutor rather than run on the
     * config manager's thread.
     */
    private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener()).async().on(serialExecutor);
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final ConfigModelCache configModelCache;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyModel;
    private final FlowStoreNotifier notificationManager;
    private final FlowStore snmpStore;


    /**
     * Only configModelCache and configManager are null-checked. The listener is registered before
     * the initial scan is queued, and both run on serialExecutor, so addDevice's containsKey check
     * keeps a device seen both ways from being added twice.
     */
    public RoutingNeighborServiceImpl(SdfConfigManager configManager, ConfigModelCache configModelCache,
            HierarchyMonitorModel hierarchyModel, FlowStoreNotifier notificationManager, FlowStore snmpStore) {
        ValidationUtils.checkNull(configModelCache, "ConfigModelCache is null");
        ValidationUtils.checkNull(configManager, "SdfConfigManager is null");
        this.configModelCache = configModelCache;
        this.configManager = configManager;
        this.hierarchyModel = hierarchyModel;
        this.notificationManager = notificationManager;
        this.snmpStore = snmpStore;
        configManager.addSdfConfigListener(configListener);
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
                    DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
                    addDevice(deviceInfo);
                }
            }
        });
    }

    /**
     * Detaches from config events, stops both executors and unregisters all flow store listeners.
     * It returns at once when shutdown() reports false.
     */
    public void close() {
        if (!shutdownSynchronizer.shutdown()) {
            return;
        }
        // Order matters: stop new device events first, then stop the executors, then detach flow
        // store listeners, including any a drained device event added.
        configManager.removeSdfConfigListener(configListener);
        queryExecutor.shutdown();
        serialExecutor.shutdownAndWait();
        removeAllSampleListeners();
        shutdownSynchronizer.waitForShutdown();
    }


    /**
     * The first listener triggers a fresh query of every enabled device and attaches flow store
     * listeners. Any later listener only triggers a replay of the cache. Registration is refused
     * with IllegalStateException once shutdown has begun.
     */
    @Override
    public void addListener(RoutingDataListener eventListener) {
        ValidationUtils.checkNull(eventListener, "RoutingDataEventListener is null");
        LOGGER.debug("addListener");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (eventDispatcher) {
                eventDispatcher.addListener(eventListener);
                // A count of exactly one means this call took the service from no listeners to
                // one.
                if (eventDispatcher.getListenerCount() == 1) {
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The copy is taken on the serial thread, so no device event can
                            // come between it and the listener registration.
                            final Set<DeviceSerial> keySet = new HashSet<>(enabledDevices.keySet());
                            executeQueryAll(keySet);
                            synchronized (eventDispatcher) {
                                // Checked again under the lock because the listener may have been
                                // removed before this task ran. Flow store listeners are then left
                                // unattached when nobody is subscribed.
                                if (eventDispatcher.getListenerCount() > 0) {
                                    addAllSampleListeners(keySet);
                                }
                            }
                        }
                    });
                } else {
                    // The replay goes through the shared dispatching proxy, not to the new
                    // listener alone.
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            fireDataCache();
                        }
                    });
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Runs on the caller's thread, without a null check or the shutdown gate. When the last
     * listener leaves, flow store listeners are detached but cached data and enabled devices are
     * kept.
     */
    @Override
    public void removeListener(RoutingDataListener eventListener) {
        synchronized (eventDispatcher) {
            eventDispatcher.removeListener(eventListener);
            if (eventDispatcher.getListenerCount() == 0) {
                removeAllSampleListeners();
            }
        }
    }

    /**
     * Replays the cache on the caller's thread rather than on serialExecutor.
     */
    @Override
    public void fireState() {
        fireDataCache();
    }


    /**
     * Returns false for null info or an already known serial, so DEVICE_INFO_CHANGED for a known
     * device changes nothing. The listener attach and the initial query happen only while
     * subscribers exist, under the same lock that addListener and removeListener use.
     */
    private boolean addDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null || enabledDevices.containsKey(deviceInfo.getSerial())) {
            return false;
        }
        enabledDevices.put(deviceInfo.getSerial(), true);
        synchronized (eventDispatcher) {
            if (eventDispatcher.getListenerCount() > 0) {
                addSampleListener(deviceInfo.getSerial());
                executeQuery(deviceInfo.getSerial());
            }
        }

        return true;
    }

    /**
     * Query results still in flight for this serial are dropped later by the enabledDevices check
     * in the serial tasks.
     */
    private void removeDevice(DeviceSerial deviceSerial) {
        if (!enabledDevices.containsKey(deviceSerial)) {
            return;
        }
        removeSampleListener(deviceSerial);
        dtoCacheMap.remove(deviceSerial);
        enabledDevices.remove(deviceSerial);
    }


    /**
     * Idempotent per device. A second call for the same serial registers nothing.
     */
    private void addSampleListener(DeviceSerial deviceSerial) {
        if (sampleListenerMap.containsKey(deviceSerial)) {
            return;
        }
        SampleListener sampleListener = new SampleListener(deviceSerial);
        notificationManager.addFlowStoreInserationListener(sampleListener);
        sampleListenerMap.put(deviceSerial, sampleListener);
    }

    private void removeSampleListener(DeviceSerial deviceSerial) {
        LOGGER.debug("remove sample listener {}", deviceSerial);
        if (!sampleListenerMap.containsKey(deviceSerial)) {
            return;
        }
        SampleListener sampleListener = sampleListenerMap.get(deviceSerial);
        notificationManager.removeFlowStoreInserationListener(sampleListener);
        sampleListenerMap.remove(deviceSerial);
    }

    /**
     * Works on a snapshot of the keys, because removeSampleListener removes map entries during the
     * loop.
     */
    private void removeAllSampleListeners() {
        List<DeviceSerial> serials = new ArrayList<>();
        serials.addAll(sampleListenerMap.keySet());
        for (DeviceSerial deviceSerial : serials) {
            removeSampleListener(deviceSerial);
        }
    }

    /**
     * The parameter shadows the enabledDevices field. The caller's snapshot is copied again before
     * the loop.
     */
    public void addAllSampleListeners(Set<DeviceSerial> enabledDevices) {
        List<DeviceSerial> serials = new ArrayList<>();
        serials.addAll(enabledDevices);
        for (DeviceSerial deviceSerial : serials) {
            addSampleListener(deviceSerial);
        }
    }


    private void executeQueryAll(Set<DeviceSerial> enabledDevices) {
        for (DeviceSerial deviceSerial : enabledDevices) {
            executeQuery(deviceSerial);
        }
    }

    /**
     * Config data is read on the calling thread, and the query is skipped when the device has no
     * settings. The host name falls back to an empty string when no DeviceInfo exists. Unlike
     * SampleListener, the result always replaces the cache entry and fires an event, with no
     * comparison to the previous value.
     */
    private void executeQuery(DeviceSerial deviceSerial) {
        final ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
        final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        if (deviceSettings == null) {
            return;
        }

        String deviceName = "";
        if (deviceInfo != null) {
            deviceName = deviceInfo.getHostName();
        }

        final String finalDeviceName = deviceName;

        // The window starts now and spans one poll interval. For a poll interval of 60, the task
        // gets 60 here, while SampleListener passes 120 measured from the poll event's time.
        queryExecutor.execute(new Runnable() {
            @Override
            public void run() {

                RoutingNeighborTableSetupQueryTask task = new RoutingNeighborTableSetupQueryTask(deviceSerial, finalDeviceName,
                        configModel, deviceInfo, hierarchyModel, snmpStore, System.currentTimeMillis(), deviceSettings.getPollInterval());

                try {
                    final RoutingDeviceDto deviceDto = task.getData();

                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A device removed while its query ran is ignored, so removeDevice's
                            // cleanup is not undone.
                            if (!enabledDevices.containsKey(deviceSerial)) {
                                return;
                            }
                            if (dtoCacheMap.containsKey(deviceSerial)) {
                                dtoCacheMap.remove(deviceSerial);
                            }

                            dtoCacheMap.put(deviceSerial, deviceDto);
                            fireDataEvent(deviceSerial, deviceDto);
                        }
                    });

                } catch (DataAccessException ex) {
                    // A failed query is logged at debug level only. The cache keeps its previous
                    // value and no event is fired.
                    RoutingNeighborServiceImpl.LOGGER.debug(() -> RoutingNeighborServiceImpl.class.getName(), ex);
                }

            }
        });
    }


    /**
     * Wraps a single device result in a one-element event.
     */
    private void fireDataEvent(DeviceSerial deviceSerial, RoutingDeviceDto deviceDto) {
        Pair<DeviceSerial, RoutingDeviceDto> data = new ImmutablePair<DeviceSerial, RoutingDeviceDto>(deviceSerial, deviceDto);
        eventDispatcher.getDispatchingProxy().dataFired(new RoutingDataEvent(Arrays.asList(data)));
    }


    /**
     * Builds one event holding every cached device. With an empty cache, listeners still receive
     * an event carrying an empty list.
     */
    private void fireDataCache() {
        List<Pair<DeviceSerial, RoutingDeviceDto>> data = new ArrayList<>();

        for (DeviceSerial _deviceSerial : dtoCacheMap.keySet()) {
            DeviceSerial deviceSerial = _deviceSerial;
            RoutingDeviceDto deviceDto = dtoCacheMap.get(_deviceSerial);
            Pair<DeviceSerial, RoutingDeviceDto> dataItem = new ImmutablePair<DeviceSerial, RoutingDeviceDto>(deviceSerial, deviceDto);
            data.add(dataItem);
        }

        eventDispatcher.getDispatchingProxy().dataFired(new RoutingDataEvent(data));
    }


    /**
     * Runs on serialExecutor through the proxy. DEVICE_INFO_CHANGED reuses addDevice, so it only
     * adds devices not yet known, and other event types fall through the switch without effect.
     */
    private class ConfigListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            switch (event.getType()) {
            case DEVICE_ADDED:
                addDevice(event.getDeviceInfo());
                break;
            case DEVICE_REMOVED:
                removeDevice(event.getSerial());
                break;
            case DEVICE_INFO_CHANGED:
                addDevice(event.getDeviceInfo());
                break;
            }
        }
    }


    /**
     * Re-queries a device whenever the flow store reports a routing change for it. The done flag
     * keeps at most one query per device pending.
     */
    private class SampleListener extends AbstractFlowStorePollListener {
        private final DeviceSerial deviceSerial;
        /**
         * Starts true so the first routing change event triggers a query.
         */
        private volatile boolean done = true;

        public SampleListener(final DeviceSerial deviceSerial) {
            super(deviceSerial, FlowStoreInsertionEvent.Type.ROUTING_CHANGE);
            this.deviceSerial = deviceSerial;
        }

        @Override
        public void flowStorePollEvent(final FlowStoreInsertionEvent pollEvent) {
            // Events that arrive after close has begun are ignored, so no new work is sent to the
            // stopping executors.
            if (shutdownSynchronizer.isShuttingDown()) {
                return;
            }
            if (!done) {
                return;
            }
            final ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
            final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings == null) {
                return;
            }

            String deviceName = "";
            if (deviceInfo != null) {
                deviceName = deviceInfo.getHostName();
            }

            final String finalDeviceName = deviceName;

            // Cleared before the task is submitted, so events arriving meanwhile are skipped
            // rather than queued.
            done = false;
            queryExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    // The window is anchored at the poll event's time and spans twice the poll
                    // interval.
                    RoutingNeighborTableSetupQueryTask task = new RoutingNeighborTableSetupQueryTask(deviceSerial, finalDeviceName,
                            configModel, deviceInfo, hierarchyModel, snmpStore, pollEvent.getTimeInMillis(),
                            deviceSettings.getPollInterval() * 2L);

                    try {
                        RoutingNeighborServiceImpl.LOGGER.trace("Querying Samplebase for Routing Neighbor Service");
                        final RoutingDeviceDto deviceDto = task.getData();

                        serialExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!enabledDevices.containsKey(deviceSerial)) {
                                    return;
                                }
                                // The cache takes the new result while the device is enabled. When
                                // there is no previous entry, the result is cached but no event is fired.
                                RoutingDeviceDto oldDeviceDto = dtoCacheMap.remove(deviceSerial);
                                dtoCacheMap.put(deviceSerial, deviceDto);

                                if (oldDeviceDto != null) {
                                    // Sad...will have to test each type of routing object

                                    List<EIGRPRoutingNeighborDto> oldEIGRPGNeighbors = oldDeviceDto.getEIGRPNeighbors();
                                    List<EIGRPRoutingNeighborDto> newEIGRPGNeighbors = deviceDto.getEIGRPNeighbors();

                                    // Compares each direction to detect added and removed
                                    // neighbors. With old {A,B} and new {A,C}, old minus new is
                                    // {B}, which is not empty, so an event fires. Each of the
                                    // three protocol checks fires on its own, so one poll can
                                    // yield up to three events for the same result.
                                    if (!CollectionUtils.setDifference(oldEIGRPGNeighbors, newEIGRPGNeighbors).isEmpty() || !
                                            CollectionUtils.setDifference(newEIGRPGNeighbors, oldEIGRPGNeighbors).isEmpty())
                                        fireDataEvent(deviceSerial, deviceDto);

                                    List<OSPFRoutingNeighborDto> oldOSPFNeighbors = oldDeviceDto.getOSPFeighbors();
                                    List<OSPFRoutingNeighborDto> newOSPFNeighbors = deviceDto.getOSPFeighbors();

                                    if (!CollectionUtils.setDifference(oldOSPFNeighbors, newOSPFNeighbors).isEmpty() || !
                                            CollectionUtils.setDifference(newOSPFNeighbors, oldOSPFNeighbors).isEmpty()) {
                                        fireDataEvent(deviceSerial, deviceDto);
                                    }

                                    List<ISISRoutingNeighborDto> oldISISNeighbors = oldDeviceDto.getISISNeighbors();
                                    List<ISISRoutingNeighborDto> newISISNeighbors = deviceDto.getISISNeighbors();

                                    if (!CollectionUtils.setDifference(oldISISNeighbors, newISISNeighbors).isEmpty() || !
                                            CollectionUtils.setDifference(newISISNeighbors, oldISISNeighbors).isEmpty()) {
                                        fireDataEvent(deviceSerial, deviceDto);
                                    }
                                }

                            }
                        });
                    } catch (DataAccessException ex) {
                        // Logged at error level, unlike the initial query's debug log. The cache
                        // is left untouched.
                        RoutingNeighborServiceImpl.LOGGER.error("DataAccessException when executing query for routing neighbor sample changed ", ex);
                    } finally {
                        // Reset as soon as the query returns and its result is posted, even before
                        // the serial task applies it. A failed query also reopens the gate for the
                        // next event.
                        done = true;
                    }
                }

            });
        }
    }

}
