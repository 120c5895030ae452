/*
 * Feeds replicated display-filter state into an NFDisplayFilterClientManager. stateFired
 * initialises the manager's repositories once, then releases a latch so threads waiting for the
 * first load can continue. stateUpdateFired passes fresh entry-list copies of both repositories to
 * updateRepositorySet on every call. Both state methods take the same eventLock, so a first load
 * and an update never run inside this processor at the same time, and the two
 * filterSettingsChanged callbacks take no action.
 */
package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFReplicateDisplayFilterChangeListener;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.jcip.annotations.GuardedBy;

/**
 * This class receives replicated display filter state and loads
 * it into the display filter client manager.
 *
 * @see NFDisplayFilterClientManager
 */
public class NFDisplayFilterProcessor implements NFReplicateDisplayFilterChangeListener {
    private final NFDisplayFilterClientManager filterManager;

    /**
     * Becomes true after the first successful initRepository call and is never reset, so later
     * stateFired calls are dropped; it is only read or written while holding eventLock.
     */
    private boolean isLoaded = false;

    private final Object eventLock = new Object();

    /**
     * Counted down once, after the first repository load; with the default count of 1 that single
     * countDown releases every thread waiting on it.
     */
    private final CountDownLatch loadedCountDownLatch;

    public NFDisplayFilterProcessor(NFDisplayFilterClientManager filterManager) {
        ValidationUtils.checkNull(filterManager);
        this.filterManager = filterManager;
        this.loadedCountDownLatch = new CountDownLatch(1);
    }

    /**
     * Lets the owner pass in a latch it already awaits, so it learns when the first load has
     * finished.
     */
    public NFDisplayFilterProcessor(NFDisplayFilterClientManager filterManager, CountDownLatch loadedCountDownLatch) {
        ValidationUtils.checkNull(filterManager);
        ValidationUtils.checkNull(loadedCountDownLatch);
        this.filterManager = filterManager;
        this.loadedCountDownLatch = loadedCountDownLatch;
    }

    /**
     * Ignored: this processor reacts only to the stateFired and stateUpdateFired events.
     */
    @Override
    public void filterSettingsChanged(NFViewId viewId, UUID selectedFilterUuid, List<String> sortedFilterNameList, Set<UUID> changedFilters, Set<UUID> deletedFilters) {
    }

    @Override
    public void filterSettingsChanged(List<String> sortedFilterNameList, Set<UUID> changedFilters, Set<UUID> deletedFilters) {

    }

    @Override
    @GuardedBy("eventLock")
    public void stateFired(ProtocolApplicationRepository definitionRepository, NFDisplayFilterRepository filterRepository) {
        ValidationUtils.checkNull(definitionRepository);
        ValidationUtils.checkNull(filterRepository);

        synchronized (eventLock) {
            // Only the first stateFired initialises the manager; repeats fall through without
            // touching it.
            if (!isLoaded) {
                filterManager.initRepository(definitionRepository, filterRepository);
                // Set after initRepository returns, so if initRepository throws, the flag stays
                // false, the latch is not counted down, and a later stateFired tries the load
                // again.
                isLoaded = true;

                // The new repository has been set, so if anyone is waiting, they can
                // know that it's ready in a quick and threadsafe manner.
                loadedCountDownLatch.countDown();
            }
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void stateUpdateFired(ProtocolApplicationRepository definitionRepository,
                                 NFDisplayFilterRepository filterRepository) {
        ValidationUtils.checkNull(definitionRepository);
        ValidationUtils.checkNull(filterRepository);

        synchronized (eventLock) {
            // The copies are taken inside the lock, so an update reads a consistent pair of lists.
            List<ProtocolApplicationDefinition> protocolApplications = definitionRepository.getEntryListCopy();
            List<NFDisplayFilter> displayFilters = filterRepository.getEntryListCopy();

            filterManager.updateRepositorySet(protocolApplications, displayFilters);
        }
    }
}
