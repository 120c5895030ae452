package com.melritix.commons.service.registry;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.lang.reflect.RetargettableProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.emptyImmutableList;
import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.collection.CollectionUtils.toImmutableMap;
import static com.melritix.commons.collection.CollectionUtils.toImmutableSet;
import static com.melritix.commons.collection.CollectionUtils.toOrderedImmutableSet;
import static com.melritix.commons.collection.tuple.ImmutablePair.makePair;
import static com.melritix.commons.collection.tuple.ImmutableSingleton.makeSingleton;
import static com.melritix.commons.concurrent.ThreadManagement.getSharedExecutorService;
import static com.melritix.commons.concurrent.ThreadManagement.performInThread;
import static com.melritix.commons.concurrent.ThreadUtils.awaitUninterruptibly;
import static com.melritix.commons.concurrent.ThreadUtils.getUninterruptibly;
import static com.melritix.commons.concurrent.ThreadUtils.takeUninterruptibly;
import static java.lang.Math.max;

/**
 * This class is an implementation of a simple registry
 * that is based on the OSGi service model.
 */
@ThreadSafe
public final class ServiceRegistry {

    // Useful constants.
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Bundle IDs handed to installed bundles start one above this, so no installed bundle shares
     * the system bundle's ID.
     */
    private static final long SYSTEM_BUNDLE_ID = 0L;
    private static final int SYSTEM_BUNDLE_START_LEVEL = 1;
    // Default service ranking.
    private static final int DEFAULT_SERVICE_RANKING_VALUE = 0;
    // Timeout for bundle starting and stopping.
    private static final long BUNDLE_START_TIMEOUT = 300000; // 5 minutes.
    private static final long BUNDLE_STOP_TIMEOUT = 300000; // 5 minutes.
    /**
     * The activator limits apply to the activator call itself. BUNDLE_START_TIMEOUT and
     * BUNDLE_STOP_TIMEOUT only limit waiting for another thread's transition to end.
     */
    private static final long BUNDLE_ACTIVATOR_START_TIMEOUT = 86400000; // 1 day.
    private static final long BUNDLE_ACTIVATOR_STOP_TIMEOUT = 86400000; // 1 day.
    /**
     * When true, the bundles of one start level are started or stopped in parallel whenever there
     * are two or more of them.
     */
    private static final boolean CONCURRENT_START_STOP = true;
    // Set of reserved services properties.
    private static final Set<String> RESERVED_SERVICE_PROPERTY_NAMES = toImmutableSet(new String[]{
            "objectClass",
            "objectClasses",
            "service.id"
    });

    // Asynchronous registry listeners paired with their bundle contexts.
    private final CopyOnWriteArrayList<ImmutablePair<BundleContext,RegistryListener>> asynchRegistryListeners =
            new CopyOnWriteArrayList<>();

    // Synchronous bundle listeners paired with their bundle contexts.
    private final CopyOnWriteArrayList<ImmutablePair<BundleContext,SynchronousBundleListener>> synchBundleListeners =
            new CopyOnWriteArrayList<>();

    // Asynchronous bundle listeners paired with their bundle contexts.
    private final CopyOnWriteArrayList<ImmutablePair<BundleContext,BundleListener>> asynchBundleListeners =
            new CopyOnWriteArrayList<>();

    // Synchronous service listeners (paired with their bundle contexts) mapped to their filters.
    private final ConcurrentMap<ImmutablePair<BundleContext,ServiceListener>,ServiceFilter> synchServiceListenerMap =
            new ConcurrentHashMap<>();

    // Bundle ID generator.
    private final AtomicLong nextBundleId = new AtomicLong(SYSTEM_BUNDLE_ID + 1);
    // Service ID generator.
    private final AtomicLong nextServiceId = new AtomicLong(0);
    // System bundle.
    private final BundleImpl systemBundle;
    // List of installed bundles.
    private final List<Bundle> installedBundles = new CopyOnWriteArrayList<>();
    // Set of installed bundle symbolic names.
    private final Set<String> installedBundleNames = new CopyOnWriteArraySet<>();
    // All registered services.
    private final List<ServiceRegistrationImpl> allRegisteredServices = new CopyOnWriteArrayList<>();

    /**
     * The single queue used to queue up and dispatch asynchronous registry and
     * bundle listener events on a dedicated dispatch thread.
     * Synchronous listeners are dispatched on the thread that generated the event.
     * This is only non-null while the registry is started. When the registry is
     * stopped this object becomes null.
     */
    private volatile BlockingQueue<ImmutableSingleton<? extends Runnable>> asynchEventQueue;

    // Beginning start level for the registry.
    private volatile int beginningStartLevel = SYSTEM_BUNDLE_START_LEVEL;
    // Start level assigned to newly installed bundles (default is 1).
    private volatile int initialBundleStartLevel = SYSTEM_BUNDLE_START_LEVEL;
    // Active start level for the registry.
    @GuardedBy("startLevelLock")
    private int activeStartLevel = 0;
    // Requested start level for the registry.
    @GuardedBy("startLevelLock")
    private int requestedStartLevel = 0;
    // Flag indicating whether the start level of the registry is changing or not.
    @GuardedBy("startLevelLock")
    private boolean changingStartLevel = false;

    // Maps the start level to a set of bundles that are to be started at that start level.
    @GuardedBy("startLevelLock")
    private final Map<Integer,SortedSet<Long>> startLevelToBundleIdsMap = new HashMap<>();

    // Lock and condition variable for handling the various start levels of the registry.
    private final Lock startLevelLock = new ReentrantLock();
    /**
     * Signalled when a start-level change ends. Waiters then run their own change from the level
     * that was reached.
     */
    private final Condition changingStartLevelCompletedCond = startLevelLock.newCondition();

    // Flag indicating whether the registry is started
    // or stopped and whether it is changing or not.
    @GuardedBy("registryStateChangeLock")
    private boolean registryStateStarted = false;
    @GuardedBy("registryStateChangeLock")
    private boolean registryStateChanging = false;

    // Lock and condition variable for handling the various states of the registry.
    private final Lock registryStateChangeLock = new ReentrantLock();
    /**
     * Signalled when start() or stop() has finished, whether it succeeded or failed.
     */
    private final Condition registryStateChangedCond = registryStateChangeLock.newCondition();

    // Whether or not to replace newly registered services and any subsequent uses
    // of the service with a proxy that throws an exception if revoked.
    private final boolean revokeUnregisteredServices;


    public ServiceRegistry() {
        this(false);
    }


    public ServiceRegistry(boolean revokeUnregisteredServices) {
        this.revokeUnregisteredServices = revokeUnregisteredServices;

        // Create/install/start the system bundle (which is a special bundle
        // that represents the registry itself and drives all other bundles).
        systemBundle = new SystemBundle();
        // The system bundle's name is taken before any other install, so no bundle can be
        // installed with that symbolic name.
        installedBundles.add(systemBundle);
        installedBundleNames.add(systemBundle.getSymbolicName());
        try {
            // This runs before the registry is started, so the queue is null and every event from
            // this start is dropped. The system bundle is started directly, not through start(),
            // so it is never put in a start-level set and start-level changes never stop it.
            systemBundle.doStart();
        } catch (BundleException be) {
            LOGGER.error("failed to start service registry", be);
        }
    }


