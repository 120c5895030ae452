/*
 * Keeps the current device refresh settings in memory, loads them from a PropNodeStore at
 * construction and writes them back there. If loading throws any exception, it falls back to the
 * defaults. setDeviceRefreshSettings replaces the settings only when they differ, persists the new
 * value, logs it and then dispatches the old and new settings to registered listeners. A single
 * lock guards every read and write of the settings field, while listener registration goes
 * straight to the event dispatcher.
 */
package com.melritix.lanet.server.core.devicerefresh;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeDeviceRefreshUtils;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerDeviceRefreshServiceImpl implements ServerDeviceRefreshService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final EventDispatcher<DeviceRefreshSettingsChangeListener> listeners = EventDispatcher.makeDispatcher(DeviceRefreshSettingsChangeListener.class);

    /**
     * Guards deviceRefreshSettings, so getters and setters see a consistent value.
     */
    private final Object lock = new Object();

    @GuardedBy("lock")
    private DeviceRefreshSettings deviceRefreshSettings;

    private final PropNodeStore propNodeStore;

    public ServerDeviceRefreshServiceImpl(PropNodeStore propNodeStore) {
        ValidationUtils.checkNull(propNodeStore);
        this.propNodeStore = propNodeStore;
        // The lock is held during construction so that the first value is published under the same
        // lock that readers use.
        synchronized (lock) {
            try {
                deviceRefreshSettings = ConfigPropNodeDeviceRefreshUtils.getDeviceRefreshSettingsFromPropNodeStore(this.propNodeStore);
            } catch (Exception e) {
                LOGGER.error("An exception occurred while reading in the device refresh settings. Using the defaults.", e);
                deviceRefreshSettings = DeviceRefreshSettings.getDefaultSettings();
            }
            LOGGER.info("Initializing device refresh settings: {}", deviceRefreshSettings);
            // The settings are written back even when they were just loaded, so after a read
            // failure the store ends up holding the defaults.
            ConfigPropNodeDeviceRefreshUtils.persistDeviceRefreshSettingsToPropNodeStore(propNodeStore, deviceRefreshSettings);
        }
    }

    @Override
    public DeviceRefreshSettings getDeviceRefreshSettings() {
        synchronized (lock) {
            return deviceRefreshSettings;
        }
    }

    @Override
    public void setDeviceRefreshSettings(DeviceRefreshSettings deviceRefreshSettings) {
        ValidationUtils.checkNull(deviceRefreshSettings);
        synchronized (lock) {
            // Equal settings are a no-op, so nothing is persisted, logged or dispatched. The field
            // is not null here because the constructor assigns it on both paths.
            if (!this.deviceRefreshSettings.equals(deviceRefreshSettings)) {
                DeviceRefreshSettings oldSettings = this.deviceRefreshSettings;
                this.deviceRefreshSettings = deviceRefreshSettings;
                // Persisting and dispatching stay inside the lock, so concurrent setters reach the
                // store and the dispatcher one at a time, in change order.
                ConfigPropNodeDeviceRefreshUtils.persistDeviceRefreshSettingsToPropNodeStore(propNodeStore, deviceRefreshSettings);
                LOGGER.info("Received updated settings from the server: {}", deviceRefreshSettings);
                listeners.getDispatchingProxy().settingsChanged(oldSettings, deviceRefreshSettings);
            }
        }
    }

    @Override
    public void addListener(DeviceRefreshSettingsChangeListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(DeviceRefreshSettingsChangeListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.removeListener(listener);
    }
}
