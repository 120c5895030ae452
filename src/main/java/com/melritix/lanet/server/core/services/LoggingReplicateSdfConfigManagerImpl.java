/*
 * Wraps the device configuration manager so that each device add, remove and selected-interface
 * change is written as an audit line to the config logger before the superclass applies it.
 * Single-item calls feed keyed batching loggers, one per user/session string, which are configured
 * with a one-second interval. Bulk calls write one line at once, with suppliers so that the
 * message is built only when INFO is enabled. Because logging comes first, a change is recorded
 * even if the superclass call returns false. close shuts the batching loggers down after the
 * superclass closes.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.SelectedInterfaceChanges;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class LoggingReplicateSdfConfigManagerImpl extends ReplicateSdfConfigManagerImpl {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();

    /**
     * Despite the constant-style names, these are instance fields. getLogger is keyed by the
     * getUsernameAndSessionType string, so each user/session gathers its own batch of serials.
     */
    private final KeyedBatchingItemLoggers ADDED_DEVICES_BATCHING_LOGGERS = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER,
                    Level.INFO,
                    "User \"%s\" made the following changes: addedDevices=[{}]",
                    Duration.ofSeconds(1).toMillis())
                    .build()
    );

    private final KeyedBatchingItemLoggers REMOVED_DEVICES_BATCHING_LOGGERS = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER,
                    Level.INFO,
                    "User \"%s\" made the following changes: removeDevices=[{}]",
                    Duration.ofSeconds(1).toMillis())
                    .build()
    );

    private final KeyedBatchingItemLoggers SELECTED_INTERFACES_BATCHING_LOGGERS = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER,
                    Level.INFO,
                    "User \"%s\" made the following changes: [{}]",
                    Duration.ofSeconds(1).toMillis())
                    .build()
    );

    public LoggingReplicateSdfConfigManagerImpl(PropNodeStore accessConfigStore, ServerLicensePropertiesService serverLicensePropertiesService, NodeManager nodeManager, SnmpCredentialsStoreManager snmpCredentialsStoreManager) throws PropNodeStoreException {
        super(accessConfigStore, serverLicensePropertiesService, nodeManager, snmpCredentialsStoreManager);
    }

    /**
     * Only delegates; removing all devices writes nothing to the audit log.
     */
    @Override
    public void removeAllDevices() {
        super.removeAllDevices();
    }

    /**
     * The variant without a node id records the serial in the same added-devices batch as the
     * variant with a node id.
     */
    @Deprecated
    @Override
    public boolean addDevice(final DeviceInfo deviceInfo, final DeviceSettings deviceSettings, //
                             final CliConnectionSettings cliConnectionSettings, final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);

        final String username = getUsernameAndSessionType();
        BatchingItemLogger logger = ADDED_DEVICES_BATCHING_LOGGERS.getLogger(username);
        // The serial is batched before the superclass runs, so it is logged even if the add
        // returns false or throws.
        logger.addItem(deviceInfo.getSerial().getSerialString());

        return super.addDevice(deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }

    @Override
    public boolean addDevice(final NodeId nodeId, final DeviceInfo deviceInfo, final DeviceSettings deviceSettings, //
                             final CliConnectionSettings cliConnectionSettings, final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);

        final String username = getUsernameAndSessionType();
        BatchingItemLogger logger = ADDED_DEVICES_BATCHING_LOGGERS.getLogger(username);
        logger.addItem(deviceInfo.getSerial().getSerialString());

        return super.addDevice(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }

    @Override
    public boolean addDeviceBulk(final NodeId nodeId, final Collection<DeviceConfig> devices) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(devices);

        // An empty collection writes no line at all, but it is still passed to the superclass.
        if (!devices.isEmpty()) {
            // The suppliers run only if the line is actually logged. For example, three devices
            // give "addedDevices=[3 items [s1, s2, s3]]".
            CONFIG_LOGGER.info("User \"{}\" made the following bulk changes: addedDevices=[{} items {}]",
                    new Supplier[]{() -> getUsernameAndSessionType(),
                    () -> devices.size(),
                    () -> devices.stream()
                            .map(deviceConfig -> deviceConfig.getDeviceInfo().getSerial().getSerialString())
                            .collect(Collectors.joining(", ", "[", "]"))});
        }

        return super.addDeviceBulk(nodeId, devices);
    }

    @Override
    public boolean removeDevice(final DeviceSerial serial) {
        ValidationUtils.checkNull(serial);

        final String username = getUsernameAndSessionType();
        BatchingItemLogger logger = REMOVED_DEVICES_BATCHING_LOGGERS.getLogger(username);
        logger.addItem(serial.getSerialString());

        return super.removeDevice(serial);
    }

    @Override
    public void removeDeviceBulk(final Collection<DeviceSerial> serials, final String activityDescription) {
        ValidationUtils.checkNull(serials);

        if (!serials.isEmpty()) {
            // This mirrors addDeviceBulk: the user, the count and the bracketed, comma-joined
            // serials are built only when INFO is enabled.
            CONFIG_LOGGER.info("User \"{}\" made the following bulk changes: removedDevices=[{} items {}]",
                    new Supplier[]{() -> getUsernameAndSessionType(),
                    () -> serials.size(),
                    () -> serials.stream().map(serial -> serial.getSerialString()).collect(Collectors.joining(", ", "[", "]"))});
        }

        super.removeDeviceBulk(serials, activityDescription);
    }

    @Override
    public void setDeviceSettings(final DeviceSerial serial, final DeviceSettings settings) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(settings);

        // With INFO off, the code skips reading the old settings and working out the difference,
        // since nothing would be logged.
        if (CONFIG_LOGGER.isInfoEnabled()) {
            // The old settings must be read before super.setDeviceSettings replaces them,
            // otherwise there would be nothing to compare against.
            final DeviceSettings oldDeviceSettings = getDeviceSettings(serial);
            if (oldDeviceSettings != null) {
                final SelectedInterfaceChanges selectedInterfaceChanges = SelectedInterfaceChanges.getSelectedInterfaceChanges(serial, oldDeviceSettings, settings);
                // Only changes to selected interfaces are logged; any other change to the settings
                // produces no audit line.
                if (!selectedInterfaceChanges.isEmpty()) {
                    final String username = getUsernameAndSessionType();
                    BatchingItemLogger logger = SELECTED_INTERFACES_BATCHING_LOGGERS.getLogger(username);
                    logger.addItem(selectedInterfaceChanges.getSelectedInterfaceChangesString());
                }
            } else {
                // no existing settings to compare against, so only warn
                LOGGER.warn("setDeviceSettings() called but no existing DeviceSettings for {}", serial.getSerialString());
            }
        }

        super.setDeviceSettings(serial, settings);
    }

    @Override
    public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> settingsMap) {
        ValidationUtils.checkNull(settingsMap);

        if (CONFIG_LOGGER.isInfoEnabled() && !settingsMap.isEmpty()) {
            // Each entry is compared with its stored settings. Entries with no stored settings
            // become null, and those are removed by the filter together with entries that have no
            // interface changes.
            final List<SelectedInterfaceChanges> selectedInterfaceChangesList = settingsMap.entrySet().stream()
                    .map((entry) -> {
                        final DeviceSettings oldDeviceSettings = getDeviceSettings(entry.getKey());
                        if (oldDeviceSettings != null) {
                            return SelectedInterfaceChanges.getSelectedInterfaceChanges(entry.getKey(), oldDeviceSettings, entry.getValue());
                        }
                        LOGGER.warn("setDeviceSettingsBulk() called but no existing DeviceSettings for {}", entry.getKey().getSerialString());
                        return null;
                    })
                    .filter((selectedInterfaceChanges) -> selectedInterfaceChanges != null && !selectedInterfaceChanges.isEmpty())
                    .collect(Collectors.toList());

            if (!selectedInterfaceChangesList.isEmpty()) {
                // The count is settingsMap.size(), not the number of changed entries. For example,
                // five entries of which two changed give "[5 items]" followed by two change
                // strings.
                CONFIG_LOGGER.info("User \"{}\" made the following bulk changes: [{} items] {}",
                        new Supplier[]{() -> getUsernameAndSessionType(),
                        () -> settingsMap.size(),
                        () -> selectedInterfaceChangesList.stream()
                                .map(selectedInterfaceChanges -> selectedInterfaceChanges.getSelectedInterfaceChangesString())
                                .collect(Collectors.joining(", ", "[", "]"))});
            }
        }

        super.setDeviceSettingsBulk(settingsMap);
    }

    @Override
    public void close() {
        // The superclass closes first, and only then are the three batching loggers shut down.
        super.close();
        ADDED_DEVICES_BATCHING_LOGGERS.shutdown();
        REMOVED_DEVICES_BATCHING_LOGGERS.shutdown();
        SELECTED_INTERFACES_BATCHING_LOGGERS.shutdown();
    }
}