    /**
     * Sets the start level for the registry to the
     * specified start level.
     *
     * @param startLevel the start level to which the registry should transition.
     * @param startup whether or not this is the initial start by the system bundle.
     */
    private void setStartLevelInternal(int startLevel, boolean startup) {
        // Zero is accepted here only because stopRegistry uses it to stop every bundle. The public
        // setters all require a level above zero.
        if (startLevel < 0) {
            throw new IllegalArgumentException("startLevel must not be negative");
        }

        // Loop until the target start level is achieved. Each time
        // through the loop, the start level of the framework may be
        // changed more than once, but this is ok.
        startLevelLock.lock();
        try {
            // Only one start-level change runs at a time. A second caller waits for the first to
            // finish and then moves from wherever the first one ended.
            while (changingStartLevel) {
                // Already changing start level so wait for it to finish.
                awaitUninterruptibly(changingStartLevelCompletedCond);
            }

            // If we are not starting up but the current framework start level
            // is zero, then we have only become active once and reached the
            // offical start level of zero, in which case we should do nothing.
            // This situation can occur when we start at the beginning start level
            // (so the active start level is changed from zero to beginning start
            // level) and then later the start level service changes the level to
            // zero. It could occur, for example, if we started up the registry
            // with a non-trivial start level (e.g., 5), but then the start level
            // service comes along and changes the start level down to zero.
            if ((activeStartLevel == 0) && !startup) {
                // Just return, since we are already at zero.
                return;
            }

            // Set the target start level and indicate we are changing
            // the current active start level.
            requestedStartLevel = startLevel;
            changingStartLevel = true;

            // While the current start level of the registry does not equal
            // the requested start level.
            final boolean start = (requestedStartLevel > activeStartLevel);
            while (activeStartLevel != requestedStartLevel) {
                // Depending on whether we are increasing or decreasing
                // the start level, find all bundles the start/stop at
                // the current start level. If we are increasing the level
                // then start with the bundle with the smallest ID and
                // increase by ones, if we are decreasing the level then
                // take the bundle with the largest ID and stop it first,
                // then decrease by ones.
                List<Long> bundleIds;
                if (start) {
                    // When rising, take the set for the next level, because the active level is
                    // only incremented below. When falling, take the set for the current level,
                    // because it is decremented only after its bundles are stopped.
                    final Set<Long> bundleIdSet = startLevelToBundleIdsMap.get(activeStartLevel + 1);
                    // Copy the IDs. The lock is released during start/stop, and start(), stop()
                    // and setStartLevel() may edit the same TreeSet in that window.
                    bundleIds = (bundleIdSet == null)
                            ? Collections.<Long>emptyList()
                            : new ArrayList<>(bundleIdSet);
                } else {
                    final Set<Long> bundleIdSet = startLevelToBundleIdsMap.get(activeStartLevel);
                    bundleIds = (bundleIdSet == null)
                            ? Collections.<Long>emptyList()
                            : new ArrayList<>(bundleIdSet);
                    // The TreeSet yields ascending IDs. Reversing them stops bundles in the
                    // opposite order to the one they were started in.
                    Collections.reverse(bundleIds);
                }

                // If we are increasing the active start level,
                // increment it before we start the bundles so
                // start() will proceed.
                if (start) {
                    // Raising the level before starting means BundleImpl.start() and
                    // setStartLevel() already treat this level as reached. A bundle at this level
                    // that is started concurrently is then started, not just queued.
                    activeStartLevel++;
                }

                // Start/stop each bundle.
                // Release lock while starting/stopping the bundle
                // to prevent possible deadlock.
                startLevelLock.unlock();
                // The lock is released here because activators run on the shared executor, not on
                // this thread. An activator that calls start(), installBundle with
                // persistentlyStarted, or setBundleStartLevel needs startLevelLock. If this thread
                // held the lock while waiting for the activator, neither could proceed.
                // changingStartLevel stays true meanwhile, so other start-level changes still
                // wait.
                if (!bundleIds.isEmpty()) {
                    // With two or more bundles at one level, each gets its own task. The tasks are
                    // launched in ID order but run concurrently, so no order among bundles of the
                    // same level is kept. A single bundle is handled inline below.
                    if (CONCURRENT_START_STOP && (bundleIds.size() > 1)) {
                        // One count per bundle. Every task must count down exactly once, or the
                        // wait below never returns.
                        final CountDownLatch latch = new CountDownLatch(bundleIds.size());

                        for (Long bundleId : bundleIds) {
                            final BundleImpl bundle = (BundleImpl) getBundle(bundleId);
                            performInThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (start) {
                                                    bundle.doStart();
                                                } else {
                                                    bundle.doStop();
                                                }
                                            } catch (BundleException be) {
                                                fireRegistryEvent(bundle, RegistryEvent.Type.ERROR, be);
                                                return;
                                            } finally {
                                                // Counting down in finally means that an unchecked
                                                // exception from doStart/doStop still releases the
                                                // waiting thread. Only BundleException is turned
                                                // into an ERROR event.
                                                latch.countDown();
                                            }
                                        }
                                    },
                                    "StartStopBundleTask"
                            );
                        }

                        // The level is not changed again until every bundle of this level has
                        // finished starting or stopping, whether or not it succeeded.
                        awaitUninterruptibly(latch);
                    } else {
                        for (Long bundleId : bundleIds) {
                            final BundleImpl bundle = (BundleImpl) getBundle(bundleId);
                            try {
                                if (start) {
                                    bundle.doStart();
                                } else {
                                    bundle.doStop();
                                }
                            } catch (BundleException be) {
                                // A failing bundle is reported and skipped. The level change goes
                                // on for the others.
                                fireRegistryEvent(bundle, RegistryEvent.Type.ERROR, be);
                            }
                        }
                    }
                }
                // The lock is taken again before activeStartLevel is touched and before the loop
                // condition is checked.
                startLevelLock.lock();

                // If we are decreasing the active start level,
                // decrement it after we stop the bundles so
                // stop() will proceed.
                if (!start) {
                    // Lowering the level only after the bundles are stopped means that, during the
                    // stop, the bundles at this level are still counted as being within the active
                    // level.
                    activeStartLevel--;
                }
            }

            changingStartLevel = false;
            // This wakes every caller blocked in the wait loop above, including ones that queued
            // up while the lock was released for start/stop.
            changingStartLevelCompletedCond.signalAll();
        } finally {
            startLevelLock.unlock();
        }

        // The event is fired after the lock is released. It is queued for the dispatch thread, not
        // delivered on this one.
        final RegistryEvent.Type eventType = (startup)
                ? RegistryEvent.Type.STARTED
                : RegistryEvent.Type.STARTLEVEL_CHANGED;
        fireRegistryEvent(systemBundle, eventType, null);
    }

    /**
     * Returns the beginning start level for the registry.
     * @return the beginning start level for the registry.
     */
    public int getBeginningStartLevel() {
        return beginningStartLevel;
    }

    /**
     * Sets the beginning start level for the registry.
     * @param startLevel the beginning start level.
     */
    public void setBeginningStartLevel(int startLevel) {
        if (startLevel <= 0) {
            throw new IllegalArgumentException("startLevel must be greater than zero");
        }
        // This takes effect at the next start(). It does not change the current active level.
        beginningStartLevel = startLevel;
    }

    /**
     * Returns the current active start level for the registry.
     * @return the current active start level for the registry.
     */
    public int getStartLevel() {
        return activeStartLevel;
    }

    /**
     * Asynchronously sets the start level for the registry.
     * @param startLevel the new requested start level for the registry.
     */
    public void setStartLevel(final int startLevel) {
        if (startLevel <= 0) {
            throw new IllegalArgumentException("startLevel must be greater than zero");
        }

        // setStartLevel returns before the change is made. STARTLEVEL_CHANGED is fired when it
        // finishes. If the registry is stopped (active level 0), the request is ignored.
        performInThread(
                new Runnable() {
                    @Override
                    public void run() {
                        setStartLevelInternal(startLevel, false);
                    }
                },
                "ServiceRegistry.SetStartLevelTask"
        );
    }

    /**
     * Returns the start level for the given bundle.
     * 
     * @param bundle target bundle.
     * @return start level for the given bundle.
     * @throws IllegalArgumentException if <tt>bundle</tt> is null or did not originate from this registry.
     *
     * @see ServiceRegistry#getInitialBundleStartLevel()
     */
    public int getBundleStartLevel(Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }
        if (!(bundle instanceof BundleImpl)) {
            throw new IllegalArgumentException("bundle did not originate from this service registry");
        }
        final BundleImpl bundleImpl = (BundleImpl) bundle;
        // Each registry has its own bundles. A bundle from another registry is rejected, even
        // though it is a BundleImpl.
        if (bundleImpl.getServiceRegistry() != this) {
            throw new IllegalArgumentException("bundle did not originate from this service registry");
        }
        return bundleImpl.getStartLevel();
    }

    /**
     * Sets the start level for the given bundle.
     * 
     * @param bundle target bundle.
     * @param startLevel new start level for the given bundle.
     * @throws IllegalArgumentException if <tt>bundle</tt> is null or did not originate from this registry,
     *		or if <tt>bundle</tt> is the system bundle, or if <tt>startLevel</tt>
	 * 		is not greater than zero.
     */
    public void setBundleStartLevel(Bundle bundle, int startLevel) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }
        if (startLevel <= 0) {
            throw new IllegalArgumentException("startLevel must be greater than zero");
        }
        if (!(bundle instanceof BundleImpl)) {
            throw new IllegalArgumentException("bundle did not originate from this service registry");
        }
        final BundleImpl bundleImpl = (BundleImpl) bundle;
        if (bundleImpl.getServiceRegistry() != this) {
            throw new IllegalArgumentException("bundle did not originate from this service registry");
        }
        // The system bundle is not kept in any start-level set, and its level is fixed.
        if (bundleImpl == systemBundle) {
            throw new IllegalArgumentException("can't change system bundle's start level");
        }
        // Set the start level.
        bundleImpl.setStartLevel(startLevel);
    }

    public int getInitialBundleStartLevel() {
        return initialBundleStartLevel;
    }

    public void setInitialBundleStartLevel(int startLevel) {
        if (startLevel <= 0) {
            throw new IllegalArgumentException("startLevel must be greater than zero");
        }
        // This applies only to bundles installed afterwards without an explicit level.
        initialBundleStartLevel = startLevel;
    }

    public boolean isBundlePersistentlyStarted(Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }
        if (!(bundle instanceof BundleImpl)) {
            throw new IllegalArgumentException("bundle did not originate from this service registry");
        }
        final BundleImpl bundleImpl = (BundleImpl) bundle;
        if (bundleImpl.getServiceRegistry() != this) {
            throw new IllegalArgumentException("bundle did not originate from this service registry");
        }
        return bundleImpl.persistentlyStarted;
    }

    public void start() {
        // Wait always for the registry to actually finish starting/stopping.
        registryStateChangeLock.lock();
        try {
            // start() and stop() are serialized by registryStateChanging rather than by holding
            // the lock. A caller arriving mid-change waits here and then acts on the finished
            // state.
            while (registryStateChanging) {
                awaitUninterruptibly(registryStateChangedCond);
            }

            // If the registry is already started then
            // just return immediately.
            if (registryStateStarted) {
                return;
            }

            // Otherwise, indicate that the registry is changing
            // and release the lock while starting it.
            registryStateChanging = true;
            // The lock is released for the slow part, so callers can still wait on the condition
            // instead of blocking on the lock. registryStateChanging keeps them from starting a
            // second change.
            registryStateChangeLock.unlock();

            boolean started = false;
            try {
                startRegistry();
                started = true;
            } catch (Exception e) {
                LOGGER.error("failed to start registry", e);
            }

            registryStateChangeLock.lock();
            registryStateChanging = false;
            // If startRegistry failed, the registry stays marked as stopped, and a later start()
            // tries again.
            registryStateStarted = started;
            registryStateChangedCond.signalAll();
        } finally {
            registryStateChangeLock.unlock();
        }
    }

    public void startNoWait() {
        performInThread(
                new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }
        );
    }

    public void stop() {
        // Wait always for the registry to actually finish starting/stopping.
        registryStateChangeLock.lock();
        try {
            while (registryStateChanging) {
                awaitUninterruptibly(registryStateChangedCond);
            }

            // If the registry is already stopped then
            // just return immediately.
            if (!registryStateStarted) {
                return;
            }

            // Otherwise, indicate that the registry is changing
            // and release the lock while stopping it.
            registryStateChanging = true;
            registryStateChangeLock.unlock();

            boolean stopped = false;
            try {
                stopRegistry();
                stopped = true;
            } catch (Exception e) {
                LOGGER.error("failed to stop registry", e);
            }

            registryStateChangeLock.lock();
            registryStateChanging = false;
            // If stopRegistry failed, the registry stays marked as started, so stop() can be
            // called again.
            registryStateStarted = !stopped;
            registryStateChangedCond.signalAll();
        } finally {
            registryStateChangeLock.unlock();
        }
    }

    public void stopNoWait() {
        performInThread(
                new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                }
        );
    }

    /**
     * The dispatch thread runs queued tasks in order, one at a time. It ends when it takes a
     * singleton holding null.
     */
    private void startRegistry() {
        final BlockingQueue<ImmutableSingleton<? extends Runnable>> queue =
                new LinkedBlockingQueue<>();

        // Create the asynchronous event dispatching thread.
        performInThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The null is wrapped in a singleton because LinkedBlockingQueue does not
                        // accept null elements.
                        for (Runnable runnable;
                             (runnable = takeUninterruptibly(queue).get()) != null;) {
                            runnable.run();
                        }
                    }
                },
                "ServiceRegistry.AsynchEventDispatchThread"
        );

        // Initialize the queue.
        asynchEventQueue = queue;

        // The queue is published before the start-level change, so events fired while bundles
        // start are delivered. Only the system bundle is reached before this point.
        setStartLevelInternal(beginningStartLevel, true);
    }

    private void stopRegistry() {
        // Stopping every bundle first means their STOPPED events are queued before the end marker
        // below and are still dispatched.
        setStartLevelInternal(0, false);
        // The end marker goes after every task queued so far. FIFO order lets the dispatch thread
        // run those tasks before it ends.
        asynchEventQueue.add(ImmutableSingleton.<Runnable>makeSingleton(null));
        // From here on every fire method sees a null queue and drops its event, including
        // synchronous bundle and service events.
        asynchEventQueue = null;
    }

    /**
     * Adds the specified registry listener to the system bundle context.
     * 
     * @param listener the registry listener to add.
     * @throws IllegalArgumentException if <tt>listener</tt> is null.
     */
    public void addRegistryListener(RegistryListener listener) {
        addRegistryListener(systemBundle.getBundleContext(), listener);
    }

    /**
     * Removes the specified registry listener from the system bundle context.
     * 
     * @param listener the registry listener to remove.
     * @throws IllegalArgumentException if <tt>listener</tt> is null.
     */
    public void removeRegistryListener(RegistryListener listener) {
        removeRegistryListener(systemBundle.getBundleContext(), listener);
    }

    /**
     * Adds the specified bundle listener to the system bundle context.
     * 
     * @param listener the bundle listener to add.
     * @throws IllegalArgumentException if <tt>listener</tt> is null.
     */
    public void addBundleListener(BundleListener listener) {
        addBundleListener(systemBundle.getBundleContext(), listener);
    }

    /**
     * Removes the specified bundle listener from the system bundle context.
     * 
     * @param listener the bundle listener to remove.
     * @throws IllegalArgumentException if <tt>listener</tt> is null.
     */
    public void removeBundleListener(BundleListener listener) {
        removeBundleListener(systemBundle.getBundleContext(), listener);
    }

    /**
     * Adds the specified registry listener with the specified bundle context
     * as an asynchronous listener
     * 
     * @param bundleContext the bundle context to add the registry listener to
     * @param listener the registry listener to add.
     * @throws IllegalArgumentException if <tt>listener</tt> is null.
     */
    private void addRegistryListener(BundleContext bundleContext, RegistryListener listener) {
        if (bundleContext == null) {
            throw new IllegalArgumentException("bundleContext is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Add the mapping to the main listeners.
        asynchRegistryListeners.addIfAbsent(
                makePair(bundleContext, listener)
        );
    }

    /**
     * Removes the specified registry listener from the specified bundle.
     * 
     * @param bundleContext the bundle context to remove the listener from.
     * @param listener the registry listener to remove.
     * @throws IllegalArgumentException if <tt>listener</tt> is null.
     */
    private void removeRegistryListener(
            BundleContext bundleContext,
            RegistryListener listener)
    {
        if (bundleContext == null) {
            throw new IllegalArgumentException("bundleContext is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Remove the mapping from the main listeners.
        asynchRegistryListeners.remove(
                makePair(bundleContext, listener)
        );
    }

    /**
     * Adds the specified bundle listener with the specified bundle context
     * as a synchronous or asynchronous listener.
     * 
     * @param bundleContext the bundle context to add the bundle listener to
     * @param listener the bundle listener to add.
     * @throws IllegalArgumentException if <tt>listener</tt> is null.
     */
    private void addBundleListener(BundleContext bundleContext, BundleListener listener) {
        if (bundleContext == null) {
            throw new IllegalArgumentException("bundleContext is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Depending on whether the listener is a SynchronousListener
        // or not, add it to the proper list.
        if (listener instanceof SynchronousBundleListener) {
            // addIfAbsent keeps one entry per context and listener pair, so adding twice still
            // gives one delivery per event.
            synchBundleListeners.addIfAbsent(
                    makePair(bundleContext, (SynchronousBundleListener) listener)
            );
        } else {
            asynchBundleListeners.addIfAbsent(
                    makePair(bundleContext, listener)
            );
        }
    }

    /**
     * Removes the specified bundle listener from the specified bundle.
     * 
     * @param bundleContext the bundle context to remove the listener from.
     * @param listener the bundle listener to remove.
     * @throws IllegalArgumentException if <tt>listener</tt> is null or if
     *     <tt>bundleContext</tt> is null.
     */
    private void removeBundleListener(BundleContext bundleContext, BundleListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (bundleContext == null) {
            throw new IllegalArgumentException("bundleContext is null");
        }

        // Depending on whether the listener is a SynchronousListener
        // or not, remove it from the proper list.
        if (listener instanceof SynchronousBundleListener) {
            synchBundleListeners.remove(
                    makePair(bundleContext, (SynchronousBundleListener) listener)
            );
        } else {
            asynchBundleListeners.remove(
                    makePair(bundleContext, listener)
            );
        }
    }

    /**
     * Adds a service listener to a bundle context with optional filter of services to watch for.
     *
     * @param bundleContext the bundle context that is adding the listener.
     * @param listener the service listener to add.
     * @param filter service filter that services must match before notification can be sent.
	 *        	May be null to notify for all services.
     */
    private void addServiceListener(
            BundleContext bundleContext,
            ServiceListener listener,
            ServiceFilter filter)
    {
        if (bundleContext == null) {
            throw new IllegalArgumentException("bundleContext is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // A null filter is replaced by one that matches every service, so dispatch never has to
        // handle a null filter.
        if (filter == null) {
            filter = new ServiceFilter() {
                @Override
                public boolean match(ServiceReference reference) {
                    return true;
                }
            };
        }

        // Adding the same listener again with the same context replaces its filter. It does not
        // add a second entry.
        synchServiceListenerMap.put(
                makePair(bundleContext, listener), filter);
    }

    /**
     * Removes the specified service listener.
     * @param bundleContext bundle context to remove the listener from.
     * @param listener the service listener to remove.
     * @throws IllegalArgumentException if <tt>listener</tt> is null.
     */
    private void removeServiceListener(BundleContext bundleContext, ServiceListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (bundleContext == null) {
            throw new IllegalArgumentException("bundleContext is null");
        }

        synchServiceListenerMap.remove(
                makePair(bundleContext, listener));
    }

    /**
     * Returns the bundle object associated with the specified bundle ID.
     * 
     * @param id the bundle ID.
     * @return the bundle object with the specified ID or <tt>null</tt> if no match can be found.
     */
    public Bundle getBundle(long id) {
        for (Bundle bundle : installedBundles) {
            if (bundle.getBundleId() == id) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * Returns the list of installed bundles.
     * 
     * @return the list of installed bundles.
     */
    public List<Bundle> getBundles() {
        return toImmutableList(installedBundles);
    }

    /**
     * Installs a bundle.
     * 
     * @param activatorClass bundle activator.
     * @param symbolicName bundle symbolic name.
     * @param properties bundle properties.
     * @return newly installed bundle.
     * @throws BundleException if fails.
     */
    public Bundle installBundle(
            Class<? extends BundleActivator> activatorClass,
            String symbolicName,
            Map<String,String> properties)
                    throws BundleException
    {
        return installBundleInternal(activatorClass, symbolicName, initialBundleStartLevel, false, properties);
    }

    /**
     * Installs a bundle.
     * 
     * @param activatorClass bundle activator.
     * @param symbolicName bundle symbolic name.
     * @param properties bundle properties.
     * @return newly installed bundle.
     * @throws BundleException if fails.
     */
    public Bundle installBundle(
            Class<? extends BundleActivator> activatorClass,
            String symbolicName,
            ImmutablePair<String,String>... properties)
                    throws BundleException
    {
        return installBundleInternal(
                activatorClass, symbolicName, initialBundleStartLevel,
                false, toImmutableMap(Arrays.asList(properties))
        );
    }

    /**
     * Installs a bundle with the specified start level and persistently started flag.
     *
     * @param activatorClass bundle activator.
     * @param symbolicName bundle symbolic name.
     * @param startLevel bundle start level.
     * @param persistentlyStarted bundle persistent started flag.
     * @param properties bundle properties.
     * @return newly installed bundle.
     * @throws BundleException if fails.
     */
    public Bundle installBundle(
            Class<? extends BundleActivator> activatorClass,
            String symbolicName,
            int startLevel,
            boolean persistentlyStarted,
            Map<String,String> properties)
                    throws BundleException
    {
        return installBundleInternal(activatorClass, symbolicName, startLevel, persistentlyStarted, properties);
    }

    /**
     * Installs a bundle with the specified start level and persistently started flag.
     *
     * @param activatorClass bundle activator.
     * @param symbolicName bundle symbolic name.
     * @param startLevel bundle start level.
     * @param persistentlyStarted bundle persistent started flag.
     * @param properties bundle properties.
     * @return newly installed bundle.
     * @throws BundleException if fails.
     */
    public Bundle installBundle(
            Class<? extends BundleActivator> activatorClass,
            String symbolicName,
            int startLevel,
            boolean persistentlyStarted,
            ImmutablePair<String,String>... properties)
                    throws BundleException
    {
        return installBundleInternal(
                activatorClass, symbolicName, startLevel,
                persistentlyStarted, toImmutableMap(Arrays.asList(properties))
        );
    }

    /**
     * Installs a bundle.
     * 
     * @param activatorClass bundle activator.
     * @param symbolicName bundle symbolic name.
     * @param startLevel bundle start level.
     * @param persistentlyStarted bundle persistent started flag.
     * @param properties bundle properties.
     * @return newly installed bundle.
     * @throws BundleException if fails.
     */
    private Bundle installBundleInternal(
            Class<? extends BundleActivator> activatorClass,
            String symbolicName,
            int startLevel,
            boolean persistentlyStarted,
            Map<String,String> properties)
                    throws BundleException
    {
        if (activatorClass == null) {
            throw new IllegalArgumentException("activatorClass is null");
        }
        if (symbolicName == null) {
            throw new IllegalArgumentException("symbolicName is null");
        }
        if (startLevel <= 0) {
            throw new IllegalArgumentException("startLevel must be greater than zero");
        }
        if (properties == null) {
            throw new IllegalArgumentException("properties is null");
        }

        // Set.add is the duplicate check and the reservation in one step, so two concurrent
        // installs of one name cannot both pass.
        if (!installedBundleNames.add(symbolicName)) {
            throw new BundleException("duplicate bundle symbolic name: " + symbolicName);
        }

        final BundleImpl bundle;
        try {
            // getDeclaredConstructor also finds non-public no-arg constructors. newInstance may
            // still fail on access, and that failure ends up as "failed to install bundle".
            BundleActivator activator = activatorClass.getDeclaredConstructor().newInstance();

            // An ID is used up only after the activator was created. A failed instantiation does
            // not leave a gap in the IDs.
            final long bundleId = nextBundleId.getAndIncrement();
            bundle = new BundleImpl(
                    bundleId,
                    symbolicName,
                    activator,
                    properties,
                    startLevel
            );
            installedBundles.add(bundle);
            // If the registry is not started, this event is dropped.
            fireBundleEvent(bundle, BundleEvent.Type.INSTALLED);
        } catch (Exception e) {
            // The name is released again, so a failed install can be retried with the same name.
            installedBundleNames.remove(symbolicName);
            throw (e instanceof BundleException)
                    ? (BundleException) e
                    : new BundleException("failed to install bundle", e);
        }

        try {
            // A resolve failure is reported, not thrown. The bundle stays installed, and any later
            // start fails with "failed to resolve".
            bundle.resolve();
        } catch (Exception e) {
            fireRegistryEvent(bundle, RegistryEvent.Type.ERROR, e);
        }

        // A start failure is also only reported. The caller always gets the installed bundle back.
        if (persistentlyStarted) {
            try {
                bundle.start();
            } catch (BundleException be) {
                fireRegistryEvent(bundle, RegistryEvent.Type.ERROR, be);
            }
        }

        return bundle;
    }

    /**
     * <p>
     * Convenience method to instantiate objects using parameterized types
     * rather than casting the constructed object.
     * </p>
     * @return newly instantiated object of the given class.
     * @param clazz non-null class to instantiate.
     * @throws InstantiationException if a guaranteed-to-be-public zero-args constructor is not available
     * @throws SecurityException if a security manager is installed and the requested constructor is not
     *         accessible from this class' context.
     */
    private static <T> T instantiate(Class<T> clazz)
            throws InstantiationException, SecurityException
    {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }

        // Every reflective failure becomes InstantiationException, so callers handle one checked
        // type besides SecurityException.
        try {
            // If invoking the public constructor still fails with an
            // IllegalAccessException, make it accessible and retry.
            Constructor<T> constructor = clazz.getConstructor();
            try {
                return constructor.newInstance();
            } catch (IllegalAccessException iae) {
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        } catch (NoSuchMethodException nsme) {
            throw new InstantiationException("no zero-args constructor");
        } catch (InvocationTargetException ite) {
            throw new InstantiationException("exception in constructor");
        } catch (IllegalAccessException iae) {
            throw new InstantiationException("unexpected access failure");
        }
    }

    /**
     * Determines whether the specified bundle state is an active one
     * (starting, active or stopping).
     * 
     * @param state a bundle state constant.
     * @return <tt>true</tt> if the state is an active one, <tt>false</tt> otherwise.
     */
    private static boolean isActive(BundleState state) {
        // STARTING and STOPPING count as active, so a bundle's listeners receive events during its
        // own activator calls.
        switch (state) {
            case STARTING:
            case ACTIVE:
            case STOPPING:
                return true;

            case UNINSTALLED:
            case INSTALLED:
            case RESOLVED:
                return false;

            // Any state not listed counts as inactive, so its listeners receive nothing.
            default:
                return false;
        }
    }


    /**
     * Dispatches events of the specified type from the specified bundle.
     * 
     * @param bundle the originator of the event.
     * @param type the type of event.
     * @param throwable the associated throwable, may be null.
     */
    private void fireRegistryEvent(Bundle bundle, RegistryEvent.Type type, Throwable throwable) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        BlockingQueue<ImmutableSingleton<? extends Runnable>> queue =
                asynchEventQueue;
        // While the registry is stopped the queue is null, so the event is dropped. An event is
        // also dropped when there are no registry listeners.
        if ((queue == null) || asynchRegistryListeners.isEmpty()) {
            return;
        }

        // One event object is shared by every listener it is queued for.
        final RegistryEvent event = new RegistryEvent(bundle, type, throwable);

        for (final ImmutablePair<BundleContext,RegistryListener> pair : asynchRegistryListeners) {
            // One task is queued per listener. They run one after another on the dispatch thread,
            // in the order the listeners were added.
            queue.add(makeSingleton(
                    new Runnable() {
                        @Override
                        public void run() {
                            Bundle listenerBundle = ((BundleContextImpl) pair.getFirst()).getBundleInternal();
                            // The listener's bundle is checked when the task runs, not when it is
                            // queued. A bundle that has stopped in between gets nothing.
                            if (!isActive(listenerBundle.getState())) {
                                return;
                            }


                            RegistryListener listener = pair.getSecond();
                            try {
                                listener.registryEvent(event);
                            } catch (Exception e) {
                                // An ERROR event that fails is only logged. Otherwise a listener
                                // that always throws would keep producing ERROR events for ever.
                                if (type == RegistryEvent.Type.ERROR) {
                                    // Log instead of firing another error event.
                                    LOGGER.error("error while dispatching event to registry listener", e);
                                } else {
                                    // The new ERROR event is queued rather than delivered at once,
                                    // so this does not recurse on the dispatch thread's stack.
                                    fireRegistryEvent(listenerBundle, RegistryEvent.Type.ERROR, e);
                                }
                            }
                        }

                    })
            );
        }
    }

    /**
     * Dispatches events of the specified type from the specified bundle.
     *
     * @param bundle the originator of the event.
     * @param type the type of event.
     */
    private void fireBundleEvent(Bundle bundle, BundleEvent.Type type) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }

        if (type == null) {
            throw new IllegalArgumentException("state is null");
        }

        final BlockingQueue<ImmutableSingleton<? extends Runnable>> queue =
                asynchEventQueue;
        // When the registry is stopped, synchronous listeners get nothing either, not just
        // asynchronous ones.
        if (queue == null) {
            return;
        }

        // STARTING and STOPPING describe a state still in progress, so they go only to synchronous
        // listeners, on the thread making the change.
        boolean deliverToAsynch = (type != BundleEvent.Type.STARTING)
                        && (type != BundleEvent.Type.STOPPING);

        // Use local copies of the listener lists, or
        // just get empty lists if there are no listeners.
        final List<ImmutablePair<BundleContext,SynchronousBundleListener>> synchListeners =
                !synchBundleListeners.isEmpty()
                        ? new ArrayList<>(synchBundleListeners)
                        : Collections.<ImmutablePair<BundleContext,SynchronousBundleListener>>emptyList();
        // The copies let listeners add or remove listeners while this event is being delivered,
        // without changing who receives it.
        List<ImmutablePair<BundleContext,BundleListener>> asynchListeners =
                !asynchBundleListeners.isEmpty()
                        ? new ArrayList(asynchBundleListeners)
                        : Collections.<ImmutablePair<BundleContext,BundleListener>>emptyList();

        // Don't waste time if there are no listeners.
        if (synchListeners.isEmpty() && !(deliverToAsynch && !asynchListeners.isEmpty())) {
            // Return when there is nothing to deliver: no synchronous listeners, and either no
            // asynchronous ones or an event type that is not delivered asynchronously.
            return;
        }

        final BundleEvent event = new BundleEvent(bundle, type);

        // Deliver synchronous bundle listener events directly.
        for (ImmutablePair<BundleContext,SynchronousBundleListener> pair : synchListeners) {
            // STARTING and STOPPING count as active, so a bundle's own listeners hear about its
            // own start and stop.
            Bundle listenerBundle = ((BundleContextImpl) pair.getFirst()).getBundleInternal();
            if (!isActive(listenerBundle.getState())) {
                continue;
            }

            SynchronousBundleListener listener = pair.getSecond();
            try {
                // This runs on the calling thread. doStart and doStop call it without holding
                // stateUpdateLock, so a listener may call back into the bundle.
                listener.bundleEvent(event);
            } catch (Exception e) {
                fireRegistryEvent(listenerBundle, RegistryEvent.Type.ERROR, e);
            }
        }

        // Deliver asynchronous bundle listeners via asynchEventQueue.
        if (deliverToAsynch) {
            // Each asynchronous listener gets its own queued task and is checked for an active
            // bundle when the task runs.
            for (final ImmutablePair<BundleContext,BundleListener> pair : asynchListeners) {
                queue.add(makeSingleton(new Runnable() {
                    @Override
                    public void run() {
                        Bundle listenerBundle = ((BundleContextImpl) pair.getFirst()).getBundleInternal();
                        if (!isActive(listenerBundle.getState())) {
                            return;
                        }

                        BundleListener listener = pair.getSecond();
                        try {
                            listener.bundleEvent(event);
                        } catch (Exception e) {
                            fireRegistryEvent(listenerBundle, RegistryEvent.Type.ERROR, e);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Dispatches events of the specified type for the specified service.
     * 
     * @param serviceReference the service reference of the event.
     * @param type the type of event.
     */
    private void fireServiceEvent(ServiceReference serviceReference, ServiceEvent.Type type) {
        if (serviceReference == null) {
            throw new IllegalArgumentException("serviceReference is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        BlockingQueue<ImmutableSingleton<? extends Runnable>> queue =
                asynchEventQueue;
        // The queue is only used to tell whether the registry is started. Service events are never
        // queued. Every service listener is called on the thread that registered or unregistered
        // the service.
        if ((queue == null) || synchServiceListenerMap.isEmpty()) {
            return;
        }

        // This is a snapshot, so listeners may add or remove service listeners during delivery.
        final Map<ImmutablePair<BundleContext,ServiceListener>,ServiceFilter> synchListenerMap =
                new HashMap<>(synchServiceListenerMap);
        final ServiceEvent event = new ServiceEvent(serviceReference, type);

        // Deliver synchronous listeners directly.
        for (Map.Entry<ImmutablePair<BundleContext,ServiceListener>,ServiceFilter> entry :
                synchListenerMap.entrySet())
        {
            // Check to make sure the service has not been filtered out.
            boolean matches = true;
            try {
                // The filter is tested before the listener's bundle is checked for being active.
                matches = entry.getValue().match(serviceReference);
            } catch (Exception e) {
                LOGGER.error("exception in service filter", e);
                // A filter that throws is logged and its listener is skipped for this event only.
                // The filter is not turned into an ERROR event.
                continue;
            }
            if (!matches) {
                continue;
            }
            ImmutablePair<BundleContext,ServiceListener> pair = entry.getKey();
            // Listeners whose bundle is not STARTING, ACTIVE or STOPPING are skipped, even if the
            // filter matches.
            Bundle listenerBundle = ((BundleContextImpl) pair.getFirst()).getBundleInternal();
            if (!isActive(listenerBundle.getState())) {
                continue;
            }

            ServiceListener listener = pair.getSecond();
            try {
                // A throwing listener becomes an ERROR registry event from its bundle, and the
                // remaining listeners are still called.
                listener.serviceChanged(event);
            } catch (Exception e) {
                fireRegistryEvent(listenerBundle, RegistryEvent.Type.ERROR, e);
            }
        }
    }


    /**
     * Registry listeners and bundle listeners added through the registry's own add methods belong
     * to this bundle's context. It stays ACTIVE while other bundles are stopped, so those
     * listeners keep receiving events through a start-level drop to zero.
     */
    private class SystemBundle extends BundleImpl {

        public SystemBundle() {
            super(
                    SYSTEM_BUNDLE_ID,
                    "system.bundle",
                    new SystemBundleActivator(),
                    Collections.<String,String>emptyMap(),
                    SYSTEM_BUNDLE_START_LEVEL
            );

            // Init the bundle.
            this.state = BundleState.RESOLVED;
            // The system bundle skips resolve() and is set RESOLVED here, so doStart can move it
            // straight to ACTIVE.
            this.persistentlyStarted = true;
        }

        /**
         * The system bundle is started once, from the registry constructor, so start() does
         * nothing.
         */
        @Override
        public void start() throws BundleException {
            // The system bundle is already started.
        }

        @Override
        public void stop() throws BundleException {
            // This only asks for the registry to stop. It returns without waiting, and the system
            // bundle itself stays ACTIVE.
            stopNoWait();
        }

        @Override
        public void uninstall() throws BundleException {
            throw new BundleException("the system bundle cannot be uninstalled");
        }
    }


    private class SystemBundleActivator implements BundleActivator {

        @Override
        public void start(BundleContext context) throws Exception {
            // This registers the StartLevel service that other bundles use to read and change
            // start levels. No service event is fired, because the registry is not started yet.
            context.registerService(StartLevel.class, new StartLevelImpl());
        }

        @Override
        public void stop(BundleContext context) throws Exception {
        }
    }


    private class BundleImpl implements Bundle {
        private final long bundleId;
        private final String symbolicName;
        private final BundleActivator activator;
        private final ImmutableMap<String,String> propertyMap;
        /**
         * Set by start() and cleared by stop(). Only bundles started through start() are in a
         * start-level set, so only they follow start-level changes.
         */
        protected volatile boolean persistentlyStarted;
        private volatile int startLevel;
        private volatile BundleContextImpl bundleContext;
        protected volatile BundleState state =
                BundleState.INSTALLED;
        private volatile boolean uninstalling;
        private final Lock stateUpdateLock = new ReentrantLock();
        /**
         * Signalled on every state change. doStart and doStop wait on it while another thread is
         * in STARTING or STOPPING.
         */
        private final Condition stateUpdateCondition = stateUpdateLock.newCondition();

        public BundleImpl(
                long bundleId,
                String symbolicName,
                BundleActivator activator,
                Map<String,String> propertyMap,
                int startLevel)
        {
            if (symbolicName == null) {
                throw new IllegalArgumentException("symbolicName is null");
            }
            if (activator == null) {
                throw new IllegalArgumentException("activator is null");
            }
            if (propertyMap == null) {
                throw new IllegalArgumentException("propertyMap is null");
            }

            this.bundleId = bundleId;
            this.symbolicName = symbolicName;
            this.activator = activator;
            this.propertyMap = toImmutableMap(propertyMap);
            this.startLevel = startLevel;
        }

        int getStartLevel() {
            return startLevel;
        }

        void setStartLevel(int startLevel) {
            final boolean shouldStart;
            final boolean shouldStop;

            startLevelLock.lock();
            try {
                if (this.startLevel != startLevel) {
                    // A bundle is started when it moves from above the active level to at or below
                    // it. Example: with active level 3, moving a bundle from 5 to 2 starts it, and
                    // moving it from 5 to 4 does not.
                    if ((this.startLevel > activeStartLevel)
                            && (startLevel <= activeStartLevel)) {
                        shouldStart = true;
                    } else {
                        shouldStart = false;
                    }

                    // A bundle is stopped when it moves from at or below the active level to above
                    // it. During an upward change the stop is skipped if the new level is exactly
                    // one above the active level, because the running change will reach that level
                    // next. Example: active level 3, change to 5 in progress. Moving a bundle from
                    // 2 to 4 gives 4 - 1 = 3, which is not above 3, so there is no stop. Moving it
                    // from 2 to 5 gives 4 > 3, so it stops.
                    if ((this.startLevel <= activeStartLevel)
                            && (startLevel > activeStartLevel)
                            && (!changingStartLevel
                                    || (requestedStartLevel <= activeStartLevel)
                                    || ((startLevel - 1) > activeStartLevel))) {
                        shouldStop = true;
                    } else {
                        shouldStop = false;
                    }

                    // The ID is moved from the old level's set to the new one, so a later
                    // start-level change finds the bundle under its new level.
                    final Set<Long> oldBundleIds = startLevelToBundleIdsMap.get(this.startLevel);
                    if (oldBundleIds != null) {
                        oldBundleIds.remove(bundleId);
                    }
                    SortedSet<Long> bundleIds = startLevelToBundleIdsMap.get(startLevel);
                    if (bundleIds == null) {
                        bundleIds = new TreeSet<>();
                        startLevelToBundleIdsMap.put(startLevel, bundleIds);
                    }
                    bundleIds.add(bundleId);

                    this.startLevel = startLevel;
                } else {
                    shouldStart = false;
                    shouldStop = false;
                }
            } finally {
                startLevelLock.unlock();
            }

            // The start or stop runs through performInThread after startLevelLock is released, so
            // this call returns without waiting for the activator.
            if (shouldStart) {
                performInThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    doStart();
                                } catch (BundleException be) {
                                    fireRegistryEvent(BundleImpl.this, RegistryEvent.Type.ERROR, be);
                                }
                            }
                        },
                        "ServiceRegistry.StartBundleTask"
                );
            } else if (shouldStop) {
                performInThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    doStop();
                                } catch (BundleException be) {
                                    fireRegistryEvent(BundleImpl.this, RegistryEvent.Type.ERROR, be);
                                }
                            }
                        },
                        "ServiceRegistry.StopBundleTask"
                );
            }
        }

        ServiceRegistry getServiceRegistry() {
            return ServiceRegistry.this;
        }

        String getProperty(String key) {
            if (key == null) {
                throw new IllegalArgumentException("key is null");
            }

            return propertyMap.get(key);
        }

        private void changeState(BundleState source, BundleState target)
                throws BundleException
        {
            if (source == null) {
                throw new IllegalArgumentException("source is null");
            }
            if (target == null) {
                throw new IllegalArgumentException("target is null");
            }

            stateUpdateLock.lock();
            try {
                if (state != source) {
                    throw new BundleException("unexpected state: " + source);
                }
                state = target;
                stateUpdateCondition.signalAll();
            } finally {
                stateUpdateLock.unlock();
            }
        }

        void resolve() throws BundleException {
            changeState(BundleState.INSTALLED, BundleState.RESOLVED);
            fireBundleEvent(this, BundleEvent.Type.RESOLVED);
        }

        @Override
        public String getSymbolicName() {
            return symbolicName;
        }

        @Override
        public long getBundleId() {
            return bundleId;
        }

        @Override
        public BundleContext getBundleContext() {
            return bundleContext;
        }

        /**
         * @return a list containing the <tt>ServiceReference</tt> objects of the services registered
         *     by the bundle or the empty list if no services are registered by the bundle.
         */
        @Override
        public List<ServiceReference> getRegisteredServices() {
            // The field is read once, so a context cleared at the same moment cannot turn into
            // null halfway through.
            final BundleContextImpl bundleContext = this.bundleContext;
            if (bundleContext == null) {
                return emptyImmutableList();
            }

            ImmutableListBuilder<ServiceReference> references = new ImmutableListBuilder<>();

            for (ServiceRegistrationImpl registration : bundleContext.registeredServices) {
                references.add(registration.getReferenceInternal());
            }

            return references.freeze();
        }

        /**
         * @return a list containing the <tt>ServiceReference</tt> objects for the services being used
         *     by the bundle or the empty list if no services are being used by the bundle.
         */
        @Override
        public List<ServiceReference> getServicesInUse() {
            final BundleContext bundleContext = this.bundleContext;
            if (bundleContext == null) {
                return emptyImmutableList();
            }

            ImmutableListBuilder<ServiceReference> services = new ImmutableListBuilder<>();

            // This lists every registration this context still holds a use count on, whoever
            // registered it.
            for (ServiceRegistrationImpl registration : allRegisteredServices) {
                if (registration.isServiceUsedBy(bundleContext)) {
                    services.add(registration.getReferenceInternal());
                }
            }

            return services.freeze();
        }

        @Override
        public BundleState getState() {
            return state;
        }

        @Override
        public void start() throws BundleException {
            final boolean shouldStart;

            startLevelLock.lock();
            try {
                persistentlyStarted = true;

                // Always add the bundle to the list even if it
                // is not going to be immediately started, so that
                // it is started once its start level is reached.
                SortedSet<Long> bundleIds = startLevelToBundleIdsMap.get(startLevel);
                if (bundleIds == null) {
                    bundleIds = new TreeSet<>();
                    startLevelToBundleIdsMap.put(startLevel, bundleIds);
                }
                bundleIds.add(bundleId);

                shouldStart = (startLevel <= activeStartLevel);
            } finally {
                startLevelLock.unlock();
            }

            if (shouldStart) {
                doStart();
            }
        }

        @Override
        public void stop() throws BundleException {
            startLevelLock.lock();
            try {
                persistentlyStarted = false;
                final Set<Long> bundleIds = startLevelToBundleIdsMap.get(startLevel);
                if (bundleIds != null) {
                    bundleIds.remove(bundleId);
                }
            } finally {
                startLevelLock.unlock();
            }

            doStop();
        }

        void doStart() throws BundleException {
            stateUpdateLock.lock();
            try {
                if ((state == BundleState.STARTING)
                        || (state == BundleState.STOPPING))
                {
                    // Another thread is in the middle of a transition. Wait at most
                    // BUNDLE_START_TIMEOUT in total for it to finish. Each wait uses only the time
                    // left, so spurious or early wakeups do not extend the limit. Example: woken
                    // after 120000 ms, the next wait is at most 180000 ms.
                    long now = System.currentTimeMillis();
                    final long end = now + BUNDLE_START_TIMEOUT;
                    do {
                        awaitUninterruptibly(stateUpdateCondition, max(0L, end - now), TimeUnit.MILLISECONDS);
                    } while (((now = System.currentTimeMillis()) < end)
                            && ((state == BundleState.STARTING) || (state == BundleState.STOPPING)));

                    if ((state == BundleState.STARTING)
                            || (state == BundleState.STOPPING))
                    {
                        throw new BundleException("bundle is busy and cannot be started");
                    }
                }

                // This is checked after the wait, so a start that was waiting while doUninstall
                // began is refused.
                if (uninstalling) {
                    throw new BundleException("can't start uninstalled bundle");
                }

                // Only RESOLVED proceeds. ACTIVE returns quietly, so starting twice is harmless.
                // STARTING and STOPPING cannot occur here, because the wait above ended with
                // neither.
                switch (state) {
                    case INSTALLED:
                        throw new BundleException("failed to resolve");
                    case RESOLVED: {
                        changeState(BundleState.RESOLVED, BundleState.STARTING);
                        break;
                    }
                    case STARTING:
                        throw new RuntimeException("unexpected state: " + state);
                    case ACTIVE:
                        // The bundle is already started...
                        return;
                    case STOPPING:
                        throw new RuntimeException("unexpected state: " + state);
                    case UNINSTALLED:
                        throw new IllegalStateException("can't start uninstalled bundle");
                    default:
                        throw new RuntimeException("unhandled state: " + state);
                }
            } finally {
                stateUpdateLock.unlock();
            }

            // Do the following without holding the lock,
            // just in case the user's listener throws an
            // exception and we don't reset the state back
            // to be inactive
            final BundleContextImpl bundleContext = new BundleContextImpl(this, propertyMap);

            // The context is published before the activator runs, so getBundleContext() and
            // getRegisteredServices() work while the bundle is STARTING.
            this.bundleContext = bundleContext;

            // STARTING goes to synchronous bundle listeners only. The activator has not run yet.
            fireBundleEvent(this, BundleEvent.Type.STARTING);

            // The activator runs on the shared executor, and this thread waits up to
            // BUNDLE_ACTIVATOR_START_TIMEOUT for it. On timeout the task is not cancelled here.
            Future<Object> future = getSharedExecutorService().submit(
                    new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            activator.start(bundleContext);
                            return null;
                        }
                    });

            Exception startException = null;
            boolean timedOut = false;
            try {
                getUninterruptibly(future, BUNDLE_ACTIVATOR_START_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (ExecutionException ee) {
                Throwable cause = ee.getCause();
                // An Error thrown by the activator is kept wrapped in the ExecutionException. Any
                // Exception is unwrapped so it becomes the reported cause.
                startException = ((cause instanceof Exception))
                        ? (Exception) cause
                        : ee;
            } catch (TimeoutException e) {
                startException = e;
                timedOut = true;
            } catch (CancellationException ce) {
                startException = ce;
            }

            if (startException == null) {
                changeState(BundleState.STARTING, BundleState.ACTIVE);
                fireBundleEvent(this, BundleEvent.Type.STARTED);
                return;
            }

            // On failure the bundle is taken back through STOPPING to RESOLVED, and the usual
            // events are sent. It can then be started again.
            changeState(BundleState.STARTING, BundleState.STOPPING);
            fireBundleEvent(this, BundleEvent.Type.STOPPING);
            // The field is cleared before dispose(). getBundleContext() then returns null, and
            // dispose() releases the services used, unregisters the services registered and
            // removes the listeners added by the failed activator.
            this.bundleContext = null;
            bundleContext.dispose();
            changeState(BundleState.STOPPING, BundleState.RESOLVED);
            fireBundleEvent(this, BundleEvent.Type.STOPPED);

            // The exception is thrown only after the state is back at RESOLVED, so the caller
            // never sees a bundle stuck in STARTING.
            if (timedOut) {
                throw new BundleException("timed out waiting for bundle to start");
            } else {
                throw new BundleException("bundle failure during start", startException);
            }
        }

        void doStop() throws BundleException {
            stateUpdateLock.lock();
            try {
                if ((state == BundleState.STARTING)
                        || (state == BundleState.STOPPING))
                {
                    long now = System.currentTimeMillis();
                    final long end = now + BUNDLE_STOP_TIMEOUT;
                    do {
                        awaitUninterruptibly(stateUpdateCondition, max(0L, end - now), TimeUnit.MILLISECONDS);
                    } while (((now = System.currentTimeMillis()) < end)
                            && ((state == BundleState.STARTING) || (state == BundleState.STOPPING)));

                    if ((state == BundleState.STARTING)
                            || (state == BundleState.STOPPING))
                    {
                        throw new BundleException("bundle is busy and cannot be stopped");
                    }
                }

                // RESOLVED returns quietly, so stopping a stopped bundle is harmless. Only ACTIVE
                // moves on to STOPPING.
                switch (state) {
                    case INSTALLED:
                        throw new BundleException("failed to resolve");
                    case RESOLVED: {
                        return;
                    }
                    case STARTING:
                        throw new RuntimeException("unexpected state: " + state);
                    case ACTIVE:
                        changeState(BundleState.ACTIVE, BundleState.STOPPING);
                        break;
                    case STOPPING:
                        throw new RuntimeException("unexpected state: " + state);
                    case UNINSTALLED:
                        throw new IllegalStateException("can't stop uninstalled bundle");
                    default:
                        throw new RuntimeException("unhandled state: " + state);
                }
            } finally {
                stateUpdateLock.unlock();
            }

            // Do the following without holding the lock,
            // just in case the user's listener throws an
            // exception and we don't reset the state back
            // to be inactive
            fireBundleEvent(this, BundleEvent.Type.STOPPING);

            Future<Object> future = getSharedExecutorService().submit(
                    new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            // The activator gets the same context it was started with. The field
                            // is cleared only after the activator has finished or timed out.
                            activator.stop(bundleContext);
                            return null;
                        }
                    });

            Exception stopException = null;
            boolean timedOut = false;
            try {
                getUninterruptibly(future, BUNDLE_ACTIVATOR_STOP_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (ExecutionException ee) {
                Throwable cause = ee.getCause();
                stopException = ((cause instanceof Exception))
                        ? (Exception) cause
                        : ee;
            } catch (TimeoutException e) {
                stopException = e;
                timedOut = true;
            } catch (CancellationException ce) {
                stopException = ce;
            }

            // The context is disposed and the state returns to RESOLVED even when the activator
            // failed or timed out. The error is thrown only after that, so a failed stop still
            // leaves the bundle stopped.
            BundleContextImpl bundleContext = this.bundleContext;
            this.bundleContext = null;
            bundleContext.dispose();

            changeState(BundleState.STOPPING, BundleState.RESOLVED);
            fireBundleEvent(this, BundleEvent.Type.STOPPED);

            if (stopException != null) {
                if (timedOut) {
                    throw new BundleException("timed out waiting for bundle to stop");
                } else {
                    throw new BundleException("bundle failure during stop", stopException);
                }
            }
        }

        @Override
        public void uninstall() throws BundleException {
            doUninstall();
        }

        void doUninstall() throws BundleException {
            // This is set first so that a doStart racing with the uninstall refuses to start the
            // bundle.
            uninstalling = true;

            try {
                // This goes through stop(), not doStop(). It clears persistentlyStarted and
                // removes the bundle from its start-level set, so a later start-level raise does
                // not start it again.
                stop();
            } catch (BundleException be) {
                // Report any error and continue with uninstall.
                fireRegistryEvent(this, RegistryEvent.Type.ERROR, be);
            }

            // Removing the symbolic name frees it for a new installBundle call.
            installedBundles.remove(this);
            installedBundleNames.remove(symbolicName);

            // This throws if the bundle did not reach RESOLVED. By then the bundle has already
            // been removed from the installed lists.
            changeState(BundleState.RESOLVED, BundleState.UNINSTALLED);

            fireBundleEvent(this, BundleEvent.Type.UNINSTALLED);
        }
    }

    private class BundleContextImpl implements BundleContext {
        private final BundleImpl bundle;
        private final ImmutableMap<String,String> propertyMap;
        private final List<ServiceRegistrationImpl> registeredServices =
                new CopyOnWriteArrayList<>();
        private volatile boolean disposed = false;
        private final ReadWriteLock disposeLock = new ReentrantReadWriteLock();

        public BundleContextImpl(BundleImpl bundle, Map<String,String> propertyMap) {
            if (bundle == null) {
                throw new IllegalArgumentException("bundle is null");
            }
            if (propertyMap == null) {
                throw new IllegalArgumentException("propertyMap is null");
            }

            this.bundle = bundle;
            this.propertyMap = toImmutableMap(propertyMap);
        }

        /**
         * dispose() is called from doStart and doStop after the context field has been cleared.
         */
        void dispose() {
            // Get write lock on disposeLock to ensure
            // that no other method is executing.
            Lock lock =
                    disposeLock.writeLock();
            lock.lock();
            try {
                // The write lock waits for every method holding the read lock. Once disposed is
                // set, those methods throw, so no service or listener can be added after the
                // cleanup below has started.
                disposed = true;
            } finally {
                lock.unlock();
            }

            // Unget any used registered services.
            final List<ServiceRegistrationImpl> allRegistrations =
                    new ArrayList<>(allRegisteredServices);
            // All of this context's uses of every service are released, whoever registered them.
            for (final ServiceRegistrationImpl registration : allRegistrations) {
                registration.ungetServiceFully(this);
            }

            // Unregister any registered services.
            List<ServiceRegistration> myRegistrations =
                    new ArrayList<>(registeredServices);
            // Unregistering fires UNREGISTERING to service listeners. This context's own listeners
            // are removed only below, and its bundle is still STOPPING, so they receive events for
            // their own services too.
            for (ServiceRegistration registration: myRegistrations) {
                // A registration that was already unregistered, or is being unregistered, throws
                // IllegalStateException. That is ignored, so one stale entry does not stop the
                // rest.
                try {
                    registration.unregister();
                } catch (IllegalStateException ise) {
                    /* Ignore */
                }
            }

            // Remove all listeners associated with this bundle context:
            // Registry
            for (ImmutablePair<BundleContext,RegistryListener> pair : asynchRegistryListeners) {
                // Removing while iterating is allowed. The list's iterator walks a snapshot.
                if (pair.getFirst() == this) {
                    asynchRegistryListeners.remove(pair);
                }
            }
            // Bundle (synchronous)
            for (ImmutablePair<BundleContext,SynchronousBundleListener> pair : synchBundleListeners) {
                if (pair.getFirst() == this) {
                    synchBundleListeners.remove(pair);
                }
            }
            // Bundle (asynchronous)
            for (ImmutablePair<BundleContext,BundleListener> pair : asynchBundleListeners) {
                if (pair.getFirst() == this) {
                    asynchBundleListeners.remove(pair);
                }
            }

            // Service
            for (ImmutablePair<BundleContext,ServiceListener> pair : synchServiceListenerMap.keySet()) {
                // The map's key set tolerates removal during iteration.
                if (pair.getFirst() == this) {
                    synchServiceListenerMap.remove(pair);
                }
            }
        }

        /**
         * Returns the bundle associated with this bundle context.
         * @return the bundle associated with this bundle context.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public Bundle getBundle() {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            return bundle;
        }

        /**
         * Returns the bundle associated with this bundle context.
         * @return the bundle associated with this bundle context.
         */
        Bundle getBundleInternal() {
            return bundle;
        }

        /**
         * Retrieves the value of a context-specific or system property,
         * depending on the key and what is available. It first checks to
         * see if the key corresponds to a bundle property and always returns
         * the bundle property if it exists; otherwise, it checks to see if
         * the key corresponds to a system property and returns that.
         * @return the value of the bundle property or system property,
         *         or <tt>null</tt> if there is no value for the given key.
         * @param key the bundle or system property key.
         * @throws IllegalArgumentException if <tt>key</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public String getProperty(String key) {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            if (key == null) {
                throw new IllegalArgumentException("key is null");
            }

            // A bundle property hides a system property of the same key. The system property is
            // used only when the bundle has no value.
            String value = bundle.getProperty(key);
            if (value == null) {
                value = System.getProperty(key);
            }
            return value;
        }

        /**
         * Adds the specified registry listener to this bundle context.
         * @param listener the registry listener to add.
         * @throws IllegalArgumentException if <tt>listener</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public void addRegistryListener(RegistryListener listener) {
            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                ServiceRegistry.this.addRegistryListener(this, listener);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Removes the specified registry listener on this bundle context.
         * @param listener the registry listener to remove.
         * @throws IllegalArgumentException if <tt>listener</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public void removeRegistryListener(RegistryListener listener) {
            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                ServiceRegistry.this.removeRegistryListener(this, listener);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Adds the specified bundle listener to this bundle context.
         * @param listener the bundle listener to add.
         * @throws IllegalArgumentException if <tt>listener</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public void addBundleListener(BundleListener listener) {
            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                ServiceRegistry.this.addBundleListener(this, listener);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Removes the specified bundle listener on this bundle context.
         * @param listener the bundle listener to remove.
         * @throws IllegalArgumentException if <tt>listener</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public void removeBundleListener(BundleListener listener) {
            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                ServiceRegistry.this.removeBundleListener(this, listener);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Adds a service listener with no filter.
         * @param listener the service listener to add.
         * @throws IllegalArgumentException if <tt>listener</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public void addServiceListener(ServiceListener listener) {
            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                ServiceRegistry.this.addServiceListener(this, listener, null);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Adds a service listener with an optional filter.
         * @param listener the service listener to add.
         * @param filter the service filter, may be null.
         * @throws IllegalArgumentException if <tt>listener</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public void addServiceListener(ServiceListener listener, ServiceFilter filter) {

            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                ServiceRegistry.this.addServiceListener(this, listener, filter);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Removes the specified service listener.
         * @param listener the service listener to remove.
         * @throws IllegalArgumentException if <tt>listener</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public void removeServiceListener(ServiceListener listener) {
            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                ServiceRegistry.this.removeServiceListener(this, listener);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Retrieves the service reference for a service of the specified type,
         * if one is available.
         * @param clazz the class of the service whose reference is desired.
         * @return the service reference for a service of the specified type or <tt>null</tt>.
         * @throws IllegalArgumentException if <tt>clazz</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public ServiceReference getServiceReference(Class<?> clazz) {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            if (clazz == null) {
                throw new IllegalArgumentException("clazz is null");
            }

            // The copy is sorted, so the shared list keeps its registration order.
            List<ServiceRegistrationImpl> registrations =
                    new ArrayList<>(allRegisteredServices);
            // Sort service references by rank/id.
            Collections.sort(registrations);

            for (ServiceRegistrationImpl registration : registrations) {
                // Only an exact match with a registered class counts. A service registered under a
                // subclass is not found by its superclass or interface.
                if (registration.getClasses().contains(clazz)) {
                    return registration.getReferenceInternal();
                }
            }
            return null;
        }

        /**
         * Retrieves the service reference for a service that matches the specified filter,
         * if one is available. This is only useful to distinguish between services that
         * register with the same clazz.
         * @param filter the service filter.
         * @return the service reference for a service that matches the specified filter or <tt>null</tt>.
         * @throws IllegalArgumentException if <tt>filter</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public ServiceReference getServiceReference(ServiceFilter filter) {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            if (filter == null) {
                throw new IllegalArgumentException("filter is null");
            }

            List<ServiceRegistrationImpl> registrations =
                    new ArrayList<>(allRegisteredServices);
            // Sort service references by rank/id.
            Collections.sort(registrations);

            for (ServiceRegistrationImpl registration : registrations) {
                ServiceReference reference =
                        registration.getReferenceInternal();
                if (filter.match(reference)) {
                    return reference;
                }
            }
            return null;
        }

        /**
         * Retrieves all available service references.
         * @return a list of all available service references.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public List<ServiceReference> getServiceReferences() {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            ImmutableListBuilder<ServiceReference> references = new ImmutableListBuilder<>();

            for (ServiceRegistrationImpl registration : allRegisteredServices) {
                references.add(registration.getReferenceInternal());
            }

            return references.freeze();
        }

        /**
         * Retrieves all available service references for services whose
         * classes implement the specified class.
         * @param clazz the class for which to find available service references.
         * @return a list of all available service references for services whose
         *     classes implement the specified class.
         * @throws IllegalArgumentException if <tt>clazz</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public List<ServiceReference> getServiceReferences(Class<?> clazz) {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            if (clazz == null) {
                throw new IllegalArgumentException("clazz is null");
            }

            ImmutableListBuilder<ServiceReference> references = new ImmutableListBuilder<>();

            for (ServiceRegistrationImpl registration : allRegisteredServices) {
                if (registration.getClasses().contains(clazz)) {
                    references.add(registration.getReferenceInternal());
                }
            }

            return references.freeze();
        }

        /**
         * Retrieves all available service references that match the specified filter.
         * @param filter the service filter.
         * @return a list of the service references that match the specified filter.
         * @throws IllegalArgumentException if <tt>filter</tt> is null.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public List<ServiceReference> getServiceReferences(ServiceFilter filter) {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            if (filter == null) {
                throw new IllegalArgumentException("filter is null");
            }

            ImmutableListBuilder<ServiceReference> references = new ImmutableListBuilder<>();

            for (ServiceRegistrationImpl registration : allRegisteredServices) {
                ServiceReference reference =
                        registration.getReferenceInternal();
                if (filter.match(reference)) {
                    references.add(reference);
                }
            }

            return references.freeze();
        }

        /**
         * Retrieves the service using the specified reference.
         * @param reference the service reference.
         * @return the service referenced by the specified reference.
         * @throws IllegalArgumentException if the <tt>reference</tt> did not
         *        originate from this registry or if it was for a different service registry.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public Object getService(ServiceReference reference) {
            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                if (!(reference instanceof ServiceReferenceImpl)) {
                    throw new IllegalArgumentException("service reference did not originate in this service registry");
                }

                ServiceReferenceImpl referenceImpl = (ServiceReferenceImpl) reference;
                if (ServiceRegistry.this != referenceImpl.getServiceRegistry()) {
                    throw new IllegalArgumentException("service reference did not originate in this service registry");
                }

                ServiceRegistrationImpl registration = referenceImpl.getServiceRegistration();
                return registration.getService(this);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Releases one use of the service referenced by the specified reference.
         * @param reference the service reference.
         * @return true if a use of the referenced service was released, otherwise false.
         * @throws IllegalArgumentException if the <tt>reference</tt> did not originate
         *        from this registry or if it was for a different service registry.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public boolean ungetService(ServiceReference reference) {
            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final Lock lock = disposeLock.readLock();
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                if (!(reference instanceof ServiceReferenceImpl)) {
                    throw new IllegalArgumentException("service reference did not originate in this service registry");
                }
                ServiceReferenceImpl referenceImpl = (ServiceReferenceImpl) reference;
                if (ServiceRegistry.this != referenceImpl.getServiceRegistry()) {
                    throw new IllegalArgumentException("service reference did not originate in this service registry");
                }

                ServiceRegistrationImpl registration = referenceImpl.getServiceRegistration();
                return registration.ungetService(this);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Registers the specified service with the specified properties under the specified class.
         * @param clazz the class under which the service can be located.
         * @param service the service object to register.
         * @param properties the service properties.
         * @return a service registration object.
         * @throws IllegalArgumentException if <tt>clazz</tt>, <tt>service</tt>, or
         *     <tt>properties</tt> are null, or if <tt>service</tt> does not implement/extend <tt>clazz</tt>.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public ServiceRegistration registerService(
                Class<?> clazz,
                Object service,
                Map<String,Object> properties)
        {
            if (clazz == null) {
                throw new IllegalArgumentException("clazz is null");
            }

            return registerServiceInternal(Arrays.<Class<?>>asList(clazz), service, properties);
        }

        /**
         * Registers the specified service with the specified properties under the specified class.
         * @param clazz the class under which the service can be located.
         * @param service the service object to register.
         * @param properties the service properties.
         * @return a service registration object.
         * @throws IllegalArgumentException if <tt>clazz</tt> or <tt>service</tt> are null,
         *     or if <tt>service</tt> does not implement/extend <tt>clazz</tt>.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public ServiceRegistration registerService(
                Class<?> clazz,
                Object service,
                ImmutablePair<String,Object>... properties)
        {
            if (clazz == null) {
                throw new IllegalArgumentException("clazz is null");
            }

            return registerServiceInternal(
                    Arrays.<Class<?>>asList(clazz),
                    service,
                    toImmutableMap(Arrays.asList(properties))
            );
        }

        /**
         * Registers the specified service under the specified classes with the
         * specified properties.
         * @param classes the list of classes under which the service can be located.
         * @param service the service object to register.
         * @param properties the service properties.
         * @return a service registration object.
         * @throws IllegalArgumentException if <tt>classes</tt>, <tt>service</tt>, or
         *     <tt>properties</tt> are null, or if <tt>service</tt> does not implement/extend
         *     all classes.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public ServiceRegistration registerService(
                List<Class<?>> classes,
                Object service,
                Map<String,Object> properties)
        {
            return registerServiceInternal(classes, service, properties);
        }

        /**
         * Registers the specified service under the specified classes with the
         * specified properties.
         * @param classes the list of classes under which the service can be located.
         * @param service the service object to register.
         * @param properties the service properties.
         * @return a service registration object.
         * @throws IllegalArgumentException if <tt>classes</tt> or <tt>service</tt> are null,
         *     or if <tt>service</tt> does not implement/extend all classes.
         * @throws IllegalStateException if this operation is invoked on a disposed bundle context.
         */
        @Override
        public ServiceRegistration registerService(
                List<Class<?>> classes,
                Object service,
                ImmutablePair<String,Object>... properties)
        {
            return registerServiceInternal(classes, service, toImmutableMap(Arrays.asList(properties)));
        }

        private ServiceRegistration registerServiceInternal(
                List<Class<?>> classes,
                Object service,
                Map<String,Object> properties)
        {
            if (classes == null) {
                throw new IllegalArgumentException("classes is null");
            }

            if (service == null) {
                throw new IllegalArgumentException("service is null");
            }

            if (properties == null) {
                throw new IllegalArgumentException("properties is null");
            }

            if (classes.isEmpty()) {
                throw new IllegalArgumentException("classes is empty");
            }

            // Each class is checked against the real service object before any proxy is made.
            for (Class<?> clazz : classes) {
                if (clazz == null) {
                    throw new IllegalArgumentException("class is null");
                }
                // Check if clazz is properly implemented by the service object.
                if (!clazz.isInstance(service)) {
                    throw new IllegalArgumentException(
                            String.format("service does not extend/implement declared interface/class: %s", clazz.getName()));
                }
            }

            // Make sure that the clazzes are unique and copy
            // them into a new list to avoid tampering.
            classes =
                    toImmutableList(
                            toOrderedImmutableSet(classes)
                    );

            // Grab the read lock to ensure that no methods
            // are modifying a bundle context currently.
            final ServiceRegistrationImpl registration;
            final Lock lock = disposeLock.readLock();
            // The read lock means dispose() cannot run between the disposed check and the two list
            // additions. A registration made here is either refused or later unregistered by
            // dispose().
            lock.lock();
            try {
                if (disposed) {
                    throw new IllegalStateException("can't use disposed bundle context");
                }

                // IDs start at 0 and only grow, so a later registration always has a larger ID.
                final long serviceId = nextServiceId.getAndIncrement();
                registration = new ServiceRegistrationImpl(
                        serviceId,
                        this,
                        classes,
                        service,
                        properties
                );
                allRegisteredServices.add(registration);
                registeredServices.add(registration);
            } finally {
                lock.unlock();
            }

            // The event is fired after the lock is released, on this thread, to the synchronous
            // service listeners.
            fireServiceEvent(registration.getReference(), ServiceEvent.Type.REGISTERED);

            return registration;
        }

        @Override
        public Bundle getBundle(long id) {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            return ServiceRegistry.this.getBundle(id);
        }

        @Override
        public List<Bundle> getBundles() {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            return ServiceRegistry.this.getBundles();
        }

        @Override
        public Bundle installBundle(
                Class<? extends BundleActivator> activatorClass,
                String symbolicName,
                Map<String,String> properties) throws BundleException
        {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            // initialBundleStartLevel is read at call time, so a later change does not move
            // bundles already installed.
            return ServiceRegistry.this.installBundleInternal(
                    activatorClass,
                    symbolicName,
                    initialBundleStartLevel,
                    false,
                    properties);
        }

        @Override
        public Bundle installBundle(
                Class<? extends BundleActivator> activatorClass,
                String symbolicName,
                ImmutablePair<String,String>... properties) throws BundleException
        {
            if (disposed) {
                throw new IllegalStateException("can't use disposed bundle context");
            }

            return ServiceRegistry.this.installBundleInternal(
                    activatorClass,
                    symbolicName,
                    initialBundleStartLevel,
                    false,
                    toImmutableMap(Arrays.asList(properties))
            );
        }
    }

    private class ServiceRegistrationImpl implements ServiceRegistration, Comparable<ServiceRegistrationImpl> {
        private final long serviceId;
        private final BundleContextImpl bundleContext;
        private final ImmutableList<Class<?>> classes;
        private final Object service;
        private final RetargettableProxy retargettableProxy;
        private volatile ImmutableMap<String,Object> propertyMap;
        private final ServiceReferenceImpl serviceReference;
        @GuardedBy("lock")
        private volatile boolean unregistering;
        private volatile boolean unregistered;
        private final Object lock = new Object();
        @GuardedBy("lock")
        private final Map<BundleContextImpl,Integer> useCountMap =
                new HashMap<>();

        public ServiceRegistrationImpl(
                long serviceId,
                BundleContextImpl bundleContext,
                List<Class<?>> classes,
                Object obj,
                Map<String,Object> properties)
        {
            if (bundleContext == null) {
                throw new IllegalArgumentException("bundleContext is null");
            }
            if (classes == null) {
                throw new IllegalArgumentException("classes is null");
            }
            if (obj == null) {
                throw new IllegalArgumentException("service is null");
            }
            if (properties == null) {
                throw new IllegalArgumentException("propertyMap is null");
            }

            this.serviceId = serviceId;
            this.bundleContext = bundleContext;
            this.classes = toImmutableList(classes);
            this.serviceReference = new ServiceReferenceImpl(this);

            // Wrap the service in a revocable proxy if requested; this is
            // only possible when all registered classes are interfaces.
            RetargettableProxy retargettableProxy = null;
            // With revoking on, callers get a proxy instead of the object. unregister() points the
            // proxy at nothing, so later calls through it fail instead of reaching the old
            // service.
            if (revokeUnregisteredServices) {
                List<Class<?>> nonInterfaces = new ArrayList<>(classes.size());
                for (Class<?> clazz : classes) {
                    if (!clazz.isInterface()) {
                        nonInterfaces.add(clazz);
                    }
                }
                // The proxy is made only when every class is an interface. Otherwise the raw
                // object is stored and a WARNING event is sent.
                if (nonInterfaces.isEmpty()) {
                    retargettableProxy = new RetargettableProxy(classes, obj, "service has been unregistered: " + obj.getClass().getSimpleName());
                    obj = retargettableProxy.getProxy();
                } else {
                    Exception e = new Exception(
                            String.format("registering service %s under one or more non-interfaces: %s", obj.getClass().getName(), nonInterfaces));
                    // The empty stack trace keeps the warning to its message.
                    e.setStackTrace(new StackTraceElement[0]);
                    fireRegistryEvent(bundleContext.getBundle(), RegistryEvent.Type.WARNING, e);
                }
            }

            // From here on getService hands out the proxy, not the object that was passed in.
            this.service = obj;
            this.retargettableProxy = retargettableProxy;

            // This must come last, because the augmented properties read serviceId and classes.
            setProperties(properties);
        }

        /**
         * Compares by:
         * <ul>
         *   <li> Service ranking. </li>
         *   <li> Service id. </li>
         * </ul>
         * @param registration the other service registration to compare against.
         * @throws IllegalArgumentException if <tt>registration</tt> is null.
         */
        @Override
        public int compareTo(ServiceRegistrationImpl registration) {
            if (registration == null) {
                throw new IllegalArgumentException("registration is null");
            }

            return serviceReference.compareTo(registration.getReferenceInternal());
        }

        /**
         * Gets the service reference for this service registration.
         * @return the service reference for this service registration.
         */
        ServiceReferenceImpl getReferenceInternal() {
            return serviceReference;
        }

        /**
         * Returns an immutable list of class objects against which this service is registered.
         * @return an immutable list of class objects against which this service is registered.
         */
        public List<Class<?>> getClasses() {
            return classes;
        }

        /**
         * Gets the service ranking property of the service.
         * @return the service ranking property of the service.
         */
        int getServiceRanking() {
            int ranking = DEFAULT_SERVICE_RANKING_VALUE;

            Object o = propertyMap.get("service.ranking");
            // Only an Integer counts. A Long or a String value for "service.ranking" is ignored,
            // and the ranking stays at the default of 0.
            if (o instanceof Integer) {
                ranking = (Integer) o;
            }

            return ranking;
        }

        /**
         * Augments the specified properties with the automatic
         * <tt>service.id</tt>, <tt>objectClasses</tt> (the registered classes) and
         * <tt>objectClass</tt> (the registered class names) properties, replacing
         * any values given for them.
         * @param properties the properties to augment.
         * @return the augmented properties.
         * @throws IllegalArgumentException if <tt>properties</tt> is null.
         */
        private ImmutableMap<String,Object> makeAugmentedProperties(Map<String,Object> properties) {
            if (properties == null) {
                throw new IllegalArgumentException("properties is null");
            }

            ImmutableMapBuilder<String,Object> augmentedProperties = new ImmutableMapBuilder<>();

            for (final Map.Entry<String,Object> entry: properties.entrySet()) {
                String key = entry.getKey();

                // Values given for reserved names are dropped, so the values put below always win.
                if (RESERVED_SERVICE_PROPERTY_NAMES.contains(key)) {
                    // Skip it so we can properly replace it.
                    continue;
                }
                augmentedProperties.put(key, entry.getValue());
            }

            // Now override automatic properties.
            augmentedProperties.put("service.id", serviceId);
            // "objectClasses" holds the Class objects. "objectClass" below holds their names.
            // Example: classes [java.lang.Runnable] give objectClass ["java.lang.Runnable"].
            augmentedProperties.put("objectClasses", classes);
            final String[] classNames = new String[classes.size()];
            for (int i = 0; i < classes.size(); i++) {
                final Class<?> clazz = classes.get(i);
                classNames[i] = clazz.getName();
            }
            augmentedProperties.put("objectClass", classNames);

            return augmentedProperties.freeze();
        }

        /**
         * Returns the service reference for this service.
         * @return the service reference for this service.
         * @throws IllegalStateException if the service has been unregistered.
         */
        @Override
        public ServiceReference getReference() {
            if (unregistered) {
                throw new IllegalStateException("service has been unregistered");
            }

            return serviceReference;
        }

        /** Updates the properties associated with this service. */
        @Override
        public void setProperties(Map<String,Object> properties) {
            if (unregistered) {
                throw new IllegalStateException("service has been unregistered");
            }

            // Verify that the property mapping has unique, case
            // insensitive keys and no null names.
            if (properties == null) {
                throw new IllegalArgumentException("properties is null");
            }
            // Names are compared in lower case, so "Port" and "port" in one map are rejected as
            // duplicates.
            final Set<String> lowerNames = new HashSet<>();
            for (String name : properties.keySet()) {
                if (name == null) {
                    throw new IllegalArgumentException("null property name");
                }
                String lower = name.toLowerCase();
                if (lowerNames.contains(lower)) {
                    throw new IllegalArgumentException("duplicate property name: " + name);
                }
                lowerNames.add(lower);
            }

            // Augment service properties.
            this.propertyMap = makeAugmentedProperties(properties);
        }

        /** Updates the properties associated with this service. */
        @Override
        public void setProperties(ImmutablePair<String,Object>... properties) {
            if (unregistered) {
                throw new IllegalStateException("service has been unregistered");
            }

            setProperties(toImmutableMap(Arrays.asList(properties)));
        }

        /** Unregisters the service. */
        @Override
        public void unregister() {
            // Only the first caller gets past this check. Any later call throws, even while the
            // first one is still running.
            synchronized(lock) {
                if (unregistering) {
                    throw new IllegalStateException("service has been unregistered");
                }

                unregistering = true;
            }

            // UNREGISTERING is sent while the service is still listed. From the flag above onward,
            // getService returns null to every caller.
            fireServiceEvent(this.serviceReference, ServiceEvent.Type.UNREGISTERING);

            // Revoke service access.
            if (retargettableProxy != null) {
                // The proxy is cleared after the event, so listeners reacting to UNREGISTERING
                // still hold a working proxy.
                retargettableProxy.setDelegate(null);
            }

            // After removal no lookup returns this registration, but references already handed out
            // keep working for reading properties.
            allRegisteredServices.remove(this);
            bundleContext.registeredServices.remove(this);
            synchronized(lock) {
                // Use counts are cleared, so getUsingBundles returns an empty list and
                // isServiceUsedBy returns false.
                useCountMap.clear();
            }

            // This is set last. getReference and setProperties keep working while UNREGISTERING is
            // being delivered.
            unregistered = true;
        }

        /**
         * Used to retrieve the service object.
         */
        Object getService(BundleContextImpl bundleContext) {
            if (bundleContext == null) {
                throw new IllegalArgumentException("bundleContext is null");
            }

            synchronized(lock) {
                if (unregistering) {
                    return null;
                }

                // Each call adds one use for the context. Example: two getService calls followed
                // by one ungetService leave a count of 1, and the service still counts as in use.
                Integer count = useCountMap.get(bundleContext);
                if (count == null) {
                    count = 1;
                } else {
                    count++;
                }

                useCountMap.put(bundleContext, count);
            }

            // No copy is made. Every caller gets the same object, or the same proxy if revoking is
            // on.
            return service;
        }

        boolean ungetService(BundleContextImpl bundleContext) {
            if (bundleContext == null) {
                throw new IllegalArgumentException("bundleContext is null");
            }

            synchronized(lock) {
                // Once unregistering has begun, counts can no longer change this way, and false is
                // returned.
                if (unregistering) {
                    return false;
                }

                Integer count = useCountMap.get(bundleContext);
                if (count == null) {
                    return false;
                }

                count--;
                // The entry is removed at zero, so isServiceUsedBy and getUsingBundles reflect
                // only real uses.
                if (count == 0) {
                    useCountMap.remove(bundleContext);
                } else {
                    useCountMap.put(bundleContext, count);
                }

                return true;
            }
        }

        /**
         * Unget this service fully.
         * @param bundleContext the bundle context releasing all its uses of the service.
         */
        void ungetServiceFully(BundleContext bundleContext) {
            if (bundleContext == null) {
                throw new IllegalArgumentException("bundleContext is null");
            }

            synchronized(lock) {
                // All uses are dropped at once, whatever the count.
                useCountMap.remove(bundleContext);
            }
        }

        /**
         * Used to determine if the service is still being used by a bundle context.
         * @param bundleContext the bundle context to check.
         * @return <tt>true</tt> if the service still being used,
         *   <tt>false</tt> otherwise.
         */
        boolean isServiceUsedBy(BundleContext bundleContext) {
            if (bundleContext == null) {
                throw new IllegalArgumentException("bundleContext is null");
            }

            synchronized(lock) {
                return useCountMap.containsKey(bundleContext);
            }
        }

        /**
         * @return a list of <tt>Bundle</tt>s that are using the service associated with this
         *     <tt>ServiceReference</tt> object or the empty list if no <tt>BundleContext</tt>s
         *     are using the service.
         */
        List<Bundle> getUsingBundles() {
            ImmutableListBuilder<Bundle> bundles = new ImmutableListBuilder<>();

            synchronized(lock) {
                for (BundleContextImpl context : useCountMap.keySet()) {
                    bundles.add(context.getBundleInternal());
                }
            }

            return bundles.freeze();
        }
    }

    private class ServiceReferenceImpl implements ServiceReference {
        private final ServiceRegistrationImpl serviceRegistration;

        public ServiceReferenceImpl(ServiceRegistrationImpl serviceRegistration) {
            if (serviceRegistration == null) {
                throw new IllegalArgumentException("serviceRegistration is null");
            }
            this.serviceRegistration = serviceRegistration;
        }

        /**
         * Gets the service registry for this service reference.
         * @return the service registry for this service reference.
         */
        ServiceRegistry getServiceRegistry() {
            return ServiceRegistry.this;
        }

        ServiceRegistrationImpl getServiceRegistration() {
            return serviceRegistration;
        }

        @Override
        public int compareTo(ServiceReference reference) {
            if (reference == null) {
                throw new IllegalArgumentException("reference is null");
            }

            if (!(reference instanceof ServiceReferenceImpl)) {
                throw new IllegalArgumentException("service reference did not originate in this service registry");
            }

            ServiceReferenceImpl referenceImpl =
                    (ServiceReferenceImpl) reference;
            if (referenceImpl.getServiceRegistry() != getServiceRegistry()) {
                throw new IllegalArgumentException("service reference did not originate in this service registry");
            }

            int serviceRanking1 = serviceRegistration.getServiceRanking();
            int serviceRanking2 = referenceImpl.serviceRegistration.getServiceRanking();
            int compare = (serviceRanking2 < serviceRanking1)
                    ? -1
                    : (serviceRanking1 < serviceRanking2) ? 1 : 0;

            // Ranking decides first, and the service ID only breaks ties. IDs are unique, so two
            // registrations from this registry never compare equal.
            if (compare == 0) {
                long serviceId1 = serviceRegistration.serviceId;
                long serviceId2 = referenceImpl.serviceRegistration.serviceId;
                compare = (serviceId2 < serviceId1)
                        ? -1
                        : (serviceId1 < serviceId2) ? 1 : 0;
            }

            return compare;
        }

        @Override
        public long getServiceId() {
            return serviceRegistration.serviceId;
        }

        @Override
        public List<Class<?>> getClasses() {
            return serviceRegistration.classes;
        }

        @Override
        public Bundle getBundle() {
            // After unregister() completes this returns null. It does not throw.
            if (serviceRegistration.unregistered) {
                return null;
            }
            return serviceRegistration.bundleContext.getBundleInternal();
        }

        @Override
        public Object getProperty(String key) {
            // This reads the current map, so a reference sees properties set after it was handed
            // out.
            return serviceRegistration.propertyMap.get(key);
        }

        @Override
        public List<String> getPropertyKeys() {
            return toImmutableList(serviceRegistration.propertyMap.keySet());
        }

        @Override
        public List<Bundle> getUsingBundles() {
            return serviceRegistration.getUsingBundles();
        }
    }


    /**
     * Every call is passed to the registry methods of the same name, so the same checks apply.
     */
    private class StartLevelImpl implements StartLevel {

        @Override
        public int getStartLevel() {
            return ServiceRegistry.this.getStartLevel();
        }

        @Override
        public void setStartLevel(int startLevel) {
            ServiceRegistry.this.setStartLevel(startLevel);
        }

        @Override
        public int getBundleStartLevel(Bundle bundle) {
            return ServiceRegistry.this.getBundleStartLevel(bundle);
        }

        @Override
        public void setBundleStartLevel(Bundle bundle, int startLevel) {
            ServiceRegistry.this.setBundleStartLevel(bundle, startLevel);
        }

        @Override
        public int getInitialBundleStartLevel() {
            return ServiceRegistry.this.getInitialBundleStartLevel();
        }

        @Override
        public void setInitialBundleStartLevel(int startLevel) {
            ServiceRegistry.this.setInitialBundleStartLevel(startLevel);
        }

        @Override
        public boolean isBundlePersistentlyStarted(Bundle bundle) {
            return ServiceRegistry.this.isBundlePersistentlyStarted(bundle);
        }
    }
}
