/*
 * Holds the ServiceNow connection settings and the global courier field-option template in memory,
 * loads them from storage, checks updates and writes every change back. The connection settings go
 * through ServiceNowConfigPersistence into the property-node store. The template is converted by
 * ServiceNowGlobalCourierStorageConverter and written as an XML file in the app data folder. The
 * load, save, getter, update and clear methods each acquire the ShutdownSynchronizer and release
 * it in finally, and both configurations are only swapped under configLock. Each swap of the
 * connection settings fires a configUpdated event to the registered ServiceNowConfigListeners, and
 * close saves, shuts the synchronizer down and then closes the dispatcher.
 */
package com.melritix.lanet.server.servicenow;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowAlertConnector;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowConfigListener;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowEventAlertConnector;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowGlobalCourierStorageConfiguration;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentAlertConnector;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceNowConfigManagerImpl {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_MANAGER_CLOSED = "ServiceNow Config Manager is closed";
    private static final String INVALID_CONFIG_MSG = "An invalid ServiceNowConfiguration was loaded, {}";

    /**
     * Dispatcher for listener callbacks. fireConfigUpdatedEvent calls through its dispatching
     * proxy, and close() closes it as its last step.
     */
    private final EventDispatcher<ServiceNowConfigListener> eventDispatcher =
            EventDispatcher.makeDispatcher(ServiceNowConfigListener.class);

    /**
     * Gates the stateful operations: when acquire returns false they throw IllegalStateException
     * with ERROR_MANAGER_CLOSED. close() calls shutdown on it.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Guards swaps and snapshot copies of both configurations. Java monitors are reentrant, so
     * methods that already hold it can call setConfiguration and save, which synchronize on it
     * again.
     */
    private final Object configLock = new Object();
    private final ServiceNowConfigPersistence persistence;
    /**
     * Null until load or updateConfiguration sets it, and null again after clearConfiguration.
     */
    private volatile ServiceNowConfiguration configuration;

    private final ConfigFilePersister<ServiceNowGlobalCourierStorageConfiguration> globalConfigPersistence;
    /**
     * Null until load runs. Load sets it to an empty field-option list when no template file
     * exists.
     */
    private volatile ServiceNowGlobalCourierConfiguration globalCourierConfiguration;
    /**
     * App data directory from FileLocations, the folder in which the template file named below is
     * read and written.
     */
    private final File storedFolder;
    public static final String SERVICE_NOW_GLOBAL_COURIER_STORED_FILE = "serviceNowGlobalTemplate.xml";

    private final InternetProxyManager internetProxyManager;

    public ServiceNowConfigManagerImpl(PropNodeStore configStore, InternetProxyManager internetProxyManager,
                                       FileLocations fileLocations) throws JAXBException {
        ValidationUtils.checkAllNull(configStore, internetProxyManager, fileLocations);
        this.persistence = new ServiceNowConfigPersistence(configStore);
        // The XML persister is bound to the storage form of the template, so domain objects must
        // pass through ServiceNowGlobalCourierStorageConverter in both directions.
        this.globalConfigPersistence = ConfigFilePersisterFactory.makeXmlFilePersister(
                ServiceNowGlobalCourierStorageConfiguration.class);
        this.storedFolder = fileLocations.getAppDataDir();
        this.internetProxyManager = internetProxyManager;
        configuration = null;
    }

    /**
     * Loads both configurations, installs them and then saves them back. A configuration that
     * fails validation is still installed; the validity result only decides the log level.
     * Failures are logged rather than thrown. Because the connection settings are installed before
     * the template file is read, a failed file read leaves the new settings in place, keeps the
     * previous template and skips save.
     */
    public void load() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        ServiceNowGlobalCourierConfiguration loadedGlobalCourierConfigs;
        try {

            // Null when nothing is stored; validation then reports NO_CONFIGURATION_PROVIDED and a
            // warning is logged.
            ServiceNowConfiguration loadedConfigs = persistence.readConfigs();
            ConfigurationValidity configurationValidity = obtainConfigurationValidity(loadedConfigs);
            if (ConfigurationValidity.VALID.equals(configurationValidity)) {
                if (configuration == null) {
                    LOGGER.info(INVALID_CONFIG_MSG, "null configuration");
                }
            } else {
                LOGGER.warn(INVALID_CONFIG_MSG, configurationValidity);
            }
            synchronized (configLock) {
                // Fires a configUpdated event with the previous and loaded values, even when the
                // loaded value is null.
                setConfiguration(loadedConfigs);
            }

            File locateStoredFile = new File(storedFolder, SERVICE_NOW_GLOBAL_COURIER_STORED_FILE);
            if (locateStoredFile.exists()) { //Fall back to an empty template if none was stored
                try {
                    ServiceNowGlobalCourierStorageConfiguration readGlobalCourierStorageConfiguration =
                            globalConfigPersistence.readFile(storedFolder, SERVICE_NOW_GLOBAL_COURIER_STORED_FILE);
                    loadedGlobalCourierConfigs =
                            ServiceNowGlobalCourierStorageConverter.convertStorageToFieldOptions(
                                    readGlobalCourierStorageConfiguration);
                } catch (IOException e) {
                    LOGGER.error("Could not read the serviceNow global courier configs from stored file");
                    // Rethrown so the outer catch (Exception) logs it with its stack trace and the
                    // rest of load is skipped.
                    throw e;
                }
            } else {
                loadedGlobalCourierConfigs = new ServiceNowGlobalCourierConfiguration(new ArrayList<>());
            }

            ConfigurationValidity configurationValidityForGlobalCourier =
                    obtainGlobalCourierConfigurationValidity(loadedGlobalCourierConfigs);
            if (ConfigurationValidity.VALID.equals(configurationValidityForGlobalCourier)) {
                if (globalCourierConfiguration == null) {
                    LOGGER.info(INVALID_CONFIG_MSG, "null global courier configuration");
                }
            } else {
                LOGGER.warn(INVALID_CONFIG_MSG, configurationValidity);
            }
            synchronized (configLock) {
                this.globalCourierConfiguration = loadedGlobalCourierConfigs;
                // Writes the template back, so an absent file is created holding the empty list;
                // this save also rewrites the connection settings when they are non-null.
                this.save();
            }
        } catch (PropNodeStoreException pnse) {
            LOGGER.error("failed to read config", pnse);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Takes copies of both configurations under configLock, then writes each non-null one:
     * connection settings to the property-node store and the template to the XML file. Write
     * failures are logged, not thrown, so callers such as updateConfiguration return normally even
     * if nothing reached disk.
     */
    public void save() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            ServiceNowConfiguration configsToWrite = null;
            ServiceNowGlobalCourierConfiguration globalCourierConfigsToWrite = null;

            synchronized (configLock) {
                if (configuration != null) {
                    // The copy carries the same url, username, password array and integration type
                    // as the live object.
                    configsToWrite = new ServiceNowConfiguration(configuration.getUrl(), configuration.getUsername(),
                            configuration.getPassword(), configuration.getIntegrationType());
                }
                if (globalCourierConfiguration != null) {
                    globalCourierConfigsToWrite =
                            new ServiceNowGlobalCourierConfiguration(globalCourierConfiguration.getFieldOptions());
                }
            }

            if (configsToWrite != null) {
                persistence.writeConfigs(configsToWrite);
            } else {
                LOGGER.info("No configuration was found in memory, nothing saved to disk");
            }

            if (globalCourierConfigsToWrite != null) {
                ServiceNowGlobalCourierStorageConfiguration globalCourierStorageConfiguration =
                        ServiceNowGlobalCourierStorageConverter.convertFieldOptionsToStorage(
                                globalCourierConfigsToWrite);
                globalConfigPersistence.writeFile(storedFolder, SERVICE_NOW_GLOBAL_COURIER_STORED_FILE,
                        globalCourierStorageConfiguration);
            } else {
                LOGGER.info("No global courier configuration was found in memory, nothing saved to disk");
            }

        } catch (PropNodeStoreException | IOException pnse) {
            LOGGER.error("failed to write config", pnse);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void deleteFromDisk() {
        // we don't want to release the shutdown synchronizer here because we only call
        // this method from clearConfiguration() which is protected.
        try {
            persistence.deleteConfigs();
        } catch (PropNodeStoreException pnse) {
            LOGGER.error("failed to delete Service Now config", pnse);
        }
    }

    /**
     * Saves state before calling shutdown on the synchronizer. It waits only when shutdown returns
     * true, then closes the dispatcher.
     */
    public void close() {
        save();
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
        eventDispatcher.close();
    }

    /**
     * Returns the live object, or null when none is set.
     */
    public ServiceNowConfiguration getConfiguration() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                return configuration;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Updates the current configuration
     *
     * @param configuration the new ServiceNowConfiguration
     * @throws ServiceNowConfigInvalidOperationException if the configuration is invalid
     */
    public ServiceNowConfiguration updateConfiguration(ServiceNowConfiguration configuration) throws ServiceNowConfigInvalidOperationException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            // Any IllegalArgumentException thrown inside this try is reported as
            // NO_CONFIGURATION_PROVIDED by the catch below.
            ValidationUtils.checkNull(configuration);
            ConfigurationValidity configurationValidity = obtainConfigurationValidity(configuration);
            if (!ConfigurationValidity.VALID.equals(configurationValidity)) {
                throw new ServiceNowConfigInvalidOperationException(configurationValidity);
            } else {
                synchronized (configLock) {
                    // Installs the config and fires the event, then saves while still holding the
                    // lock. The method returns the newly installed object, not the previous one.
                    setConfiguration(configuration);
                    this.save();
                    return this.configuration;
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new ServiceNowConfigInvalidOperationException(ConfigurationValidity.NO_CONFIGURATION_PROVIDED);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the removed configuration. When none was set it returns null, and neither the event
     * nor the delete happens.
     */
    public ServiceNowConfiguration clearConfiguration() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                if (configuration != null) {
                    ServiceNowConfiguration oldConfig = setConfiguration(null);
                    // Removes the stored node so a later load finds nothing; a delete failure is
                    // only logged.
                    deleteFromDisk();
                    return oldConfig;
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
        return null;
    }

    /**
     * Swaps the field, notifies listeners with the old and new values and returns the old one.
     * Callers in this class already hold configLock, so listeners run while it is held.
     */
    private ServiceNowConfiguration setConfiguration(ServiceNowConfiguration serviceNowConfiguration) {
        ServiceNowConfiguration prevConfig;
        synchronized (configLock) {
            prevConfig = configuration;
            configuration = serviceNowConfiguration;
        }
        fireConfigUpdatedEvent(new ServiceNowConfigListener.ServiceNowConfigEvent(this, prevConfig, serviceNowConfiguration));
        return prevConfig;
    }

    /**
     * @param serviceNowConfiguration the config to be validated
     * @return true if config is valid, false otherwise
     */
    public boolean isValidConfig(ServiceNowConfiguration serviceNowConfiguration) {
        return ConfigurationValidity.VALID.equals(obtainConfigurationValidity(serviceNowConfiguration));
    }

    /**
     * @param serviceNowConfiguration the config to be validated
     * @return an enum value detailing what the validity of the configuration is
     */
    public ConfigurationValidity obtainConfigurationValidity(ServiceNowConfiguration serviceNowConfiguration) {
        if (serviceNowConfiguration == null) {
            return ConfigurationValidity.NO_CONFIGURATION_PROVIDED;
        }

        // Only an empty URL is rejected here; a non-empty one goes on to the connector check.
        if (serviceNowConfiguration.getUrl().isEmpty()) {
            return ConfigurationValidity.INVALID_URL;
        }

        try {
            final ServiceNowConfiguration.IntegrationType integrationType = serviceNowConfiguration.getIntegrationType();
            final ServiceNowAlertConnector<?, ?, ?> connector;
            // Builds the connector matching the type, passing the current proxy configuration, and
            // lets it report the final validity. For example, an INCIDENT config yields whatever
            // ServiceNowIncidentAlertConnector.obtainConfigurationValidity returns.
            switch (integrationType) {
            case INCIDENT:
                connector = new ServiceNowIncidentAlertConnector(serviceNowConfiguration,
                        internetProxyManager.getConfiguration());
                break;
            case EVENT_MANAGEMENT_PLUGIN:
                connector = new ServiceNowEventAlertConnector(serviceNowConfiguration,
                        internetProxyManager.getConfiguration());
                break;
            default:
                LOGGER.error("Unsupported integration type {}", integrationType);
                return ConfigurationValidity.UNSUPPORTED_INTEGRATION_TYPE;
            }
            return connector.obtainConfigurationValidity();
        } catch (Exception ex) {
            // Any exception while building or checking the connector maps to UNKNOWN instead of
            // propagating.
            LOGGER.error("Unable to create ServiceNowIncidentConnector", ex);
            return ConfigurationValidity.UNKNOWN;
        }
    }

    /**
     * @return the current global courier configuration
     */
    public ServiceNowGlobalCourierConfiguration getGlobalCourierConfiguration() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Returns the live template, which is null before load has run.
                return globalCourierConfiguration;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Updates the current configuration
     *
     * @param globalCourierConfiguration the new ServiceNow Global courier Configuration
     * @throws ServiceNowConfigInvalidOperationException if the configuration is invalid
     */
    public ServiceNowGlobalCourierConfiguration updateGlobalCourierConfiguration(
            ServiceNowGlobalCourierConfiguration globalCourierConfiguration) throws ServiceNowConfigInvalidOperationException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            ValidationUtils.checkNull(globalCourierConfiguration);
            ConfigurationValidity configurationValidity =
                    obtainGlobalCourierConfigurationValidity(globalCourierConfiguration);
            if (!ConfigurationValidity.VALID.equals(configurationValidity)) {
                throw new ServiceNowConfigInvalidOperationException(configurationValidity);
            } else {
                synchronized (configLock) {
                    // Unlike updateConfiguration, this returns the previous template, which is
                    // null if load has not run, and it fires no listener event.
                    ServiceNowGlobalCourierConfiguration prevConfig = this.globalCourierConfiguration;
                    this.globalCourierConfiguration = globalCourierConfiguration;
                    this.save();
                    return prevConfig;
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new ServiceNowConfigInvalidOperationException(ConfigurationValidity.NO_CONFIGURATION_PROVIDED);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * @param globalCourierConfiguration the config to be validated
     * @return an enum value detailing what the validity of the configuration is
     */
    public static ConfigurationValidity obtainGlobalCourierConfigurationValidity(
            ServiceNowGlobalCourierConfiguration globalCourierConfiguration) {
        // Only a null template is rejected; any non-null one, including one with an empty
        // field-option list, is VALID.
        if (globalCourierConfiguration == null) {
            return ConfigurationValidity.NO_CONFIGURATION_PROVIDED;
        }
        // no more validation supported for now
        return ConfigurationValidity.VALID;
    }

    public void addListener(ServiceNowConfigListener serviceNowConfigListener) {
        eventDispatcher.addListener(serviceNowConfigListener);
    }

    public void removeListener(ServiceNowConfigListener serviceNowConfigListener) {
        eventDispatcher.removeListener(serviceNowConfigListener);
    }

    /**
     * Each listener added through addListener receives the event through the dispatcher's proxy.
     */
    private void fireConfigUpdatedEvent(ServiceNowConfigListener.ServiceNowConfigEvent configEvent) {
        ValidationUtils.checkNull(configEvent);
        eventDispatcher.getDispatchingProxy().configUpdated(configEvent);
    }

    /**
     * The description of each constant becomes the message of
     * ServiceNowConfigInvalidOperationException.
     */
    public enum ConfigurationValidity {
        VALID("Configuration is valid"),
        NO_CONFIGURATION_PROVIDED("No configuration provided"),
        UNSUPPORTED_INTEGRATION_TYPE("The integration type provided is not supported"),
        INVALID_URL("The URL for the configuration is invalid"),
        CONNECTION_OR_CREDENTIALS_FAILED("Unable to connect to the ServiceNow instance with the provided credentials"),
        EVENT_PLUGIN_NOT_INSTALLED("The event plugin for ServiceNow is not installed"),
        POTENTIAL_SLEEPY_INSTANCE("An illegal content type was detected from a ServiceNow response. The ServiceNow " +
                "instance may be sleeping..."),
        UNKNOWN("Unable to obtain configuration validity");

        private final String description;

        ConfigurationValidity(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Carries the failing validity so callers can read the exact reason through
     * getConfigurationValidity.
     */
    public static class ServiceNowConfigInvalidOperationException extends Exception {
        private final ConfigurationValidity invalidValue;

        public ServiceNowConfigInvalidOperationException(ConfigurationValidity invalidValue) {
            super(invalidValue.getDescription());
            this.invalidValue = invalidValue;
        }

        public ConfigurationValidity getConfigurationValidity() {
            return invalidValue;
        }
    }

}
