/*
 * Keeps the current connection properties in memory, mirrors each change to the config store
 * through AnalyticsServerConnectionPropertiesPersistence, and notifies registered listeners
 * through an EventDispatcher. Each public method except close first acquires the
 * ShutdownSynchronizer, releases it in a finally block, and throws IllegalStateException when
 * acquire returns false. The in-memory value is read and written only under configLock. Until
 * start runs, getProperties returns null.
 */
package com.melritix.lanet.server.analytics.config;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class AnalyticsServerConnectionPropertiesManagerImpl implements AnalyticsServerConnectionPropertiesManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String MANAGER_SHUT_DOWN_MESSAGE = "The Analytics Server Connection Properties Manager " +
            "is closed";

    private final AnalyticsServerConnectionPropertiesPersistence persistence;

    private final Object configLock = new Object();
    /**
     * Shared by every public method and by close; an acquire that returns false is treated as the
     * manager being closed.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final EventDispatcher<AnalyticsServerConnectionPropertiesChangeListener> eventDispatcher =
            new EventDispatcher<>(AnalyticsServerConnectionPropertiesChangeListener.class);

    @GuardedBy("configLock")
    private AnalyticsServerConnectionProperties properties;

    public AnalyticsServerConnectionPropertiesManagerImpl(PropNodeStore configStore) {
        ValidationUtils.checkNull(configStore);
        this.persistence = new AnalyticsServerConnectionPropertiesPersistence(configStore);
    }

    @Override
    public AnalyticsServerConnectionProperties getProperties() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_SHUT_DOWN_MESSAGE);
        }
        AnalyticsServerConnectionProperties properties;
        try {
            synchronized (configLock) {
                properties = this.properties;
            }
        } finally {
            shutdownSynchronizer.release();
        }
        return properties;
    }

    @Override
    public void start() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_SHUT_DOWN_MESSAGE);
        }
        try {
            // A store read failure is logged and leaves the properties null instead of failing
            // start.
            loadFromStore();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void close() throws PropNodeStoreException {
        // The body runs only when shutdown() returns true. It waits for calls that still hold the
        // synchronizer first, then saves the properties, then closes the dispatcher.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            try {
                // Writes the in-memory properties back to the store; nothing is written when they
                // are null.
                saveToStore();
            } finally {
                // The dispatcher is closed even when saving throws, and that exception still
                // reaches the caller.
                eventDispatcher.close();
            }
        }
    }

    @Override
    public void updateProperties(AnalyticsServerConnectionProperties newProperties) throws PropNodeStoreException {
        ValidationUtils.checkNull(newProperties);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_SHUT_DOWN_MESSAGE);
        }
        try {
            synchronized (configLock) {
                // Equal properties, including the same token, make this a no-op: nothing is
                // written and no listener is notified.
                if (!Objects.equals(properties, newProperties)) {
                    // The store is written before memory and listeners are updated, so if the
                    // write throws, the old value stays current and no event is sent.
                    persistence.writeProperties(newProperties);
                    properties = newProperties;
                    eventDispatcher.getDispatchingProxy().onConnectionPropertiesChanged(newProperties);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public AnalyticsServerConnectionProperties deleteProperties() throws PropNodeStoreException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_SHUT_DOWN_MESSAGE);
        }
        AnalyticsServerConnectionProperties savedProperties = null;
        try {
            synchronized (configLock) {
                // When the in-memory value is already null, the call does nothing, sends no event
                // and returns null.
                if (properties != null) {
                    persistence.deleteProperties();
                    savedProperties = properties;
                    properties = null;
                    // Listeners receive null as the sign of deletion.
                    eventDispatcher.getDispatchingProxy().onConnectionPropertiesChanged(null);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
        // Returns the properties that were removed, or null if there were none.
        return savedProperties;
    }

    @Override
    public void addPropertiesChangeListener(AnalyticsServerConnectionPropertiesChangeListener changeListener) {
        ValidationUtils.checkNull(changeListener);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_SHUT_DOWN_MESSAGE);
        }
        try {
            eventDispatcher.addListener(changeListener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removePropertiesChangeListener(AnalyticsServerConnectionPropertiesChangeListener changeListener) {
        ValidationUtils.checkNull(changeListener);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_SHUT_DOWN_MESSAGE);
        }
        try {
            eventDispatcher.removeListener(changeListener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void saveToStore() throws PropNodeStoreException {
        synchronized (configLock) {
            if (properties != null) {
                persistence.writeProperties(properties);
            }
        }
    }

    private void loadFromStore() {
        synchronized (configLock) {
            try {
                // Gives null when no properties node is stored.
                properties = persistence.readProperties();
            } catch (PropNodeStoreException e) {
                LOGGER.warn(
                        "Error when loading analytics server connection properties from the store, " +
                                "setting the properties as null",
                        e);
                properties = null;
            }
        }
    }
}
