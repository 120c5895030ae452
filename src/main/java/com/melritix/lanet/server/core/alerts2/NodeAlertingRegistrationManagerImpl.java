/*
 * Keeps the node's alert identifiers in step with a configuration and persists that configuration
 * to an XML file. For each identifier an event generator is built and registered with the source
 * dispatcher and with the event-to-alert consumer, and each saved list is announced to
 * configuration listeners. The constructor calls load, which reapplies any stored file through
 * setConfiguration. setConfiguration clears the old generators and sources, adds the new ones,
 * stores the result and saves it, all under configLock. Every entry point brackets its work with
 * ShutdownSynchronizer acquire and release, and nested helpers acquire again on the same thread.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratorFactory;
import com.melritix.lanet.server.core.alerts2.persistence.NodeAlertingConfiguration;
import com.melritix.lanet.server.core.alerts2.persistence.NodeAlertingConfigurationPersistence;
import com.melritix.lanet.server.core.alerts2.sources.AlertSource;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

@ThreadSafe
public class NodeAlertingRegistrationManagerImpl implements NodeAlertingRegistrationManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED = "Node Alerting Registration Manager is shutdown";
    private static final String ERROR_READ_WRITE_CONFIG = "Unable to load Alert configurations, waiting to receive alert configs from server...";
    private final EventGeneratorFactory eventGeneratorFactory;
    private final ShutdownSynchronizer shutdownSynchronizer =
            new ShutdownSynchronizer();
    private final AlertSourceFactory alertSourceFactory;
    /**
     * Registration and clearing of this dispatcher happen inside configLock blocks, so a clear and
     * the adds that follow it are never interleaved with another setConfiguration.
     */
    @GuardedBy("configLock")
    private final AlertingSourceDispatcher alertingSourceDispatcher;
    private final NodeEventsToAlertConsumerImpl eventToAlertDispatcher;
    /**
     * Added as an alert consumer in the constructor and removed again at the start of shutdown.
     */
    private final Consumer<AlertDto<?>> forwardingSource;
    private final Object configLock = new Object();
    private final NodeAlertingConfigurationPersistence configurationPersistence;
    private final FileLocations fileLocations;
    /**
     * Volatile so getNodeAlertingConfiguration can read it without configLock. It stays null until
     * a configuration is applied, for example when load finds no file.
     */
    private volatile NodeAlertingConfiguration nodeAlertingConfiguration;
    /**
     * Listeners added here are called by save after each successful write.
     */
    private EventDispatcher<NodeAlertingConfigurationListener> eventDispatcher =
            EventDispatcher.makeDispatcher(NodeAlertingConfigurationListener.class);

    public NodeAlertingRegistrationManagerImpl(EventGeneratorFactory eventGeneratorFactory,
                                               AlertSourceFactory alertSourceFactory,
                                               NodeEventsToAlertConsumerImpl eventToAlertDispatcher,
                                               Consumer<AlertDto<?>> forwardingSource,
                                               AlertDefinitionManager alertDefinitionManager,
                                               FileLocations fileLocations,
                                               AlertStatisticsObserver alertStatisticsObserver)
            throws JAXBException, SAXException {
        ValidationUtils.checkAllNull(eventGeneratorFactory,
                                     alertSourceFactory,
                                     eventToAlertDispatcher,
                                     forwardingSource,
                                     alertDefinitionManager,
                                     fileLocations,
                                     alertStatisticsObserver);
        this.eventGeneratorFactory = eventGeneratorFactory;
        this.alertSourceFactory = alertSourceFactory;
        this.eventToAlertDispatcher = eventToAlertDispatcher;
        this.forwardingSource = forwardingSource;
        // The forwarding consumer is in place before load, so generators reinstalled from the file
        // already deliver to it.
        this.eventToAlertDispatcher.addAlertConsumer(this.forwardingSource);
        this.fileLocations = fileLocations;
        this.configurationPersistence = new NodeAlertingConfigurationPersistence(alertDefinitionManager.getXmlConverters());
        this.alertingSourceDispatcher = new AlertingSourceDispatcher(alertStatisticsObserver);
        // load must run last because it calls setConfiguration, which needs persistence, factories
        // and dispatchers already set. A read failure is only logged, so construction still
        // succeeds with a null configuration.
        load();
    }

    @Override
    public void setConfiguration(NodeAlertingConfiguration configuration) {
        ValidationUtils.checkNull(configuration);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Clearing first shuts down the previous generators and drops unused sources, so
                // the new list does not register on top of the old one.
                clear();
                List<AlertIdentifierConfig> identifiers = configuration.getIdentifiers();
                addAlertIdentifiers(identifiers);
                // The stored list keeps every identifier, including disabled ones and any whose
                // generator failed to build, because addAlertIdentifier logs those failures and
                // carries on.
                nodeAlertingConfiguration = new NodeAlertingConfiguration(identifiers);
                // Saving inside configLock makes file writes and listener notifications follow the
                // order in which configurations were applied.
                save();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public NodeAlertingConfiguration getNodeAlertingConfiguration() {
        return nodeAlertingConfiguration;
    }

    private void clear() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // clearIdentifiers hands back the generators it removed, and each one is shut down
                // here.
                List<EventGenerator<?, ?>> clearedIdentifiers = alertingSourceDispatcher.clearIdentifiers();
                clearedIdentifiers.forEach(EventGenerator::shutdown);
                // Runs after the identifiers are gone, so a source counts as unused once nothing
                // remaining listens to it.
                clearSourcesWithNoListeners();
                // Empties the event funnel as well, so the old generators no longer feed events
                // into alert processing.
                eventToAlertDispatcher.clearEventGenerators();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void clearSourcesWithNoListeners() {
        // Every source without a listener is both deregistered and shut down.
        alertingSourceDispatcher.findSourcesWithNoListeners().forEach(alertSource -> {
            alertingSourceDispatcher.deregisterSource(alertSource);
            alertSource.shutdown();
        });
    }

    private void addAlertIdentifier(AlertIdentifierConfig config) {
        ValidationUtils.checkNull(config);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // The generator is built outside configLock. A null result skips this config silently.
            final EventGenerator<?, ?> eventGenerator = this.eventGeneratorFactory.createEventGenerator(config);
            if (eventGenerator != null) {
                synchronized (configLock) {
                    // A source is created only for an enabled config and only when none already
                    // serves this generator, so configs that share a source reuse one instance.
                    // Disabled configs still register their identifier and generator below.
                    if (config.isEnabled() && !this.alertingSourceDispatcher.hasSourceForIdentifier(eventGenerator)) {
                        try {
                            final AlertSource<?> alertSource = this.alertSourceFactory.createAlertSource(eventGenerator);
                            this.alertingSourceDispatcher.registerSource(alertSource);
                        } catch (UnsupportedOperationException e) {
                            // An unsupported generator type is logged, and its identifier and
                            // generator are still registered without a new source.
                            LOGGER.error("Unable to create source from event generator of type: " + eventGenerator.getIdentifierType());
                        }
                    }
                    this.alertingSourceDispatcher.registerIdentifier(config, eventGenerator);
                    this.eventToAlertDispatcher.registerEventGenerator(config, eventGenerator);
                }
            }
        } catch (RuntimeException e) {
            // Any other runtime failure drops only this config, so the rest of the list is still
            // added.
            LOGGER.error("Unable to create event generator from config: " + config.getAlertIdentifierType() + '.', e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void addAlertIdentifiers(List<AlertIdentifierConfig> alertIdentifierConfigs) {
        ValidationUtils.checkNull(alertIdentifierConfigs);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Example: for three configs where the second's factory throws, the first and third
            // are registered and the second is only logged.
            for (AlertIdentifierConfig alertIdentifierConfig : alertIdentifierConfigs) {
                addAlertIdentifier(alertIdentifierConfig);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addListener(NodeAlertingConfigurationListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeListener(NodeAlertingConfigurationListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addAlertDtoConsumer(AlertDtoConsumer alertDtoConsumer) {
        ValidationUtils.checkNull(alertDtoConsumer);
        // Unlike the listener methods, alert consumers are added and removed without the shutdown
        // check.
        eventToAlertDispatcher.addAlertConsumer(alertDtoConsumer);
    }

    @Override
    public void removeAlertDtoConsumer(AlertDtoConsumer alertDtoConsumer) {
        ValidationUtils.checkNull(alertDtoConsumer);
        eventToAlertDispatcher.removeAlertConsumer(alertDtoConsumer);
    }

    private void dispatchConfiguration(NodeAlertingConfiguration configuration) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // Listeners are called through the dispatcher's proxy with the filtered configuration
            // that was just written.
            eventDispatcher.getDispatchingProxy().updateConfiguration(configuration);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown() {
        // Once shutdown has begun, a later call returns quietly instead of throwing.
        if (!shutdownSynchronizer.acquire()) {
            return;
        }
        final boolean shutdownStarted;
        try {
            // Removed first, so alerts raised during teardown are not forwarded.
            eventToAlertDispatcher.removeAlertConsumer(forwardingSource);
            synchronized (configLock) {
                clear();
                // clear does not reset nodeAlertingConfiguration, so this save writes the last
                // applied identifiers for the next start.
                save();
                // Only the call for which shutdown() returns true waits and then shuts the source
                // dispatcher. The wait happens after the finally release, so this call's own
                // acquire is no longer outstanding.
                shutdownStarted = shutdownSynchronizer.shutdown();
            }
        } finally {
            shutdownSynchronizer.release();
        }
        if (shutdownStarted) {
            shutdownSynchronizer.waitForShutdown();
            alertingSourceDispatcher.shutdown();
        }
    }

    private void load() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            // The same file name is used by save, in the application data directory.
            final NodeAlertingConfiguration userAlertConfiguration = configurationPersistence.read(fileLocations.getAppDataDir(), "alertIdentifiers.xml");
            // setConfiguration saves the loaded list straight back, but during construction no
            // listener has been added yet.
            setConfiguration(new NodeAlertingConfiguration(userAlertConfiguration.getIdentifiers()));
        } catch (FileNotFoundException fnfe) {
            // A missing file is the normal first start, logged at info level only. The
            // configuration stays null.
            LOGGER.info("Alert Identifier configuration file not found");
        } catch (JAXBException | IllegalArgumentException | IOException e) {
            // Unreadable or invalid content is logged, and the node waits for a configuration to
            // be set.
            LOGGER.warn(ERROR_READ_WRITE_CONFIG, e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void save() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        }
        try {
            final NodeAlertingConfiguration currentConfiguration = nodeAlertingConfiguration;
            // Nothing to persist until a configuration has been set
            if (currentConfiguration == null) {
                return;
            }
            // TEST_ALERT identifiers are kept in memory but are neither written nor sent to
            // listeners. Example: with three identifiers, one of them TEST_ALERT, the file and
            // listeners get two while getNodeAlertingConfiguration still returns three.
            final List<AlertIdentifierConfig> identifierConfigs = currentConfiguration
                    .getIdentifiers()
                    .stream()
                    .filter(alertIdentifierConfig -> !AlertIdentifierType.TEST_ALERT.equals(alertIdentifierConfig.getAlertIdentifierType()))
                    .collect(Collectors.toList());
            final NodeAlertingConfiguration configurationToWrite = new NodeAlertingConfiguration(identifierConfigs);
            configurationPersistence.write(configurationToWrite, fileLocations.getAppDataDir(), "alertIdentifiers.xml");
            // Dispatch comes after the write, so a write failure that reaches the catch also skips
            // notifying listeners.
            dispatchConfiguration(configurationToWrite);
        } catch (JAXBException | IOException e) {
            LOGGER.warn(ERROR_READ_WRITE_CONFIG, e);
        } finally {
            shutdownSynchronizer.release();
        }
    }
}
