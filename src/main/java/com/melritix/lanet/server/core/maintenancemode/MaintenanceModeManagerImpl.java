/*
 * Thread-safe holder of the active maintenance-mode definition that persists each change to a JSON
 * file and dispatches it to listeners. The constructor builds the file persistence manager, then
 * restores any saved definition through setMaintenanceMode. Every public call first acquires the
 * shutdown synchronizer, so after shutdown all of them throw IllegalStateException. The two
 * mutators are synchronized, so set-dispatch-write sequences never interleave.
 */
package com.melritix.lanet.server.core.maintenancemode;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.concurrent.AtomicUtils;
import com.melritix.lanet.commons.configpersistence.FilePersistenceManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.maintenancemode.persistance.MaintenanceModeDefinitionJson;
import com.melritix.lanet.server.rest.ObjectMapperProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class MaintenanceModeManagerImpl implements MaintenanceModeManager
{

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String CLOSED_ERROR = "MaintenanceModeManagerImpl is closed";
    /**
     * Starts as an empty definition, so readers always get a non-null value even if nothing was
     * loaded from disk.
     */
    private final AtomicReference<MaintenanceModeDefinition> activeMaintenanceDefinition = new AtomicReference<>(new MaintenanceModeDefinition(Collections.emptySet(), Collections.emptySet()));

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final EventDispatcher<MaintenanceModeChangeListener> maintenanceChangeListeners = EventDispatcher.makeDispatcher(MaintenanceModeChangeListener.class);
    /**
     * Converts between MaintenanceModeDefinitionJson on disk and the in-memory definition.
     */
    private final FilePersistenceManager<MaintenanceModeDefinitionJson, MaintenanceModeDefinition> persistenceManager;

    public MaintenanceModeManagerImpl(FileLocations fileLocations)
    {
        ValidationUtils.checkNull(fileLocations);
        this.persistenceManager = new FilePersistenceManager.Builder<MaintenanceModeDefinitionJson, MaintenanceModeDefinition>(
            MaintenanceModeDefinitionJson.class,
            MaintenanceModeDefinition.class
        )
            .useJsonFile(ObjectMapperProvider.createDefaultObjectMapper())
            .setFromStorageFormatFunction(MaintenanceModeDefinitionJson::asMaintenanceModeDefinition)
            .setToStorageFormatFunction(MaintenanceModeDefinitionJson::buildFromDefinition)
            .setConfigFolder(fileLocations.getAppDataDir())
            .setFileName("maintenanceModeDef.json")
            .build();

        // Load the config if it exists
        try {
            // A null result leaves the empty default in place; a read IOException is logged and
            // the manager still starts empty.
            final MaintenanceModeDefinition maintenanceModeDefinition = persistenceManager.readConfig();
            if (maintenanceModeDefinition != null) {
                // Goes through the normal setter, which writes the loaded definition back to the
                // file; no listeners are registered yet, so nobody is notified.
                setMaintenanceMode(maintenanceModeDefinition);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to read config from disk", e);
        }

    }

    @Override
    public void addMaintenanceModeChangeListener(MaintenanceModeChangeListener maintenanceModeChangeListener)
    {
        ValidationUtils.checkNull(maintenanceModeChangeListener);
        // The acquire and release pair lets shutdown wait for calls in progress and rejects calls
        // made after it.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(CLOSED_ERROR);
        }
        try {
            maintenanceChangeListeners.addListener(maintenanceModeChangeListener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeMaintenanceModeChangeListener(MaintenanceModeChangeListener maintenanceModeChangeListener)
    {
        ValidationUtils.checkNull(maintenanceModeChangeListener);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(CLOSED_ERROR);
        }
        try {
            maintenanceChangeListeners.removeListener(maintenanceModeChangeListener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown()
    {
        // Waits for in-flight calls to finish before closing the dispatcher, so no dispatch runs
        // on a closed dispatcher.
        shutdownSynchronizer.shutdownAndWait();
        maintenanceChangeListeners.close();
    }

    @Override
    public MaintenanceModeDefinition getCurrentMaintenanceModeDefinition()
    {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(CLOSED_ERROR);
        }
        try {
            return activeMaintenanceDefinition.get();
        } finally {
            shutdownSynchronizer.release();
        }

    }

    /**
     * Order is update memory, notify listeners, then write to disk. A write failure is only
     * logged, so the new definition stays active and already dispatched even if the file still
     * holds the old one.
     */
    @Override
    public synchronized void setMaintenanceMode(MaintenanceModeDefinition maintenanceModeDefinition)
    {
        ValidationUtils.checkNull(maintenanceModeDefinition);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(CLOSED_ERROR);
        }
        try {
            activeMaintenanceDefinition.set(maintenanceModeDefinition);
            maintenanceChangeListeners.getDispatchingProxy().onNewMaintenanceModeSet(maintenanceModeDefinition);

            // Write the updated config to disk
            try {
                persistenceManager.writeConfig(maintenanceModeDefinition);
            } catch (IOException e) {
                LOGGER.warn("Failed to write the config", e);
            }

        } finally {
            shutdownSynchronizer.release();
        }

    }

    @Override
    public void clearMaintenanceMode()
    {
        // Listeners see onNewMaintenanceModeSet with an empty definition; onMaintenanceModeCleared
        // is not called from here.
        setMaintenanceMode(new MaintenanceModeDefinition(Collections.emptySet(), Collections.emptySet()));
    }

    @Override
    public synchronized void applyMaintenanceModeDefinitionChange(Function<MaintenanceModeDefinition, MaintenanceModeDefinition> definitionChangeFunction)
    {
        ValidationUtils.checkNull(definitionChangeFunction);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(CLOSED_ERROR);
        }
        try {

            // The function receives the active definition, and its result is the value dispatched
            // and written below.
            final MaintenanceModeDefinition newDefinition = AtomicUtils.applyChanges(activeMaintenanceDefinition, definitionChangeFunction);
            maintenanceChangeListeners.getDispatchingProxy().onNewMaintenanceModeSet(newDefinition);

            // Write the updated config to disk
            try {
                persistenceManager.writeConfig(newDefinition);
            } catch (IOException e) {
                LOGGER.warn("Failed to write the config", e);
            }

        } finally {
            shutdownSynchronizer.release();
        }

    }

}
