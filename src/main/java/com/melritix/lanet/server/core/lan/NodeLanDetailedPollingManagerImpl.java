/*
 * Keeps at most one polling task per device serial in requestCancellableMap and reconciles that
 * map against each set passed to setPollingDevices, limited to devices known to the config
 * manager. New tasks are built from the device's info, settings and SNMP connection info, stored
 * in the map and then started with call(); tasks for devices no longer wanted are removed and
 * cancelled. Listener changes and reconciliation each hold a ShutdownSynchronizer permit, and once
 * acquire() returns false the public methods throw IllegalStateException. close() shuts the
 * synchronizer down, waits for held permits, then cancels every task left in the map.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManagerListener;
import com.melritix.lanet.commons.core.lan.NodeLanDetailedPollingManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLanDetailedPollingManagerImpl implements NodeLanDetailedPollingManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final SdfConfigManager configManager;
    private final SnmpManager snmpManager;
    private final ConnectionSettingsManager connectionSettingsManager;

    /**
     * Handed to every polling task, so listeners added here receive the results of all devices'
     * polls.
     */
    private final EventDispatcher<LanDetailedPollingManagerListener> pollingListeners = EventDispatcher.makeDispatcher(LanDetailedPollingManagerListener.class);

    /**
     * The key set is the set of devices currently being polled; removing an entry without
     * cancelling its task would leave the poll running untracked.
     */
    private final ConcurrentHashMap<DeviceSerial, Cancellable<String>> requestCancellableMap = new ConcurrentHashMap<>();

    public NodeLanDetailedPollingManagerImpl(SdfConfigManager configManager, SnmpManager snmpManager, ConnectionSettingsManager connectionSettingsManager) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(connectionSettingsManager);

        this.configManager = configManager;
        this.snmpManager = snmpManager;
        this.connectionSettingsManager = connectionSettingsManager;
    }

    private void logDebugMessage(Supplier<String> message) {
    }

    @Override
    public void addListener(LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
        // The permit is released in finally so that close(), which waits for outstanding permits,
        // is not blocked by an exception from the dispatcher.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        try {
            logDebugMessage(() -> "addListener() invoked");
            pollingListeners.addListener(lanDetailedPollingManagerListener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void removeListener(LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        try {
            logDebugMessage(() -> "removeListener() invoked");
            pollingListeners.removeListener(lanDetailedPollingManagerListener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Set all of the devices which the server should be polling (Node or Noc).
     * If server is already polling one of the devices and if the device is still set to poll, no action will be taken (it will continue.)
     * If a device is already being polled but it is not longer to be polled, it will be stopped.
     * If a device is not yet being polled and it is to be polled, ensure that future polling will occur.
     *
     * @param deviceSerials the set of PollingDevices to poll. May be zero.
     */
    @Override
    public void setPollingDevices(Set<DeviceSerial> deviceSerials) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        logDebugMessage(() -> "setPollingDevices() invoked with devices " + deviceSerials);

        try {
            // look and see which ones we need to add and which ones we need to remove
            Set<DeviceSerial> nodeDeviceSerials = CollectionUtils.setIntersection(new Collection[]{configManager.getDeviceSerials(),
                    deviceSerials});
            // Example: config holds {A,B,C}, the request is {B,C,D} and the map holds {A,B}; then
            // nodeDeviceSerials is {B,C}, added is {C} and removed is {A}, so B keeps its existing
            // task untouched and D is ignored.
            Set<DeviceSerial> addedDeviceSerials = CollectionUtils.setDifference(nodeDeviceSerials, requestCancellableMap.keySet());
            Set<DeviceSerial> removedDeviceSerials = CollectionUtils.setDifference(requestCancellableMap.keySet(), nodeDeviceSerials);

            for (DeviceSerial removedDeviceSerial : removedDeviceSerials) {
                // remove() returns null if another thread already took this serial out of the map,
                // in which case there is nothing to cancel.
                Cancellable<String> cancellable = requestCancellableMap.remove(removedDeviceSerial);
                if (cancellable != null) {
                    cancellable.cancel();
                    LOGGER.debug("cancelling poller for {}", () -> removedDeviceSerial.getSerialString());
                } else {
                    LOGGER.debug("unable to stop polling because the serial is not found in map");
                }
            }

            for (DeviceSerial addedDeviceSerial : addedDeviceSerials) {
                try {
                    DeviceInfo deviceInfo = configManager.getDeviceInfo(addedDeviceSerial);
                    // A device skipped here, or in the two checks below, is never put in the map,
                    // so it stays in the added set on the next call and is tried again.
                    if (deviceInfo == null) continue;

                    DeviceSettings deviceSettings = configManager.getDeviceSettings(addedDeviceSerial);
                    if (deviceSettings == null) continue;

                    SnmpConnectionInfo snmpConnectionInfo = connectionSettingsManager.getSnmpConnectionInfo(addedDeviceSerial);
                    if (snmpConnectionInfo == null) continue;

                    long pollingInterval = deviceSettings.getPollInterval();
                    String systemName = deviceInfo.getSystemName();

                    SnmpTarget snmpTarget = snmpManager.getSnmpTarget(snmpConnectionInfo);

                    LanDetailedPollingExecutionTask task = new LanDetailedPollingExecutionTask(systemName, addedDeviceSerial, snmpTarget, pollingInterval, pollingListeners);

                    // The task is registered before it is started; if call() throws, the
                    // two-argument remove deletes the entry only if it still maps to this task, so
                    // an entry stored by another thread is kept.
                    requestCancellableMap.put(addedDeviceSerial, task);

                    try {
                        task.call();
                    } catch (Exception e) {
                        requestCancellableMap.remove(addedDeviceSerial, task);
                        throw e;
                    }

                    LOGGER.debug(() -> "Starting poller for " + addedDeviceSerial.getSerialString() + ", " + systemName);
                } catch (Exception e) {
                    // Catching per device logs the failure and moves on, so one device with bad
                    // settings or an SNMP error does not stop the remaining devices from being
                    // started.
                    LOGGER.error("", e);
                }
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void close() {
        // Tasks are cancelled only when shutdown() succeeds. This first waits for operations still
        // holding a permit.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            // Entries are cancelled but not removed, so the map still lists these devices after
            // close.
            for (Cancellable<String> cancellable : requestCancellableMap.values()) {
                cancellable.cancel();
            }
        }
    }
}
