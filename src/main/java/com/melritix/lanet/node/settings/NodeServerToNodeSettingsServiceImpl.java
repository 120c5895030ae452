/*
 * Holds the server-to-node settings in memory, loads them at construction from a child node of the
 * property store root, and persists and announces each change. setServerToNodeSettings ignores
 * equal settings; otherwise it swaps the field, rewrites the store node and dispatches
 * settingsChanged with the old and new values to registered listeners. A failure while reading
 * falls back to defaults. A failure while applying an update is logged and sent as an error
 * advisory to all users. One lock guards the settings field for readers, updates and the persist
 * operation.
 */
package com.melritix.lanet.node.settings;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.ThrowableToStringParser;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.settings.GeneralSnmpPollingSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsChangeListener;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsSetter;
import com.melritix.lanet.server.core.snmp.MaxRepetitionsMode;

import java.time.ZoneId;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Holds and manages the shared Server To Node settings, as well as loading from and persisting to the PropNodeStore and
 * dispatching events to listeners when the settings change.
 */
public class NodeServerToNodeSettingsServiceImpl implements ServerToNodeSettingsService, ServerToNodeSettingsSetter {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Name of the root child node. The attribute keys below are property names inside it, and the
     * reader and the writer must use the same keys.
     */
    private static final String NODE_NAME = "serverToNodeSettings";
    private static final String ATTRIBUTE_HIDE_HISTORICAL_DEVICES = "hideHistoricalDevices";
    private static final String ATTRIBUTE_SERVER_TIMEZONE = "serverTimezone";
    private static final String ATTRIBUTE_USE_CDP_WITH_LACP = "useCdpWithLacp";

    private static final String ATTRIBUTE_MAX_REPETITIONS_MODE = "maxRepetitionsMode";
    private static final String ATTRIBUTE_MAX_REPETITIONS_INCREASE_TEST_INTERVAL = "maxRepetitionsIncreaseTestInterval";

    /**
     * Stored as an int in which any value below 1 stands for no multiplier.
     */
    private static final String ATTRIBUTE_INVALID_IF_SPEED_MULTIPLIER = "invalidIfSpeedMultiplier";

    private final EventDispatcher<ServerToNodeSettingsChangeListener> listeners;
    private final ThrowableToStringParser throwableToStringParser;

    private final PropNodeStore propNodeStore;
    private final AdvisoryForwarder advisoryForwarder;
    /**
     * Guards settings. The persist operation also takes it, and because Java monitors are
     * reentrant that works when the setter already holds it.
     */
    private final Object lock;
    @GuardedBy("lock") private ServerToNodeSettings settings;

    public NodeServerToNodeSettingsServiceImpl(PropNodeStore propNodeStore, AdvisoryForwarder advisoryForwarder) {
        listeners  = EventDispatcher.makeDispatcher(ServerToNodeSettingsChangeListener.class);
        throwableToStringParser = new ThrowableToStringParser(null);
        lock = new Object();

        checkNull(propNodeStore);
        checkNull(advisoryForwarder);

        this.propNodeStore = propNodeStore;
        this.advisoryForwarder = advisoryForwarder;

        // Assigning under the lock publishes the initial settings to threads that later read them
        // under the same lock.
        synchronized (lock)  {
            try {
                // A missing node yields defaults. An invalid zone id makes ZoneId.of throw, which
                // lands in the catch and also yields defaults; nothing is written back to the
                // store here.
                settings = getSettingsFromPropNodeStore();
            } catch (Exception e) {
                LOGGER.error("An exception occurred while reading in the server to node settings. Using the defaults.", e);
                settings = ServerToNodeSettings.getDefaultSettings();
            }
            LOGGER.info("Initializing server to node settings: {}", settings);
        }
    }

