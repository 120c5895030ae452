/*
 * Hands out one cached SnmpTarget per device serial, built on first request from the device's SNMP
 * connection info, and gates every request with a poll permit for that device. A caller must pair
 * each getSnmpTarget with releaseSnmpTarget, because the permit is taken first and stays held
 * whether the lookup succeeds or throws. A config listener drops cached targets when a device is
 * removed, when its explicit SNMP settings change, or when the defaults change for devices that
 * use them; the next request then rebuilds the target.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.DefaultSnmpConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.server.poller.poller.PollingPermitManager;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CachingSnmpTargetManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final SnmpManager snmpManager;
    private final PollingPermitManager permitManager;
    /**
     * A concurrent map, so config events can evict entries while getSnmpTarget threads read and
     * fill it.
     */
    private final Map<DeviceSerial, SnmpTarget> deviceToTargetMap = new ConcurrentHashMap<>();

    private final SdfConfigListener configListener = new ConfigListener();
    /**
     * Guards getSnmpTarget: when acquire returns false the call is refused as shut down, and each
     * successful acquire is matched by a release in finally.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    public CachingSnmpTargetManager(
            SdfConfigManager configManager,
            ConnectionSettingsManager connectionSettingsManager,
            SnmpManager snmpManager,
            Duration warningInterval,
            Clock clock,
            ScheduledExecutorService scheduler
    ) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(warningInterval);
        ValidationUtils.checkNull(clock);
        ValidationUtils.checkNull(scheduler);

        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.snmpManager = snmpManager;

        // The warning interval, clock and scheduler are used only to build this permit manager.
        permitManager = new PollingPermitManager(warningInterval, clock, scheduler);
        // Registered here and removed first in shutdown.
        this.configManager.addSdfConfigListener(configListener);
    }

    /**
     * Returns the SnmpTarget to use with device using the provided serial.
     *
     * @param deviceSerial Serial of the device
     *
     * @return SnmpTarget to use with the device indicated by provided serial
     *
     * @throws ConnectionUnconfiguredException If credentials are not configured for the device.
     * @throws NoSuchDeviceException           If no device is configured with the provided serial.
     */
    public SnmpTarget getSnmpTarget(DeviceSerial deviceSerial)
            throws ConnectionUnconfiguredException, NoSuchDeviceException {
        ValidationUtils.checkNull(deviceSerial);

        if (!shutdown.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down.");
        }

        try {
            // The permit stays held after this method returns or throws, and releaseSnmpTarget
            // gives it back.
            permitManager.acquirePollPermit(deviceSerial);

            // Checked exceptions cannot leave the computeIfAbsent function, so it stores one here
            // and returns null, and the check after the call rethrows it.
            MutableSingleton<Exception> exception = new MutableSingleton<>();
            // Returning null from the function records no mapping, so a device without connection
            // info is looked up again on every call.
            SnmpTarget snmpTarget = deviceToTargetMap.computeIfAbsent(deviceSerial, ds -> {
                SnmpConnectionInfo connectionInfo = connectionSettingsManager.getSnmpConnectionInfo(deviceSerial);
                if (connectionInfo != null) {
                    return snmpManager.getSnmpTarget(connectionInfo);
                }

                // Separates a known device that lacks SNMP credentials from a serial that no
                // configured device has.
                if (configManager.hasDeviceSerial(deviceSerial)) {
                    exception.set(new ConnectionUnconfiguredException(String.format(
                            "SNMP credentials are not configured for device %s.",
                            deviceSerial.getSerialString()
                    )));
                } else {
                    exception.set(new NoSuchDeviceException(String.format(
                            "Device %s does not exist.",
                            deviceSerial.getSerialString()
                    )));
                }

                return null;
            });

            // A null target means the function ran and stored an exception; a cache hit never
            // reaches this branch.
            if (snmpTarget == null) {
                if (exception.get() instanceof ConnectionUnconfiguredException) {
                    throw (ConnectionUnconfiguredException) exception.get();
                } else {
                    throw (NoSuchDeviceException) exception.get();
                }
            }

            return snmpTarget;
        } finally {
            shutdown.release();
        }
    }

    /**
     * Releases the poll permit held for the indicated device.
     *
     * @param deviceSerial Serial of the device
     */
    public void releaseSnmpTarget(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        // Not guarded by the shutdown synchronizer, so it can still be called after shutdown.
        permitManager.releasePollPermit(deviceSerial);
    }

    public void shutdown() {
        // The listener is removed first so config events stop touching the map before it is
        // cleared.
        configManager.removeSdfConfigListener(configListener);

        shutdown.shutdown();

        permitManager.shutdown();
        deviceToTargetMap.clear();
    }

    private class ConfigListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            // The entry is removed rather than rebuilt here, which leaves building the new target
            // to the next getSnmpTarget call for that serial.
            switch (event.getType()) {
                case DEVICE_REMOVED:
                case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
                    deviceToTargetMap.remove(event.getSerial());
                    break;

                default:
                    break;
            }
        }

        @Override
        public void nodeConfigEvent(NodeConfigEvent event) {
            if (event instanceof DefaultSnmpConnectionEvent) {
                // Each device reported as using default settings loses its cached target; devices
                // with explicit settings keep theirs.
                deviceToTargetMap.entrySet()
                        .removeIf(entry -> connectionSettingsManager.isUsingDefaultSnmpConnectionSettings(entry
                                .getKey()));
            }
        }

    }

}
