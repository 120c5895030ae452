/*
 * Wraps an alerting registration manager with XML persistence, version upgrade, shutdown gating
 * and change notification. Most changing calls pass the change to the wrapped manager and then
 * save. Saving writes the configuration to alertIdentifiers.xml in the app data directory and,
 * only after the write succeeds, pushes the configuration to registered listeners. Loading runs
 * inside the constructor: it reads the file, upgrades it, stamps the running release version and
 * matches node-keyed thresholds to the current node ids, falling back to defaults when the file is
 * absent or cannot be parsed. A shared ShutdownSynchronizer gates most operations, and an inner
 * listener updates identifiers when the display filters they use are edited or deleted.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.commons.core.main.ReleaseVersion;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.json.AlertIdentifierJsonConverter;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationImpl;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationPersistence;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationUpgrader;
import com.melritix.lanet.server.core.alerts2.sources.TestEventAlertSource;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequest;
import com.melritix.lanet.server.rest.responses.alerting.AlertIdentifierResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Construction already loads the configuration and attempts a save, so a constructed instance
 * holds a reconciled configuration in its wrapped manager.
 */
public class ServerAlertingRegistrationManagerImpl implements ServerAlertingRegistrationManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Message of the IllegalStateException thrown by each gated method whenever
     * shutdownSynchronizer.acquire() refuses a hold.
     */
    private static final String ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED = "Server Alerting Registration Manager is shutdown";

    private final FileLocations fileLocations;
    /**
     * Wrapped manager that receives each change; its getConfiguration result is what save writes
     * and dispatches.
     */
    private final AlertingRegistrationManager manager;
    private final AlertDefinitionManager alertDefinitionManager;
    private final AlertingConfigurationPersistence configurationPersistence;
    private final AlertingConfigurationUpgrader configurationUpgrader;
    /**
     * Registered with displayFilterServerManager in the constructor, and removed again either when
     * load fails there or on shutdown.
     */
    private final DisplayFilterChangeListener displayFilterChangeListener;
    private final NFDisplayFilterServerManager displayFilterServerManager;
    private final NodeManager nodeManager;

    /**
     * Gate shared by the gated methods: each takes a hold with acquire and gives it back in a
     * finally block, so shutdown's waitForShutdown can wait for calls in flight. Nested calls,
     * such as save inside addAlertIdentifier, take a second hold while the first is still held.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final TestEventAlertSource testEventAlertSource;
    /**
     * Listeners receive the full in-memory configuration after each successful write, including
     * TEST_ALERT identifiers that are left out of the file.
     */
    private EventDispatcher<AlertingRegistrationManager.AlertingConfigurationListener> eventDispatcher;

    public ServerAlertingRegistrationManagerImpl(FileLocations fileLocations,
                                                 AlertingRegistrationManager manager,
                                                 AlertDefinitionManager alertDefinitionManager,
                                                 TestEventAlertSource testEventAlertSource,
                                                 NFDisplayFilterServerManager displayFilterServerManager,
                                                 NodeManager nodeManager
                                                ) throws JAXBException, SAXException, IOException {
        this.eventDispatcher = EventDispatcher.makeDispatcher(AlertingRegistrationManager.AlertingConfigurationListener.class);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(manager);
        ValidationUtils.checkNull(alertDefinitionManager);
        ValidationUtils.checkNull(nodeManager);
        this.fileLocations = fileLocations;
        this.manager = manager;
        this.alertDefinitionManager = alertDefinitionManager;
        this.testEventAlertSource = testEventAlertSource;
        this.nodeManager = nodeManager;
        // Persistence is built from the definition manager's XML converters, and the upgrader is
        // given that same persistence object.
        this.configurationPersistence = new AlertingConfigurationPersistence(alertDefinitionManager.getXmlConverters());
        this.configurationUpgrader = new AlertingConfigurationUpgrader(configurationPersistence);

        this.displayFilterServerManager = displayFilterServerManager;
        this.displayFilterChangeListener = new DisplayFilterChangeListener(displayFilterServerManager);
        displayFilterServerManager.addNetflowFilterChangeListener(displayFilterChangeListener);

        try {
            load();
        } catch (IOException | JAXBException | RuntimeException e) {
            // Unregisters the listener when load throws an IOException, a JAXBException or a
            // RuntimeException, so a failed constructor does not leave this half-built object
            // attached to the filter manager; the exception is then rethrown unchanged.
            displayFilterServerManager.removeNetflowFilterChangeListener(displayFilterChangeListener);
            throw e;
        }
    }

    @Override
    public AlertingConfigurationImpl getDefaultConfiguration() {
        // Delegates to the upgrader. initializeNodeBasedThresholds calls this once for each new
        // node id to get default thresholds.
        return configurationUpgrader.getDefaultConfiguration();
    }

    @Override
    public void sendTestEvent(String key, DefaultAlertLabel severity, String value) {
        // Not gated by shutdownSynchronizer, so it still forwards to the test event source after
        // shutdown.
        ValidationUtils.checkAllNull(key, value);
        testEventAlertSource.generateData(key, severity, value);
    }

    @Override
    public List<AlertDefinition> getAlertDefinitions() {
        return alertDefinitionManager.getDefinitionsList();
    }

    @Override
    public AlertIdentifierResponse createRestResponse(AlertIdentifierConfig config) {
        ValidationUtils.checkNull(config);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Chooses the converter by the config's identifier type from the definition manager's
            // REST converter map. A type with no entry raises IllegalArgumentException, and the
            // finally block still releases the hold.
            AlertIdentifierJsonConverter alertIdentifierJsonConverter = alertDefinitionManager.getRestConverters().get(config.getAlertIdentifierType());
            if (alertIdentifierJsonConverter == null) {
                throw new IllegalArgumentException("Unable to convert config for identifier of type " + config.getAlertIdentifierType());
            }
            return alertIdentifierJsonConverter.convertToResponse(config);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertIdentifierConfig createConfigFromRequest(AlertIdentifierRequest alertIdentifierRequest) throws IllegalArgumentException {
        ValidationUtils.checkNull(alertIdentifierRequest);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Mirrors createRestResponse in the opposite direction, keyed by the request's type
            // rather than by a config's type.
            AlertIdentifierJsonConverter alertIdentifierJsonConverter = alertDefinitionManager.getRestConverters().get(alertIdentifierRequest.getType());
            if (alertIdentifierJsonConverter == null) {
                throw new IllegalArgumentException("Unable to convert request for identifier of type " + alertIdentifierRequest.getType());
            }
            return alertIdentifierJsonConverter.convertFromRequest(alertIdentifierRequest);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addAlertIdentifier(AlertIdentifierConfig config) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Save runs only after the wrapped manager accepts the change, so an exception from
            // the manager skips the write. A failed write inside save is only logged, which leaves
            // the change in memory but neither written nor dispatched.
            manager.addAlertIdentifier(config);
            save();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addAlertIdentifiers(List<AlertIdentifierConfig> alertIdentifierConfigs) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Adds the whole list in one manager call, followed by a single save.
            manager.addAlertIdentifiers(alertIdentifierConfigs);
            save();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertIdentifierConfig updateAlertIdentifier(AlertIdentifierConfig newAlertIdentifierConfig) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // The manager's result is kept before save runs and returned afterwards. A save
            // failure does not reach the caller.
            AlertIdentifierConfig alertIdentifierConfig = manager.updateAlertIdentifier(newAlertIdentifierConfig);
            save();
            return alertIdentifierConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertIdentifierConfig removeAlertIdentifier(UUID alertIdentifierId) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Removal is saved even when the manager returns nothing for an unknown id.
            AlertIdentifierConfig alertIdentifierConfig = manager.removeAlertIdentifier(alertIdentifierId);
            save();
            return alertIdentifierConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertIdentifierConfig getAlertIdentifierConfig(UUID id) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Read-only lookups like this one are gated but never save or dispatch.
            return manager.getAlertIdentifierConfig(id);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<AlertIdentifierConfig> getAlertIdentifierConfig(AlertIdentifierType alertIdentifierType) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            return manager.getAlertIdentifierConfig(alertIdentifierType);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<AlertIdentifierConfig> getAlertIdentifierConfigs() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            return manager.getAlertIdentifierConfigs();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addAlertCourier(AlertCourierConfig courierConfig) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // A courier change is persisted and dispatched the same way as an identifier change.
            manager.addAlertCourier(courierConfig);
            save();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addAsGlobalAlertCourier(AlertCourierConfig courierConfig) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            manager.addAsGlobalAlertCourier(courierConfig);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertCourierConfig removeAlertCourier(UUID id) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            AlertCourierConfig alertCourierConfig = manager.removeAlertCourier(id);
            save();
            return alertCourierConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertCourierConfig removeGlobalAlertCourier(UUID id) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Global courier removal saves like the other removals.
            AlertCourierConfig alertCourierConfig = manager.removeGlobalAlertCourier(id);
            save();
            return alertCourierConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<AlertCourierConfig> getAlertCouriers() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Returns the manager's list directly, with no copy made here.
            return manager.getAlertCouriers();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<AlertCourierConfig> getGlobalAlertCouriers() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            return manager.getGlobalAlertCouriers();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertCourierConfig getAlertCourier(UUID id) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            return manager.getAlertCourier(id);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertCourierConfig updateAlertCourier(AlertCourierConfig config) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Same pattern as updateAlertIdentifier: delegate, save, then return the manager's
            // result.
            AlertCourierConfig alertCourierConfig = manager.updateAlertCourier(config);
            save();
            return alertCourierConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setConfiguration(AlertingConfigurationImpl configuration) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Replaces the whole configuration as given. Unlike load, there is no upgrade, no
            // version stamp and no threshold reconciliation.
            manager.setConfiguration(configuration);
            save();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns a rebuilt configuration in which each node-synchronized identifier has thresholds
     * labelled by exactly the current node ids, except where a default threshold for a new node is
     * null. Other identifiers pass through untouched.
     */
    private AlertingConfigurationImpl initializeNodeBasedThresholds(AlertingConfigurationImpl configuration) {
        List<AlertIdentifierConfig> initializedIdentifiers = new ArrayList<>();
        // Node ids become UUID strings so they can be compared with threshold event property
        // labels.
        List<String> allNodeIds = nodeManager.getNodeIds().stream().map(nodeId -> nodeId.getUuid().toString()).collect(Collectors.toList());
        configuration.getIdentifiers().forEach(config -> {
            if (!AlertingNodeConfigUtils.isNodeSynchronizedType(config)) {
                initializedIdentifiers.add(config);
            } else {
                // Node-synchronized identifier: add default thresholds for new nodes, drop thresholds of removed nodes
                List<String> eventPropertyList = new ArrayList<>();
                for (LabeledAlertThreshold<?> threshold : config.getThresholds()) {
                    eventPropertyList.add(threshold.getEventPropertyLabel());
                }
                // Example: nodes {A, B, C} and threshold labels [A, D] give newNodeIds {B, C} and
                // deletedNodeIds {D}.
                Set<String> newNodeIds = CollectionUtils.setDifference(allNodeIds, eventPropertyList);
                Set<String> deletedNodeIds = CollectionUtils.setDifference(eventPropertyList, allNodeIds);
                // When nothing differs, the original config object is reused as it is.
                if (newNodeIds.isEmpty() && deletedNodeIds.isEmpty()) {
                    initializedIdentifiers.add(config);
                } else {
                    List<LabeledAlertThreshold<?>> thresholds = new ArrayList<>();
                    for (String newNodeId : newNodeIds) {
                        // The default configuration is fetched again for each new node. A null
                        // default means that node gets no threshold.
                        LabeledAlertThreshold<?> threshold = AlertingNodeConfigUtils.getDefaultThreshold(getDefaultConfiguration(), newNodeId, config);
                        if (threshold != null) {
                            thresholds.add(threshold);
                        }
                    }
                    // Defaults for new nodes come first and the existing thresholds follow. In the
                    // example the list is [B, C, A, D] before removal.
                    thresholds.addAll(config.getThresholds());
                    // Removal runs after appending, so only the old thresholds of deleted nodes
                    // can match. The example ends as [B, C, A].
                    thresholds.removeIf(threshold -> deletedNodeIds.contains(threshold.getEventPropertyLabel()));

                    AlertIdentifierConfig newAlertIdentifierConfig = config.withThreshold(thresholds);
                    initializedIdentifiers.add(newAlertIdentifierConfig);

                }
            }
        });
        // Couriers and the last updated version are carried over unchanged.
        return new AlertingConfigurationImpl(
                initializedIdentifiers,
                configuration.getCouriers(),
                configuration.getLastUpdatedVersion()
        );
    }

    @Override
    public void load() throws IOException, JAXBException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // read may throw FileNotFoundException, which falls back to defaults below, or
            // JAXBException or IllegalArgumentException, which trigger the backup path. Any other
            // IOException leaves load after the hold is released.
            AlertingConfigurationImpl userAlertConfiguration = configurationPersistence.read(fileLocations.getAppDataDir(),
                                                                                       "alertIdentifiers.xml");
            ReleaseVersion lastUpdatedVersion = userAlertConfiguration.getLastUpdatedVersion();
            ReleaseVersion currentVersion = new AppVersionManagerImpl().getReleaseVersion();
            // Logs the stored version and the running version before any upgrade runs.
            LOGGER.info("Updating config from {} to {} by reading from xml file {}",
                        lastUpdatedVersion,
                        currentVersion,
                        "alertIdentifiers.xml");
            // The upgrader receives the configuration still stamped with its saved version. The
            // current version is applied only on the next line.
            userAlertConfiguration = configurationUpgrader.upgradeConfigurationToDefaultVersion(userAlertConfiguration);
            userAlertConfiguration = userAlertConfiguration.withLastUpdatedVersion(currentVersion);
            // Reconciliation runs on the upgraded, restamped configuration, so node thresholds
            // match the nodes present now.
            userAlertConfiguration = initializeNodeBasedThresholds(userAlertConfiguration);
            manager.setConfiguration(userAlertConfiguration);
            // Writes the upgraded result back, so the file carries the current version stamp.
            save();
        } catch (JAXBException | IllegalArgumentException e) {
            LOGGER.error("Could not properly parse alert configuration from XML", e);
            // Moves the unreadable file aside and installs defaults. If the move fails, its
            // IOException escapes load and skips the save that follows.
            backupConfigAndLoadDefaults();
            save();
        } catch (FileNotFoundException fnfe) {
            // A missing file gets defaults directly, with no backup attempt.
            LOGGER.info("Alert Identifier configuration file not found, loading default alert identifiers");
            AlertingConfigurationImpl defaultConfiguration = configurationPersistence.getDefaultConfiguration();
            defaultConfiguration = initializeNodeBasedThresholds(defaultConfiguration);
            manager.setConfiguration(defaultConfiguration);
            save();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void save() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            AlertingConfigurationImpl configuration = manager.getConfiguration();
            // TEST_ALERT identifiers are never written to the file, but they stay in the
            // configuration dispatched below.
            List<AlertIdentifierConfig> identifierConfigs = configuration.getIdentifiers().stream()
                .filter(alertIdentifierConfig -> !AlertIdentifierType.TEST_ALERT.equals(alertIdentifierConfig.getAlertIdentifierType()))
                .collect(Collectors.toList());
            AlertingConfigurationImpl configurationToWrite
                    = new AlertingConfigurationImpl(identifierConfigs, configuration.getCouriers(), configuration.getLastUpdatedVersion());
            configurationPersistence.write(configurationToWrite, fileLocations.getAppDataDir(), "alertIdentifiers.xml");
            // Dispatch happens only after the write succeeds. A failed write skips notification.
            dispatchConfiguration(configuration);
        } catch (IOException e) {
            // Write failures are logged and swallowed, so callers of save and of every method that
            // saves see no error.
            LOGGER.error("Unable to save configuration due to IO exception", e);
        } catch (JAXBException e) {
            LOGGER.error("Unable to save configuration due to parsing exception", e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void clear() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            manager.clear();
            // Persists and dispatches whatever the manager holds after clear.
            save();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public UUID createNewCourierID() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            UUID courierId;
            // Draws random ids until getAlertCourier returns null, meaning no courier uses it yet.
            // Each check takes its own nested hold.
            do {
                courierId = UUID.randomUUID();
            } while (getAlertCourier(courierId) != null);
            return courierId;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addListener(AlertingRegistrationManager.AlertingConfigurationListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeListener(AlertingRegistrationManager.AlertingConfigurationListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void dispatchConfiguration(AlertingConfigurationImpl configuration) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // The dispatcher's proxy forwards updateConfiguration to the registered listeners.
            eventDispatcher.getDispatchingProxy().updateConfiguration(configuration);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown() {
        // Runs the teardown only when shutdownSynchronizer.shutdown() returns true. It waits for
        // calls in flight before closing the dispatcher, shutting down the wrapped manager and
        // unregistering the filter listener.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            eventDispatcher.close();
            manager.shutdown();
            displayFilterServerManager.removeNetflowFilterChangeListener(displayFilterChangeListener);
        }
    }

    @Override
    public AlertingConfigurationImpl getConfiguration() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVER_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Returns the wrapped manager's configuration as it is, test identifiers included.
            return manager.getConfiguration();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void backupConfigAndLoadDefaults() throws IOException, JAXBException {
        LOGGER.warn("Problem loading user alert xml file. Falling back to default config.");
        File parent = fileLocations.getAppDataDir();
        // The bad file is renamed to alertIdentifiers.xml.<current millis>.bak in the same
        // directory. ATOMIC_MOVE makes the rename fail with an IOException rather than fall back
        // to a copy.
        File originalAlertXmlFile = new File(parent, "alertIdentifiers.xml");
        Files.move(originalAlertXmlFile.toPath(),
                   new File(parent, "alertIdentifiers.xml." + System.currentTimeMillis() + ".bak").toPath(),
                   StandardCopyOption.ATOMIC_MOVE);
        // Defaults are installed in memory only. The caller's save writes them to the original
        // file name.
        AlertingConfigurationImpl defaultConfiguration = configurationPersistence.getDefaultConfiguration();
        defaultConfiguration = initializeNodeBasedThresholds(defaultConfiguration);
        manager.setConfiguration(defaultConfiguration);
    }

    /**
     * Bridges display filter change events into identifier updates through the outer instance's
     * gated methods.
     */
    private final class DisplayFilterChangeListener implements NFDisplayFilterChangeListener {
        private final NFDisplayFilterServerManager displayFilterServerManager;

        private DisplayFilterChangeListener(NFDisplayFilterServerManager serverManager) {
            this.displayFilterServerManager = serverManager;
        }

        @Override
        public void filterSettingsChanged(NFViewId viewId, UUID selectedFilterUuid, List<String> sortedFilterNameList,
                                          Set<UUID> changedFilters, Set<UUID> deletedFilters) {
            // Both overloads ignore the view id, the selected filter and the name order; only the
            // changed and deleted sets matter.
            handleFilterSettingsChanged(changedFilters, deletedFilters);
        }

        @Override
        public void filterSettingsChanged(List<String> sortedFilterNameList, Set<UUID> changedFilters, Set<UUID> deletedFilters) {
            handleFilterSettingsChanged(changedFilters, deletedFilters);
        }

        private void handleFilterSettingsChanged(Set<UUID> changedFilters, Set<UUID> deletedFilters) {
            // Reselect filters in relevant configs
            long time = new Date().getTime();
            // One timestamp, taken before the loop, resolves every changed filter. Each update
            // goes through the outer updateAlertIdentifier, so every affected identifier causes
            // its own save and dispatch.
            for (AlertIdentifierConfig config : ServerAlertingRegistrationManagerImpl.this.getAlertIdentifierConfigs()) {
                if (config.getFilter() != null) {
                    UUID filterId = config.getFilter().getUuid();
                    // Either set may be null, and a null set is treated as empty.
                    if (changedFilters != null && changedFilters.contains(filterId)) {
                        ResolvedNFDisplayFilter resolvedFilter = null;
                        try {
                            resolvedFilter = displayFilterServerManager.getResolvedNetflowDisplayFilter(filterId, time, null);
                        } catch (IllegalArgumentException | IllegalStateException | InterfaceFilterResolutionException e) {
                            LOGGER.warn("Issue resolving display filter id: {} Continuing . . .", filterId);
                        }
                        if (resolvedFilter != null) {
                            AlertIdentifierConfig updatedConfig = config.withDisplayFilter(resolvedFilter);
                            ServerAlertingRegistrationManagerImpl.this.updateAlertIdentifier(updatedConfig);
                        }
                    }
                    // Runs after the changed-filter branch and starts from the original config. An
                    // id found in both sets is therefore first updated with the resolved filter
                    // and then cleared to null.
                    if (deletedFilters != null && deletedFilters.contains(filterId)) {
                        AlertIdentifierConfig updatedConfig = config.withDisplayFilter(null);
                        ServerAlertingRegistrationManagerImpl.this.updateAlertIdentifier(updatedConfig);
                    }
                }
            }
        }
    }
}
