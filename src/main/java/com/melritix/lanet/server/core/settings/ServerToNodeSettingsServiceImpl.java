/*
 * Keeps the current server-to-node settings behind a private lock and notifies registered
 * listeners when a different value is set. Reads and writes of the settings field both go through
 * that lock. A set call whose value is equal to the current settings changes nothing and sends no
 * notification.
 */
package com.melritix.lanet.server.core.settings;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerToNodeSettingsServiceImpl implements ServerServerToNodeSettingsService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The listeners are called through the dispatcher's proxy, so a single call reaches every
     * registered listener.
     */
    private final EventDispatcher<ServerToNodeSettingsChangeListener> listeners
            = EventDispatcher.makeDispatcher(ServerToNodeSettingsChangeListener.class);

    private final Object lock = new Object();

    @GuardedBy("lock")
    private ServerToNodeSettings settings;

    public ServerToNodeSettingsServiceImpl(ServerToNodeSettings settings) {
        ValidationUtils.checkNull(settings);

        this.settings = settings;
        LOGGER.info("Initializing server to node settings: {}", settings);
    }

    public ServerToNodeSettingsServiceImpl() {
        this(ServerToNodeSettings.getDefaultSettings());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerToNodeSettings getSettings() {
        // The lock makes each reader see the latest value stored by setServerToNodeSettings.
        synchronized (lock) {
            return settings;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setServerToNodeSettings(ServerToNodeSettings serverToNodeSettings) {
        ValidationUtils.checkNull(serverToNodeSettings);

        synchronized (lock) {
            // The comparison uses ServerToNodeSettings.equals, so a separately built object with
            // identical values does not cause a notification.
            if (!settings.equals(serverToNodeSettings)) {
                ServerToNodeSettings oldSettings = settings;
                settings = serverToNodeSettings;
                // The notification is sent while the lock is still held, so it finishes being
                // dispatched before another set or get can take the lock.
                listeners.getDispatchingProxy().settingsChanged(oldSettings, serverToNodeSettings);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(ServerToNodeSettingsChangeListener listener) {
        ValidationUtils.checkNull(listener);

        listeners.addListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(ServerToNodeSettingsChangeListener listener) {
        ValidationUtils.checkNull(listener);

        listeners.removeListener(listener);
    }

}
