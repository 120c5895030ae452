/*
 * Keeps one evaluated FlexFilterEntry per flex string for as long as a caller holds a permit for
 * that string. All cached strings are re-evaluated when the evaluator reports a dependent-service
 * change. getTrackedFlexStringPermit adds a permit and evaluates the string on first use, and
 * releaseTrackedFlexStringPermit drops the cache entry when the last permit for that string is
 * released. Change notifications are throttled, then run as RecreateResolvedEntitiesTask on the
 * update executor, which replaces cached entries and publishes them to NewFlexFilterEntryListener
 * instances. instanceCache and permitMap are guarded together by updateLock, and public methods
 * throw IllegalStateException once close has begun.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.parallel.KeyedResult;
import com.melritix.commons.concurrent.parallel.Parallel;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.dependentservices.DependentEntityServiceChangeListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class FlexFilterEntryTracker {

    /**
     * Throttle window: a burst of change events produces at most one immediate refresh plus one
     * trailing refresh per 10 seconds.
     */
    private static final int MAX_UPDATE_FREQUENCY_SECONDS = 10;

    private static final String SHUTDOWN_MESSAGE = "Service has been shutdown";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Cached for strings that are valid but resolve to no devices or interfaces, so such strings
     * are tracked instead of failing.
     */
    private static final FlexFilterEntry EMPTY_ENTRY = new FlexFilterEntry(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final Object updateLock = new Object();

    /**
     * A flex string has an entry here only while its permit set in permitMap is non-empty. Entries
     * are added after a permit is registered and removed along with the last permit.
     */
    @GuardedBy("updateLock")
    private final Map<String, FlexFilterEntry> instanceCache = new HashMap<>();
    @GuardedBy("updateLock")
    private final Map<String, Set<TrackerPermit>> permitMap = new HashMap<>();

    private final Executor updateExecutor = new SkipToLastSerialExecutor("ResolvedEntityFlexFilterManager-updateExecutor");

    private final FlexFilterEvaluator flexFilterEvaluator;

    private final EventDispatcher<NewFlexFilterEntryListener> newEntitiesDispatcher = EventDispatcher.makeDispatcher(NewFlexFilterEntryListener.class);

    /**
     * Registered with the evaluator in the constructor and removed in close. It is the only path
     * by which refreshes get triggered.
     */
    private final DependentEntityServiceChangeListener dependentEntityServiceChangeListener = new DependentServiceChangedListener();

    public FlexFilterEntryTracker(FlexFilterEvaluator flexFilterEvaluator) {
        ValidationUtils.checkNull(flexFilterEvaluator);
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.flexFilterEvaluator.addDependentEntityServiceChangeListener(this.dependentEntityServiceChangeListener);
    }

    public void addNewFlexFilterEntryListener(NewFlexFilterEntryListener newFlexFilterEntryListener) {
        ValidationUtils.checkNull(newFlexFilterEntryListener);
        // Each public call brackets its work with acquire and release, so shutdownAndWait in close
        // can wait for calls already in progress.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            newEntitiesDispatcher.addListener(newFlexFilterEntryListener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void removeNewFlexFilterEntryListener(NewFlexFilterEntryListener newFlexFilterEntryListener) {
        ValidationUtils.checkNull(newFlexFilterEntryListener);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }

        try {
            newEntitiesDispatcher.removeListener(newFlexFilterEntryListener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public Pair<TrackerPermit, FlexFilterEntry> getTrackedFlexStringPermit(String flexString) throws InvalidFlexExpressionException, ConversionException {
        ValidationUtils.checkNull(flexString);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }
        try {
            // Each call gets a fresh random id, so two callers with the same string hold distinct
            // permits and the entry stays cached until both release.
            TrackerPermit trackerPermit = new TrackerPermit(UUID.randomUUID(), flexString);
            // Evaluation runs under updateLock, so concurrent first requests for one string
            // evaluate it only once, but other permit calls and refresh writes wait meanwhile.
            synchronized (updateLock) {
                Set<TrackerPermit> permitSet = permitMap.computeIfAbsent(flexString, k -> new HashSet<>());
                permitSet.add(trackerPermit);

                FlexFilterEntry flexFilterEntry = instanceCache.get(flexString);
                if (flexFilterEntry == null) {
                    try {
                        flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexString);
                    } catch (InvalidFlexExpressionException e) {
                        // Only the "unable to resolve" case becomes EMPTY_ENTRY. Any other failure
                        // undoes the permit just added and rethrows, leaving no permit behind for
                        // a string with no cache entry.
                        if (!e.isUnableToResolveToDevicesOrInterfaces()) {
                            // The nested call re-enters updateLock, which Java monitors allow on
                            // the same thread.
                            releaseTrackedFlexStringPermit(trackerPermit);
                            throw e;
                        }
                        flexFilterEntry = EMPTY_ENTRY;
                    } catch (ConversionException | RuntimeException e) {
                        releaseTrackedFlexStringPermit(trackerPermit);
                        throw e;
                    }
                    instanceCache.put(flexString, flexFilterEntry);
                }

                // The returned entry is a snapshot from this call; later refreshes reach the
                // caller only through NewFlexFilterEntryListener.
                return new ImmutablePair<>(trackerPermit, flexFilterEntry);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void releaseTrackedFlexStringPermit(TrackerPermit permit) {
        ValidationUtils.checkNull(permit);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }

        try {
            synchronized (updateLock) {
                Set<TrackerPermit> permits = permitMap.get(permit.getFlexString());
                // An unknown or already released permit finds no set, or is not in it, and the
                // call does nothing.
                if (permits != null) {
                    permits.remove(permit);
                    // Example: with permits A and B for "x", releasing A keeps the cached entry,
                    // and releasing B removes "x" from both maps.
                    if (permits.size() == 0) {
                        instanceCache.remove(permit.getFlexString());
                        permitMap.remove(permit.getFlexString());
                    }
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void close() {
        // Cleanup runs only when shutdownAndWait returns true, and only after in-flight calls have
        // released.
        if (shutdownSynchronizer.shutdownAndWait()) {
            flexFilterEvaluator.removeDependentEntityServiceChangeListener(dependentEntityServiceChangeListener);
            newEntitiesDispatcher.close();
            synchronized (updateLock) {
                instanceCache.clear();
                permitMap.clear();
            }
        }
    }

    /**
     * A handle for one hold on one flex string. It is equal to another permit only when both the
     * id and the string match, and it is the key used to release that hold.
     */
    @Immutable
    public static final class TrackerPermit {
        private final UUID id;
        private final String flexString;

        public TrackerPermit(UUID id, String flexString) {
            ValidationUtils.checkAllNull(id, flexString);
            this.id = id;
            this.flexString = flexString;
        }

        public UUID getId() {
            return id;
        }

        public String getFlexString() {
            return flexString;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TrackerPermit that = (TrackerPermit) o;
            return Objects.equals(id, that.id) && Objects.equals(flexString, that.flexString);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, flexString);
        }
    }

    private class DependentServiceChangedListener implements DependentEntityServiceChangeListener {
        /**
         * True while a trailing refresh is scheduled. Notifications that arrive in that window are
         * dropped, because the trailing refresh will cover them.
         */
        private final AtomicBoolean shouldDelayUpdate = new AtomicBoolean(false);

        @Override
        public void onDependentServiceChanged() {
            // Example: events at 0s, 3s and 7s. At 0s a refresh runs at once and another is
            // scheduled for 10s. The events at 3s and 7s are absorbed. After 10s the flag is
            // cleared, and the next event starts a new cycle.
            if (this.shouldDelayUpdate.compareAndSet(false, true)) {
                ThreadManagement.getSharedScheduledExecutorService()
                        .schedule(() -> {
                            updateExecutor.execute(new RecreateResolvedEntitiesTask());
                            this.shouldDelayUpdate.set(false);
                        }, MAX_UPDATE_FREQUENCY_SECONDS, TimeUnit.SECONDS);
                updateExecutor.execute(new RecreateResolvedEntitiesTask());
            }
        }
    }

    private final class RecreateResolvedEntitiesTask implements Runnable {
        @Override
        public void run() {
            Set<String> flexStringsToUpdate;
            synchronized (updateLock) {
                // Keys are copied under the lock and evaluated outside it, so slow evaluations do
                // not block permit calls.
                flexStringsToUpdate = new HashSet<>(instanceCache.keySet());
            }

            Parallel<String, FlexFilterEntry> updateResults = Parallel.run(
                    flexStringsToUpdate,
                    (flexString) -> {
                        try {
                            // A null result below means "keep the existing entry". A runtime
                            // exception from the evaluator fails only that string's parallel task,
                            // and it is logged when the results are read.
                            return flexFilterEvaluator.evaluateFlexSearchString(flexString);
                        } catch (InvalidFlexExpressionException e) {
                            if (!e.isUnableToResolveToDevicesOrInterfaces()) {
                                LOGGER.error("Failed to get updated mapping for {}, using existing", flexString, e);
                                return null;
                            }
                            return EMPTY_ENTRY;
                        } catch (ConversionException e) {
                            LOGGER.error("Failed to get updated mapping for {}, using existing", flexString, e);
                            return null;
                        }
                    });

            ImmutableMapBuilder<String, FlexFilterEntry> newEntriesMapBuilder = new ImmutableMapBuilder<>();
            for (KeyedResult<String, FlexFilterEntry> result : updateResults) {
                try {
                    FlexFilterEntry newResolvedEntities = result.get();
                    if (newResolvedEntities != null) {
                        newEntriesMapBuilder.put(result.getKey(), newResolvedEntities);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to get updated mapping for {}, parallel task failed", result.getKey(), e);
                }
            }
            Map<String, FlexFilterEntry> newEntriesMap = newEntriesMapBuilder.freeze();

            synchronized (updateLock) {
                for (Map.Entry<String, FlexFilterEntry> newEntry : newEntriesMap.entrySet()) {
                    // replace rather than put, so a string whose last permit was released during
                    // evaluation is not added back to the cache.
                    instanceCache.replace(newEntry.getKey(), newEntry.getValue());
                }
            }

            // Listeners get only the successfully re-evaluated entries, possibly an empty map.
            // Dispatch happens after updateLock is released.
            newEntitiesDispatcher.getDispatchingProxy().onNewFlexFilterEntries(newEntriesMap);
        }
    }

}
