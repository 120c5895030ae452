/*
 * Holds the single APIC-EM configuration in memory, loads it from and saves it to a property node
 * store, and tells registered listeners when it changes or is cleared. Each public read or update
 * first acquires the shutdown synchronizer and releases it in a finally block, and throws
 * IllegalStateException when acquire fails after close. Updates check the new credentials by
 * authenticating against the server through the current internet proxy settings before anything is
 * stored. The in-memory value lives in an atomic reference, each change is written to the store
 * inside the function passed to applyChanges, and close writes the current value once more.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.server.apicem.ApicEmConfigListener.ApicEmConfigEvent;
import com.melritix.lanet.server.apicem.ApicEmConfigListener.ApicEmConfigEvent.ApicEmConfigEventType;
import com.melritix.lanet.server.apicem.ApicEmConfigManager.ApicEmConfigInvalidOperationException.ErrorType;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.poller.vendorApiClient.ApiHttpClient.NotAuthenticatedException;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.concurrent.AtomicUtils.applyChanges;

public class ApicEmConfigManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ERROR_APIC_EM_CONFIG_MANAGER_CLOSED = "ApicEm Config Manager is closed";

    /**
     * A false result from acquire is treated as closed; close calls shutdown on it and then
     * waitForShutdown.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final EventDispatcher<ApicEmConfigListener> configEventDispatcher = EventDispatcher.makeDispatcher(ApicEmConfigListener.class);
    private final InternetProxyManager internetProxyManager;
    /**
     * Stays null when the manager is built from a ready configuration, which makes load, save and
     * delete skip the store.
     */
    private ApicEmConfigPersistence apicEmConfigPersistence;
    /**
     * Null means no configuration is set; getConfiguration and clearConfiguration both return null
     * in that case.
     */
    private final AtomicReference<ApicEmConfiguration> configReference = new AtomicReference<>();

    public ApicEmConfigManager(PropNodeStore configStore, InternetProxyManager internetProxyManager) {
        checkNull(configStore);
        checkNull(internetProxyManager);

        this.apicEmConfigPersistence =  new ApicEmConfigPersistence(configStore);
        this.internetProxyManager = internetProxyManager;
        // Starts empty, so load must be called before the stored configuration is visible.
        this.configReference.set(null);
    }

    /**
     * Builds a manager with a fixed starting configuration and no store, so changes live only in
     * memory.
     */
    public ApicEmConfigManager(ApicEmConfiguration config, InternetProxyManager internetProxyManager) {
        checkNull(config);
        this.internetProxyManager = internetProxyManager;
        this.configReference.set(config);
    }

    public void load() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APIC_EM_CONFIG_MANAGER_CLOSED);
        }
        try {
            // The function's result becomes the held configuration: with no store the previous
            // value is kept, and a failed read yields null, dropping whatever was held before.
            applyChanges(configReference, prevConfig -> {
                if (apicEmConfigPersistence == null) {
                    return prevConfig;
                }
                try {
                    ApicEmConfiguration loadedConfigs = apicEmConfigPersistence.readConfigs();
                    if (loadedConfigs == null) {
                        LOGGER.info("No configuration was loaded");
                    }
                    return loadedConfigs;
                } catch (PropNodeStoreException propNodeStoreException) {
                    LOGGER.error("failed to read ApicEm config", propNodeStoreException);
                    return null;
                } catch (Exception exception) {
                    LOGGER.error(exception.getMessage(), exception);
                    return null;
                }
            });
            // A change event goes out only when a configuration is present afterwards, so an empty
            // store or a failed read fires nothing.
            if (configReference.get() != null) {
                fireEvent(new ApicEmConfigEvent(ApicEmConfigEventType.CONFIG_CHANGED));
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void save(ApicEmConfiguration configuration) {
        if (apicEmConfigPersistence == null) {
            return;
        }
        try {
            // Writes a fresh instance built from the three fields; a null configuration is only
            // logged and nothing reaches the store.
            ApicEmConfiguration configsToWrite = null;
            if (configuration != null) {
                configsToWrite = new ApicEmConfiguration(configuration.getHostname(),
                        configuration.getUsername(),
                        configuration.getPassword());
            }
            if (configsToWrite != null) {
                apicEmConfigPersistence.writeConfigs(configsToWrite);
            } else {
                LOGGER.info("No configuration was found in memory, nothing saved to disk");
            }
        } catch (PropNodeStoreException propNodeStoreException) {
            LOGGER.error("failed to write ApicEm config", propNodeStoreException);
        }
    }

    private void delete() {
        if (apicEmConfigPersistence == null) {
            return;
        }
        try {
            apicEmConfigPersistence.deleteConfig();
        } catch (PropNodeStoreException e) {
            LOGGER.error("failed to delete APIC-EM config", e);
            // Unlike save, a delete failure is rethrown, so clearConfiguration ends with that
            // exception and fires no event.
            throw new IllegalStateException("failed to delete APIC-EM config", e);
        }
    }

    public void close() {
        // Only when shutdown returns true is the current configuration saved before waiting on
        // waitForShutdown.
        if (shutdownSynchronizer.shutdown()) {
            save(configReference.get());
            shutdownSynchronizer.waitForShutdown();
        }
    }

    public ApicEmConfiguration getConfiguration() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APIC_EM_CONFIG_MANAGER_CLOSED);
        }
        try {
            ApicEmConfiguration configuration = configReference.get();
            if (configuration == null) {
                return null;
            }

            // Hands out a new instance built from the held fields rather than the held object
            // itself.
            return new ApicEmConfiguration(configuration.getHostname(), configuration.getUsername(), configuration.getPassword());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public ApicEmConfiguration updateConfiguration(ApicEmConfiguration apicEmConfiguration) throws ApicEmConfigInvalidOperationException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APIC_EM_CONFIG_MANAGER_CLOSED);
        }

        try {
            checkNull(apicEmConfiguration);

            // Credentials are checked against the server before memory or the store change, so a
            // rejected configuration leaves both as they were.
            validateConfigs(apicEmConfiguration);

            // The store write happens inside the update function, and a new instance is held
            // rather than the caller's object.
            ApicEmConfiguration updatedConfig = applyChanges(configReference, prevConfig -> {
                ApicEmConfiguration configuration = new ApicEmConfiguration(apicEmConfiguration.getHostname(),
                        apicEmConfiguration.getUsername(), apicEmConfiguration.getPassword());
                save(configuration);
                return configuration;
            });
            fireEvent(new ApicEmConfigEvent(ApicEmConfigEventType.CONFIG_CHANGED));
            return updatedConfig;
        } catch (IllegalArgumentException illegalArgumentException) {
            throw new ApicEmConfigInvalidOperationException(ErrorType.NULL_CONFIGS);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public ApicEmConfiguration clearConfiguration() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APIC_EM_CONFIG_MANAGER_CLOSED);
        }
        try {
            // Takes a copy of the current value to return; when nothing is set there is no delete
            // and no event.
            ApicEmConfiguration oldConfig = getConfiguration();
            if (oldConfig == null) {
                return null;
            }
            applyChanges(configReference, prevConfig -> {
                // A delete failure is rethrown, so memory and the stored node stay as they were.
                delete();
                return null;
            });
            fireEvent(new ApicEmConfigEvent(ApicEmConfigEventType.CONFIG_CLEARED));
            return oldConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void validateConfigs(ApicEmConfiguration apicEmConfigs) throws ApicEmConfigInvalidOperationException {
        try {
            // Builds a one-off HTTP client from the given settings and the current proxy
            // configuration, and uses renewing its authentication as the test.
            ApicEmHttpClient apicEmHttpClient = new ApicEmHttpClient(apicEmConfigs,
                    internetProxyManager.getConfiguration());
            apicEmHttpClient.renewAuthentication();
        } catch (Exception exception) {
            // A rejected login maps to INVALID_CREDENTIALS without logging; every other failure is
            // logged and maps to APICEM_HTTP_CLIENT_EXCEPTION.
            if (exception instanceof NotAuthenticatedException) {
                throw new ApicEmConfigInvalidOperationException(ErrorType.INVALID_CREDENTIALS);
            }
            LOGGER.error(exception.getMessage(), exception);
            throw new ApicEmConfigInvalidOperationException(ErrorType.APICEM_HTTP_CLIENT_EXCEPTION);
        }
    }

    public void addConfigListener(ApicEmConfigListener listener) {
        checkNull(listener);
        configEventDispatcher.addListener(listener);
    }

    public void removeConfigListener(ApicEmConfigListener listener) {
        checkNull(listener);
        configEventDispatcher.removeListener(listener);
    }

    private void fireEvent(ApicEmConfigEvent event) {
        checkNull(event);
        // Calling configEvent on the dispatching proxy delivers the event to the registered
        // listeners.
        configEventDispatcher.getDispatchingProxy().configEvent(event);
    }

    /**
     * Carries one ErrorType, and its message is that type's name, for example INVALID_CREDENTIALS.
     */
    public static class ApicEmConfigInvalidOperationException extends Exception {

        public static enum ErrorType {
            INVALID_CREDENTIALS, NULL_CONFIGS, APICEM_HTTP_CLIENT_EXCEPTION
        }

        private final ErrorType errorType;

        public ApicEmConfigInvalidOperationException(ErrorType errorType) {
            super(errorType.toString());
            this.errorType = errorType;
        }

        public ErrorType getErrorType() {
            return errorType;
        }
    }

}
