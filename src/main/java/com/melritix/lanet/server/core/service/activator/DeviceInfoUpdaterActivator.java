/*
 * Keeps the config manager and the device info cache in step in both directions, and registers no
 * service of its own. Loaded or changed device info from the cache is pushed into the config
 * manager in one bulk call per batch. A device-removed event from the config manager invalidates
 * that serial's cached value. Both listeners are wrapped to run on one executor created in
 * doStart, and doStop detaches them before shutting that executor down.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheEvent;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheListener;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeviceInfoUpdaterActivator extends AutoBundleActivator {

    private SdfConfigManager configManager;

    private DeviceInfoCache deviceInfoCache;

    /**
     * Both wrapped listeners share this executor, so cache events and config events are handed to
     * the same place.
     */
    private SerialExecutor eventDispatchExecutor;

    private DeviceInfoCacheListener deviceInfoCachelistener;

    private SdfConfigListener configManagerListener;

    public DeviceInfoUpdaterActivator() {
        super(
                sids(
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.DEVICE_INFO_CACHE_SID
                ),
                sids()
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The executor and the wrapped listeners are built before either listener is added. An
        // event delivered right after registration therefore already has an executor to run on.
        eventDispatchExecutor = new SerializingExecutor("DeviceInfoUpdater.eventDispatchExecutor");
        deviceInfoCachelistener = ExecutorProxy.wrap(new DeviceInfoCacheListenerImpl()).async().on(eventDispatchExecutor);
        configManagerListener = ExecutorProxy.wrap(new ConfigManagerListener()).async().on(eventDispatchExecutor);
        configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        deviceInfoCache = get(ServerServicesSids.DEVICE_INFO_CACHE_SID);

        deviceInfoCache.addDeviceInfoCacheListener(deviceInfoCachelistener);
        configManager.addSdfConfigListener(configManagerListener);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        deviceInfoCache.removeDeviceInfoCacheListener(deviceInfoCachelistener);
        configManager.removeSdfConfigListener(configManagerListener);
        // Listeners are removed first so that no new event is queued onto an executor that is
        // shutting down. Waiting lets tasks already queued finish while deviceInfoCache is still
        // set, because the fields are cleared only afterwards.
        eventDispatchExecutor.shutdownAndWait();

        deviceInfoCache = null;
        deviceInfoCachelistener = null;
        configManagerListener = null;
        eventDispatchExecutor = null;
    }

    private class DeviceInfoCacheListenerImpl implements DeviceInfoCacheListener {
        @Override
        public void deviceInfoCacheEvents(List<DeviceInfoCacheEvent> events) {
            // Holds one entry per device serial, and a later LOADED_CHANGED event for a serial
            // overwrites an earlier one. For example, events A→info1, then B of another type, then
            // A→info2 leave the map as {A: info2}.
            Map<DeviceSerial, DeviceInfo> deviceInfoMap = new HashMap<>();

            for (DeviceInfoCacheEvent event : events) {
                switch (event.getType()) {
                    case LOADED_CHANGED:
                        deviceInfoMap.put(event.getDeviceSerial(), event.getDeviceInfo());
                        break;
                    default:
                        break;
                }
            }

            // Called once per batch even when no event matched, in which case the map is empty.
            configManager.setDeviceInfoBulk(deviceInfoMap);
        }
    }

    private class ConfigManagerListener extends SdfConfigAdapter {
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            switch (event.getType()) {
                case DEVICE_REMOVED:
                    // DEVICE_REMOVED is the only type acted on. It drops the cached value for the
                    // serial the event reports.
                    deviceInfoCache.invalidateCachedValue(event.getSerial());
                    break;
                default:
                    break;
            }
        }
    }
}
