/*
 * Keeps the live alerting setup (alert identifiers with their sources and event generators, plus
 * couriers) in step across three dispatchers, and lets callers replace, add, update, remove and
 * read it. Each public method apart from the constructor, getConfiguration and shutdown first
 * calls acquire on a ShutdownSynchronizer, throws IllegalStateException when that returns false,
 * and releases in finally. Changes to the dispatchers happen under configLock. Adding an
 * identifier builds its event generator, creates an alert source only when an enabled identifier
 * has none yet, then registers the config with all three dispatchers. Removing reverses this and
 * shuts down the freed sources and generator.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.main.ReleaseVersion;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourier;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierFactory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratorFactory;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationImpl;
import com.melritix.lanet.server.core.alerts2.sources.AlertSource;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceFactory;

import java.util.List;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lock order is always synchronizer first, then configLock; several methods call other public
 * methods while already holding configLock, which works because Java monitors are reentrant.
 */
@ThreadSafe
public class AlertingRegistrationManagerImpl implements AlertingRegistrationManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Both factories are called before configLock is taken, so building a generator or courier
     * does not block readers.
     */
    private final EventGeneratorFactory eventGeneratorFactory;
    private final AlertCourierFactory alertCourierFactory;
    /**
     * A false result from acquire is treated as closed; the matching release sits in finally so it
     * runs on every exit, including thrown exceptions.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final AlertSourceFactory alertSourceFactory;
    /**
     * Built here rather than passed in, so this class owns it and is the one to shut it down in
     * shutdown().
     */
    @GuardedBy("configLock") private final AlertingSourceDispatcher alertingSourceDispatcher;
    @GuardedBy("configLock") private final EventToAlertDispatcher eventToAlertDispatcher;
    @GuardedBy("configLock") private final AlertToCourierDispatcher alertToCourierDispatcher;

    /**
     * Stays null until setConfiguration has run once.
     */
    @GuardedBy("configLock") private ReleaseVersion lastUpdatedVersion;

    private final Object configLock = new Object();

    private static final String ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED = "Alerting Registration Manager is shutdown";

    /**
     * alertStatisticsObserver is not kept as a field; it is only handed to the source dispatcher
     * created here.
     */
    public AlertingRegistrationManagerImpl(EventGeneratorFactory eventGeneratorFactory,
                                           AlertCourierFactory alertCourierFactory,
                                           AlertSourceFactory alertSourceFactory,
                                           EventToAlertDispatcher eventToAlertDispatcher,
                                           AlertToCourierDispatcher alertToCourierDispatcher,
                                           AlertStatisticsObserver alertStatisticsObserver) {
        ValidationUtils.checkAllNull(eventGeneratorFactory, alertCourierFactory, alertSourceFactory,
                eventToAlertDispatcher, alertToCourierDispatcher, alertStatisticsObserver);
        this.eventGeneratorFactory = eventGeneratorFactory;
        this.alertCourierFactory = alertCourierFactory;
        this.alertSourceFactory = alertSourceFactory;
        this.eventToAlertDispatcher = eventToAlertDispatcher;
        this.alertToCourierDispatcher = alertToCourierDispatcher;
        this.alertingSourceDispatcher = new AlertingSourceDispatcher(alertStatisticsObserver);
    }

    /**
     * Returns null if no configuration has been set yet.
     */
    public ReleaseVersion getLastUpdatedVersion() {
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                return lastUpdatedVersion;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setConfiguration(AlertingConfigurationImpl configuration)  {
        ValidationUtils.checkNull(configuration);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                clear();
                for (AlertCourierConfig courierConfig : configuration.getCouriers()) {
                    addAlertCourier(courierConfig);
                }
                addAlertIdentifiers(configuration.getIdentifiers());
                this.lastUpdatedVersion = configuration.getLastUpdatedVersion();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertingConfigurationImpl getConfiguration() {
        synchronized (configLock) {
            return new AlertingConfigurationImpl(getAlertIdentifierConfigs(),
                    getAlertCouriers(),
                    getLastUpdatedVersion());
        }
    }

    @Override
    public void clear() {
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                alertingSourceDispatcher.clearIdentifiers();
                clearSourcesWithNoListeners();
                eventToAlertDispatcher.clear();
                alertToCourierDispatcher.clear();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Callers must already hold configLock. Each source is deregistered from the dispatcher before
     * its own shutdown is called.
     */
    private void clearSourcesWithNoListeners() {
        alertingSourceDispatcher.findSourcesWithNoListeners().forEach(alertSource -> {
            alertingSourceDispatcher.deregisterSource(alertSource);
            alertSource.shutdown();
        });
    }

    @Override
    public void addAlertIdentifier(AlertIdentifierConfig config) {
        ValidationUtils.checkNull(config);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            EventGenerator eventGenerator = eventGeneratorFactory.createEventGenerator(config);
            synchronized (configLock) {
                //only register a source if this is first identifier of identifierType added and if identifierType is enabled
                if (config.isEnabled() && !alertingSourceDispatcher.hasSourceForIdentifier(eventGenerator)) {
                    try {
                        AlertSource<?> alertSource = alertSourceFactory.createAlertSource(eventGenerator);
                        alertingSourceDispatcher.registerSource(alertSource);
                    } catch (UnsupportedOperationException e) {
                        LOGGER.error("Unable to create source from event generator of type: " + eventGenerator.getIdentifierType());
                    }
                }
                alertingSourceDispatcher.registerIdentifier(config, eventGenerator);
                alertToCourierDispatcher.registerEventGenerator(config);
                eventToAlertDispatcher.registerEventGenerator(config, eventGenerator);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Unable to create event generator from config: " + config.getAlertIdentifierType() + ". " +  e.getMessage());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addAlertIdentifiers(List<AlertIdentifierConfig> alertIdentifierConfigs) {
        ValidationUtils.checkNull(alertIdentifierConfigs);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            for (AlertIdentifierConfig alertIdentifierConfig : alertIdentifierConfigs) {
                addAlertIdentifier(alertIdentifierConfig);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertIdentifierConfig updateAlertIdentifier(AlertIdentifierConfig newAlertIdentifierConfig) {
        ValidationUtils.checkNull(newAlertIdentifierConfig);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            UUID alertIdentifierId = newAlertIdentifierConfig.getAlertIdentifierId();
            synchronized (configLock) {
                AlertIdentifierConfig alertIdentifierConfig = getAlertIdentifierConfig(alertIdentifierId);
                if (alertIdentifierConfig == null)
                    throw new IllegalArgumentException("Cannot update identifier because does not currently exist: " + alertIdentifierId);

                // A null field means keep the current value: if the stored config has custom OID A
                // and the update leaves it null, the registered and returned config carries A.
                if (newAlertIdentifierConfig.getCustomOidId() == null) {
                    newAlertIdentifierConfig = newAlertIdentifierConfig.withCustomOid(alertIdentifierConfig.getCustomOidId());
                }

                if (newAlertIdentifierConfig.getSdwanAlarmType() == null) {
                    newAlertIdentifierConfig = newAlertIdentifierConfig.withSdwanAlarmType(alertIdentifierConfig.getSdwanAlarmType());
                }

                removeAlertIdentifier(alertIdentifierId);
                addAlertIdentifier(newAlertIdentifierConfig);
                // addAlertIdentifier hides its errors, so success is checked by looking the id up
                // again; on failure the previous config is re-added before throwing, leaving the
                // old setup in place.
                if (getAlertIdentifierConfig(alertIdentifierId) == null) {
                    addAlertIdentifier(alertIdentifierConfig);
                    throw new IllegalArgumentException("Cannot update identifier because new config could not be registered: " + alertIdentifierId);
                }
                return newAlertIdentifierConfig;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertIdentifierConfig removeAlertIdentifier(UUID alertIdentifierId) {
        ValidationUtils.checkNull(alertIdentifierId);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            AlertIdentifierConfig foundConfig = getAlertIdentifierConfig(alertIdentifierId);
            if (foundConfig != null) {
                synchronized (configLock) {
                    alertingSourceDispatcher.deregisterIdentifier(foundConfig);
                    clearSourcesWithNoListeners();
                    alertToCourierDispatcher.deregisterEventGenerator(foundConfig);
                    EventGenerator eventGenerator = eventToAlertDispatcher.deregisterEventGenerator(foundConfig);
                    if (eventGenerator != null) {
                        eventGenerator.shutdown();
                    }

                }
            }
            return foundConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertIdentifierConfig getAlertIdentifierConfig(UUID id) {
        ValidationUtils.checkNull(id);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                return alertingSourceDispatcher.getIdentifierConfig(id);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<AlertIdentifierConfig> getAlertIdentifierConfig(AlertIdentifierType alertIdentifierType) {
        ValidationUtils.checkNull(alertIdentifierType);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                return alertingSourceDispatcher.getIdentifierConfig(alertIdentifierType);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<AlertIdentifierConfig> getAlertIdentifierConfigs() {
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                return alertingSourceDispatcher.getIdentifierConfigs();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addAsGlobalAlertCourier(AlertCourierConfig courierConfig) {
        ValidationUtils.checkNull(courierConfig);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            AlertCourier courier = alertCourierFactory.createCourier(courierConfig.getType(), courierConfig.getCourierOptions());
            if (courier != null) {
                synchronized (configLock) {
                    alertToCourierDispatcher.registerAsGlobalCourier(courierConfig, courier);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addAlertCourier(AlertCourierConfig courierConfig) {
        ValidationUtils.checkNull(courierConfig);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            AlertCourier courier = alertCourierFactory.createCourier(courierConfig.getType(), courierConfig.getCourierOptions());
            if (courier != null) {
                synchronized (configLock) {
                    alertToCourierDispatcher.registerCourier(courierConfig, courier);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertCourierConfig removeAlertCourier(UUID id) {
        ValidationUtils.checkNull(id);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            AlertCourierConfig foundConfig = getAlertCouriers().stream()
                    .filter(courierConfig -> id.equals(courierConfig.getId()))
                    .findFirst().orElse(null);
            if (foundConfig != null) {
                synchronized (configLock) {
                    alertToCourierDispatcher.deregisterCourier(foundConfig);
                }
            }
            return foundConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertCourierConfig removeGlobalAlertCourier(UUID id) {
        ValidationUtils.checkNull(id);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            AlertCourierConfig foundConfig = getGlobalAlertCouriers().stream()
                    .filter(courierConfig -> id.equals(courierConfig.getId()))
                    .findFirst().orElse(null);
            if (foundConfig != null) {
                synchronized (configLock) {
                    alertToCourierDispatcher.deregisterGlobalCourier(foundConfig);
                }
            }
            return foundConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertCourierConfig getAlertCourier(UUID id) {
        ValidationUtils.checkNull(id);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                return alertToCourierDispatcher.getCourierConfig(id);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<AlertCourierConfig> getAlertCouriers() {
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                return alertToCourierDispatcher.getCourierConfigs();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<AlertCourierConfig> getGlobalAlertCouriers() {
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            synchronized (configLock) {
                return alertToCourierDispatcher.getGlobalCourierConfigs();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AlertCourierConfig updateAlertCourier(AlertCourierConfig courierConfig)  {
        ValidationUtils.checkNull(courierConfig);
        if (!shutdownSynchronizer.acquire()) throw new IllegalStateException(ERROR_ALERTING_REGISTRATION_MANAGER_CLOSED);
        try {
            UUID id = courierConfig.getId();
            synchronized (configLock) {
                AlertCourierConfig alertCourierConfig = getAlertCourier(id);
                if (alertCourierConfig == null) throw new IllegalArgumentException("Cannot update courier because does not currently exist: " + id);
                removeAlertCourier(courierConfig.getId());
                addAlertCourier(courierConfig);
                return courierConfig;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown() {
        clear();
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            alertingSourceDispatcher.shutdown();
        }
    }

}
