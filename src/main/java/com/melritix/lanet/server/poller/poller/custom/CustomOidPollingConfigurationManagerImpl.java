/*
 * Keeps the custom OID polling configuration in memory, stores it as an XML file in the given
 * directory, and edits it by building a new immutable configuration and swapping the field under
 * configLock. Every public method except shutdown first acquires the shutdown synchronizer, throws
 * IllegalStateException if that fails, and releases it in a finally block. load replaces the field
 * with the file contents and save writes out whatever the field holds at that moment. Create,
 * update and delete validate their input, check that names are unique ignoring case, and replace
 * the field in one locked step.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.poller.poller.custom.persistence.CustomOidPollingConfigurationPersistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class CustomOidPollingConfigurationManagerImpl implements CustomOidPollingConfigurationManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_MANAGER_CLOSED = "Custom OID Polling Configuration Manager is shutdown";
    public static final String XML_FILE_NAME = "customOidConfiguration.xml";

    /**
     * acquire returns false once shutdown has started, which each public method turns into
     * IllegalStateException; every successful acquire is paired with release in finally so
     * shutdown's wait is not left blocked.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Guards reads and writes of the configuration field; the helper methods lock it again while
     * already holding it, which works because Java monitors are reentrant.
     */
    private final Object configLock = new Object();

    private final CustomOidPollingConfigurationPersistence configurationPersistence;

    private final File directory;

    /**
     * Stays null until load reads a file, setConfiguration is called or createConfiguration adds
     * the first entry; callers must handle null.
     */
    @GuardedBy("configLock") private CustomOidPollingConfiguration configuration;

    public CustomOidPollingConfigurationManagerImpl(File directory) throws JAXBException, SAXException {
        this.directory = directory;
        this.configurationPersistence = new CustomOidPollingConfigurationPersistence();
    }

    @Override
    public void load() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        CustomOidPollingConfiguration userConfiguration;

        try {
            // The field is assigned only after a successful read, so on any failure below the
            // previous configuration is kept unchanged.
            userConfiguration = configurationPersistence.read(directory, XML_FILE_NAME);
            synchronized (configLock) {
                configuration = userConfiguration;
            }
        } catch (FileNotFoundException ex) {
            LOGGER.info("Configuration file not found.");
        } catch (IOException | JAXBException ex) {
            LOGGER.info("Configuration file could not be unmarshalled.", ex);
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
            // The reference is copied under the lock but written outside it, so disk IO never
            // blocks edits; an edit made after the copy is not part of this write.
            CustomOidPollingConfiguration configurationToWrite;
            synchronized (configLock) {
                configurationToWrite = configuration;
            }
            configurationPersistence.write(configurationToWrite, directory, XML_FILE_NAME);
        } catch (IOException ex) {
            LOGGER.error("Unable to save configuration due to IO exception", ex);
        } catch (JAXBException e) {
            LOGGER.error("Unable to save configuration due to parsing exception", e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setConfiguration(CustomOidPollingConfiguration configuration) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Passing null clears the configuration, after which getConfiguration returns null
                // and the next create starts a new one-entry list.
                this.configuration = configuration;

            }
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
            CustomOidPollingConfiguration configuration;
            synchronized (configLock) {
                configuration = this.configuration;
            }
            return configuration;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SingleOidConfiguration createConfiguration(OidProperties oidProperties, OidAssociation oidAssociation) throws CustomOidPollingConfigurationException {
        ValidationUtils.checkNull(oidProperties);
        ValidationUtils.checkNull(oidAssociation);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try {
            // Validation runs before taking the lock, so a bad OID fails without contending with
            // other edits.
            validateOid(oidProperties.getValue());

            SingleOidConfiguration singleOidConfiguration = new SingleOidConfiguration(
                    UUID.randomUUID(),
                    oidProperties,
                    oidAssociation);

            synchronized (configLock) {
                // The name check and the insert happen under one lock hold, so two concurrent
                // creates with the same name cannot both succeed; an existing "CpuLoad" rejects a
                // new "cpuload".
                if (configurationExists(singleOidConfiguration.getName())) {
                    throw new CustomOidPollingConfigurationException("Configuration already exists with the name " + singleOidConfiguration.getName());
                }

                if (configuration == null) {
                    // The stored list is replaced, never changed in place: the constructor makes
                    // it immutable, so edits copy it, add or swap the entry, and wrap the copy in
                    // a new configuration.
                    configuration = new CustomOidPollingConfiguration(Collections.singletonList(singleOidConfiguration));
                } else {
                    List<SingleOidConfiguration> oidConfigurationList = new ArrayList<>(configuration.getOidConfigurationList());
                    oidConfigurationList.add(singleOidConfiguration);
                    configuration = new CustomOidPollingConfiguration(oidConfigurationList);
                }
            }
            return singleOidConfiguration;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SingleOidConfiguration updateConfiguration(UUID id, OidProperties oidProperties, OidAssociation oidAssociation) throws CustomOidPollingConfigurationException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(oidProperties);
        ValidationUtils.checkNull(oidAssociation);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try {
            validateOid(oidProperties.getValue());

            synchronized (configLock) {
                // An unknown id fails with the unchecked IllegalArgumentException, unlike the name
                // conflict below, which uses the checked exception.
                SingleOidConfiguration foundConfiguration = findConfiguration(id);
                if (foundConfiguration == null) {
                    throw new IllegalArgumentException("Unable to update configuration with id " + id + " since it does not exist");
                }

                SingleOidConfiguration newConfiguration = new SingleOidConfiguration(
                        foundConfiguration.getId(),
                        oidProperties,
                        oidAssociation);
                // The uniqueness check runs only when the name really changes ignoring case, so
                // keeping the same name, or changing only its letter case, does not collide with
                // the entry being replaced.
                if (!foundConfiguration.getName().equalsIgnoreCase(newConfiguration.getName())) {

                    if (configurationExists(newConfiguration.getName())) {
                        throw new CustomOidPollingConfigurationException("Configuration already exists with the name "
                                + newConfiguration.getName());
                    }
                }

                // configuration cannot be null here, because findConfiguration returned an entry
                // from it under the same lock hold.
                List<SingleOidConfiguration> oidConfigurationList = new ArrayList<>(configuration.getOidConfigurationList());
                // indexOf matches by equals; replacing at the same index keeps the list order, so
                // an entry at position 2 stays at position 2.
                int oldConfigurationIndex = oidConfigurationList.indexOf(foundConfiguration);
                if (oldConfigurationIndex == -1) {
                    throw new CustomOidPollingConfigurationException("Problem finding the existing configuration during update");
                }

                oidConfigurationList.remove(oldConfigurationIndex);
                oidConfigurationList.add(oldConfigurationIndex, newConfiguration);
                configuration = new CustomOidPollingConfiguration(oidConfigurationList);

                return newConfiguration;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SingleOidConfiguration deleteConfiguration(UUID id) {
        ValidationUtils.checkNull(id);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                SingleOidConfiguration foundConfiguration = findConfiguration(id);
                // An unknown id leaves the configuration untouched and returns null.
                if (foundConfiguration != null) {
                    List<SingleOidConfiguration> oidConfigurationList = new ArrayList<>(configuration.getOidConfigurationList());
                    // remove(Object) drops the first element equal to the found entry.
                    oidConfigurationList.remove(foundConfiguration);
                    configuration = new CustomOidPollingConfiguration(oidConfigurationList);
                }

                return foundConfiguration;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown() {
        // waitForShutdown is called only when shutdown() returns true.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Returns the first entry whose id equals the argument, or null when there is no configuration
     * or no match.
     */
    private SingleOidConfiguration findConfiguration(UUID id) {
        ValidationUtils.checkNull(id);
        synchronized (configLock) {
            if (configuration == null) {
                return null;
            }
            return configuration.getOidConfigurationList().stream()
                    .filter(singleOidConfiguration -> singleOidConfiguration.getId().equals(id))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Compares names ignoring case and returns false when no configuration exists yet.
     */
    private boolean configurationExists(String name) {
        ValidationUtils.checkNull(name);

        synchronized (configLock) {
            return configuration != null && configuration.getOidConfigurationList().stream()
                    .anyMatch(singleOidConfiguration -> singleOidConfiguration.getName().equalsIgnoreCase(name));
        }
    }

    private static void validateOid(Oid oid) throws CustomOidPollingConfigurationException {
        if (oid == null) {
            throw new CustomOidPollingConfigurationException("No OID provided.");
        }

        // The length check comes first so that get(0) below always has an element; "1" fails here,
        // "3.6" fails the first-arc check, and "1.3.6" passes both.
        if (oid.size() < 2) {
            throw new CustomOidPollingConfigurationException("OID must be at least 2 or more integers.");
        }

        int isoSubIdentifier = oid.get(0);
        if (isoSubIdentifier != 0 && isoSubIdentifier != 1 && isoSubIdentifier != 2) {
            throw new CustomOidPollingConfigurationException("OID first sub-identifier must be 0, 1, or 2.");
        }
    }
}
