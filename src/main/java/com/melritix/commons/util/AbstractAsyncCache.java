package com.melritix.commons.util;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.debug.WarnOnEdtHelper;
import com.melritix.commons.ex.SnmpAuthorizationException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.clock.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections15.FunctorException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache whose values are loaded by background tasks run on a load executor.
 * <p/>
 * <ul>
 * <li>Callers of getValue() block until a valid, fresh enough value is cached or until a load task for the key
 * completes.</li>
 * <li>When a load fails, <code>AsyncCacheLoadException</code> is thrown to the waiting callers and the cached entry
 * is marked invalid (keeping the previous value).</li>
 * <li>Load tasks for the same key are run one after another. A caller reuses a queued or running task for the key
 * when that task is valid and fresh enough, instead of scheduling a new one.</li>
 * <li>Invalidating a key invalidates the load tasks for that key that started before the invalidation time.</li>
 * <li>Changes of the cache are reported to the listeners through an event dispatcher.</li>
 * </ul>
 */
@ThreadSafe
public class AbstractAsyncCache<K, V> implements AsyncCache<K, V> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Written only under loadLock. The concurrent map lets the fast paths read it without the
     * lock. Entries are replaced, never changed in place.
     */
    @GuardedBy("loadLock")
    private final ConcurrentMap<K, CacheEntry> cacheMap = new ConcurrentHashMap<>();
    private final Object loadLock = new Object();

    /**
     * For each key, the first task in the list is the one handed to the executor, and later ones
     * wait their turn. A key is present only while it has at least one task, so get(0) on a
     * present key never fails.
     */
    @GuardedBy("loadLock")
    private final Map<K, List<LoadTask>> loadTasksMap = new HashMap<>();

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    private final ShutdownSynchronizer executorShutdown;

    private final EventDispatcher<AsyncCacheListener> eventDispatcher = EventDispatcher.makeDispatcher(AsyncCacheListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    private final WarnOnEdtHelper warnOnEdtHelper;

    private final ExecutorService loadExecutor;
    private final Function<K, V> loader;
    private final Function<V, V> copier;
    private final Clock clock;

    /**
     * Makes a new instance with the specified function for fetching values.
     *
     * @param loader                      function for fetching values
     * @param loadExecutor                executor for running value fetching tasks
     * @param copier                      function returning a copy of a value; null to return the same value
     * @param clock                       to retrieve time value milli seconds
     * @param dontWaitForTasksOnShutdown  if false, then {@link #close()} blocks until the running load tasks are
     *                                    completed; if true, it does not wait for them.
     * @param warnLoadingOnEdt            if true and cache synchronous methods are invoked on the EDT, a warning is triggered.
     */
    public AbstractAsyncCache(Function<K, V> loader, ExecutorService loadExecutor, Function<V, V> copier, Clock clock, boolean dontWaitForTasksOnShutdown, boolean warnLoadingOnEdt) {
        if (loader == null) {
            throw new IllegalArgumentException("loader is null");
        }
        if (loadExecutor == null) {
            throw new IllegalArgumentException("loadExecutor is null");
        }
        if (clock == null) {
            throw new IllegalArgumentException("clock is null");
        }

        this.loader = loader;
        this.loadExecutor = loadExecutor;
        this.copier = copier;
        this.clock = clock;
        // Without a synchronizer, close() does not wait for load tasks. With one, each scheduled
        // task holds a permit until taskFinished().
        this.executorShutdown = (dontWaitForTasksOnShutdown ? null : new ShutdownSynchronizer());

        this.warnOnEdtHelper = warnLoadingOnEdt ? new WarnOnEdtHelper("performing cache load on the event dispatch thread") : null;
    }

    protected Function<K, V> getLoader() {
        return loader;
    }

    /**
     * Invalidates the current load tasks, waits for the running load tasks (unless told not to), shuts down the
     * load executor and the event dispatcher, and clears the cache. Does nothing if the cache is already closed.
     */
    public void close() {
        // Only the call that starts the shutdown does the work below; later calls return at once.
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();

            synchronized (loadLock) {
                // Invalidating sets the task's done flag, so a running load that completes later
                // neither stores its value nor fires an event.
                for (Map.Entry<K, List<LoadTask>> entry : loadTasksMap.entrySet()) {
                    // invalidate the first task, queued tasks are not started while shutting down
                    entry.getValue().get(0).invalidate();
                }
            }

            // wait for the running load tasks if required
            if (executorShutdown != null) {
                // Waits for the permits taken in schedule() to be released in taskFinished().
                executorShutdown.shutdownAndWait();
            }

            // shut down the executor used for running the load tasks
            loadExecutor.shutdown();

            // dismiss the event dispatcher
            eventDispatcher.close();

            // drop all cached entries and remaining tasks
            synchronized (loadLock) {
                // Cleared after the dispatcher is closed, so no event is fired for this drop.
                cacheMap.clear();
                loadTasksMap.clear();
            }
        }
    }

    @Override
    public void addAsyncCacheListener(AsyncCacheListener<K, V> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void removeAsyncCacheListener(AsyncCacheListener<K, V> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void fireState() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            // The events are built under loadLock, so the snapshot matches one cache state and no
            // store interleaves with it.
            synchronized (loadLock) {
                if (!cacheMap.isEmpty()) {
                    List<AsyncCacheEvent<K, V>> events = new ArrayList<>();
                    for (Map.Entry<K, CacheEntry> entry : cacheMap.entrySet()) {
                        CacheEntry ce = entry.getValue();
                        AsyncCacheEvent.Type type = ce.isValid() ? AsyncCacheEvent.Type.VALID_EXISTING_ENTRY : AsyncCacheEvent.Type.INVALID_EXISTING_ENTRY;
                        events.add(new AsyncCacheEvent<>(type, ce.getTimeMillis(), entry.getKey(), ce.getValue()));
                    }
                    fireEvents(events);
                }
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void syncListeners() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            eventDispatcher.syncListeners();
        } finally {
            shutdown.release();
        }
    }

    @Override
    public V getCachedValue(K key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            CacheEntry entry = cacheMap.get(key);
            // An invalid entry may still hold the previous value, but it is reported as null here.
            return (entry != null && entry.isValid()) ? copy(entry.getValue()) : null;
        } finally {
            shutdown.release();
        }
    }

    @Override
    public V getCachedValue(K key, long maxAgeMillis) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (maxAgeMillis < 0) {
            throw new IllegalArgumentException("maxAgeMillis is negative");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            CacheEntry entry = cacheMap.get(key);
            // An entry can carry a time ahead of the clock, either from the +1 in
            // calculateStartTime or from an explicit store time. Its age is then negative and
            // passes any maxAgeMillis.
            return (entry != null && entry.isValid() && (clock.currentTimeMillis() - entry.getTimeMillis()) <= maxAgeMillis) ? copy(entry.getValue()) : null;
        } finally {
            shutdown.release();
        }
    }

    @Override
    public V getValue(K key) throws AsyncCacheLoadException {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (warnOnEdtHelper != null) {
            warnOnEdtHelper.checkEdt();
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            // Long.MAX_VALUE accepts any valid entry, whatever its age.
            return getValueInternal(key, Long.MAX_VALUE);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public V getValue(K key, long maxAgeMillis) throws AsyncCacheLoadException {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (maxAgeMillis < 0) {
            throw new IllegalArgumentException("maxAgeMillis is negative");
        }
        if (warnOnEdtHelper != null) {
            warnOnEdtHelper.checkEdt();
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            return getValueInternal(key, maxAgeMillis);
        } finally {
            shutdown.release();
        }
    }

    private V getValueInternal(K key, long maxAgeMillis) throws AsyncCacheLoadException {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        // Read once, so the fast path, the recheck and task reuse all judge freshness against the
        // same instant.
        long now = clock.currentTimeMillis();

        // look up the cached entry for the key
        CacheEntry entry = cacheMap.get(key);
        // Lock-free fast path. It must be repeated under loadLock because a task may store the
        // value between this check and taking the lock.
        if ((entry != null) && entry.isValid() && ((now - entry.getTimeMillis()) <= maxAgeMillis)) {
            // note: return a copy of the object owned by the cache
            return copy(entry.getValue());
        }

        // when the value is not found or is stale, then schedule or look for an existing load task for
        // loading the requested value into the cache
        LoadTask task = null;
        synchronized (loadLock) {
            // check the value is still not in cache
            entry = cacheMap.get(key);
            if ((entry != null) && entry.isValid() && ((now - entry.getTimeMillis()) <= maxAgeMillis)) {
                // note: return a copy of the object owned by the cache
                return copy(entry.getValue());
            }

            List<LoadTask> tasks = loadTasksMap.get(key);
            if (tasks != null) {
                // look for a valid, fresh enough task loading this value and if found reuse this task
                for (LoadTask t : tasks) {
                    Long taskStartTime;
                    // A queued task has no start time yet. It will start no earlier than now, so
                    // it is fresh enough for any maxAgeMillis. Invalidated tasks are never reused.
                    if (t.isValid() && ((taskStartTime = t.getStartTime()) == null || (now - taskStartTime) <= maxAgeMillis)) {
                        task = t;
                        break;
                    }
                }
            }

            if (task == null) {
                // if no usable task had been scheduled, then create and schedule a new task
                task = new LoadTask(key);
                // schedule() takes loadLock again, which is allowed because the lock is reentrant.
                // Holding it here keeps another caller from queuing a duplicate task.
                schedule(task);
            }
        }

        // wait for the completion of the task that was found or created
        return copy(task.getValue());
    }

    @Override
    public V loadValue(K key) throws AsyncCacheLoadException {
        if (warnOnEdtHelper != null) {
            warnOnEdtHelper.checkEdt();
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            // A max age of 0 accepts only an entry stamped now or later, and reuses only tasks not
            // yet started or started now or later. A null key is rejected inside getValueInternal.
            return getValueInternal(key, 0);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void invalidateCachedValue(K key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            invalidateCachedValueInternal(key, clock.currentTimeMillis());
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void invalidateCachedValue(K key, long invalidatedTimeMillis) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            invalidateCachedValueInternal(key, invalidatedTimeMillis);
        } finally {
            shutdown.release();
        }
    }

    private void invalidateCachedValueInternal(K key, long invalidatedTimeMillis) {
        // mark the cached entry invalid, and invalidate the load tasks started before the given time
        synchronized (loadLock) {
            // invalidate the cache entry value when the new time is more recent than the current value
            CacheEntry cacheEntry = cacheMap.get(key);
            // Only a newer invalidation wins. An invalid entry is written even when nothing was
            // cached, so stores stamped before the invalidation are rejected afterwards.
            if ((cacheEntry == null) || (cacheEntry.getTimeMillis() < invalidatedTimeMillis)) {
                V value = cacheEntry != null ? cacheEntry.getValue() : null;
                cacheMap.put(key, new CacheEntry(invalidatedTimeMillis, value, false));
                fireEvent(new AsyncCacheEvent<>(AsyncCacheEvent.Type.INVALIDATED, invalidatedTimeMillis, key, value));
            }

            // invalidate only if the time of the request is more recent than the time of the load task the request would invalidate
            List<LoadTask> tasks = loadTasksMap.get(key);
            if (tasks != null) {
                for (LoadTask task : tasks) {
                    // Queued tasks are left alone because they start later and load newer data.
                    // The comparison is strict: with an invalidation at 1000, a task started at
                    // 999 is invalidated and one started at 1000 is kept. isStarted() comes first
                    // because getStartTime() is null before the start.
                    if (task.isStarted() && task.isValid() && (task.getStartTime() < invalidatedTimeMillis)) {
                        task.invalidate();
                    }
                }
            }
        }
    }

    @Override
    public void loadCachedValue(K key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            // nothing to do if a valid value is already cached
            CacheEntry entry = cacheMap.get(key);
            // Any valid entry counts here, whatever its age.
            if ((entry != null) && entry.isValid()) {
                return;
            }

            // when the value is not found, then schedule or look for an existing load task for
            // loading the requested value into the cache
            synchronized (loadLock) {
                // check if the value is still not in cache
                entry = cacheMap.get(key);
                if ((entry != null) && entry.isValid()) {
                    return;
                }

                // nothing to do if a valid load task is already running or queued for the key
                List<LoadTask> tasks = loadTasksMap.get(key);
                if (tasks != null) {
                    for (LoadTask t : tasks) {
                        if (t.isValid()) {
                            return;
                        }
                    }
                }

                // otherwise create and schedule a new task
                schedule(new LoadTask(key));
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void reloadCachedValue(K key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            // schedule a load task for the key regardless of the cached value
            synchronized (loadLock) {
                // nothing to do if a valid load task is already running or queued for the key
                List<LoadTask> tasks = loadTasksMap.get(key);
                if (tasks != null) {
                    for (LoadTask t : tasks) {
                        if (t.isValid()) {
                            return;
                        }
                    }
                }

                // otherwise create and schedule a new task
                schedule(new LoadTask(key));
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void storeCachedValue(K key, V value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            storeCachedValueInternal(key, value, clock.currentTimeMillis());
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void storeCachedValue(K key, V value, long loadedTimeMillis) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("cache is closed");
        }

        try {
            storeCachedValueInternal(key, value, loadedTimeMillis);
        } finally {
            shutdown.release();
        }
    }

    private void storeCachedValueInternal(K key, V value, long loadedTimeMillis) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        synchronized (loadLock) {
            // store the cache entry value when the new time is more recent than the current value
            CacheEntry cacheEntry = cacheMap.get(key);
            // The comparison is strict: with an entry at 2000, a store stamped 2000 is dropped.
            if ((cacheEntry == null) || (cacheEntry.getTimeMillis() < loadedTimeMillis)) {
                cacheMap.put(key, new CacheEntry(loadedTimeMillis, value, true));

                // a cache load event or update occurred
                V oldValue = (cacheEntry != null) ? cacheEntry.getValue() : null;
                // A missing entry and a null value compare equal, so storing null for an uncached
                // key reports LOADED_UNCHANGED.
                AsyncCacheEvent.Type type = !Objects.equals(oldValue, value) ? AsyncCacheEvent.Type.LOADED_CHANGED : AsyncCacheEvent.Type.LOADED_UNCHANGED;
                fireEvent(new AsyncCacheEvent<K, V>(type, loadedTimeMillis, key, value));
            }
        }
    }

    private void fireEvent(AsyncCacheEvent<K, V> event) {
        fireEvents(Collections.singletonList(event));
    }

    private void fireEvents(List<AsyncCacheEvent<K, V>> events) {
        // Every caller holds loadLock, so events reach the dispatcher in the order the cache
        // changed.
        eventDispatcher.getDispatchingProxy().asyncCacheEvents(events);
    }

    private V copy(V value) {
        // A null value is returned as is. Without a copier, callers share the cached instance.
        return (value != null && copier != null) ? copier.apply(value) : value;
    }

    /**
     * Queues the specified load task for its key. The task is executed right
     * away if no other task is queued for that key, otherwise it is started
     * when the preceding tasks are finished.
     */
    private void schedule(LoadTask task) {
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }

        // Each scheduled task takes one permit, released in taskFinished(). A refused permit is
        // only logged, and the task is still queued.
        if (executorShutdown != null && !executorShutdown.acquire()) {
            LOGGER.warn("failed to acquire permit from executorShutdown");
        }
        K key = task.getKey();

        synchronized (loadLock) {
            // store the task in the tasks map
            List<LoadTask> tasks = loadTasksMap.get(key);
            if (tasks != null) {
                // a task is already running, so add the task to the queue of tasks to be executed
                tasks.add(task);
            }
            else {
                // start a new task for loading values corresponding to the specified key
                tasks = new ArrayList<>(2);
                loadTasksMap.put(key, tasks);
                tasks.add(task);
                // Only the first task for a key goes to the executor. The rest are started one at
                // a time from taskFinished(), which keeps the loads for a key serial.
                loadExecutor.execute(task);
            }
        }
    }

    /**
     * Called when a load task is finished: releases its executor permit and
     * starts the next queued task for the same key, if any.
     */
    private void taskFinished(LoadTask task) {
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }

        if (executorShutdown != null) {
            executorShutdown.release();
        }
        K key = task.getKey();

        synchronized (loadLock) {
            // check if there are more tasks to run
            List<LoadTask> tasks = loadTasksMap.get(key);
            if (tasks != null) {
                // Drops the finished head and starts the new head. While shutting down, the key
                // and its queued tasks are removed without being run.
                if (tasks.size() > 1 && !shutdown.isShuttingDown()) {
                    // execute the next task if there is more than one task and the cache is not being shutdown (fetch from the queue)
                    tasks.remove(0);
                    loadExecutor.execute(tasks.get(0));
                }
                else {
                    // cleanup the task from the task map
                    loadTasksMap.remove(key);
                }
            }
        }
    }

    /**
     * Helper class used to associate a value with a time stamp.
     */
    private final class CacheEntry {
        /**
         * Time, value and validity change together by replacing the whole entry, so lock-free
         * readers never see a mix.
         */
        private final long timeMillis;
        private final V value;
        private final boolean valid;

        public CacheEntry(long timeMillis, V value, boolean valid) {
            this.timeMillis = timeMillis;
            this.value = value;
            this.valid = valid;
        }

        public long getTimeMillis() {
            return timeMillis;
        }

        public V getValue() {
            return value;
        }

        public boolean isValid() {
            return valid;
        }
    }

    /**
     * Helper class used to load a value.
     */
    private class LoadTask implements Runnable {
        private final K key;
        /**
         * Null until run() begins. Volatile because it is written by the loading thread without
         * loadLock and read by other threads under it.
         */
        private volatile Long startTime;
        /**
         * Volatile because invalidate() clears it while callers read it to decide whether to reuse
         * the task.
         */
        private volatile boolean valid = true;
        private final AtomicBoolean done = new AtomicBoolean();

        @GuardedBy("this")
        private ImmutablePair<V, AsyncCacheLoadException> result;

        public LoadTask(K key) {
            if (key == null) {
                throw new IllegalArgumentException("key is null");
            }
            this.key = key;
        }

        public boolean isStarted() {
            return startTime != null;
        }

        private long calculateStartTime() {
            CacheEntry entry = cacheMap.get(key);
            long proposedStartTime = clock.currentTimeMillis();

            // the start time of the task must be after the time of the cached entry
            return (entry != null && entry.getTimeMillis() >= proposedStartTime) ? (entry.getTimeMillis() + 1) : proposedStartTime;
        }

        public void run() {
            try {
                // compute the time when the task is starting running (used as the time of the cached entry)
                long startTime = calculateStartTime();
                // Published before loading, so invalidations and reuse checks see the task as
                // started.
                this.startTime = startTime;

                // load the value
                V value = null;
                AsyncCacheLoadException exception = null;
                try {
                    value = loader.apply(key);
                    // Waiters are released before the cache is updated, even when the task has
                    // been invalidated.
                    setValue(value, null);
                } catch (Throwable e1) {
                    Throwable e = e1;
                    // Throwable is caught so that waiters always get a result. A FunctorException
                    // wrapper is replaced by its cause.
                    if (e instanceof FunctorException && e.getCause() != null) {
                        e = e1.getCause();
                    }
                    exception = new AsyncCacheLoadException("cache load failed", e);
                    setValue(null, exception);
                }

                synchronized (loadLock) {
                    // invalidate() has already set done, so an invalidated task skips the cache
                    // update. The flag also allows at most one store per task.
                    if (done.compareAndSet(false, true)) {
                        // get the existing cache entry
                        CacheEntry cacheEntry = cacheMap.get(key);
                        V oldValue = (cacheEntry != null) ? cacheEntry.getValue() : null;

                        // store the result of the load operation in the cache
                        if (exception == null) {
                            // no exception happened
                            if ((cacheEntry == null) || (cacheEntry.getTimeMillis() < startTime)) {
                                cacheMap.put(key, new CacheEntry(startTime, value, true));

                                // a cache load event or update occurred
                                AsyncCacheEvent.Type eventType = Objects.equals(oldValue, value) ? AsyncCacheEvent.Type.LOADED_UNCHANGED : AsyncCacheEvent.Type.LOADED_CHANGED;
                                fireEvent(new AsyncCacheEvent<>(eventType, startTime, key, value));
                            }
                        }
                        else {
                            // log the load failure
                            if (exception.getCause() instanceof SnmpTimeoutException) {
                                LOGGER.warn("cache load failed: {} SNMP timeout: {}", key, exception.getCause().getMessage());
                            }
                            else if (exception.getCause() instanceof SnmpAuthorizationException) {
                                LOGGER.error("cache load failed: {} SNMP authorization: {}", key, exception.getCause().getMessage());
                            }
                            else {
                                LOGGER.error("cache load failed: " + key, exception);
                            }

                            // keep the previous value, marked as invalid
                            if ((cacheEntry == null) || (cacheEntry.getTimeMillis() < startTime)) {
                                cacheMap.put(key, new CacheEntry(startTime, oldValue, false));

                                fireEvent(new AsyncCacheEvent<>(AsyncCacheEvent.Type.LOAD_FAILED, startTime, key, oldValue));
                            }
                        }
                    }
                }
            } finally {
                // Always runs, so the permit is released and the next queued task for the key
                // starts even if storing throws.
                taskFinished(this);
            }
        }

        public K getKey() {
            return key;
        }

        public Long getStartTime() {
            return startTime;
        }

        public void invalidate() {
            // the task is obsolete: waiting callers still get its result, but it is not stored in the cache
            this.valid = false;
            this.done.set(true);
        }

        public boolean isValid() {
            return valid;
        }

        public synchronized V getValue() throws AsyncCacheLoadException {
            // The loop waits out spurious wake-ups until setValue() has run.
            while (result == null) {
                ThreadUtils.waitUninterruptibly(this);
            }
            if (result.getSecond() != null) {
                // Every waiter gets the same exception instance.
                throw result.getSecond();
            }
            return result.getFirst();
        }

        private synchronized void setValue(V value, AsyncCacheLoadException exception) {
            result = ImmutablePair.makePair(value, exception);
            notifyAll();
        }
    }
}
