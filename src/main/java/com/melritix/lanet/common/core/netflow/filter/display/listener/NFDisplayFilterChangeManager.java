/*
 * Keeps a registry of display filter change listeners and broadcasts events to them. Settings
 * changes are delivered by tasks submitted to SerialExecutors.EDT_EXECUTOR. Each task loops over
 * all listeners and logs any exception, so the remaining listeners are still notified. Repository
 * state is split into its application definition and filter parts and pushed directly from the
 * calling thread. It goes only to listeners that also implement
 * NFReplicateDisplayFilterChangeListener.
 */
package com.melritix.lanet.common.core.netflow.filter.display.listener;

import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class NFDisplayFilterChangeManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A CopyOnWriteArrayList, so each fire loop iterates over a snapshot: listeners added or
     * removed during notification cause no ConcurrentModificationException and take effect from
     * the next event. Duplicates are allowed, so a listener added twice is notified twice.
     */
    private final List<NFDisplayFilterChangeListener> listeners;

    private NFDisplayFilterChangeManager() {
        this.listeners = new CopyOnWriteArrayList<NFDisplayFilterChangeListener>();
    }

    public static NFDisplayFilterChangeManager newInstance() {
        return new NFDisplayFilterChangeManager();
    }

    public void addListener(NFDisplayFilterChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        this.listeners.add(listener);
    }

    /**
     * Removes only the first entry equal to the listener; removing one that is not registered
     * changes nothing.
     */
    public void removeListener(NFDisplayFilterChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        this.listeners.remove(listener);
    }

    /**
     * viewId and selectedFilterUuid must be non-null. The list and sets reach listeners exactly as
     * given, with no copy, so changes the caller makes after firing may be seen by a listener that
     * runs later.
     */
    public void fireFilterSettingsChanged(final NFViewId viewId, final UUID selectedFilterUuid, final List<String> sortedFilterNameList, final Set<UUID> changedFilters, final Set<UUID> deletedFilters) {
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(selectedFilterUuid);
        Runnable fireChangeTask = new Runnable() {

            @Override
            public void run() {
                for (NFDisplayFilterChangeListener listener : NFDisplayFilterChangeManager.this.listeners) {
                    try {
                        listener.filterSettingsChanged(viewId, selectedFilterUuid, sortedFilterNameList, changedFilters, deletedFilters);
                    } catch (Exception e) {
                        LOGGER.error("exception in netflow filter listener", e);
                    }
                }
            }
        };
        // Listener calls happen inside this submitted task, not directly in this method, unlike
        // fireState and fireUpdateState.
        SerialExecutors.EDT_EXECUTOR.execute(fireChangeTask);
    }

    /**
     * Pushes the repository contents to replication-capable listeners on the calling thread. No
     * exception is caught here, so a listener that throws ends the loop and the exception reaches
     * the caller.
     */
    public void fireState(NFDisplayFilterRepositorySet repository) {
        ValidationUtils.checkNull(repository);
        ProtocolApplicationRepository applicationDefinitionRepository = repository.getDefinitionRepository();
        NFDisplayFilterRepository displayFilterRepository = repository.getFilterRepository();

        for (NFDisplayFilterChangeListener listener : this.listeners) {
            // Plain NFDisplayFilterChangeListener instances have no state callback and are
            // skipped.
            if (listener instanceof NFReplicateDisplayFilterChangeListener) {
                final NFReplicateDisplayFilterChangeListener filterChangeListener = (NFReplicateDisplayFilterChangeListener)listener;
                filterChangeListener.stateFired(applicationDefinitionRepository, displayFilterRepository);
            }
        }
    }

    /**
     * Same dispatch as fireState, but calls stateUpdateFired instead of stateFired.
     */
    public void fireUpdateState(NFDisplayFilterRepositorySet repository) {
        ValidationUtils.checkNull(repository);
        ProtocolApplicationRepository applicationDefinitionRepository = repository.getDefinitionRepository();
        NFDisplayFilterRepository displayFilterRepository = repository.getFilterRepository();
        for (NFDisplayFilterChangeListener listener : this.listeners) {
            if (listener instanceof NFReplicateDisplayFilterChangeListener) {
                final NFReplicateDisplayFilterChangeListener filterChangeListener = (NFReplicateDisplayFilterChangeListener)listener;
                filterChangeListener.stateUpdateFired(applicationDefinitionRepository, displayFilterRepository);
            }
        }
    }

    /**
     * Without NFViewId
     */
    public void fireFilterSettingsChanged(final  List<String> sortedFilterNameList, final Set<UUID> changedFilters, final Set<UUID> deletedFilters) {

        // No argument is checked here; listeners receive the three-argument callback, which
        // carries no view id or selected filter.
        Runnable fireChangeTask = new Runnable() {
            
            @Override
            public void run() {
                for (NFDisplayFilterChangeListener listener : NFDisplayFilterChangeManager.this.listeners) {
                    try {
                        listener.filterSettingsChanged(sortedFilterNameList, changedFilters, deletedFilters);
                    } catch (Exception e) {
                        LOGGER.error("exception in netflow filter listener", e);
                    }
                }
            }
        };
        SerialExecutors.EDT_EXECUTOR.execute(fireChangeTask);
    }
}
