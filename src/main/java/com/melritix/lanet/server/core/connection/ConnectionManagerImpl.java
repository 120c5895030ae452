/*
 * Caches CLI and SNMP messengers for devices, hands them out, and keeps those caches in step with
 * configuration changes. Callers get one shared monitor-only CLI messenger per device, one monitor
 * SNMP messenger per device, or per-user CLI messengers at partial or full config level. Each
 * getter first reads its map without the lock, then takes the lock only to check again and create.
 * Config and user-settings events reach one listener proxy that runs on a serial executor, and its
 * handlers update messengers in place or shut them down and evict them under the same lock. Every
 * public getter holds the shutdown synchronizer while it runs.
 */
package com.melritix.lanet.server.core.connection;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliCredentials;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.DefaultCliConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DefaultSnmpConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.server.core.messenger.ConnectionInfoCliMessenger;
import com.melritix.lanet.server.core.messenger.ConnectionInfoSnmpMessenger;
import com.melritix.lanet.server.core.messenger.DeviceMessenger;
import com.melritix.lanet.server.core.messenger.DeviceMessengerImpl;
import com.melritix.lanet.server.core.messenger.NoConfigCliMessenger;
import com.melritix.lanet.server.core.messenger.SnmpMessenger;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolver;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolverEvent;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolverListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class ConnectionManagerImpl implements ConnectionManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final UserConnectionSettingsResolver userConnectionSettingsResolver;
    private final ServerSettings serverSettings;
    private final SnmpManager snmpManager;
    /**
     * Guards the three messenger maps. Every creation, eviction and in-place update happens while
     * this is held, while cache hits in the getters are read without it.
     */
    private final Object lock = new Object();

    /**
     * One monitor-only CLI messenger per device serial, shared by every caller of
     * getMonitorCliMessenger whatever the user.
     */
    @GuardedBy("lock")
    private final Map<DeviceSerial, ConnectionInfoCliMessenger> sharedCliMessengerMap = new ConcurrentHashMap<>();

    /**
     * Keyed by (username, serial, fullConfig), so the partial and full config methods each cache
     * their own messenger and each checks its own level before its first use.
     */
    @GuardedBy("lock")
    private final Map<ImmutableTriple<String, DeviceSerial, Boolean>, ConnectionInfoCliMessenger> configCliMessengerMap = new ConcurrentHashMap<>();

    /**
     * One SNMP messenger per device serial, built from the device's configured SNMP connection
     * info on first request.
     */
    @GuardedBy("lock")
    private final Map<DeviceSerial, ConnectionInfoSnmpMessenger> monitorSnmpMessengerMap = new ConcurrentHashMap<>();
    /**
     * Listener callbacks run on this executor instead of on the notifying thread; close drains it
     * before the maps are torn down.
     */
    private final SerialExecutor serialExecutor = new SerializingExecutor(
        "ConnectionManagerImpl.serialExecutor");
    /**
     * The proxy around ListenerImpl is registered with both the config manager and the resolver,
     * and its calls are dispatched asynchronously onto serialExecutor.
     */
    private final Listener listener = ExecutorProxy.wrap(new ListenerImpl()).async().on(serialExecutor);
    /**
     * Gates the public getters. Each one acquires before working and releases in finally, and once
     * acquire returns false every getter throws IllegalStateException.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Each dependency is checked for null before anything is stored, so a failed construction
     * never registers the listener.
     */
    public ConnectionManagerImpl(SdfConfigManager configManager,
                                 ConnectionSettingsManager connectionSettingsManager,
                                 UserConnectionSettingsResolver userConnectionSettingsResolver,
                                 ServerSettings serverSettings,
                                 SnmpManager snmpManager) {
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }

        if (connectionSettingsManager == null) {
            throw new IllegalArgumentException("connectionSettingsManager is null");
        }

        if (userConnectionSettingsResolver == null) {
            throw new IllegalArgumentException("userConnectionSettingsResolver is null");
        }

        if (serverSettings == null) {
            throw new IllegalArgumentException("serverSettings is null");
        }

        if (snmpManager == null) {
            throw new IllegalArgumentException("snmpManager is null");
        }

        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.userConnectionSettingsResolver = userConnectionSettingsResolver;
        this.serverSettings = serverSettings;
        this.snmpManager = snmpManager;

        // Registration comes last, after every field is set. The same proxy goes to both sources,
        // and close removes it from both before draining the executor.
        configManager.addSdfConfigListener(listener);
        userConnectionSettingsResolver.addUserConnectionSettingsResolverListener(listener);
    }

    /**
     * Closing runs in a fixed order. It stops new events, drains the executor so no handler still
     * touches the maps, and only then shuts down the cached CLI and SNMP messengers under the lock.
     */
    public void close() {
        // A false result from shutdown() makes close return at once and skip the whole teardown
        // below.
        if (!shutdownSynchronizer.shutdown()) {
            return;
        }

        configManager.removeSdfConfigListener(listener);
        userConnectionSettingsResolver.removeUserConnectionSettingsResolverListener(listener);
        serialExecutor.shutdownAndWait();

        synchronized (lock) {
            for (ConnectionInfoCliMessenger cliMessenger : sharedCliMessengerMap.values()) {
                cliMessenger.shutDown();
            }

            for (ConnectionInfoCliMessenger cliMessenger : configCliMessengerMap.values()) {
                cliMessenger.shutDown();
            }

            for (ConnectionInfoSnmpMessenger snmpMessenger : monitorSnmpMessengerMap.values()) {
                snmpMessenger.shutDown();
            }

            sharedCliMessengerMap.clear();
            configCliMessengerMap.clear();
            monitorSnmpMessengerMap.clear();
        }

        shutdownSynchronizer.waitForShutdown();
    }

    /**
     * Returns the cached SNMP messenger for a device or creates one from its configured SNMP info.
     * The first caller for a serial creates and caches it, and later callers share that same
     * object until an event or close evicts it.
     */
    @Override
    public SnmpMessenger getMonitorSnmpMessenger(DeviceSerial serial) throws ConnectionUnconfiguredException, NoSuchDeviceException {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        // From here on every exit passes through the finally below, which releases the hold. A
        // closed manager fails before any lookup is made.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("connection manager is closed");
        }

        try {

            // Lock-free fast path: a call for a serial that is already cached ends here.
            ConnectionInfoSnmpMessenger snmpMessenger = monitorSnmpMessengerMap.get(serial);

            if (snmpMessenger != null) {

                return snmpMessenger;
            }

            synchronized (lock) {
                // Checked again under the lock because another thread may have stored a messenger
                // between the unlocked read and taking the lock. Without this, two messengers
                // could be built and one would be dropped without being shut down.
                snmpMessenger = monitorSnmpMessengerMap.get(serial);

                if (snmpMessenger != null) {

                    return snmpMessenger;
                }

                SnmpConnectionInfo snmpInfo = connectionSettingsManager.getSnmpConnectionInfo(serial);

                // A missing SNMP info gives one of two errors. A device the config manager knows
                // but has no SNMP credentials for gives ConnectionUnconfiguredException; an
                // unknown serial gives NoSuchDeviceException. Nothing is cached in either case, so
                // a later call tries again.
                if (snmpInfo == null) {
                    if (configManager.hasDeviceSerial(serial)) {
                        throw new ConnectionUnconfiguredException("SNMP credentials are not configured for device "
                                + serial.getSerialString());
                    } else {
                        throw new NoSuchDeviceException(serial);
                    }
                }


                snmpMessenger = new ConnectionInfoSnmpMessenger(snmpManager, snmpInfo);

                monitorSnmpMessengerMap.put(serial, snmpMessenger);

                return snmpMessenger;
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the per-device shared CLI messenger and creates it under the lock on first use. Its
     * only caller, getMonitorCliMessenger, already holds the shutdown synchronizer.
     */
    private CliMessenger getSharedCliMessenger(DeviceSerial serial) throws NoSuchDeviceException {
        ConnectionInfoCliMessenger cliMessenger = sharedCliMessengerMap.get(serial);

        if (cliMessenger != null) {

            return cliMessenger;
        }

        synchronized (lock) {
            cliMessenger = sharedCliMessengerMap.get(serial);

            if (cliMessenger != null) {

                return cliMessenger;
            }

            // Unlike the SNMP path, a null CLI info always gives NoSuchDeviceException; there is
            // no separate unconfigured case.
            CliConnectionInfo cliInfo = connectionSettingsManager.getCliConnectionInfo(serial);

            if (cliInfo == null) {

                throw new NoSuchDeviceException(serial);
            }

            // Whatever credentials are configured, the cached messenger gets a monitor-only copy
            // of them. Info that is already monitor-only is used as it stands.
            if (!cliInfo.getCredentials().isMonitorOnly()) {
                cliInfo = new CliConnectionInfo(cliInfo.getAddress(),
                        cliInfo.getParams(),
                        CliCredentials.toMonitorOnly(cliInfo.getCredentials()));
            }

            // The CLI log directory is read from server settings when the messenger is built, so a
            // later change to that setting reaches only messengers built afterwards.
            cliMessenger = new ConnectionInfoCliMessenger(cliInfo, serverSettings.getCliLogFileDir());

            sharedCliMessengerMap.put(serial, cliMessenger);

            return cliMessenger;
        }
    }

    /**
     * Hands out the shared monitor-only messenger wrapped in a NoConfigCliMessenger, which carries
     * a refusal message for entering config mode.
     */
    @Override
    public CliMessenger getMonitorCliMessenger(DeviceSerial serial) throws NoSuchDeviceException {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("connection manager is closed");
        }

        logUserConnectionInvocationDebugMessage(() -> "getMonitorCliMessenger(" + serial.getSerialString() + ")");

        try {
            CliMessenger cliMessenger = getSharedCliMessenger(serial);

            // Each call makes a new wrapper, but all wrappers for a serial sit on the one cached
            // messenger underneath.
            return new NoConfigCliMessenger(cliMessenger,
                "can't enter config mode; only monitor-level privileges were requested");

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds a device messenger from the monitor CLI and monitor SNMP messengers. The CLI one is
     * fetched first, so if the SNMP lookup throws, the shared CLI messenger created on the way
     * stays cached.
     */
    @Override
    public DeviceMessenger getMonitorDeviceMessenger(DeviceSerial serial)
            throws ConnectionUnconfiguredException, NoSuchDeviceException {
        logUserConnectionInvocationDebugMessage(() -> "getMonitorDeviceMessenger(" + serial.getSerialString() + ")");

        return new DeviceMessengerImpl(
            getMonitorCliMessenger(serial),
            getMonitorSnmpMessenger(serial));
    }

    /**
     * Returns a per-user partial-config CLI messenger, cached under (username, serial, false). A
     * null result means the resolver had no effective settings for that user and device.
     */
    @Override
    public CliMessenger getPartialConfigCliMessenger(String username, DeviceSerial serial)
            throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("connection manager is closed");
        }

        logUserConnectionInvocationDebugMessage(() -> "getPartialConfigCliMessenger("
            + username + ", " + serial.getSerialString() + ")");

        try {
            // The device is looked up on every call, even when a messenger is cached, so a serial
            // the config manager no longer knows throws NoSuchDeviceException instead of returning
            // a cached entry.
            DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

            if (deviceInfo == null) {
                throw new NoSuchDeviceException(serial);
            }

            // For example, username "ops" and serial S give the key (ops, S, false). The same user
            // and device at full config use (ops, S, true), a separate entry with its own
            // messenger.
            ImmutableTriple<String, DeviceSerial, Boolean> key = ImmutableTriple.makeTriple(username, serial, false);

            ConnectionInfoCliMessenger cliMessenger = configCliMessengerMap.get(key);

            if (cliMessenger != null) {

                return cliMessenger;
            }

            synchronized (lock) {
                cliMessenger = configCliMessengerMap.get(key);

                if (cliMessenger != null) {

                    return cliMessenger;
                }

                // The false flag is what separates this method from getFullConfigCliMessenger,
                // which passes true. The cache key includes this flag.
                CliConnectionSettings cliSettings = userConnectionSettingsResolver.getEffectiveCliConnectionSettings(
                        username,
                        serial,
                        false);

                // Null is returned without caching anything, so the next call for the same key
                // asks the resolver again.
                if (cliSettings == null) {

                    return null;
                }

                // The host address comes from the device info, while the credentials and
                // parameters come from the user's effective settings.
                CliConnectionInfo cliInfo = cliSettings.getConnectionInfo(deviceInfo.getAddress());

                cliMessenger = new ConnectionInfoCliMessenger(cliInfo, serverSettings.getCliLogFileDir());

                // The messenger stays cached until a resolver event, a CLI settings change, a
                // device removal or close evicts it.
                configCliMessengerMap.put(key, cliMessenger);

                return cliMessenger;
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * This is the full-config counterpart of getPartialConfigCliMessenger. It returns null on
     * missing settings, and it caches in the same map under its own key.
     */
    @Override
    public CliMessenger getFullConfigCliMessenger(String username, DeviceSerial serial)
        throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("connection manager is closed");
        }

        logUserConnectionInvocationDebugMessage(() -> "getFullConfigCliMessenger("
            + username + ", " + serial.getSerialString() + ")");

        try {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

            if (deviceInfo == null) {
                throw new NoSuchDeviceException(serial);
            }

            // The true flag keeps this entry apart from the partial-config one for the same user
            // and device. Handlers that evict by serial remove both entries.
            ImmutableTriple<String, DeviceSerial, Boolean> key = ImmutableTriple.makeTriple(username, serial, true);

            ConnectionInfoCliMessenger cliMessenger = configCliMessengerMap.get(key);

            if (cliMessenger != null) {
                return cliMessenger;
            }

            synchronized (lock) {
                cliMessenger = configCliMessengerMap.get(key);

                if (cliMessenger != null) {
                    return cliMessenger;
                }

                CliConnectionSettings cliSettings = userConnectionSettingsResolver.getEffectiveCliConnectionSettings(
                        username,
                        serial,
                        true);

                if (cliSettings == null) {
                    return null;
                }

                CliConnectionInfo cliInfo = cliSettings.getConnectionInfo(deviceInfo.getAddress());

                cliMessenger = new ConnectionInfoCliMessenger(cliInfo, serverSettings.getCliLogFileDir());

                configCliMessengerMap.put(key, cliMessenger);

                return cliMessenger;
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Dispatches on the connection level to one of the three getters. The monitor level ignores
     * the username and returns the shared, wrapped messenger.
     */
    @Override
    public CliMessenger getCliMessenger(String username, DeviceSerial serial, ConnectionLevel connectionLevel)
            throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException {

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (connectionLevel == null) {
            throw new IllegalArgumentException("connectionLevel is null");
        }

        // This hold stays in place while the delegated getter takes and releases its own, so the
        // two acquisitions nest.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("connection manager is closed");
        }

        logUserConnectionInvocationDebugMessage(() -> "getFullConfigCliMessenger(" + username + ", " + serial.getSerialString() + ", " + connectionLevel + ")");

        try {
            switch (connectionLevel) {
                case MONITOR:
                    return getMonitorCliMessenger(serial);
                case PARTIAL_CONFIG:
                    return getPartialConfigCliMessenger(username, serial);
                case FULL_CONFIG:
                    return getFullConfigCliMessenger(username, serial);
                default:
                    // Any level other than the three handled ones throws instead of returning
                    // null.
                    throw new RuntimeException("unhandled connection level: " + connectionLevel);
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Resolves the user's full-config CLI info afresh on each call and neither creates nor caches
     * a messenger. It returns null when the resolver has no effective settings.
     */
    @Override
    public CliConnectionInfo getFullConfigCliConnectionInfo(String username, DeviceSerial serial)
            throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("connection manager is closed");
        }

        logUserConnectionInvocationDebugMessage(() -> "getFullConfigCliConnectionInfo("
            + username + ", " + serial.getSerialString() + ")");

        try {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

            if (deviceInfo == null) {
                throw new NoSuchDeviceException(serial);
            }

            // This is the same resolver call that getFullConfigCliMessenger makes, so the result
            // matches what a newly built full-config messenger would use.
            CliConnectionSettings cliSettings = userConnectionSettingsResolver.getEffectiveCliConnectionSettings(
                    username,
                    serial,
                    true);

            if (cliSettings == null) {
                return null;
            }

            CliConnectionInfo cliInfo = cliSettings.getConnectionInfo(deviceInfo.getAddress());

            return cliInfo;

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds a fresh messenger from settings the caller supplies plus the device's address,
     * without going through the resolver.
     */
    @Override
    public CliMessenger getCliMessenger(DeviceSerial serial, CliConnectionSettings cliConnectionSettings)
            throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (cliConnectionSettings == null) {
            throw new IllegalArgumentException("cliConnectionSettings is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("connection manager is closed");
        }

        logUserConnectionInvocationDebugMessage(() -> "getCliMessenger("
            + serial.getSerialString() + ", " + cliConnectionSettings + ")");

        try {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

            if (deviceInfo == null) {
                throw new NoSuchDeviceException(serial);
            }

            // The result is never put in any map, so close and the event handlers neither update
            // it nor shut it down.
            return new ConnectionInfoCliMessenger(
                cliConnectionSettings.getConnectionInfo(deviceInfo.getAddress()),
                serverSettings.getCliLogFileDir());

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Joins both listener interfaces so that a single proxied object can be registered with the
     * config manager and with the resolver.
     */
    private interface Listener extends SdfConfigListener, UserConnectionSettingsResolverListener {
    }

    /**
     * Receives config and resolver events. Each handler makes its map changes under lock, the same
     * lock the getters use to create messengers.
     */
    private class ListenerImpl extends SdfConfigAdapter implements Listener {
        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            LOGGER.trace("bulk event occurred: {}", event);

            // Three bulk types have batch handlers. Every other type is split into single-device
            // events and replayed through deviceConfigEvent.
            switch (event.getType()) {
                case DEVICE_REMOVED:
                    handleDevicesRemoved(event.getSerials());
                    break;
                case EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED:
                    handleExplicitCliConnectionSettingsChange(event.getCliConnectionInfoMap());
                    break;
                case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
                    handleExplicitSnmpConnectionSettingsChange(event.getSnmpConnectionSettingsSpecMap());
                    break;
                default:
                    for (DeviceConfigEvent evt : event.getSingleDeviceConfigEvents()) {
                        deviceConfigEvent(evt);
                    }

                    break;
            }
        }

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            // Event types not listed here leave all caches unchanged.
            switch (event.getType()) {
                case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
                    handleExplicitSnmpConnectionSettingsChange(
                        Collections.singletonMap(event.getSerial(), event.getSnmpConnectionSettingsSpec()));
                    break;
                case EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED:
                    // The single CLI change is put into a one-entry map so the bulk and single
                    // paths share one handler, which handles a null info in that entry.
                    Map<DeviceSerial, CliConnectionInfo> connectionInfoMap = new HashMap<>();
                    connectionInfoMap.put(event.getSerial(), event.getCliConnectionInfo());
                    handleExplicitCliConnectionSettingsChange(connectionInfoMap);
                    break;
                case DEVICE_REMOVED:
                    handleDevicesRemoved(Arrays.asList(event.getSerial()));
                    break;
            }
        }

        /**
         * Evicts and shuts down every messenger tied to each removed serial: the shared CLI one,
         * all per-user config ones and the SNMP one. A serial with nothing cached passes through
         * without error.
         */
        private void handleDevicesRemoved(Collection<DeviceSerial> serials) {
            synchronized (lock) {
                for (DeviceSerial serial : serials) {
                    ConnectionInfoCliMessenger cliMessenger = sharedCliMessengerMap.remove(serial);
                    if (cliMessenger != null) {
                        cliMessenger.shutDown();
                    }

                    // The config map is keyed by (username, serial, fullConfig), so the whole map is scanned.
                    // Matching keys are collected first and removed after the scan.
                    List<ImmutableTriple<String, DeviceSerial, Boolean>> keysToRemove = new ArrayList<>();
                    for (Map.Entry<ImmutableTriple<String, DeviceSerial, Boolean>, ConnectionInfoCliMessenger> entry : configCliMessengerMap
                            .entrySet()) {
                        // Keys are matched on the serial alone, so one removal clears every user
                        // at both levels, for example (ops, S, false) and (admin, S, true).
                        if (entry.getKey().getSecond().equals(serial)) {
                            entry.getValue().shutDown();
                            keysToRemove.add(entry.getKey());
                        }
                    }
                    for (ImmutableTriple<String, DeviceSerial, Boolean> key : keysToRemove) {
                        configCliMessengerMap.remove(key);
                    }

                    ConnectionInfoSnmpMessenger snmpMessenger = monitorSnmpMessengerMap.remove(serial);
                    if (snmpMessenger != null) {
                        // The engine ID cached for this messenger's connection info is dropped as
                        // well, read from the messenger before it is shut down.
                        snmpManager.removeCachedEngineId(snmpMessenger.getSnmpConnectionInfo());
                        snmpMessenger.shutDown();
                    }
                }
            }
        }

        /**
         * Applies changed CLI connection info per device. The shared monitor messenger is kept and
         * updated in place, while the per-user config messengers for that serial are shut down and
         * evicted, so the next request resolves that user's settings again.
         */
        private void handleExplicitCliConnectionSettingsChange(Map<DeviceSerial, CliConnectionInfo> connectionInfoMap) {
            LOGGER.debug("handling bulk cli connection settings/info change: {}", () -> connectionInfoMap.size());

            synchronized (lock) {
                logUserConnectionInvocationDebugMessage(() -> "getFullConfigCliConnectionInfo(" + connectionInfoMap + ")");

                for (Map.Entry<DeviceSerial, CliConnectionInfo> e : connectionInfoMap.entrySet()) {
                    DeviceSerial serial = e.getKey();
                    CliConnectionInfo connectionInfo = e.getValue();
                    // Only a shared messenger that is already cached is touched; no messenger is
                    // created for a serial that has none.
                    ConnectionInfoCliMessenger messenger = sharedCliMessengerMap.get(serial);

                    if (messenger != null) {
                        // no explicit connection info in the event: fall back to the configured one
                        if (connectionInfo == null) {
                            connectionInfo = connectionSettingsManager.getCliConnectionInfo(serial);
                        }

                        // Updating in place keeps the same object, so holders of the cached
                        // messenger keep using it with the new info.
                        messenger.setConnectionInfo(connectionInfo);
                    }

                    // This eviction runs whether or not a shared messenger existed, because
                    // per-user messengers get their settings from the resolver and not from this
                    // map.
                    List<ImmutableTriple<String, DeviceSerial, Boolean>> keysToRemove = new ArrayList<>();
                    for (Map.Entry<ImmutableTriple<String, DeviceSerial, Boolean>, ConnectionInfoCliMessenger> entry : configCliMessengerMap
                            .entrySet()) {
                        if (entry.getKey().getSecond().equals(serial)) {
                            entry.getValue().shutDown();
                            keysToRemove.add(entry.getKey());
                        }
                    }
                    for (ImmutableTriple<String, DeviceSerial, Boolean> key : keysToRemove) {
                        configCliMessengerMap.remove(key);
                    }
                }
            }
        }

        /**
         * Applies SNMP settings changes to cached SNMP messengers only. Settings that resolve
         * update the messenger in place, and settings that resolve to null evict it.
         */
        private void handleExplicitSnmpConnectionSettingsChange(Map<DeviceSerial, SnmpConnectionSettingsSpec> deviceToSnmpConnectionSettingsSpecMap) {
            ValidationUtils.checkNull(deviceToSnmpConnectionSettingsSpecMap);

            LOGGER.debug("handling bulk snmp connection settings/info change: {}", () -> deviceToSnmpConnectionSettingsSpecMap.size());

            synchronized (lock) {
                for(Map.Entry<DeviceSerial, SnmpConnectionSettingsSpec> entry : deviceToSnmpConnectionSettingsSpecMap.entrySet()) {
                    DeviceSerial deviceSerial = entry.getKey();

                    ConnectionInfoSnmpMessenger messenger = monitorSnmpMessengerMap.get(deviceSerial);
                    if (messenger != null) {

                        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = entry.getValue();
                        // The settings manager turns the spec from the event into effective
                        // settings; a null result takes the eviction branch.
                        SnmpConnectionSettings snmpConnectionSettings = connectionSettingsManager.getEffectiveSnmpConnectionSettings(snmpConnectionSettingsSpec);

                        if (snmpConnectionSettings != null) {
                            // The messenger's current address is reused, so only the credentials
                            // and parameters change; the address is not taken from the event.
                            messenger.setConnectionInfo(snmpConnectionSettings.getConnectionInfo(
                                messenger.getSnmpConnectionInfo().getAddress()));
                        } else {
                            // The messenger is removed from the map first, then its engine ID is
                            // cleared and it is shut down. The next getMonitorSnmpMessenger call
                            // rebuilds it, or throws if the device is still unconfigured.
                            monitorSnmpMessengerMap.remove(deviceSerial);
                            snmpManager.removeCachedEngineId(messenger.getSnmpConnectionInfo());
                            messenger.shutDown();
                        }
                    }
                }
            }
        }

        /**
         * Handles changes to node-wide default CLI or SNMP connection settings by refreshing only
         * those cached messengers whose device uses the defaults. Other node event types change
         * nothing here.
         */
        @Override
        public void nodeConfigEvent(NodeConfigEvent event) {
            synchronized (lock) {
                if (event instanceof DefaultSnmpConnectionEvent) {
                    // The loop walks the live key set and only updates messengers, without
                    // removing any key, while the lock is held.
                    for (DeviceSerial serial : monitorSnmpMessengerMap.keySet()) {
                        if (connectionSettingsManager.isUsingDefaultSnmpConnectionSettings(serial)) {
                            ConnectionInfoSnmpMessenger messenger = monitorSnmpMessengerMap.get(serial);
                            if (messenger != null) {
                                messenger.setConnectionInfo(connectionSettingsManager.getSnmpConnectionInfo(serial));
                            }
                        }
                    }
                } else if (event instanceof DefaultCliConnectionEvent) {
                    List<DeviceSerial> removeList = new ArrayList<>();

                    // Removals go into a list and are done after the scan, the same pattern as the
                    // config-map eviction above.
                    for (DeviceSerial serial : sharedCliMessengerMap.keySet()) {
                        if (connectionSettingsManager.isUsingDefaultCliConnectionSettings(serial)) {
                            ConnectionInfoCliMessenger messenger = sharedCliMessengerMap.get(serial);

                            if (messenger != null) {
                                DeviceSettings settings = configManager.getDeviceSettings(serial);

                                // A device for which the config manager returns no settings is
                                // left as it is, neither updated nor evicted.
                                if (settings != null) {
                                    // monitor-only devices drop their cached messenger instead of being updated
                                    if (!settings.isMonitorOnly()) {
                                        messenger.setConnectionInfo(connectionSettingsManager.getCliConnectionInfo(serial));
                                    } else {
                                        removeList.add(serial);
                                    }
                                }
                            }
                        }
                    }

                    for(DeviceSerial serial : removeList) {
                        ConnectionInfoCliMessenger cliMessenger = sharedCliMessengerMap.remove(serial); // if the credentials have been edited, remove from cache
                        if (cliMessenger != null) {
                            cliMessenger.shutDown();
                        }
                    }
                }
            }
        }

        @Override
        public void userConnectionSettingsResolverEvent(UserConnectionSettingsResolverEvent event) {
            // Only a pair that is already cached is affected, at either config level. The resolver
            // event is not used to create messengers.
            synchronized (lock) {
                // Both config levels are checked, so one event can update or evict (user, serial,
                // false) and (user, serial, true) together. The shared monitor messenger is never
                // touched here.
                for (Boolean fullConfig : Arrays.asList(false, true)) {
                    ImmutableTriple<String, DeviceSerial, Boolean> key =
                        ImmutableTriple.makeTriple(event.getUsername(), event.getSerial(), fullConfig);
                    ConnectionInfoCliMessenger messenger = configCliMessengerMap.get(key);

                    if (messenger != null) {
                        CliConnectionSettings cliSettings = event.getEffectiveCliConnectionSettings();

                        if (cliSettings == null) {
                            // no effective settings anymore: evict the current messenger from the cache
                            ConnectionInfoCliMessenger cliMessenger = configCliMessengerMap.remove(key);

                            if (cliMessenger != null) {
                                cliMessenger.shutDown();
                            }
                        } else {
                            // The messenger keeps its current address and takes new credentials
                            // and parameters from the event's settings.
                            CliConnectionInfo cliInfo = cliSettings.getConnectionInfo(messenger.getConnectionInfo().getAddress());

                            messenger.setConnectionInfo(cliInfo);
                        }
                    }
                }
            }
        }
    }

    // invocation logging is currently disabled
    private void logUserConnectionInvocationDebugMessage(Supplier<String> methodName) {
    }
}
