/*
 * Keeps the custom OID polling configuration up to date for the server. It wraps an underlying
 * configuration manager, and each public call holds a shutdown guard while it runs. Create and
 * update first check the association. For specific devices they also poll the OID live on each
 * listed device through the SNMP query manager and reject the change with one combined message if
 * any device fails. Accepted changes go to the wrapped manager, are saved, and then the whole
 * resulting configuration is pushed to every registered listener through an event dispatcher.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerCustomOidPollingConfigurationManagerImpl implements ServerCustomOidPollingConfigurationManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ERROR_MANAGER_CLOSED = "Server Custom OID Polling Configuration Manager is shutdown";

    /**
     * Underlying manager that stores the configurations; every read and write here is delegated to
     * it.
     */
    private final CustomOidPollingConfigurationManager manager;
    private final SnmpQueryManager snmpQueryManager;
    private final SdfConfigManager sdfConfigManager;
    /**
     * The listener proxy from this dispatcher receives the complete configuration after each
     * change, never just the one entry that changed.
     */
    private final EventDispatcher<CustomOidPollingConfigurationListener> dispatcher;
    /**
     * Each public method must acquire this guard before doing any work. If acquire returns false,
     * the call fails with IllegalStateException.
     */
    private final ShutdownSynchronizer shutdownSynchronizer;

    /**
     * The dispatcher and synchronizer are built before the null checks, so a null argument fails
     * only after they exist.
     */
    public ServerCustomOidPollingConfigurationManagerImpl(final CustomOidPollingConfigurationManager manager,
                                                          final SnmpQueryManager snmpQueryManager,
                                                          final SdfConfigManager sdfConfigManager) {
        this.dispatcher = EventDispatcher.makeDispatcher(CustomOidPollingConfigurationListener.class);
        this.shutdownSynchronizer = new ShutdownSynchronizer();
        ValidationUtils.checkNull(manager);
        ValidationUtils.checkNull(snmpQueryManager);
        ValidationUtils.checkNull(sdfConfigManager);
        this.manager = manager;
        this.snmpQueryManager = snmpQueryManager;
        this.sdfConfigManager = sdfConfigManager;
    }

    /**
     * Steps run in order: check the association, poll the devices, store the entry, save, then
     * notify. If a check or poll fails, the exception escapes before anything is stored, saved or
     * dispatched.
     */
    @Override
    public SingleOidConfiguration createConfiguration(final OidProperties oidProperties, final OidAssociation oidAssociation) throws CustomOidPollingConfigurationException {
        ValidationUtils.checkNull(oidProperties);
        ValidationUtils.checkNull(oidAssociation);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            // This runs before polling so that a malformed association is rejected without any
            // SNMP traffic.
            validateAssociation(oidAssociation);
            validatePollableOid(oidProperties.getValue(), oidAssociation);
            final SingleOidConfiguration configuration = manager.createConfiguration(oidProperties, oidAssociation);
            // save() acquires the guard again while this call still holds it, so the guard is
            // taken twice on this path.
            save();
            // Listeners receive the manager's full configuration after the change, so they see
            // this entry together with all the others.
            dispatcher.getDispatchingProxy().updateConfiguration(manager.getConfiguration());
            return configuration;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Follows the same validate, poll, store, save and notify order as createConfiguration. The
     * only difference is that the wrapped manager replaces the entry with the given id.
     */
    @Override
    public SingleOidConfiguration updateConfiguration(final UUID id,
                                                      final OidProperties oidProperties,
                                                      final OidAssociation oidAssociation) throws CustomOidPollingConfigurationException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(oidProperties);
        ValidationUtils.checkNull(oidAssociation);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            validateAssociation(oidAssociation);
            validatePollableOid(oidProperties.getValue(), oidAssociation);
            final SingleOidConfiguration configuration = manager.updateConfiguration(id, oidProperties, oidAssociation);
            save();
            dispatcher.getDispatchingProxy().updateConfiguration(manager.getConfiguration());
            return configuration;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * No association check or device poll is done here; the entry is simply removed, saved and
     * announced.
     */
    @Override
    public SingleOidConfiguration deleteConfiguration(final UUID id) {
        ValidationUtils.checkNull(id);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            final SingleOidConfiguration configuration = manager.deleteConfiguration(id);
            save();
            dispatcher.getDispatchingProxy().updateConfiguration(manager.getConfiguration());
            return configuration;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addListener(CustomOidPollingConfigurationListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            dispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeListener(CustomOidPollingConfigurationListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            dispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Loading only refreshes the wrapped manager. No listener is notified here.
     */
    @Override
    public void load() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            manager.load();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void save() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            manager.save();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Replaces the whole configuration without any association check or device poll.
     */
    @Override
    public void setConfiguration(final CustomOidPollingConfiguration configuration) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            manager.setConfiguration(configuration);
            save();
            // Unlike create, update and delete, this sends the configuration object passed in, not
            // the one read back from the manager.
            dispatcher.getDispatchingProxy().updateConfiguration(configuration);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public CustomOidPollingConfiguration getConfiguration() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            return manager.getConfiguration();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Only the call for which shutdown() returns true does the teardown. Other calls return at
     * once.
     */
    @Override
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            // The dispatcher and manager are closed only after waitForShutdown returns, so calls
            // already inside the guard do not run against a closed dispatcher.
            shutdownSynchronizer.waitForShutdown();
            dispatcher.close();
            manager.shutdown();
        }
    }

    /**
     * Polls the OID on each device of a specific-devices association, one after another. Timeouts
     * and unreachable nodes are recorded per device instead of thrown. For any other association
     * type it returns null, which means "nothing to check".
     */
    private Map<DeviceSerial, ValidationPollResult> pollDevices(final Oid oid, final OidAssociation oidAssociation) throws CustomOidPollingConfigurationException {
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkNull(oidAssociation);
        if (OidAssociationType.SPECIFIC_DEVICES.equals(oidAssociation.getType())) {
            if (!SpecificDevicesOidAssociation.class.isInstance(oidAssociation)) {
                throw new CustomOidPollingConfigurationException("Association does match type " + oidAssociation.getType());
            }
            final SpecificDevicesOidAssociation castedAssociation = SpecificDevicesOidAssociation.class.cast(oidAssociation);
            if (castedAssociation.getDeviceSerials() == null || castedAssociation.getDeviceSerials().isEmpty()) {
                throw new CustomOidPollingConfigurationException("At least one device serial is required for specific device association");
            }
            // A LinkedHashMap keeps the order of the serials in the association, so error messages
            // list devices in that order.
            final Map<DeviceSerial, ValidationPollResult> polledResultMap = new LinkedHashMap<>();
            for (final DeviceSerial deviceSerial : castedAssociation.getDeviceSerials()) {
                try {
                    // The result can be null when the device has no connection settings. It is
                    // still wrapped and is later reported as an invalid result.
                    final OidPollResultImpl oidPollResult = snmpQueryManager.poll(deviceSerial, oid);
                    polledResultMap.put(deviceSerial, ValidationPollResult.newResult(oidPollResult));
                } catch (final SnmpTimeoutException e) {
                    LOGGER.info("Timed out on " + deviceSerial + " during poll");
                    polledResultMap.put(deviceSerial, ValidationPollResult.newResult(e));
                } catch (final NodeUnavailableException e) {
                    LOGGER.info("Unable to reach " + deviceSerial + " to validate poll");
                    polledResultMap.put(deviceSerial, ValidationPollResult.newResult(e));
                }
            }
            return polledResultMap;
        }

        // no other types are polled
        return null;
    }

    /**
     * Sorts each device's outcome into one error bucket and throws if any bucket has entries. For
     * example, suppose device A times out and device B answers with a syntax not in the supported
     * set. The message is then "Timed out when polling A." followed by a newline and "Unsupported
     * syntax <type> on B.".
     */
    private void validatePollableOid(final Oid oid, final OidAssociation oidAssociation) throws CustomOidPollingConfigurationException {
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkNull(oidAssociation);

        final Map<DeviceSerial, ValidationPollResult> pollResultMap = pollDevices(oid, oidAssociation);
        // A null map comes from non-specific associations, such as all devices, so those pass
        // without any check.
        if (pollResultMap != null) {
            final List<DeviceSerial> nodeDownSerials = new ArrayList<>();
            final List<DeviceSerial> timedOutSerials = new ArrayList<>();
            final List<DeviceSerial> unknownSerials = new ArrayList<>();
            final List<DeviceSerial> unableToPollSerial = new ArrayList<>();
            final Map<DeviceSerial, SnmpType> unsupportedSyntaxMap = new LinkedHashMap<>();

            // identify the errors
            for (final Map.Entry<DeviceSerial, ValidationPollResult> entry : pollResultMap.entrySet()) {
                final DeviceSerial deviceSerial = entry.getKey();
                final Exception exception = entry.getValue().getException();
                final OidPollResultImpl pollResult = entry.getValue().getPollResult();
                if (exception != null) {
                    if (exception instanceof NodeUnavailableException) {
                        nodeDownSerials.add(deviceSerial);
                    } else if (exception instanceof SnmpTimeoutException) {
                        timedOutSerials.add(deviceSerial);
                    } else {
                        unknownSerials.add(deviceSerial);
                    }
                } else if (pollResult == null || pollResult.getSnmpVarBind() == null || pollResult.getSnmpVarBind().isException()) {
                    unableToPollSerial.add(deviceSerial);
                } else {
                    final SnmpType syntax = pollResult.getSyntax();
                    // validate the syntax
                    if (!OidPollResultUtils.SUPPORTED_SYNTAX.contains(syntax)) {
                        unsupportedSyntaxMap.put(deviceSerial, syntax);
                    }
                }
            }

            // prepare error message
            final List<String> errorStrings = new ArrayList<>();
            // Device info is read once here and shared by every name lookup below.
            final Map<DeviceSerial, DeviceInfo> deviceInfoMap = sdfConfigManager.getDeviceInfoMap();

            if (!nodeDownSerials.isEmpty()) {
                final String devicesNotPolled = nodeDownSerials.stream()
                        .map(deviceSerial -> lookupDeviceName(deviceInfoMap, deviceSerial))
                        .collect(Collectors.joining(", "));
                errorStrings.add(String.format("Unable to poll %s due to the Node not being reachable.", devicesNotPolled));
            }

            if (!timedOutSerials.isEmpty()) {
                final String timedOutDevices = timedOutSerials.stream()
                        .map(deviceSerial -> lookupDeviceName(deviceInfoMap, deviceSerial))
                        .collect(Collectors.joining(", "));
                errorStrings.add(String.format("Timed out when polling %s.", timedOutDevices));
            }

            if (!unableToPollSerial.isEmpty()) {
                final String failedDevicesString = unableToPollSerial.stream()
                        .map(deviceSerial -> lookupDeviceName(deviceInfoMap, deviceSerial))
                        .collect(Collectors.joining(", "));
                errorStrings.add(String.format("Invalid results from %s.", failedDevicesString));
            }

            // Unsupported syntax gives one line per device, because each device can report a
            // different type. The other buckets are joined into a single line.
            if (!unsupportedSyntaxMap.isEmpty()) {
                for (final Map.Entry<DeviceSerial, SnmpType> deviceSerialSnmpTypeEntry : unsupportedSyntaxMap.entrySet()) {
                    final DeviceSerial deviceSerial = deviceSerialSnmpTypeEntry.getKey();
                    final SnmpType syntax = deviceSerialSnmpTypeEntry.getValue();
                    errorStrings.add(String.format("Unsupported syntax %s on %s.", syntax, lookupDeviceName(deviceInfoMap, deviceSerial)));
                }
            }

            if (!unknownSerials.isEmpty()) {
                final String unknownExceptions = unknownSerials.stream()
                        .map(deviceSerial -> lookupDeviceName(deviceInfoMap, deviceSerial))
                        .collect(Collectors.joining(", "));
                errorStrings.add(String.format("Unable to poll %s.", unknownExceptions));
            }

            // Messages always appear in this order: unreachable, timed out, invalid, unsupported
            // syntax, other.
            if (!errorStrings.isEmpty()) {
                throw new CustomOidPollingConfigurationException(String.join("\n", errorStrings));
            }
        }
    }

    /**
     * Uses the device's host name when device info exists for the serial, and otherwise falls back
     * to the serial string.
     */
    private String lookupDeviceName(final Map<DeviceSerial, DeviceInfo> deviceInfoMap, final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceInfoMap);
        ValidationUtils.checkNull(deviceSerial);
        final DeviceInfo deviceInfo = deviceInfoMap.get(deviceSerial);
        if (deviceInfo != null) {
            return deviceInfo.getHostName();
        }
        return deviceSerial.getSerialString();
    }

    /**
     * All-devices associations pass as they are. Specific-devices associations must be the
     * matching subclass and list at least one serial. Any other type throws.
     */
    private static void validateAssociation(final OidAssociation oidAssociation) throws CustomOidPollingConfigurationException {
        ValidationUtils.checkNull(oidAssociation);
        switch (oidAssociation.getType()) {
            case ALL_DEVICES:
                break;
            case SPECIFIC_DEVICES:
                if (!SpecificDevicesOidAssociation.class.isInstance(oidAssociation)) {
                    throw new CustomOidPollingConfigurationException("Association does match type " + oidAssociation.getType());
                }
                final SpecificDevicesOidAssociation castedAssociation = SpecificDevicesOidAssociation.class.cast(oidAssociation);
                if (castedAssociation.getDeviceSerials() == null || castedAssociation.getDeviceSerials().isEmpty()) {
                    throw new CustomOidPollingConfigurationException("At least one device serial is required for specific device association");
                }
                break;
            default:
                throw new CustomOidPollingConfigurationException("Unsupported association type " + oidAssociation.getType());
        }
    }


    /**
     * Holds one device's outcome from pollDevices: either the poll result or the caught exception.
     */
    private static class ValidationPollResult {
        // At most one of these is set
        private final OidPollResultImpl pollResult;
        private final Exception exception;

        private ValidationPollResult(final OidPollResultImpl pollResult, final Exception exception) {
            this.pollResult = pollResult;
            this.exception = exception;
        }

        /**
         * When this factory gets a null result, both fields end up null. validatePollableOid
         * treats that case as an invalid result.
         */
        public static ValidationPollResult newResult(final OidPollResultImpl pollResult) {
            // accept null poll result
            return new ValidationPollResult(pollResult, null);
        }

        public static ValidationPollResult newResult(final Exception exception) {
            ValidationUtils.checkNull(exception);
            return new ValidationPollResult(null, exception);
        }

        public OidPollResultImpl getPollResult() {
            return pollResult;
        }

        public Exception getException() {
            return exception;
        }
    }
}
