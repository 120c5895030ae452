/*
 * Keeps IPSLA status data for configured devices and pushes it to registered IpslaDataListeners.
 * Device additions and removals, config model changes and initial seeding all run on
 * serialExecutor. Status-table queries run on queryExecutor, and each result is handed back to
 * serialExecutor to be cached and dispatched. Per-device flow-store insertion listeners are
 * attached only while at least one data listener is registered. IPSLA_CHANGE insertions and
 * relevant config model changes both trigger a new query. close tears this down under the shutdown
 * synchronizer.
 */
package com.melritix.lanet.server.core.tech.ipsla;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDto;
import com.melritix.lanet.commons.remote.service.IpslaDataListener;
import com.melritix.lanet.server.core.tech.flow.store.AbstractFlowStorePollListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.ipsla.query.IpslaStatusTableSetupQueryTask2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaManagerImpl implements IpslaManagerService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Keys are the tracked devices, and the value is always true. Every access to this map runs on
     * serialExecutor, which is why a plain HashMap is used.
     */
    private Map<DeviceSerial, Boolean> enabledDevices = new HashMap<DeviceSerial, Boolean>();
    /**
     * Holds the config model each device's latest query was started with. ConfigModelListener
     * compares against it. It is synchronized because SampleListener writes to it from the
     * notifier's thread.
     */
    private Map<DeviceSerial, ConfigModel> configCache =
            Collections.synchronizedMap(new HashMap<DeviceSerial, ConfigModel>());
    /**
     * Holds at most one registered insertion listener per device. It is changed only from
     * serialExecutor tasks.
     */
    private Map<DeviceSerial, SampleListener> sampleListenerMap = new HashMap<DeviceSerial, SampleListener>();

    /**
     * serialExecutor orders state changes. queryExecutor runs status-table queries one after
     * another, so slow queries do not hold up state handling.
     */
    private final SerialExecutor serialExecutor = new SerializingExecutor("IplsaManager");
    private final SerialExecutor queryExecutor = new SerializingExecutor("IpslaManagerQuery");

    private final EventDispatcher<IpslaDataListener> eventDispatcher =
            new EventDispatcher<IpslaDataListener>(IpslaDataListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Both listeners are proxied to run asynchronously on serialExecutor. Their work on the
     * private maps is therefore serialized with the other tasks.
     */
    private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener())
            .async().on(serialExecutor);
    private final ConfigModelCacheListener configModelListener = ExecutorProxy.wrap(new ConfigModelListener())
            .async().on(serialExecutor);

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final ConfigModelCache configModelCache;
    private final SdfConfigManager configManager;
    private final FlowStore snmpStore;
    private final FlowStoreNotifier notificationManager;

    /**
     * Holds the latest query result per device. fireDataCache replays it for new listeners and for
     * fireState.
     */
    private Map<DeviceSerial, IpslaDeviceDto> dtoCacheMap2 = new ConcurrentHashMap<DeviceSerial, IpslaDeviceDto>();


    public IpslaManagerImpl(SdfConfigManager configManager,
                            ConfigModelCache configModelCache,
                            FlowStore snmpStore,
                            FlowStoreNotifier notificationManager) {

        ValidationUtils.checkNull(configModelCache, "ConfigModelCache is null");
        ValidationUtils.checkNull(configManager, "SdfConfigManager is null");
        ValidationUtils.checkNull(snmpStore, "snmpStore is null");

        this.configModelCache = configModelCache;
        this.configManager = configManager;
        this.snmpStore = snmpStore;
        this.notificationManager = notificationManager;

        configManager.addSdfConfigListener(configListener);
        configModelCache.addConfigModelCacheListener(configModelListener);

        // Seeds the tracked devices on serialExecutor after the listeners are registered. Any work
        // that addListener queues later runs after this seeding.
        serialExecutor.execute(new Runnable() {
            public void run() {
                for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
                    DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
                    addDevice(deviceInfo);
                }
            }

        });
    }


    /**
     * Order matters here. Config listeners are unregistered first so no new work is queued. Then
     * the query executor is stopped, serialExecutor is drained, sample listeners are removed, and
     * the method waits for callers still holding the synchronizer.
     */
    public void close() {

        if (shutdownSynchronizer.shutdown()) {
            configManager.removeSdfConfigListener(configListener);
            configModelCache.removeConfigModelCacheListener(configModelListener);
            queryExecutor.shutdown();
            serialExecutor.shutdownAndWait();
            removeAllSampleListeners();
            shutdownSynchronizer.waitForShutdown();
        }
    }

    @Override
    public synchronized void addListener(IpslaDataListener eventListener) {
        ValidationUtils.checkNull(eventListener, "IpslaEventListener is null");

        // Once shutdown has begun, acquire fails and the call throws. release in finally balances
        // each successful acquire.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }

        try {
            eventDispatcher.addListener(eventListener);
            // The first listener starts queries for all devices and attaches the sample listeners.
            // Each later listener only triggers a replay of the cached results.
            if (eventDispatcher.getListenerCount() == 1) {
                serialExecutor.execute(new Runnable() {
                    public void run() {
                        executeQueryAll();
                        addAllSampleListeners();
                    }
                });
            } else {
                serialExecutor.execute(new Runnable() {
                    public void run() {
                        fireDataCache();
                    }
                });
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public synchronized void removeListener(IpslaDataListener eventListener) {
        ValidationUtils.checkNull(eventListener, "IpslaEventListener is null");

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }

        try {
            eventDispatcher.removeListener(eventListener);
            // When the last listener leaves, the sample listeners are detached and configCache is
            // cleared. dtoCacheMap2 is kept, so fireState can still replay the old results.
            if (eventDispatcher.getListenerCount() == 0) {
                serialExecutor.execute(new Runnable() {
                    public void run() {
                        removeAllSampleListeners();
                        configCache.clear();
                    }
                });
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void fireState() {

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }

        try {
            // Replays the cached results asynchronously on serialExecutor.
            serialExecutor.execute(new Runnable() {
                public void run() {
                    fireDataCache();
                }
            });

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns true only for a device not yet tracked. A null info, or a known serial, changes
     * nothing.
     */
    private boolean addDevice(DeviceInfo deviceInfo) {
        if (deviceInfo != null && !enabledDevices.containsKey(deviceInfo.getSerial())) {
            enabledDevices.put(deviceInfo.getSerial(), true);

            if (eventDispatcher.getListenerCount() > 0) {
                addSampleListener(deviceInfo.getSerial());
            }

            return true;
        }

        return false;
    }

    /**
     * Clears all per-device state for a tracked serial. An unknown serial is a no-op.
     */
    private void removeDevice(DeviceSerial deviceSerial) {
        if (enabledDevices.containsKey(deviceSerial)) {

            removeSampleListener(deviceSerial);
            configCache.remove(deviceSerial);
            dtoCacheMap2.remove(deviceSerial);
            enabledDevices.remove(deviceSerial);
        }

    }

    private void addSampleListener(DeviceSerial deviceSerial) {
        // Repeated calls for the same device register only one listener.
        if (!sampleListenerMap.containsKey(deviceSerial)) {
            SampleListener sampleListener = new SampleListener(deviceSerial);
            notificationManager.addFlowStoreInserationListener(sampleListener);
            sampleListenerMap.put(deviceSerial, sampleListener);
        }
    }

    private void addAllSampleListeners() {
        for (DeviceSerial deviceSerial : enabledDevices.keySet()) {
            addSampleListener(deviceSerial);
        }
    }

    private void removeSampleListener(DeviceSerial deviceSerial) {
        if (sampleListenerMap.containsKey(deviceSerial)) {
            SampleListener sampleListener = sampleListenerMap.get(deviceSerial);
            notificationManager.removeFlowStoreInserationListener(sampleListener);
            sampleListenerMap.remove(deviceSerial);
        }
    }

    private void removeAllSampleListeners() {
        // Copies the keys first, because removeSampleListener changes the map while the loop runs.
        List<DeviceSerial> serials = new ArrayList<DeviceSerial>();
        serials.addAll(sampleListenerMap.keySet());
        for (DeviceSerial deviceSerial : serials) {
            removeSampleListener(deviceSerial);
        }
    }

    private void fireDataEvent(DeviceSerial deviceSerial, IpslaDeviceDto deviceDto) {
        eventDispatcher.getDispatchingProxy().dataFired(new IpslaDeviceDataEvent(deviceSerial, deviceDto));
    }

    private void fireDataCache() {
        // Sends one data event per cached device. Devices that have never had a successful query
        // send nothing.
        for (DeviceSerial deviceSerial : dtoCacheMap2.keySet()) {
            DeviceSerial serial = deviceSerial;
            IpslaDeviceDto deviceDto2 = dtoCacheMap2.get(deviceSerial);
            eventDispatcher.getDispatchingProxy().dataFired(new IpslaDeviceDataEvent(serial, deviceDto2));
        }
    }

    private void executeQueryAll() {
        for (DeviceSerial deviceSerial : enabledDevices.keySet()) {
            executeQuery(deviceSerial);
        }
    }

    /**
     * The runnable runs on queryExecutor. A null device info gives an empty device name.
     */
    private Runnable getStatusTableQueryTaskRunnable(final DeviceSerial deviceSerial, final DeviceInfo deviceInfo, final ConfigModel configModel) {
        Runnable runnable = new Runnable() {
            public void run() {

                String deviceName = deviceInfo != null ? deviceInfo.getSystemName() : "";
                IpslaStatusTableSetupQueryTask2 task2 = new IpslaStatusTableSetupQueryTask2(deviceSerial,
                        deviceName,
                        configManager,
                        snmpStore, configModel);
                try {
                    final IpslaDeviceDto deviceDto2 = task2.call();

                    // Posts the result to serialExecutor, so the cache update and the event stay
                    // ordered with device removal and other state changes.
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            dtoCacheMap2.put(deviceSerial, deviceDto2);
                            fireDataEvent(deviceSerial, deviceDto2);
                        }
                    });

                } catch (Exception ex) {
                    // A failed query is only logged. The cache keeps the previous result and no
                    // event is fired.
                    LOGGER.error(IpslaManagerImpl.class.getName(), ex);
                }

            }
        };

        return runnable;
    }


    private void executeQuery(final DeviceSerial deviceSerial) {

        // Records the model the query will use, so later config model events are compared against
        // it.
        ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
        configCache.put(deviceSerial, configModel);

        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        Runnable queryTask = getStatusTableQueryTaskRunnable(deviceSerial, deviceInfo, configModel);
        queryExecutor.execute(queryTask);

    }

    private class ConfigListener extends SdfConfigAdapter {
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {

            // DEVICE_INFO_CHANGED goes through addDevice, so it only starts tracking a device not
            // already known. Other event types are ignored.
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

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            // Handles the bulk event's single events in order, on the same serialExecutor task.
            for (DeviceConfigEvent evt : event.getSingleDeviceConfigEvents()) {
                deviceConfigEvent(evt);
            }
        }

    }



    private class SampleListener extends AbstractFlowStorePollListener {
        private final DeviceSerial deviceSerial;
        private volatile boolean done = true;


        public SampleListener(DeviceSerial deviceSerial) {
            super(deviceSerial, FlowStoreInsertionEvent.Type.IPSLA_CHANGE);
            this.deviceSerial = deviceSerial;
        }

        @Override
        public void flowStorePollEvent(FlowStoreInsertionEvent pollEvent) {

            // Once close has started, insertions queue no new queries.
            if (shutdownSynchronizer.isShuttingDown()) {
                return;
            }

            if (!done) {
                return;
            }

            // Runs on the notifier's thread, not on serialExecutor. It touches only the
            // synchronized configCache and queueing onto queryExecutor.
            ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
            configCache.put(deviceSerial, configModel);

            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);

            Runnable queryTask = getStatusTableQueryTaskRunnable(deviceSerial, deviceInfo, configModel);

            queryExecutor.execute(queryTask);

        }

    }


    private class ConfigModelListener implements ConfigModelCacheListener {

        @Override
        public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {

            for (ConfigModelCacheEvent event : events) {

                // Events are skipped while no listener is registered, and for the LOADED_CHANGED
                // type.
                if (eventDispatcher.getListenerCount() > 0 &&
                        event.getType() != ConfigModelCacheEvent.Type.LOADED_CHANGED) {

                    DeviceSerial deviceSerial = event.getDeviceSerial();
                    if (enabledDevices.containsKey(deviceSerial)) {

                        ConfigModel configModel = event.getConfigModel();
                        ConfigModel prevConfigModel = configCache.get(deviceSerial);

                        // A new query runs only when both models exist and ipIpslaEqual reports a
                        // difference. If no query has recorded a previous model, the event is
                        // skipped.
                        if (configModel != null && prevConfigModel != null) {
                            boolean isEqual = ConfigModelUtils.ipIpslaEqual(configModel, prevConfigModel);
                            if (!isEqual) {
                                executeQuery(deviceSerial);
                            }
                        }
                    }
                }
            }
        }
    }
}