    @Override
    public void addListener(ServerToNodeSettingsChangeListener listener) {
        checkNull(listener);
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(ServerToNodeSettingsChangeListener listener) {
        checkNull(listener);
        listeners.removeListener(listener);
    }

    @Override
    public ServerToNodeSettings getSettings() {
        synchronized (lock) {
            // Returns the held reference; the lock only ensures the latest assigned value is seen.
            return settings;
        }
    }

    @Override
    public void setServerToNodeSettings(final ServerToNodeSettings serverToNodeSettings){
        logDebugMessage(() -> "setServerToNodeSettings() invoked with serverToNodeSettings=" + serverToNodeSettings);

        try {
            synchronized (lock) {
                // Equal settings cause no write and no listener call.
                if (!settings.equals(serverToNodeSettings)) {
                    ServerToNodeSettings oldSettings = settings;
                    // Assigned before persisting because the persist operation reads the field
                    // instead of taking a parameter.
                    settings = serverToNodeSettings;
                    persistSettingsToPropNodeStore();
                    LOGGER.info("Received updated settings from the server: {}", serverToNodeSettings);

                    // Listeners are called while the lock is held, and only after persisting
                    // returned without throwing.
                    listeners.getDispatchingProxy().settingsChanged(oldSettings, serverToNodeSettings);
                }
            }
        } catch (Exception e) {
            // Exceptions from the store or from a listener both end up here.
            LOGGER.error("An exception occurred while persisting the server to node settings", e);
            try {
                String epochTitle = "Node Error";
                String epochMessage = "An exception occurred while persisting some settings to the node. It is recommended that the node be restarted.";
                String payload = throwableToStringParser.parse(e);

                AdvisoryParams advisoryParams = AdvisoryParamsBuilder.create(epochTitle, epochMessage)
                        .asDurable()
                        .asError()
                        .withPayload(payload)
                        .finish();
                advisoryForwarder.forwardAdvisory(advisoryParams, AdvisoryForwarder.Type.ALL_USERS);
            }catch (ServiceUnavailableException ignored){
                // Nothing to report if the advisory service is unavailable.
            } catch (Exception advisoryException){
                LOGGER.error("An exception occurred while creating an advisory message.", advisoryException);
            }
        }
    }

    private ServerToNodeSettings getSettingsFromPropNodeStore() throws PropNodeStoreException {
        // Defaults are built first and replaced only when the child node exists, so an empty store
        // gives default settings.
        ServerToNodeSettings settings =  propNodeStore.perform(new PropNodeOp<ServerToNodeSettings>() {
            @Override
            public ServerToNodeSettings perform(PropNode root) throws Exception {
                ServerToNodeSettings serverToNodeSettings = ServerToNodeSettings.getDefaultSettings();
                if (root.hasChild(NODE_NAME)) {
                    PropNode serverToNodeSettingsNode = root.getChild(NODE_NAME);
                    // Each attribute falls back to its own default, so a node that lacks some
                    // attributes still loads the rest.
                    boolean hideHistoricalDevices = serverToNodeSettingsNode.getBoolean(ATTRIBUTE_HIDE_HISTORICAL_DEVICES, ServerToNodeSettings.getDefaultSettings().getHideHistoricalDevices());
                    String zoneId = serverToNodeSettingsNode.getString(ATTRIBUTE_SERVER_TIMEZONE, ServerToNodeSettings.getDefaultSettings().getZoneId().getId());
                    boolean useCdpWithLacp = serverToNodeSettingsNode.getBoolean(ATTRIBUTE_USE_CDP_WITH_LACP, ServerToNodeSettings.getDefaultSettings().isUseCdpWithLacp());

                    int defaultMaxRepetitionsModeInt = GeneralSnmpPollingSettings.getDefault().getMaxRepetitionsMode().getModeInt();
                    int maxRepetitionsModeInt = serverToNodeSettingsNode.getInt(ATTRIBUTE_MAX_REPETITIONS_MODE, defaultMaxRepetitionsModeInt);
                    // An unknown integer maps to a default mode through
                    // getModeFromIntegerOrDefault instead of failing.
                    MaxRepetitionsMode maxRepetitionsMode = MaxRepetitionsMode.getModeFromIntegerOrDefault(maxRepetitionsModeInt);

                    long defaultMaxRepetitionsIncreaseTestIntervalMillis = GeneralSnmpPollingSettings.getDefault().getIncreaseMaxRepetitionsTestIntervalMillis();
                    long maxRepetitionsIncreaseTestIntervalMillis = serverToNodeSettingsNode.getLong(ATTRIBUTE_MAX_REPETITIONS_INCREASE_TEST_INTERVAL, defaultMaxRepetitionsIncreaseTestIntervalMillis);

                    GeneralSnmpPollingSettings generalSnmpPollingSettings = new GeneralSnmpPollingSettings(maxRepetitionsMode, maxRepetitionsIncreaseTestIntervalMillis);

                    Integer invalidIfSpeedMultiplier = serverToNodeSettingsNode.getInt(ATTRIBUTE_INVALID_IF_SPEED_MULTIPLIER, ServerToNodeSettings.getDefaultSettings().getInvalidIfSpeedMultiplier());
                    // Zero, a negative value and the stored -1 all mean no multiplier. Example: -1
                    // read back becomes null, matching what persist writes for null.
                    if (invalidIfSpeedMultiplier < 1) {
                        invalidIfSpeedMultiplier = null;
                    }

                    serverToNodeSettings = new ServerToNodeSettings(hideHistoricalDevices, ZoneId.of(zoneId), useCdpWithLacp, generalSnmpPollingSettings, invalidIfSpeedMultiplier);
                }
                return serverToNodeSettings;
            }
        });

        return settings;
    }

    private void persistSettingsToPropNodeStore() throws PropNodeStoreException {
        propNodeStore.perform(new PropNodeOp<Void>() {
            @Override
            public Void perform(PropNode root) throws Exception {
                synchronized (lock) {
                    logDebugMessage(() -> "Persisting " + settings);

                    // Replaces the whole child node, so any attribute not written below is
                    // dropped.
                    PropNode serverToNodeSettingsNode = root.addOrReplaceChild(NODE_NAME);
                    // The local variable shadows the field, so every put below reads the same
                    // snapshot.
                    ServerToNodeSettings settings = NodeServerToNodeSettingsServiceImpl.this.settings;
                    serverToNodeSettingsNode.putBoolean(ATTRIBUTE_HIDE_HISTORICAL_DEVICES, settings.getHideHistoricalDevices());
                    serverToNodeSettingsNode.putString(ATTRIBUTE_SERVER_TIMEZONE, settings.getZoneId().getId());
                    serverToNodeSettingsNode.putBoolean(ATTRIBUTE_USE_CDP_WITH_LACP, settings.isUseCdpWithLacp());

                    serverToNodeSettingsNode.putInt(ATTRIBUTE_MAX_REPETITIONS_MODE, settings.getGeneralSnmpPollingSettings().getMaxRepetitionsMode().getModeInt());
                    serverToNodeSettingsNode.putLong(ATTRIBUTE_MAX_REPETITIONS_INCREASE_TEST_INTERVAL, settings.getGeneralSnmpPollingSettings().getIncreaseMaxRepetitionsTestIntervalMillis());

                    // Null is encoded as -1 because the node stores a primitive int; the reader
                    // turns any value below 1 back into null.
                    if (settings.getInvalidIfSpeedMultiplier() == null) {
                        serverToNodeSettingsNode.putInt(ATTRIBUTE_INVALID_IF_SPEED_MULTIPLIER, -1);
                    } else {
                        serverToNodeSettingsNode.putInt(ATTRIBUTE_INVALID_IF_SPEED_MULTIPLIER, settings.getInvalidIfSpeedMultiplier());
                    }
                }

                return null;
            }
        });
    }

    /**
     * The Supplier delays building the message until debug logging is known to be enabled.
     */
    private void logDebugMessage(final Supplier<String> message){
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("***ServerToNodeSettings*** " + message.get());
        }
    }
}
