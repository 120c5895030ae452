/*
 * Keeps each user's CLI connection settings for devices in memory for logged-in users and in a
 * PropNodeStore, where passwords are encrypted with the user's private codec. Each user has a
 * default and per-device entries. Session events load a user's settings on first login and write
 * them back and drop them on last logout. The getters and setters work on that in-memory copy,
 * persist it after a change and fire events to registered listeners. Config and user callbacks and
 * the startup load run on one serial executor, and the shared maps are touched only under
 * configLock. Removing devices or users, withdrawing access and changing codecs each prune or
 * re-encode the stored data to match.
 */
package com.melritix.lanet.server.core.user;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.encoding.Codec;
import com.melritix.commons.encoding.EncodingException;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerEvent;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerListener;
import com.melritix.lanet.server.core.security.usercodec.CodecUnavailableException;
import com.melritix.lanet.server.core.security.usercodec.UserCodecManager;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionListener;
import com.melritix.lanet.server.core.session.SessionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The settings getters and setters follow one pattern. They reject null arguments and take the
 * shutdown synchronizer, failing with IllegalStateException once closed. They wait on the serial
 * executor, then read or change userConfigMap under configLock. They persist with
 * writeUserConfigNoError and fire an event only when the value actually changed.
 */
public class UserConnectionSettingsManagerImpl implements UserConnectionSettingsManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Warnings about credentials dropped by the startup prune go to the config logger rather than
     * LOGGER.
     */
    private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();

    /**
     * Collects the usernames whose stored CLI entries the constructor prunes and reports them as
     * one WARN line per batch instead of one per user, with a 50 ms batching interval. It is
     * static, so every instance feeds the same batch.
     */
    private static final BatchingItemLogger REMOVED_USER_CLI_BATCHING_LOGGER = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN,
                    "Device CLI credentials were removed for the following users since those users no longer exist: {}",
                    Duration.ofMillis(50).toMillis()).build());

    /**
     * Holds one batching logger per username, fetched through getLogger(username). The username
     * fills the %s and the removed serials fill the {} list. Unlike the user logger above, this
     * field is per instance.
     */
    private final KeyedBatchingItemLoggers REMOVED_DEVICE_CLI_BATCHING_LOGGERS = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN,
                    "CLI credentials were removed for the following devices for user %s since the devices no longer exist: {}",
                    Duration.ofMillis(50).toMillis()).build());

    /**
     * Converts between CliConnectionType values and the "type" string property of each settings
     * node. Both the read and write paths use it, so they agree on the stored form.
     */
    private static final Stringer<CliConnectionType> CLI_CONNECTION_TYPE_STRINGER = new EnumStringer<>(
            CliConnectionType.class);

    // ------------------------------------------------------------------
    // Dependencies
    // ------------------------------------------------------------------

    private final SdfConfigManager configManager;
    private final UserManager userManager;
    private final SessionManager sessionManager;
    private final StoredAuthenticationManager storedAuthenticationManager;
    /**
     * Holds the tree laid out in the PropNode structure notes below. Every read and write goes
     * through perform, which hands the operation the root node.
     */
    private final PropNodeStore configStore;

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Delivers UserConnectionSettingsEvent objects to registered listeners through the shared
     * SerialExecutors.EVENT_DISPATCH_EXECUTOR, not directly on the thread that changed the
     * settings.
     */
    private final EventDispatcher<UserConnectionSettingsListener> eventDispatcher;
    /**
     * Runs config and user listener callbacks, session callbacks and the constructor's initial
     * load one at a time. Public methods call sync on it before reading, so work already queued
     * here is applied first.
     */
    private final SerialExecutor serialExecutor;

    // ------------------------------------------------------------------
    // Listeners
    // ------------------------------------------------------------------

    private final SdfConfigListener configListener;
    private final UserManagerListener userListener;
    private final SessionListener sessionListener;
    private final StoredAuthenticationManagerListener storedAuthenticationManagerListener;

    // ------------------------------------------------------------------
    // Config data
    // ------------------------------------------------------------------

    private final Object configLock = new Object();

    /**
     * Holds the settings of users currently loaded: users with a session, or users found in a
     * session by the startup task. A missing entry is what makes getUserConfig throw
     * NotLoggedInException.
     */
    @GuardedBy("configLock")
    private final Map<String, UserConfig> userConfigMap = new HashMap<>();
    /**
     * Counts open sessions per user, maintained by SessionListenerImpl. A config is loaded when a
     * user goes from no entry to 1, and it is written and released when the last session stops.
     */
    @GuardedBy("configLock")
    private final Map<String, Integer> userSessionCountMap = new HashMap<>();

    // ------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------

    public UserConnectionSettingsManagerImpl(
            final SdfConfigManager configManager,
            final UserManager userManager,
            final UserCodecManager userCodecManager,
            final SessionManager sessionManager,
            final StoredAuthenticationManager storedAuthenticationManager,
            final PropNodeStore configStore) throws PropNodeStoreException {

        // All six collaborators are required. userCodecManager is checked too, although it is kept
        // in no field and only the startup load task below uses it.
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }

        if (userManager == null) {
            throw new IllegalArgumentException("userManager is null");
        }

        if (userCodecManager == null) {
            throw new IllegalArgumentException("userCodecManager is null");
        }

        if (sessionManager == null) {
            throw new IllegalArgumentException("sessionManager is null");
        }

        if (storedAuthenticationManager == null) {
            throw new IllegalArgumentException("storedAuthenticationManager is null");
        }

        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }

        this.eventDispatcher = EventDispatcher.makeDispatcher(
                UserConnectionSettingsListener.class,
                SerialExecutors.EVENT_DISPATCH_EXECUTOR);

        this.serialExecutor = new SerializingExecutor("UserConnectionSettingsManagerImpl.serialExecutor");

        // The config and user listeners are wrapped so their callbacks are queued on
        // serialExecutor with async(). The session listener is wrapped on the same executor
        // without async(). The stored-authentication listener is not wrapped at all, so its
        // callback runs on whichever thread fires it and relies on configLock alone.
        this.configListener = (SdfConfigListener) ExecutorProxy.wrap(new ConfigListener()).async().on(this.serialExecutor);
        this.userListener = (UserManagerListener) ExecutorProxy.wrap(new UserListener()).async().on(this.serialExecutor);
        this.sessionListener = (SessionListener) ExecutorProxy.wrap(new SessionListenerImpl()).on(this.serialExecutor);
        this.storedAuthenticationManagerListener = new StoredAuthenticationManagerListenerImpl();

        this.configManager = configManager;
        this.userManager = userManager;
        this.sessionManager = sessionManager;
        this.storedAuthenticationManager = storedAuthenticationManager;
        this.configStore = configStore;

        // These snapshots of existing users and device serials are taken before pruning, and the
        // prune compares stored entries only against these two lists.
        final List<String> users = userManager.getUsers();
        final List<DeviceSerial> serials = configManager.getDeviceSerials();

        // Remove stored CLI settings for users and devices that no longer exist.
        configStore.perform(new PropNodeOp<Object>() {

            @Override
            public Object perform(final PropNode root) throws Exception {

                // A fresh store gets the empty userConnectionSettings/cli skeleton. The
                // user-removal handlers and removeUserDeviceCredentialsFromConfig call getChild on
                // these two nodes without checking, so they depend on the nodes existing.
                if (!root.hasChild("userConnectionSettings")) {

                    root.addChild("userConnectionSettings").addChild("cli");

                } else {

                    final PropNode connectionSettingsNode = root.getChild("userConnectionSettings");
                    final PropNode cliNode = connectionSettingsNode.getChild("cli");
                    // The child names are copied into a list first, so removing children does not
                    // change the collection being iterated.
                    final List<String> usernames = new ArrayList<>(cliNode.getChildNames());
                    for (final String username : usernames) {

                        if (!users.contains(username)) {
                            cliNode.removeChild(username);
                            REMOVED_USER_CLI_BATCHING_LOGGER.addItem(username);
                        }
                    }

                    // This second pass walks only the users left after the first pass and drops
                    // device entries whose serial is not in the current device list. For example,
                    // a user with stored devices X and Y, where only X still exists, keeps X, and
                    // Y is logged under that user's batch logger.
                    for (final PropNode userNode : cliNode.getChildren()) {

                        // getOrAddChild gives a user node that lacks "devices" an empty one, so
                        // the device loop always has a node to walk.
                        final PropNode devicesNode = userNode.getOrAddChild("devices");
                        final List<String> serialStrings = new ArrayList<>(devicesNode.getChildNames());

                        for (final String serialString : serialStrings) {

                            // Stored names are compared by building a DeviceSerial, so the match
                            // depends on DeviceSerial equality rather than on raw string equality.
                            if (!serials.contains(new DeviceSerial(serialString))) {
                                devicesNode.removeChild(serialString);
                                REMOVED_DEVICE_CLI_BATCHING_LOGGERS.getLogger(userNode.getName()).addItem(serialString);
                            }
                        }
                    }
                }

                return null;
            }
        });

        // Add listeners and read in configs
        configManager.addSdfConfigListener(this.configListener);
        userManager.addUserManagerListener(this.userListener);
        sessionManager.addSessionListener(this.sessionListener);
        storedAuthenticationManager.addStoredAuthenticationManagerListener(this.storedAuthenticationManagerListener);

        // The initial load is queued on serialExecutor so it is ordered with the listener
        // callbacks registered just above. It takes configLock because readUserConfigNoError
        // writes userConfigMap. It loads once per current session, so a user with two sessions is
        // read twice. It never touches userSessionCountMap.
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {
                synchronized (configLock) {
                    for (final SessionInfo sessionInfo : sessionManager.getSessionInfos()) {

                        final String username = sessionInfo.getUsername();

                        try {

                            // A missing user or an unavailable codec is logged and the loop moves
                            // on to the next session, so one bad user does not stop the others
                            // from loading.
                            final Codec codec = userCodecManager.getCodec(username);
                            final UserDeviceAccess deviceAccess = userManager.getUserDeviceAccess(username);
                            readUserConfigNoError(username, codec, deviceAccess);

                        } catch (final NoSuchUserException nsue) {
                            LOGGER.error("Unable to obtain device access settings for user \""
                                    + username + "\".",
                                    nsue);
                        } catch (final CodecUnavailableException cue) {
                            LOGGER.error("failed to get codec for user: " + username);
                        }
                    }
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------

    public void close() {

        // Only the call for which shutdown() returns true performs the teardown. Any other call
        // returns without doing anything.
        if (shutdownSynchronizer.shutdown()) {

            // Listeners are removed first, so no new callbacks are queued while the executor
            // drains.
            userManager.removeUserManagerListener(userListener);
            configManager.removeSdfConfigListener(configListener);
            sessionManager.removeSessionListener(sessionListener);
            storedAuthenticationManager.removeStoredAuthenticationManagerListener(storedAuthenticationManagerListener);

            // Ensure listener events are dispatched
            userManager.syncListeners();
            // Syncing the user and config managers lets events they had already begun dispatching
            // reach the proxies before the executor is shut down. The session manager is not
            // synced here.
            configManager.syncListeners();

            // Ensure listener events are processed
            serialExecutor.shutdownAndWait();

            // The dispatcher is closed only after the serial executor has finished, because
            // handlers running there can still fire events.
            eventDispatcher.close();
            // Blocks until public calls that acquired the synchronizer before shutdown have
            // released it.
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * The caller must hold configLock, because userConfigMap is guarded by it. Being logged in
     * here means having a UserConfig in the map, so a user without a loaded config gets
     * NotLoggedInException even when stored settings exist.
     */
    private UserConfig getUserConfig(final String username) throws NotLoggedInException {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        final UserConfig userConfig = userConfigMap.get(username);
        if (userConfig == null) {
            throw new NotLoggedInException("not logged in: " + username);
        }

        return userConfig;
    }

    /**
     * Registration is refused once closed. The acquire/release pair keeps close from finishing
     * while a registration is still running.
     */
    @Override
    public void addUserConnectionSettingsListener(final UserConnectionSettingsListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeUserConnectionSettingsListener(final UserConnectionSettingsListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Re-announces every loaded user with USER_SETTINGS_AVAILABLE, carrying that user's default
     * and per-device map, for example so that a newly added listener learns the present state.
     * Nothing is fired when no user is loaded.
     */
    @Override
    public void fireState() {

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        try {
            synchronized (configLock) {
                for (final UserConfig userConfig : userConfigMap.values()) {
                    fireUserConnectionSettingsEvent(
                            UserConnectionSettingsEvent.Type.USER_SETTINGS_AVAILABLE,
                            userConfig.getUsername(),
                            userConfig.getDefaultCliSettings(),
                            userConfig.getCliSettingsMap());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

//
// ------------------------------------------------------------------
// Static methods for storing/retrieving configuration data
// ------------------------------------------------------------------
//

//
// PropNode Structure
// -------------------
//
//    userConnectionSettings [no properties]
//        cli [no properties]
//            <username> [no properties]
//                default [
//                      port: int
//                      type: String
//                      username: String
//                      password: String <encrypted>
//                      enablePassword: String <encrypted>
//                  ]
//                devices [no properties]
//                    <device_serial> [same as default]
//

    private static UserConfig readUserConfig(
            final PropNodeStore configStore,
            final String username,
            final Codec privateCodec,
            final UserDeviceAccess deviceAccess)
            throws PropNodeStoreException {

        // Builds a UserConfig from the stored tree. A missing user node or a null codec yields a
        // config with a null default and no device entries. Device entries the user may not store
        // credentials for are skipped. An entry whose passwords fail to decode is logged and
        // dropped, while any other storage error from readCliConnectionSettings propagates out of
        // perform and fails the whole read.
        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (deviceAccess == null) {
            throw new IllegalArgumentException("deviceAccess is null");
        }

        return configStore.perform(new PropNodeOp<UserConfig>() {

            @Override
            public UserConfig perform(final PropNode root) throws Exception {

                CliConnectionSettings defaultCliSettings = null;
                // This map means the same thing everywhere. No key means no setting for the
                // device. A singleton holding null means "use the default". A singleton holding
                // settings is an explicit override.
                final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap = new HashMap<>();

                if (root.hasChild("userConnectionSettings")) {

                    final PropNode connectionSettingsNode = root.getChild("userConnectionSettings");
                    final PropNode cliNode = connectionSettingsNode.getChild("cli");

                    if (cliNode.hasChild(username)) {

                        final PropNode userNode = cliNode.getChild(username);
                        if (privateCodec != null) {

                            // default cli settings = null if undefined
                            if (userNode.hasChild("default")) {

                                try {
                                    // isMonitorOnly is passed as false and the owning username as
                                    // laUsername, which meets readCliConnectionSettings' rule that
                                    // laUsername is required when the settings are not
                                    // monitor-only.
                                    defaultCliSettings = readCliConnectionSettings(
                                            userNode.getChild("default"),
                                            privateCodec,
                                            false,
                                            username);
                                } catch (final EncodingException ee) {
                                    LOGGER.warn("failed to decode user's default cli settings; settings will be lost");
                                }
                            }

                            for (final PropNode deviceNode : userNode.getChild("devices")) {

                                // The child's name is the serial string that writeUserConfig used
                                // as the node name.
                                final DeviceSerial serial = new DeviceSerial(deviceNode.getName());

                                // Access is checked again on read, so credentials stored while the
                                // user had access are not loaded once access is withdrawn. The
                                // next write rebuilds the user node from memory, and those
                                // credentials then disappear from the store as well.
                                if (deviceAccess.canStoreCredentials(serial)) {

                                    try {
                                        final CliConnectionSettings connectionSettings = readCliConnectionSettings(
                                                deviceNode,
                                                privateCodec,
                                                false,
                                                username);
                                        cliSettingsMap.put(serial,
                                                new ImmutableSingleton<>(connectionSettings));
                                    } catch (final EncodingException ee) {
                                        LOGGER.warn(String.format("failed to decode user's cli settings for %s; settings will be lost",
                                                serial.getSerialString()));
                                    }
                                }
                            }
                        }
                    }
                }

                // The codec is kept in the config so that later writes can encrypt with it.
                return new UserConfig(username,
                        privateCodec,
                        defaultCliSettings,
                        cliSettingsMap);
            }
        });
    }

    /**
     * Replaces the user's whole stored node with the in-memory state, so any stored entry not held
     * in memory is dropped. This includes an entry skipped on read for lack of access. With a null
     * codec the new user node is left empty. Device entries are filtered by canStoreCredentials
     * again on the way out.
     */
    private static void writeUserConfig(
            final PropNodeStore configStore,
            final UserConfig userConfig,
            final UserDeviceAccess deviceAccess)
            throws PropNodeStoreException {

        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }

        if (userConfig == null) {
            throw new IllegalArgumentException("userConfig is null");
        }

        if (deviceAccess == null) {
            throw new IllegalArgumentException("deviceAccess is null");
        }

        configStore.perform(new PropNodeOp<Object>() {

            @Override
            public Object perform(final PropNode root) throws Exception {

                if (!root.hasChild("userConnectionSettings")) {
                    root.addChild("userConnectionSettings").addChild("cli");
                }

                final PropNode connectionSettingsNode = root.getChild("userConnectionSettings");
                final PropNode cliNode = connectionSettingsNode.getChild("cli");
                final PropNode userNode = cliNode.addOrReplaceChild(userConfig.getUsername());

                final Codec privateCodec = userConfig.getPrivateCodec();
                if (privateCodec != null) {

                    if (userConfig.getDefaultCliSettings() != null) {
                        final PropNode defaultNode = userNode.addChild("default");
                        writeCliConnectionSettings(defaultNode, userConfig.getDefaultCliSettings(), privateCodec);
                    }

                    // "devices" is added even when the map is empty, so readUserConfig finds it
                    // when it iterates the devices.
                    final PropNode devicesNode = userNode.addChild("devices");

                    for (final Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : userConfig.getCliSettingsMap()
                            .entrySet()) {

                        final DeviceSerial serial = entry.getKey();

                        // Only store credentials for devices we have access to.
                        if (deviceAccess.canStoreCredentials(serial)) {
                            // A use-default entry has a null value here.
                            // writeCliConnectionSettings then clears the node's properties and
                            // leaves an empty device node. readCliConnectionSettings turns that
                            // node back into null, which readUserConfig wraps again as a
                            // use-default entry.
                            final CliConnectionSettings connectionSettings = entry.getValue().get();
                            final PropNode deviceNode = devicesNode.addChild(serial.getSerialString());
                            writeCliConnectionSettings(deviceNode, connectionSettings, privateCodec);
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Uses the same layout as writeUserConfig, but writes through
     * writeImportedCliConnectionSettings with no codec and no access filter, so every device entry
     * in the map is stored. The user's node is replaced as a whole.
     */
    private static void writeImportedUserConfig(
            final PropNodeStore configStore,
            final String username,
            final CliConnectionSettings defaultCliSettings,
            final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap) throws PropNodeStoreException {

        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (cliSettingsMap == null) {
            throw new IllegalArgumentException("cliSettingsMap is null");
        }

        configStore.perform(new PropNodeOp<Object>() {

            @Override
            public Object perform(final PropNode root) throws Exception {

                if (!root.hasChild("userConnectionSettings")) {
                    root.addChild("userConnectionSettings").addChild("cli");
                }

                final PropNode connectionSettingsNode = root.getChild("userConnectionSettings");
                final PropNode cliNode = connectionSettingsNode.getChild("cli");
                final PropNode userNode = cliNode.addOrReplaceChild(username);

                if (defaultCliSettings != null) {
                    final PropNode defaultNode = userNode.addChild("default");
                    writeImportedCliConnectionSettings(defaultNode, defaultCliSettings);
                }

                final PropNode devicesNode = userNode.addChild("devices");

                for (final Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : cliSettingsMap.entrySet()) {
                    final DeviceSerial serial = entry.getKey();
                    final CliConnectionSettings connectionSettings = entry.getValue().get();
                    final PropNode deviceNode = devicesNode.addChild(serial.getSerialString());
                    writeImportedCliConnectionSettings(deviceNode, connectionSettings);
                }

                return null;
            }
        });
    }

    /**
     * Turns one stored settings node into CliConnectionSettings, decoding the password and the
     * optional enable password with the codec. An empty node returns null. EncodingException
     * passes through unchanged, so the caller can drop just that entry. Any other failure, such as
     * a missing port or an unknown type string, becomes a PropNodeStoreException.
     */
    private static CliConnectionSettings readCliConnectionSettings(
            final PropNode node,
            final Codec codec,
            final boolean isMonitorOnly,
            final String laUsername) throws PropNodeStoreException, EncodingException {

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        if (codec == null) {
            throw new IllegalArgumentException("codec is null");
        }

        if (!isMonitorOnly && laUsername == null) {
            throw new IllegalArgumentException("laUsername cannot be null if isMonitorOnly is false");
        }

        try {

            // Zero properties is the form that writeCliConnectionSettings leaves for null
            // settings, so this is the read side of that round trip.
            if (node.getPropertyCount() == 0) {
                return null;
            }

            final int port = node.getInt("port");
            final CliConnectionType type = CLI_CONNECTION_TYPE_STRINGER.fromString(node.getString("type"));
            final String username = node.getString("username");
            final String password = decryptString(node.getString("password"), codec);
            // The enable password is optional: an absent property reads as null and skips
            // decoding. A null password instead makes decryptString throw
            // IllegalArgumentException, which the generic catch below wraps.
            final String enablePassword = decryptStringOrNull(node.getString("enablePassword", null), codec);

            return new CliConnectionSettings(port,
                    type,
                    username,
                    password,
                    enablePassword,
                    isMonitorOnly,
                    laUsername);

        } catch (final EncodingException ee) {
            // This clause comes before the generic one so EncodingException is rethrown unwrapped.
            // Swapping the two clauses would turn undecodable entries into store failures.
            throw ee;
        } catch (final Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Reads a node from an imported tree the same way as readCliConnectionSettings, but keeps the
     * password strings exactly as found, with no decoding, and has no laUsername check. Every
     * failure, including a missing property, becomes a PropNodeStoreException, which ends the
     * whole loop in importUserConnectionSettings.
     */
    private static CliConnectionSettings importCliConnectionSettings(
            final PropNode node,
            final boolean isMonitorOnly,
            final String laUsername) throws PropNodeStoreException {

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        try {

            if (node.getPropertyCount() == 0) {
                return null;
            }

            final int port = node.getInt("port");
            final CliConnectionType type = CLI_CONNECTION_TYPE_STRINGER.fromString(node.getString("type"));
            final String username = node.getString("username");
            final String password = node.getString("password");
            final String enablePassword = node.getString("enablePassword", null);

            return new CliConnectionSettings(port,
                    type,
                    username,
                    password,
                    enablePassword,
                    isMonitorOnly,
                    laUsername);

        } catch (final Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Writes the settings with the password strings unchanged and no codec. Null settings clear
     * the node's properties, which the import path reads back as null.
     */
    private static void writeImportedCliConnectionSettings(final PropNode node, final CliConnectionSettings cliSettings) {

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        if (cliSettings == null) {

            node.removeProperties();

        } else {

            node.putInt("port", cliSettings.getPort());
            node.putString("type", CLI_CONNECTION_TYPE_STRINGER.toString(cliSettings.getType()));
            node.putString("username", cliSettings.getUsername());
            node.putString("password", cliSettings.getPassword());

            final String enablePassword = cliSettings.getEnablePassword();
            node.putString("enablePassword", enablePassword);
        }
    }

    /**
     * Mirrors readCliConnectionSettings. Port, type and username are stored as plain properties.
     * The password and enable password are encrypted with the codec and Base64 encoded. Passing
     * null settings clears every property, the form that the read side maps back to null.
     */
    private static void writeCliConnectionSettings(final PropNode node, final CliConnectionSettings cliSettings, final Codec codec) {

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        if (codec == null) {
            throw new IllegalArgumentException("codec is null");
        }

        if (cliSettings == null) {

            node.removeProperties();

        } else {

            node.putInt("port", cliSettings.getPort());
            node.putString("type", CLI_CONNECTION_TYPE_STRINGER.toString(cliSettings.getType()));
            node.putString("username", cliSettings.getUsername());
            // encryptString rejects a null password with IllegalArgumentException. Encoding
            // failures surface as an unchecked RuntimeException, which propagates out of the store
            // operation.
            node.putString("password", encryptString(cliSettings.getPassword(), codec));

            final String enablePassword = encryptStringOrNull(cliSettings.getEnablePassword(), codec);
            node.putString("enablePassword", enablePassword);
        }
    }

    /**
     * Loads a user's stored settings into userConfigMap, replacing any entry already there, and
     * announces them with USER_SETTINGS_AVAILABLE. A store failure is only logged and leaves the
     * map unchanged, so the getters then treat the user as not logged in. The caller must hold
     * configLock.
     */
    private void readUserConfigNoError(
            final String username,
            final Codec privateCodec,
            final UserDeviceAccess deviceAccess) {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        try {

            final UserConfig config = readUserConfig(
                    configStore,
                    username,
                    privateCodec,
                    deviceAccess);

            userConfigMap.put(username, config);

            fireUserConnectionSettingsEvent(
                    UserConnectionSettingsEvent.Type.USER_SETTINGS_AVAILABLE,
                    username,
                    config.getDefaultCliSettings(),
                    config.getCliSettingsMap());

        } catch (final PropNodeStoreException pnse) {
            LOGGER.error("failed to load connection settings for user: " + username, pnse);
        }
    }

    /**
     * Persists a loaded user's config and does nothing for a user with no entry. Access is looked
     * up again from userManager, so the write filters by the user's current rights. A missing user
     * or a store error is logged rather than thrown, so listener handlers that call this carry on.
     * The caller must hold configLock.
     */
    private void writeUserConfigNoError(final String username) {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        final UserConfig userConfig = userConfigMap.get(username);
        if (userConfig != null) {
            try {
                writeUserConfig(
                        configStore,
                        userConfig,
                        userManager.getUserDeviceAccess(username));
            } catch (final Exception e) {
                LOGGER.error("failed to save connection settings for user: " + username, e);
            }
        }
    }

    // ------------------------------------------------------------------
    // Impl
    // ------------------------------------------------------------------

    @Override
    public void importUserConnectionSettings(final PropNode importedConfig) {
        // Copies CLI settings for every user under userConnectionSettings/cli of an imported tree
        // into the store, replacing each user's stored node. It writes only to the store and does
        // not update userConfigMap, so a loaded user keeps the in-memory copy, and a later write
        // for that user rebuilds the node from it. It does not use the shutdown synchronizer.
        if (importedConfig == null) {
            throw new IllegalArgumentException("importedConfig is null");
        }

        // An imported tree without the section gets an empty one added, which changes the caller's
        // node. The loop then finds no users and writes nothing.
        if (!importedConfig.hasChild("userConnectionSettings")) {
            importedConfig.addChild("userConnectionSettings").addChild("cli");
        }

        if (importedConfig.hasChild("userConnectionSettings")) {
            final PropNode connectionSettingsNode = importedConfig.getChild("userConnectionSettings");
            final PropNode cliNode = connectionSettingsNode.getChild("cli");
            final List<String> usernames = new ArrayList<>(cliNode.getChildNames());
            // One try covers the whole loop, so a PropNodeStoreException for any user ends the
            // import. Users written before the failure stay written.
            try {
                for (final String user : usernames) {
                    CliConnectionSettings defaultCli = null;
                    final ImmutableMapBuilder<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> userCliSettingsMap = new ImmutableMapBuilder<>();
                    if (cliNode.hasChild(user)) {
                        final PropNode userNode = cliNode.getChild(user);
                        if (userNode.hasChild("default")) {
                            defaultCli = importCliConnectionSettings(userNode.getChild("default"), false, user);
                        }

                        // Each device node becomes an entry. An empty node imports as null and is
                        // written back as an empty device node, which later reads as a use-default
                        // entry.
                        for (final PropNode deviceNode : userNode.getChild("devices")) {
                            final DeviceSerial serial = new DeviceSerial(deviceNode.getName());
                            final CliConnectionSettings connectionSettings = importCliConnectionSettings(deviceNode, false, user);
                            userCliSettingsMap.put(serial, new ImmutableSingleton<>(connectionSettings));
                        }
                        writeImportedUserConfig(configStore, user, defaultCli, userCliSettingsMap);
                    }
                }
            } catch (final PropNodeStoreException ex) {
                LOGGER.warn("Unable to read in user connection settings", ex);
            }
        }
    }

    @Override
    public CliConnectionSettings getDefaultCliConnectionSettings(final String username) throws NotLoggedInException {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        logInvocationDebugMessage(() -> "getDefaultCliConnectionSettings(" + username + ")");

        try {

            // Waits for queued listener work, such as the load for a session that just started,
            // before looking the user up.
            serialExecutor.sync();

            synchronized (configLock) {
                // Returns null when the user has no default set.
                return getUserConfig(username).getDefaultCliSettings();
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setDefaultCliConnectionSettings(
            final String username,
            final CliConnectionSettings connectionSettings) throws NotLoggedInException {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        logInvocationDebugMessage(() -> "setDefaultCliConnectionSettings(" + username
                + ", " + connectionSettings + ")");

        try {

            serialExecutor.sync();

            synchronized (configLock) {

                final UserConfig userConfig = getUserConfig(username);
                // Objects.equals handles null on either side, so an unchanged value, including
                // null when no default is stored, causes no write and no event.
                if (!Objects.equals(userConfig.getDefaultCliSettings(), connectionSettings)) {

                    userConfig.setDefaultCliSettings(connectionSettings);
                    // Store errors are only logged inside writeUserConfigNoError, so the in-memory
                    // change and the event stand even when persisting fails.
                    writeUserConfigNoError(username);

                    fireUserConnectionSettingsEvent(
                            UserConnectionSettingsEvent.Type.USER_DEFAULT_SETTINGS_CHANGED,
                            username,
                            connectionSettings,
                            null);
                }
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the explicit override for the device. Both "no entry" and "use default" give null
     * here, so isUseDefaultCliConnectionSettings is needed to tell them apart. No access check is
     * made on this path.
     */
    @Override
    public CliConnectionSettings getExplicitCliConnectionSettings(
            final String username,
            final DeviceSerial serial) throws NotLoggedInException {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        logInvocationDebugMessage(() -> "getExplicitCliConnectionSettings(" + username + ", " + serial.getSerialString() + ")");

        try {

            serialExecutor.sync();

            synchronized (configLock) {
                final ImmutableSingleton<CliConnectionSettings> cliSettingsSingleton
                        = getUserConfig(username).getCliSettingsMap().get(serial);

                return cliSettingsSingleton != null
                        ? cliSettingsSingleton.get()
                        : null;
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Stores an explicit override after checking that the user may store credentials for the
     * device. A null connectionSettings stores a singleton holding null, the same marker that
     * setUseDefaultCliConnectionSettings writes.
     */
    @Override
    public void setExplicitCliConnectionSettings(
            final String username,
            final DeviceSerial serial,
            final CliConnectionSettings connectionSettings) throws NotLoggedInException,
            NoSuchUserException, AuthorizationException {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        try {

            logInvocationDebugMessage(() -> "setDefaultCliConnectionSettings(" + username + ", "
                    + serial.getSerialString() + ", " + connectionSettings + ")");

            serialExecutor.sync();

            synchronized (configLock) {

                // NoSuchUserException from the access lookup and NotLoggedInException from
                // getUserConfig both propagate before anything is changed.
                final UserDeviceAccess deviceAccess = userManager.getUserDeviceAccess(username);
                final UserConfig userConfig = getUserConfig(username);

                if (!deviceAccess.canStoreCredentials(serial)) {
                    throw new AuthorizationException("User \"" + username
                            + "\" not authorized to set explicit CLI credentials for device " + serial.getSerialString());
                }

                final ImmutableSingleton<CliConnectionSettings> newSettings = new ImmutableSingleton<>(connectionSettings);
                // put replaces the entry before the comparison. When old and new are equal, the
                // map holds an equal value and nothing else happens. With no earlier entry,
                // oldSettings is null and equals(null) is false under the Java equals contract, so
                // a first entry is written and announced.
                final ImmutableSingleton<CliConnectionSettings> oldSettings = userConfig.getCliSettingsMap().put(serial, newSettings);

                if (!newSettings.equals(oldSettings)) {

                    writeUserConfigNoError(username);

                    // The event carries only the changed device, as an immutable one-entry map,
                    // and null for the default.
                    fireUserConnectionSettingsEvent(
                            UserConnectionSettingsEvent.Type.USER_DEVICE_SETTINGS_CHANGED,
                            username,
                            null,
                            CollectionUtils.toImmutableMap(new ImmutablePair<>(serial, newSettings)));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns true only when an entry exists and holds null. With no entry at all the result is
     * false.
     */
    @Override
    public boolean isUseDefaultCliConnectionSettings(final String username, final DeviceSerial serial)
            throws NotLoggedInException {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        try {

            serialExecutor.sync();

            synchronized (configLock) {
                final ImmutableSingleton<CliConnectionSettings> settings
                        = getUserConfig(username).getCliSettingsMap().get(serial);
                return settings != null && settings.get() == null;
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Marks the device as following the user's default by storing a singleton holding null. The
     * same access rule applies as for explicit settings.
     */
    @Override
    public void setUseDefaultCliConnectionSettings(
            final String username,
            final DeviceSerial serial) throws NotLoggedInException, NoSuchUserException, AuthorizationException {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        try {

            logInvocationDebugMessage(() -> "setUseDefaultCliConnectionSettings(" + username
                    + ", " + serial.getSerialString() + ")");

            serialExecutor.sync();

            synchronized (configLock) {

                final UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);
                final UserConfig userConfig = getUserConfig(username);

                if (!userDeviceAccess.canStoreCredentials(serial)) {
                    throw new AuthorizationException("User \"" + username
                            + "\" not authorized to use default CLI credentials for device " + serial.getSerialString());
                }

                final ImmutableSingleton<CliConnectionSettings> newSettings = new ImmutableSingleton<>(null);
                final ImmutableSingleton<CliConnectionSettings> oldSettings = userConfig.getCliSettingsMap().put(serial, newSettings);

                if (!newSettings.equals(oldSettings)) {

                    writeUserConfigNoError(username);

                    fireUserConnectionSettingsEvent(
                            UserConnectionSettingsEvent.Type.USER_DEVICE_SETTINGS_CHANGED,
                            username,
                            null,
                            CollectionUtils.toImmutableMap(new ImmutablePair<>(serial, newSettings)));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Resolves the settings to use for a device. The result is null when the user may not store
     * credentials for it or has no entry; otherwise it is the explicit settings, or, failing
     * those, the user's default, which may itself be null. For example, an entry holding S returns
     * S, an entry holding null with default D returns D, and no entry returns null even when D is
     * set.
     */
    @Override
    public CliConnectionSettings getEffectiveCliConnectionSettings(
            final String username,
            final DeviceSerial serial) throws NotLoggedInException, NoSuchUserException {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user connection settings manager is closed");
        }

        try {

            logInvocationDebugMessage(() -> "getEffectiveCliConnectionSettings(" + username
                    + ", " + serial.getSerialString() + ")");

            serialExecutor.sync();

            synchronized (configLock) {

                final UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);
                final UserConfig userConfig = getUserConfig(username);

                if (userDeviceAccess.canStoreCredentials(serial)) {

                    final ImmutableSingleton<CliConnectionSettings> cliSettings
                            = userConfig.getCliSettingsMap().get(serial);

                    if (cliSettings == null) {
                        return null;
                    }

                    final CliConnectionSettings explicit = cliSettings.get();
                    return explicit != null
                            ? explicit
                            : userConfig.getDefaultCliSettings();
                }

                return null;
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds the event and hands it to the dispatching proxy. The maps passed in go into the event
     * as given, and callers pass null for the parts an event type does not carry.
     */
    private void fireUserConnectionSettingsEvent(
            final UserConnectionSettingsEvent.Type type,
            final String username,
            final CliConnectionSettings defaultCliSettings,
            final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap) {

        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        eventDispatcher.getDispatchingProxy().userConnectionSettingsEvent(
                new UserConnectionSettingsEvent(
                        type,
                        username,
                        defaultCliSettings,
                        cliSettingsMap));

    }

    /**
     * Unlike the settings methods, this does not acquire the shutdown synchronizer.
     */
    @Override
    public void syncListeners() {
        eventDispatcher.syncListeners();
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static String encryptString(final String s, final Codec codec) {

        // Encodes the string as UTF-8, runs the bytes through the codec's encode and Base64
        // encodes the result so it fits a string property. Null input is rejected here, and any
        // other failure is wrapped in a RuntimeException.
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        try {
            final byte[] data = StringUtils.toUtf8Bytes(s);
            final byte[] encrypted = codec.encode(data);
            return StringUtils.encodeBase64(encrypted);
        } catch (final Exception e) {
            throw new RuntimeException("Encryption failed", e);
        }
    }

    /**
     * Lets optional values such as the enable password stay null instead of reaching
     * encryptString's null check.
     */
    private static String encryptStringOrNull(final String s, final Codec codec) {
        return s != null
                ? encryptString(s, codec)
                : null;
    }

    /**
     * Reverses encryptString: Base64 decode, then codec decode, then UTF-8. EncodingException from
     * the codec is passed on, and readCliConnectionSettings treats it as an undecodable entry.
     */
    private static String decryptString(final String s, final Codec codec) throws EncodingException {

        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        final byte[] decoded = StringUtils.decodeBase64(s);
        final byte[] decrypted = codec.decode(decoded);
        return StringUtils.fromUtf8Bytes(decrypted);
    }

    /**
     * Null stays null, which matches the null that encryptStringOrNull writes for a missing enable
     * password.
     */
    private static String decryptStringOrNull(final String s, final Codec codec) throws EncodingException {
        if (s == null) {
            return null;
        }

        return decryptString(s, codec);
    }

    // ------------------------------------------------------------------
    // Inner Classes
    // ------------------------------------------------------------------

    private class ConfigListener extends SdfConfigAdapter {

        /**
         * Reacts only to device removal, whether reported singly or in bulk. A single event is
         * turned into a one-entry map so both paths share deviceRemoved. Calls arrive through the
         * proxy on serialExecutor.
         */
        @Override
        public void deviceConfigEvent(final DeviceConfigEvent event) {

            switch (event.getType()) {

                case DEVICE_REMOVED:
                    final Map<DeviceSerial, DeviceSettings> settingsMap = new HashMap<>();
                    settingsMap.put(event.getSerial(), event.getDeviceSettings());
                    deviceRemoved(settingsMap);
                    break;
            }
        }

        @Override
        public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event) {

            switch (event.getType()) {

                case DEVICE_REMOVED:
                    deviceRemoved(event.getDeviceSettingsMap());
                    break;
            }
        }

        /**
         * Drops the removed serials from every loaded user's map. For each affected user it then
         * writes the config and fires one USER_DEVICE_SETTINGS_CHANGED event listing those
         * serials. Stored entries of users who are not loaded are not touched here. For example,
         * removing D1 when user a has D1 and D2 and user b has D2 changes only a, whose event maps
         * D1 to null.
         */
        private void deviceRemoved(final Map<DeviceSerial, DeviceSettings> settingsMap) {

            synchronized (configLock) {

                final Map<String, List<DeviceSerial>> changedUsersMap = new HashMap<>();
                for (final UserConfig userConfig : userConfigMap.values()) {

                    final String username = userConfig.getUsername();

                    // The iterator's remove drops entries while walking the live key set of the
                    // user's map.
                    for (final Iterator<DeviceSerial> iter = userConfig.getCliSettingsMap().keySet().iterator(); iter.hasNext();) {

                        final DeviceSerial deviceSerial = iter.next();
                        if (settingsMap.keySet().contains(deviceSerial)) {

                            iter.remove();
                            List<DeviceSerial> devicesRemoved = changedUsersMap.get(username);
                            if (devicesRemoved == null) {
                                devicesRemoved = new ArrayList<>();
                                changedUsersMap.put(username, devicesRemoved);
                            }

                            devicesRemoved.add(deviceSerial);
                        }
                    }
                }

                // The event values are null references, not a singleton holding null, which
                // differs from the use-default marker.
                final ImmutableSingleton<CliConnectionSettings> nullSingleton = null;

                for (final Map.Entry<String, List<DeviceSerial>> e : changedUsersMap.entrySet()) {

                    final String username = e.getKey();
                    final List<DeviceSerial> removedDevices = e.getValue();

                    // Each user is persisted before that user's event is fired. Store errors are
                    // only logged.
                    writeUserConfigNoError(username);

                    // fire events
                    final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> deviceSettingsChangedMap = new HashMap<>();
                    for (final DeviceSerial serial : removedDevices) {
                        deviceSettingsChangedMap.put(serial, nullSingleton);
                    }

                    fireUserConnectionSettingsEvent(
                            UserConnectionSettingsEvent.Type.USER_DEVICE_SETTINGS_CHANGED,
                            username,
                            null,
                            deviceSettingsChangedMap);
                }
            }
        }
    }

    /**
     * Keeps stored settings readable after a user's private codec changes, because passwords are
     * encrypted with that codec. The callback is not queued on the serial executor and takes
     * configLock directly.
     */
    private class StoredAuthenticationManagerListenerImpl implements StoredAuthenticationManagerListener {

        @Override
        public void storedAuthenticationManagerEvent(final StoredAuthenticationManagerEvent event) {

            switch (event.getType()) {

                case USER_PRIVATE_CODEC_CHANGED:

                    synchronized (configLock) {

                        final String username = event.getUsername();

                        final UserConfig userConfig = userConfigMap.get(username);
                        // For a loaded user, the new codec replaces the old one in memory, and the
                        // rewrite encrypts every password with it.
                        if (userConfig != null) {

                            // User is logged in; no need to reload anything from config file
                            userConfig.setPrivateCodec(event.getPrivateCodec());
                            writeUserConfigNoError(username);

                        } else {

                            // For a user who is not loaded, the stored data is decoded with the
                            // old codec and written back with the new one. Entries that fail to
                            // decode, and devices the user may no longer store credentials for,
                            // are left out of the rewrite and so are lost from the store.
                            final Codec oldCodec = event.getOldPrivateCodec();
                            final Codec newCodec = event.getPrivateCodec();

                            try {

                                final UserDeviceAccess deviceAccess = userManager.getUserDeviceAccess(username);
                                final UserConfig config = readUserConfig(
                                        configStore,
                                        username,
                                        oldCodec,
                                        deviceAccess);

                                // recode
                                config.setPrivateCodec(newCodec);

                                // write out
                                writeUserConfig(configStore, config, deviceAccess);

                            } catch (final NoSuchUserException nsue) {

                                LOGGER.error("Unable to obtain device access settings for user \""
                                        + username + "\".",
                                        nsue);

                            } catch (final PropNodeStoreException pnse) {

                                LOGGER.error("failed to recode user's settings", pnse);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Handles user removal and changes in a user's device access. Calls arrive through the async
     * proxy on serialExecutor.
     */
    private class UserListener implements UserManagerListener {

        @Override
        public void userManagerEvent(final UserManagerEvent event) {

            final String username = event.getUsername();

            switch (event.getType()) {

                case USER_REMOVED:

                    synchronized (configLock) {

                        // Both maps lose the user, so a later session for that name starts
                        // counting again from nothing. USER_SETTINGS_UNAVAILABLE is fired only if
                        // settings were loaded.
                        userSessionCountMap.remove(username);
                        if (userConfigMap.remove(username) != null) {

                            fireUserConnectionSettingsEvent(
                                    UserConnectionSettingsEvent.Type.USER_SETTINGS_UNAVAILABLE,
                                    username,
                                    null,
                                    null);
                        }

                        try {

                            // Deletes the user's stored node in its own store operation, still
                            // under configLock. A failure is logged, and the in-memory removal
                            // stands.
                            configStore.perform(new PropNodeOp<Object>() {

                                @Override
                                public Object perform(final PropNode root) throws Exception {

                                    final PropNode connectionSettingsNode = root.getChild("userConnectionSettings");
                                    final PropNode cliNode = connectionSettingsNode.getChild("cli");

                                    if (cliNode.hasChild(username)) {
                                        cliNode.removeChild(username);
                                    }

                                    return null;
                                }
                            });

                        } catch (final PropNodeStoreException pnse) {
                            LOGGER.error("failed to save user connection settings manager data", pnse);
                        }
                    }
                    break;

                case USER_DEVICE_ACCESS_CHANGED:

                    final UserDeviceAccess oldDeviceAccess = event.getOldUserDeviceAccess();
                    final UserDeviceAccess newDeviceAccess = event.getUserDeviceAccess();

                    // When a user loses all-configure access, the remaining rights are a device
                    // set, so every loaded entry whose serial is outside the new store-credentials
                    // set is removed. For example, entries for A, B and C with a new set of {A}
                    // removes B and C and fires one event mapping both to null. Users who are not
                    // loaded are left alone.
                    if (oldDeviceAccess.getEffectiveAllConfigureAccess() && !newDeviceAccess.getEffectiveAllConfigureAccess()) {

                        synchronized (configLock) {

                            final UserConfig userConfig = userConfigMap.get(username);
                            if (userConfig != null) {

                                final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap
                                        = userConfig.getCliSettingsMap();

                                final Set<DeviceSerial> removeDeviceSettings = CollectionUtils.setDifference(
                                        cliSettingsMap.keySet(),
                                        newDeviceAccess.getEffectiveStoreCredentialsDevices());

                                if (!removeDeviceSettings.isEmpty()) {

                                    final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> deviceSettingsChangedMap
                                            = new HashMap<>();

                                    final ImmutableSingleton<CliConnectionSettings> nullSingleton = null;

                                    for (final DeviceSerial deviceSerial : removeDeviceSettings) {
                                        cliSettingsMap.remove(deviceSerial);
                                        deviceSettingsChangedMap.put(deviceSerial, nullSingleton);
                                    }

                                    fireUserConnectionSettingsEvent(
                                            UserConnectionSettingsEvent.Type.USER_DEVICE_SETTINGS_CHANGED,
                                            username,
                                            null,
                                            deviceSettingsChangedMap);

                                    // The rewrite that follows replaces the whole user node with
                                    // what remains in memory.
                                    removeUserDeviceCredentialsFromConfig(username, removeDeviceSettings);

                                    writeUserConfigNoError(username);
                                }
                            }
                        }
                    }

                    // When access was a device set both before and after, only the devices dropped
                    // from the set are removed, computed as old minus new. For example, old {A, B}
                    // and new {B, C} removes A. Gaining all-configure access or keeping it changes
                    // nothing in either branch.
                    if (!oldDeviceAccess.getEffectiveAllConfigureAccess()
                            && !newDeviceAccess.getEffectiveAllConfigureAccess()) {

                        final Set<DeviceSerial> removeDeviceSettings = CollectionUtils.setDifference(
                                oldDeviceAccess.getEffectiveStoreCredentialsDevices(),
                                newDeviceAccess.getEffectiveStoreCredentialsDevices());

                        if (!removeDeviceSettings.isEmpty()) {

                            synchronized (configLock) {

                                final UserConfig userConfig = userConfigMap.get(username);
                                if (userConfig != null) {

                                    if (!removeDeviceSettings.isEmpty()) {

                                        final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> deviceSettingsChangedMap
                                                = new HashMap<>();

                                        final ImmutableSingleton<CliConnectionSettings> nullSingleton = null;

                                        for (final DeviceSerial deviceSerial : removeDeviceSettings) {
                                            userConfig.getCliSettingsMap().remove(deviceSerial);
                                            deviceSettingsChangedMap.put(deviceSerial, nullSingleton);
                                        }

                                        fireUserConnectionSettingsEvent(
                                                UserConnectionSettingsEvent.Type.USER_DEVICE_SETTINGS_CHANGED,
                                                username,
                                                null,
                                                deviceSettingsChangedMap);

                                        removeUserDeviceCredentialsFromConfig(username, removeDeviceSettings);

                                        writeUserConfigNoError(username);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Applies the USER_REMOVED handling to many users at once. Each user is dropped from both
         * maps under its own short hold of configLock. All their stored nodes are then deleted in
         * a single store operation, which runs outside configLock.
         */
        @Override
        public void userManagerBulkEvent(final UserManagerBulkEvent event) {

            switch (event.getType()) {

                case USERS_REMOVED:

                    final List<String> usernameList = new ArrayList<>();

                    for (final UserInfo userInfo : event.getUserInfoList()) {

                        synchronized (configLock) {

                            final String username = userInfo.getUsername();
                            usernameList.add(username);
                            userSessionCountMap.remove(username);
                            if (userConfigMap.remove(username) != null) {

                                fireUserConnectionSettingsEvent(
                                        UserConnectionSettingsEvent.Type.USER_SETTINGS_UNAVAILABLE,
                                        username,
                                        null,
                                        null);
                            }
                        }
                    }

                    try {

                        configStore.perform(new PropNodeOp<Object>() {

                            @Override
                            public Object perform(final PropNode root) throws Exception {

                                final PropNode connectionSettingsNode = root.getChild("userConnectionSettings");
                                final PropNode cliNode = connectionSettingsNode.getChild("cli");

                                for (final String username : usernameList) {
                                    if (cliNode.hasChild(username)) {
                                        cliNode.removeChild(username);
                                    }
                                }

                                return null;
                            }
                        });

                    } catch (final PropNodeStoreException pnse) {
                        LOGGER.error("failed to save user connection settings manager data", pnse);
                    }
                    break;
            }
        }

        /**
         * Deletes, from directly under the user's stored node, any child named by one of the
         * serial strings. Names that are not present are skipped, and a store failure is only
         * logged.
         */
        private void removeUserDeviceCredentialsFromConfig(
                final String username,
                final Collection<DeviceSerial> devicesToRemove) {

            try {

                configStore.perform(new PropNodeOp<Object>() {

                    @Override
                    public Object perform(final PropNode root) throws Exception {

                        final PropNode connectionSettingsNode = root.getChild("userConnectionSettings");
                        final PropNode cliNode = connectionSettingsNode.getChild("cli");

                        if (cliNode.hasChild(username)) {

                            final PropNode userNode = cliNode.getChild(username);
                            for (final DeviceSerial deviceSerial : devicesToRemove) {
                                if (userNode.hasChild(deviceSerial.getSerialString())) {
                                    userNode.removeChild(deviceSerial.getSerialString());
                                }
                            }
                        }

                        return null;
                    }
                });

            } catch (final PropNodeStoreException pnse) {
                LOGGER.error("failed to save user connection settings manager data", pnse);
            }
        }
    }

    /**
     * Counts sessions per user to decide when settings are loaded and released. For example, a
     * user who logs in twice: the first login finds no count, loads and writes the config and sets
     * 1, and the second sets 2. The first logout lowers the count to 1. The second writes the
     * config, removes both map entries and fires USER_SETTINGS_UNAVAILABLE.
     */
    private class SessionListenerImpl implements SessionListener {

        @Override
        public void sessionEvent(final SessionEvent sessionEvent) {

            switch (sessionEvent.getType()) {

                case SESSION_STARTED:

                    final SessionInfo sessionInfo = sessionEvent.getSessionInfo();
                    final String username = sessionInfo.getUsername();
                    // The codec comes from the session event. It is stored in the loaded config,
                    // so later writes encrypt with it.
                    final Codec privateCodec = sessionEvent.getPrivateCodec();

                    synchronized (configLock) {

                        Integer sessionCount = userSessionCountMap.get(username);
                        if (sessionCount == null) {

                            sessionCount = 0;

                            try {

                                final UserDeviceAccess deviceAccess = userManager.getUserDeviceAccess(username);

                                // Load and write each log their own failures. Only a missing user
                                // skips both, and the count is still set to 1 below.
                                readUserConfigNoError(username, privateCodec, deviceAccess);

                                // Ensure config file exists
                                writeUserConfigNoError(username);

                            } catch (final NoSuchUserException nsue) {
                                LOGGER.error("Unable to obtain device access settings for user \""
                                        + username + "\".",
                                        nsue);
                            }
                        }

                        // The count is raised even when loading failed, so a user can be counted
                        // as having a session without a loaded config.
                        userSessionCountMap.put(username, sessionCount + 1);
                    }
                    break;

                case SESSION_STOPPED:

                    final SessionInfo sessionInfo2 = sessionEvent.getSessionInfo();
                    final String username2 = sessionInfo2.getUsername();

                    synchronized (configLock) {

                        final Integer sessionCount = userSessionCountMap.get(username2);
                        // A missing count, as for a user loaded only by the startup task, is
                        // treated like the last session, so the config is saved and released.
                        if (sessionCount == null || sessionCount <= 1) {

                            writeUserConfigNoError(username2);
                            userSessionCountMap.remove(username2);

                            // The write comes before the removal, because writeUserConfigNoError
                            // reads the config from userConfigMap.
                            if (userConfigMap.remove(username2) != null) {
                                fireUserConnectionSettingsEvent(
                                        UserConnectionSettingsEvent.Type.USER_SETTINGS_UNAVAILABLE,
                                        username2,
                                        null,
                                        null);
                            }

                        } else {
                            userSessionCountMap.put(username2, sessionCount - 1);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Callers pass a supplier, and the method never calls it, so no message text is built.
     */
    private void logInvocationDebugMessage(final Supplier<String> v) {
        // Intentionally a no-op.
    }

    /**
     * Holds one user's codec, default settings and per-device map, and has no locking of its own.
     * Instances in userConfigMap are used only under the outer class's configLock.
     */
    @NotThreadSafe
    private static class UserConfig {

        // ------------------------------------------------------------------
        // State
        // ------------------------------------------------------------------
        private final String username;
        private Codec privateCodec;
        private CliConnectionSettings defaultCliSettings;
        /**
         * An absent key means no setting, a singleton holding null means "use the default", and a
         * singleton holding settings is an override. getCliSettingsMap hands out this live map,
         * and callers change it in place.
         */
        private final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap
                = new HashMap<>();

        // ------------------------------------------------------------------
        // Constructors
        // ------------------------------------------------------------------
        public UserConfig(
                final String username,
                final Codec privateCodec,
                final CliConnectionSettings defaultCliSettings,
                final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap) {

            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }

            if (cliSettingsMap == null) {
                throw new IllegalArgumentException("cliSettingsMap is null");
            }

            this.username = username;
            this.privateCodec = privateCodec;
            this.defaultCliSettings = defaultCliSettings;
            // Entries are copied into this object's own map, so later changes made through
            // getCliSettingsMap do not touch the map that was passed in.
            this.cliSettingsMap.putAll(cliSettingsMap);
        }

        // ------------------------------------------------------------------
        // Methods
        // ------------------------------------------------------------------
        public String getUsername() {
            return username;
        }

        public Codec getPrivateCodec() {
            return privateCodec;
        }

        public void setPrivateCodec(final Codec privateCodec) {
            this.privateCodec = privateCodec;
        }

        public CliConnectionSettings getDefaultCliSettings() {
            return defaultCliSettings;
        }

        public void setDefaultCliSettings(final CliConnectionSettings defaultCliSettings) {
            this.defaultCliSettings = defaultCliSettings;
        }

        public Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> getCliSettingsMap() {
            return cliSettingsMap;
        }
    }
}
