/*
 * Applies configuration changes to network devices over CLI sessions and keeps, per device, a
 * saved copy of the configuration from before the last change so it can be reverted later. A
 * change is diffed from an old and a new model, checked against the cached current model, and sent
 * through a messenger from the connection manager. Afterwards the device's cached models are
 * invalidated. Restore records live on disk through the autosave manager and in an in-memory map
 * under one lock. Every change to a record is announced to plain listeners and to replication
 * listeners, sharing one sequence counter with replication state snapshots.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.alert.AlertDataImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.connection.ConnectionLevel;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.model.cache.HierarchyCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each public operation except close() and the restore-info getters first calls shutdown.acquire()
 * and throws IllegalStateException when that returns false; the matching release() sits in a
 * finally block so close() can wait for in-flight calls to finish.
 */
public class NodeDeviceConfigManagerImpl
        implements OobReplicableNodeDeviceConfigManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The validator is built with an empty rule set and is shared, with the update generator, by
     * every instance of this class.
     */
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.noneOf(RuleBasedValidator.Rule.class));
    /**
     * Turns an (old, new) model pair into the ordered update commands that updateConfig and
     * restoreConfig send to the device.
     */
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR, new GenericUpdateFactory());

    /**
     * Guards both restoreInfoMap and sequenceNumber; fireDeviceConfigManagerEvent is only called
     * while this lock is held.
     */
    private final Object stateLock = new Object();
    /**
     * In-memory mirror of the restore records held by autosaveManager, keyed by device. Writers
     * change the disk copy first and touch the map only if that succeeded, so an IOException
     * leaves the map as it was.
     */
    @GuardedBy("stateLock")
    private final Map<DeviceSerial, RestoreInfo> restoreInfoMap = new HashMap<>();
    /**
     * Shared counter for replication: each state snapshot and each fired event takes the next
     * value. For example, a snapshot taken at 4 is followed by an event numbered 5.
     */
    @GuardedBy("stateLock")
    private int sequenceNumber;

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * Both dispatchers below hand their deliveries to this single executor, and close() shuts it
     * down only after closing the two dispatchers.
     */
    private final SerialExecutor eventDispatchExecutor = new SerializingExecutor("DeviceConfigManagerImpl.dispatchExecutor",
            SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    private final EventDispatcher<ReplicableListener> replicableEventDispatcher = EventDispatcher.makeDispatcher(ReplicableListener.class,
            eventDispatchExecutor);
    private final EventDispatcher<DeviceConfigManagerListener> deviceConfigManagerEventDispatcher = EventDispatcher.makeDispatcher(DeviceConfigManagerListener.class,
            eventDispatchExecutor);

    private final ConnectionManager connectionManager;
    private final ConfigModelCache configModelCache;
    private final HierarchyCache hierarchyCache;
    private final SdfConfigManager configManager;
    private final AlertsManager alertsManager;
    private final AutosaveManager autosaveManager;

    /**
     * Every collaborator must be non-null. The constructor loads persisted restore records and
     * keeps only those for devices the config manager still lists. An IOException from the
     * autosave manager, whether creating it or removing a record, aborts construction.
     */
    public NodeDeviceConfigManagerImpl(ConnectionManager connectionManager,
            ConfigModelCache configModelCache, HierarchyCache hierarchyCache,
            FileLocations fileLocations, SdfConfigManager configManager,
            AlertsManager alertsManager)
            throws IOException {
        if (connectionManager == null) {
            throw new IllegalArgumentException("connectionManager is null");
        }

        if (configModelCache == null) {
            throw new IllegalArgumentException("configModelCache is null");
        }

        if (hierarchyCache == null) {
            throw new IllegalArgumentException("hierarchyCache is null");
        }

        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }

        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }

        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }

        this.connectionManager = connectionManager;
        this.configModelCache = configModelCache;
        this.hierarchyCache = hierarchyCache;
        this.configManager = configManager;
        this.alertsManager = alertsManager;

        autosaveManager = new AutosaveManager(fileLocations);

        // Fetched once before the loop. A restore record whose device is not in this list is
        // deleted from disk instead of loaded.
        List<DeviceSerial> deviceSerials = this.configManager.getDeviceSerials();

        synchronized (stateLock) {
            for (RestoreInfo restoreInfo : autosaveManager.getRestoreInfos()) {
                DeviceSerial deviceSerial = restoreInfo.getDeviceSerial();

                if (deviceSerials.contains(deviceSerial)) {
                    restoreInfoMap.put(deviceSerial, restoreInfo);
                } else {
                    autosaveManager.removeRestoreInfo(deviceSerial);
                }
            }
        }
    }

    // Debug logging of invocations is disabled; the message supplier is never evaluated.
    private void logDebugMessage(Supplier<String> message) {
    }

    /**
     * Teardown runs only when shutdown.shutdown() returns true. Dispatchers are closed before
     * their shared executor is drained, and waitForShutdown then blocks until calls that still
     * hold an acquire have released it.
     */
    public void close() {
        if (shutdown.shutdown()) {
            replicableEventDispatcher.close();
            deviceConfigManagerEventDispatcher.close();
            eventDispatchExecutor.shutdownAndWait();

            shutdown.waitForShutdown();
        }
    }

    @Override
    public void addDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
        logDebugMessage(() -> "Invoked addDeviceConfigManagerListener()");

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // The listener is registered only while the manager is open; after close() this throws
        // rather than adding to a closed dispatcher.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            deviceConfigManagerEventDispatcher.addListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
        logDebugMessage(() -> "Invoked removeDeviceConfigManagerListener()");

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            deviceConfigManagerEventDispatcher.removeListener(listener);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Updates are sent with allowErrors false, so a failing command surfaces as an exception from
     * ServerConfigUtils.performUpdates rather than as a result list.
     */
    @Override
    public void updateConfig(String label, DeviceSerial serial,
            ConfigModel oldConfig, ConfigModel newConfig,
            CliConnectionSettings cliConnectionSettings,
            boolean partialConfig, boolean saveToStartup,
            boolean saveRestoreInfo, String username)
            throws AuthorizationException, InvalidConfigException,
            IncompatibleConfigException, StaleConfigException,
            ConnectionUnavailableException, ConnectionUnconfiguredException,
            CliConfigureException {
        logDebugMessage(() -> "Invoked updateConfig()");
        updateConfig(label, serial, oldConfig, newConfig,
                cliConnectionSettings, partialConfig, saveToStartup,
                saveRestoreInfo, false, username);
    }

    /**
     * Runs with allowErrors true and returns the per-command results from ServerConfigUtils. It
     * returns null when old and new models produce no update commands.
     */
    @Override
    public List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(
            String label, DeviceSerial serial, ConfigModel oldConfig,
            ConfigModel newConfig, CliConnectionSettings cliConnectionSettings,
            boolean partialConfig, boolean saveToStartup,
            boolean saveRestoreInfo, String username)
            throws AuthorizationException, InvalidConfigException,
            IncompatibleConfigException, StaleConfigException,
            ConnectionUnavailableException, ConnectionUnconfiguredException,
            CliConfigureException {
        logDebugMessage(() -> "Invoked updateConfigAndReturnResults()");
        return updateConfig(label, serial, oldConfig, newConfig,
                cliConnectionSettings, partialConfig, saveToStartup,
                saveRestoreInfo, true, username);
    }

    /**
     * Renders the updates as CLI text for the given OS type and raises a DEVICE_CONFIG_CHANGE
     * alert carrying device, user, address and commands. If rendering fails partway, the failure
     * is logged and the alert is still raised with whatever text was produced.
     */
    private void generateConfigChangeAlert(DeviceSerial deviceSerial,
            String username, String deviceSystemName,
            IpAddress deviceAddress, CiscoOsType osType,
            List<UpdateCommand> updates) {
        StringBuffer commands = new StringBuffer();
        try {
            ConfigUtils.generateCliCommands(updates, commands, osType);
        } catch (CliConfigureException cce) {
            LOGGER.warn("Unable to generate one or more CLI commands in " + updates, cce);
        }

        // Trims the rendered text and joins lines onto one: "a\r\nb\r\n" becomes "a; b".
        String commandString = commands.toString().trim().replaceAll("\r\n", "; ");

        LOGGER.debug("Alert Data: {}", commands);

        DataRecord alertRecord = AlertFlexRecordHelper.generateConfigChangeRecord(
                new DeviceId(deviceSerial, deviceSystemName),
                username, deviceAddress.format(), commandString);

        AlertData alertData = new AlertDataImpl(Triggers.DEVICE_CONFIG_CHANGE.getId(),
                AlertDirection.NONE, alertRecord,
                new Object[]{deviceSystemName, deviceAddress, username, commandString});

        alertsManager.generateAlert(alertData);
    }

    /**
     * Collects the command half of each (command, message) pair into a set. A null or empty list
     * yields an immutable empty set, and duplicate commands collapse to one entry.
     */
    private Set<UpdateCommand> getFailedCommandsSet(List<ImmutablePair<UpdateCommand, String>> results) {
        if (results != null && !results.isEmpty()) {
            Set<UpdateCommand> failedCommandsSet = new HashSet<>();

            for (ImmutablePair<UpdateCommand, String> result : results) {
                UpdateCommand failedCommand = result.getFirst();

                failedCommandsSet.add(failedCommand);
            }

            return failedCommandsSet;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Shared body of both public update methods. With allowErrors it returns the per-command
     * results; otherwise, and whenever there are no updates, it returns null. Stale models, a
     * missing messenger and cache-load failures are reported as checked exceptions. Once any
     * command has been sent, both caches for the device are invalidated, even if an exception is
     * thrown.
     */
    private List<ImmutablePair<UpdateCommand, String>> updateConfig(String label, DeviceSerial serial,
            ConfigModel oldConfig, ConfigModel newConfig,
            CliConnectionSettings cliConnectionSettings,
            boolean partialConfig, boolean saveToStartup,
            boolean saveRestoreInfo, boolean allowErrors, String username)
            throws AuthorizationException, InvalidConfigException,
            IncompatibleConfigException, StaleConfigException,
            ConnectionUnavailableException, ConnectionUnconfiguredException,
            CliConfigureException {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (oldConfig == null) {
            throw new IllegalArgumentException("oldConfig is null");
        }

        if (newConfig == null) {
            throw new IllegalArgumentException("newConfig is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            boolean attemptedUpdates = false;

            try {
                // An empty diff means nothing to send: no staleness check, no connection, no cache
                // invalidation, and no restore record.
                List<UpdateCommand> updates = UPDATE_GENERATOR.getUpdateCommands(oldConfig, newConfig);

                if (!updates.isEmpty()) {
                    // The caller's old model must equal the cached current model. If another
                    // change landed after the caller read the config, equals fails and
                    // StaleConfigException is thrown before any connection is opened.
                    ConfigModel currentConfig = configModelCache.getValue(serial);
                    if (!oldConfig.equals(currentConfig)) {
                        throw new StaleConfigException();
                    }

                    // The flag picks the access level requested from the connection manager; it is
                    // only used when no explicit connection settings are passed.
                    ConnectionLevel connectionLevel = partialConfig ? ConnectionLevel.PARTIAL_CONFIG : ConnectionLevel.FULL_CONFIG;
                    CliMessenger messenger;

                    try {
                        // Explicit CLI settings take precedence over a lookup by username and
                        // connection level.
                        if (cliConnectionSettings != null) {
                            messenger = connectionManager.getCliMessenger(serial, cliConnectionSettings);
                        } else {
                            messenger = connectionManager.getCliMessenger(username, serial, connectionLevel);
                        }
                    } catch (AuthorizationException ae) {
                        throw ae;
                    } catch (Exception e) {
                        throw new ConnectionUnavailableException("connection unavailable", e);
                    }

                    // A null messenger means the connection manager has no CLI credentials for the
                    // device.
                    if (messenger == null) {
                        throw new ConnectionUnconfiguredException("Device configuration operation failed because of missing CLI credentials");
                    }

                    // Set just before commands go out, so the finally block invalidates caches
                    // only when the device may actually have changed.
                    attemptedUpdates = true;

                    if (allowErrors) {
                        List<ImmutablePair<UpdateCommand, String>> results =
                                ServerConfigUtils.performUpdatesAndReturnResults(
                                        serial, messenger, label, configManager,
                                        alertsManager, updates);
                        // The pre-change model is saved for restore only when no command reported
                        // an error. One failed command in the results means no record is kept.
                        if (saveRestoreInfo && results.isEmpty()) {
                            saveRestoreInfo(serial, oldConfig, username);
                        }
                        return results;
                    } else {
                        ServerConfigUtils.performUpdates(serial, messenger,
                                label, configManager, alertsManager, updates,
                                saveToStartup);

                        // Saves oldConfig, the model before this change, so restoreConfig can
                        // later revert to it. saveRestoreInfo throws IllegalArgumentException when
                        // username is null.
                        if (saveRestoreInfo) {
                            saveRestoreInfo(serial, oldConfig, username);
                        }
                    }
                }
            } catch (AsyncCacheLoadException acle) {
                // A failure loading the current model from the cache is reported as
                // ConnectionUnavailableException, with the load error as its cause.
                throw new ConnectionUnavailableException("failed to get current config model", acle);
            } finally {
                if (attemptedUpdates) {
                    // Forces the next read of the device's config model and hierarchy to reload
                    // instead of returning the pre-update values.
                    configModelCache.invalidateCachedValue(serial);
                    hierarchyCache.invalidateCachedValue(serial);
                }
            }
        } finally {
            shutdown.release();
        }

        return null;
    }

    /**
     * Obtains a messenger the same way updateConfig does, with the same exception mapping, then
     * asks ServerConfigUtils to copy the running config to the startup config. No cache is
     * invalidated and no restore record is touched.
     */
    @Override
    public void saveRunningConfigToStartupConfig(
            DeviceSerial serial,
            CliConnectionSettings cliConnectionSettings, boolean partialConfig,
            String username)
            throws AuthorizationException,
            ConnectionUnavailableException, ConnectionUnconfiguredException,
            CliConfigureException {
        logDebugMessage(() -> "Invoked saveRunningConfigToStartupConfig()");

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            ConnectionLevel connectionLevel = partialConfig ? ConnectionLevel.PARTIAL_CONFIG : ConnectionLevel.FULL_CONFIG;
            CliMessenger messenger;

            try {
                if (cliConnectionSettings != null) {
                    messenger = connectionManager.getCliMessenger(serial, cliConnectionSettings);
                } else {
                    messenger = connectionManager.getCliMessenger(username, serial, connectionLevel);
                }
            } catch (AuthorizationException ae) {
                throw ae;
            } catch (Exception e) {
                throw new ConnectionUnavailableException("connection unavailable", e);
            }

            if (messenger == null) {
                throw new ConnectionUnconfiguredException("Device configuration operation failed because of missing CLI credentials");
            }

            ServerConfigUtils.saveRunningToStartup(configManager,
                    alertsManager, serial, messenger);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public List<RestoreInfo> getRestoreInfos() {
        logDebugMessage(() -> "Invoked getRestoreInfos()");

        synchronized (stateLock) {
            return getRestoreInfosInternal();
        }
    }

    @Override
    public RestoreInfo getRestoreInfo(DeviceSerial serial) {
        logDebugMessage(() -> "Invoked getRestoreInfo(" + serial.getSerialString() + ")");

        synchronized (stateLock) {
            return restoreInfoMap.get(serial);
        }
    }

    @Override
    public boolean isHasRestoreInfo(DeviceSerial serial) {
        logDebugMessage(() -> "Invoked isHasRestoreInfo(" + serial.getSerialString() + ")");

        synchronized (stateLock) {
            return restoreInfoMap.containsKey(serial);
        }
    }

    @Override
    public void restoreConfig(DeviceSerial serial,
            CliConnectionSettings cliConnectionSettings,
            boolean saveToStartup, String username)
            throws NoSuchObjectException, InvalidConfigException,
            IncompatibleConfigException, ConnectionUnavailableException,
            ConnectionUnconfiguredException, CliConfigureException {
        logDebugMessage(() -> "Invoked restoreConfig(" + serial.getSerialString() + ")");

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            boolean attemptedUpdates = false;

            try {
                RestoreInfo restoreInfo;

                // Only the lookup holds the lock; the slow reads and device I/O that follow run
                // outside it.
                synchronized (stateLock) {
                    restoreInfo = restoreInfoMap.get(serial);
                }

                if (restoreInfo == null) {
                    throw new NoSuchObjectException("no restore info for device: " + serial);
                }

                ConfigModel oldConfig = configModelCache.getValue(serial);
                ConfigModel newConfig;

                try {
                    // The saved model is passed through ConfigUtils.applySnapshot together with
                    // the current model, and the diff is computed against that result rather than
                    // the raw saved model.
                    newConfig = autosaveManager.getRestoreConfigModel(serial);

                    newConfig = ConfigUtils.applySnapshot(oldConfig, newConfig);
                } catch (IOException ioe) {
                    LOGGER.warn("failed to read restore info", ioe);
                    throw new NoSuchObjectException("no restore info for device: " + serial);
                }

                List<UpdateCommand> updates = UPDATE_GENERATOR.getUpdateCommands(oldConfig, newConfig);

                if (!updates.isEmpty()) {
                    CliMessenger messenger;

                    try {
                        if (cliConnectionSettings != null) {
                            messenger = connectionManager.getCliMessenger(serial, cliConnectionSettings);
                        } else {
                            // Without explicit settings, restores always request PARTIAL_CONFIG
                            // access.
                            messenger = connectionManager.getCliMessenger(username, serial, ConnectionLevel.PARTIAL_CONFIG);
                        }
                    } catch (AuthorizationException ae) {
                        throw ae;
                    } catch (Exception e) {
                        throw new ConnectionUnavailableException("connection unavailable", e);
                    }

                    if (messenger == null) {
                        throw new ConnectionUnconfiguredException("Device configuration operation failed because of missing CLI credentials");
                    }

                    attemptedUpdates = true;

                    ServerConfigUtils.performUpdates(serial, messenger,
                            "Revert QoS Configuration", configManager,
                            alertsManager, updates, saveToStartup);
                }

                // The record is removed only after the updates returned normally; any exception
                // above leaves it in place for a retry.
                if (oldConfig != null) {
                    removeRestoreInfo(serial);
                }
            } catch (AsyncCacheLoadException acle) {
                throw new ConnectionUnavailableException("failed to get current config model", acle);
            } finally {
                if (attemptedUpdates) {
                    // Only the config model cache is invalidated here; the hierarchy cache is left
                    // as it is.
                    configModelCache.invalidateCachedValue(serial);
                }
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void addOobReplicableListener(
            ReplicableListener<List<RestoreInfo>, 
                    DeviceConfigManagerEvent> replicableListener) {
        logDebugMessage(() -> "Invoked addOobReplicableListener()");

        if (replicableListener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            replicableEventDispatcher.addListener(replicableListener);
        } finally {
            shutdown.release();
        }
    }

    public void removeOobReplicableListener(
            ReplicableListener<List<RestoreInfo>,
                    DeviceConfigManagerEvent> replicableListener) {
        logDebugMessage(() -> "Invoked removeOobReplicableListener()");

        if (replicableListener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            replicableEventDispatcher.removeListener(replicableListener);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Each call takes the next sequence number, so two snapshots in a row get, for example, 7 and
     * then 8.
     */
    @Override
    public ReplicableState<List<RestoreInfo>>
    getOobReplicableState() {
        logDebugMessage(() -> "Invoked getOobReplicableState()");

        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            synchronized (stateLock) {
                List<RestoreInfo> restoreInfos = getRestoreInfosInternal();
                return new ReplicableState<>(++sequenceNumber, restoreInfos);
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * Registers the listener before taking the snapshot, so any event fired after the snapshot's
     * number is delivered to it as well.
     */
    public ReplicableState<List<RestoreInfo>>
    getOobReplicableState(
            ReplicableListener<List<RestoreInfo>,
                    DeviceConfigManagerEvent> replicableListener) {
        logDebugMessage(() -> "Invoked getOobReplicableState(listener)");

        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }

        try {
            replicableEventDispatcher.addListener(replicableListener);

            synchronized (stateLock) {
                List<RestoreInfo> restoreInfos = getRestoreInfosInternal();
                return new ReplicableState<>(++sequenceNumber, restoreInfos);
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * The caller must hold stateLock. A copy is returned so the list stays valid after the lock is
     * released.
     */
    private List<RestoreInfo> getRestoreInfosInternal() {
        return new ArrayList<>(restoreInfoMap.values());
    }

    /**
     * Called only while stateLock is held, which keeps the ++sequenceNumber here in order with
     * snapshot numbers. Delivery goes through each dispatcher's proxy onto the shared executor,
     * replication listeners first, then plain listeners.
     */
    @SuppressWarnings("unchecked")
    private void fireDeviceConfigManagerEvent(DeviceSerial serial,
            DeviceConfigManagerEvent event) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }

        ((ReplicableListener<List<RestoreInfo>, 
                DeviceConfigManagerEvent>) replicableEventDispatcher.getDispatchingProxy())
                .replicableEvent(new ReplicableEvent<>(++sequenceNumber, null,
                                event, false));

        ((DeviceConfigManagerListener) deviceConfigManagerEventDispatcher.
                getDispatchingProxy()).deviceConfigManagerEvent(event);
    }

    /**
     * Persists the model to disk first. On IOException it logs and returns without changing the
     * map or firing anything.
     */
    private void saveRestoreInfo(DeviceSerial serial, ConfigModel configModel,
            String username) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (configModel == null) {
            throw new IllegalArgumentException("configModel is null");
        }

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        try {
            autosaveManager.saveRestoreInfo(serial, username, configModel);
        } catch (IOException ioe) {
            LOGGER.warn("failed to save restore info", ioe);
            return;
        }

        synchronized (stateLock) {
            RestoreInfo restoreInfo = new RestoreInfo(serial, username);
            RestoreInfo oldRestoreInfo = restoreInfoMap.put(serial, restoreInfo);

            // Fires only when the record changes. The first save fires because the previous value
            // is null; a save for the same device and user fires only if the new RestoreInfo is
            // not equal to the stored one.
            if (!Objects.equals(restoreInfo, oldRestoreInfo)) {
                fireDeviceConfigManagerEvent(serial, new DeviceConfigManagerEvent(
                        DeviceConfigManagerEvent.Type.DEVICE_RESTORE_INFO_CHANGED,
                        serial, restoreInfo));
            }
        }
    }

    /**
     * Deletes the on-disk record first and, if that fails, logs and leaves the map untouched. An
     * event with a null record is fired only when an entry was actually removed from the map.
     */
    private void removeRestoreInfo(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            autosaveManager.removeRestoreInfo(serial);
        } catch (IOException ioe) {
            LOGGER.warn("failed to remove restore info", ioe);
            return;
        }

        synchronized (stateLock) {
            RestoreInfo oldRestoreInfo = restoreInfoMap.remove(serial);

            if (oldRestoreInfo != null) {
                fireDeviceConfigManagerEvent(serial, new DeviceConfigManagerEvent(
                        DeviceConfigManagerEvent.Type.DEVICE_RESTORE_INFO_CHANGED,
                        serial, null));
            }
        }
    }
}
