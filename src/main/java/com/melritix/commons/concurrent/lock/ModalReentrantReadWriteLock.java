/*
 * Hands out one java.util.concurrent.locks.Lock per configured lock mode, all backed by a single
 * AbstractQueuedLongSynchronizer whose 64-bit state packs one hold counter per mode. A
 * SyncStateManager reads and writes those counters, and BasicSyncStateManager lays them out as
 * consecutive bit fields. Each ModalLock forwards to Sync, passing its mode's list index as the
 * acquire argument, and takes the exclusive or shared path by the mode's isExclusive flag. An
 * acquire succeeds only when every mode with a nonzero counter is compatible with the requested
 * one. A per-thread LockHoldCounter records the caller's own holds so releases can be checked. The
 * state manager matches modes by identity, so the same LockMode objects must go to both
 * constructors.
 */
package com.melritix.commons.concurrent.lock;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedLongSynchronizer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a ReentrantReadWriteLock implementation where multiple lock 'modes' are supported. The modes determine the
 * compatibility of the locks, and are configurable.
 */
@SuppressWarnings("serial")
public class ModalReentrantReadWriteLock {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Sync sync;
    /**
     * Filled once in the constructor and only read afterwards, by getLock.
     */
    private final Map<LockMode, ModalLock> lockMap;

    public ModalReentrantReadWriteLock(List<LockMode> lockModes, SyncStateManager syncStateManager, boolean fair) {
        if (lockModes == null) {
            throw new IllegalArgumentException("lockModes is null");
        }
        if (syncStateManager == null) {
            throw new IllegalArgumentException("syncStateManager is null");
        }

        sync = new Sync(lockModes, syncStateManager, fair);

        ImmutableMapBuilder<LockMode, ModalLock> lockMap = new ImmutableMapBuilder<LockMode, ModalLock>();
        // i gives each ModalLock its mode's position in lockModes. Sync uses that same position to
        // index its own lockModes array and each thread's count array, so the list order ties the
        // two together.
        int i = 0;
        for (LockMode lockMode : lockModes) {
            lockMap.put(lockMode, new ModalLock(sync, lockMode, i++));
        }
        this.lockMap = lockMap.freeze();
    }

    /**
     * Returns the single Lock built for this mode, so repeated calls with one mode share hold
     * counts. Throws IllegalArgumentException for null or for a mode not passed to the
     * constructor.
     */
    public Lock getLock(LockMode lockMode) {
        if (lockMode == null) {
            throw new IllegalArgumentException("lockMode is null");
        }

        Lock lock = lockMap.get(lockMode);
        if (lock == null) {
            throw new IllegalArgumentException("unsupported lock mode: " + lockMode);
        }
        return lock;
    }

    /**
     * Per-thread hold record: one count per mode index, plus running totals of exclusive holds
     * (writeCount) and shared holds (readCount) across all modes. Sync uses these totals to decide
     * reentry and when to clear the exclusive owner.
     */
    private static final class LockHoldCounter {
        /**
         * Records the creating thread, so a cached counter can be checked against the current
         * thread before it is reused.
         */
        final long threadId;

        private long[] lockModeCounts;
        private long readCount;
        private long writeCount;

        public LockHoldCounter(int modeCount) {
            threadId = Thread.currentThread().getId();

            lockModeCounts = new long[modeCount];
        }

        /**
         * The caller passes write matching the mode's exclusivity, which keeps the two totals
         * consistent with the per-mode counts.
         */
        public void increment(int lockModeIndex, boolean write) {
            ++lockModeCounts[lockModeIndex];

            if (write) {
                ++writeCount;
            } else {
                ++readCount;
            }
        }

        public long getCount(int lockModeIndex) {
            return lockModeCounts[lockModeIndex];
        }

        /**
         * Returns the count as it was before the call. For example, a count of 2 becomes 1 and 2
         * is returned. At zero nothing changes and 0 is returned, which Sync turns into
         * IllegalMonitorStateException.
         */
        public long tryDecrement(int lockModeIndex, boolean write) {
            long previous = lockModeCounts[lockModeIndex];
            if (previous > 0) {
                lockModeCounts[lockModeIndex] = previous - 1;

                if (write) {
                    --writeCount;
                } else {
                    --readCount;
                }
            }
            return previous;
        }
    }

    /**
     * Creates each thread's LockHoldCounter lazily on its first get, sized to the number of modes.
     */
    private static final class ThreadLocalLockHoldCounter extends ThreadLocal<LockHoldCounter> {
        private final int size;

        public ThreadLocalLockHoldCounter(int lockModeCount) {
            size = lockModeCount;
        }

        @Override
        public LockHoldCounter initialValue() {
            return new LockHoldCounter(size);
        }
    }

    /**
     * Lock view of one mode. Exclusive modes go through the synchronizer's exclusive acquire and
     * release, others through the shared ones, all keyed by lockModeIndex.
     */
    private static class ModalLock implements Lock {
        /**
         * When false, no log calls are made on any lock path.
         */
        private static boolean ENABLE_DEBUG_LOGGING = false;

        private final Sync sync;
        private final LockMode lockMode;
        private final boolean exclusive;
        private final int lockModeIndex;

        public ModalLock(Sync sync, LockMode lockMode, int lockModeIndex) {
            if (sync == null) {
                throw new IllegalArgumentException("sync is null");
            }
            this.sync = sync;
            this.lockMode = lockMode;
            // Exclusivity is read once here, so lockMode must be non-null or construction fails
            // with NullPointerException.
            this.exclusive = lockMode.isExclusive();
            this.lockModeIndex = lockModeIndex;
        }

        @Override
        public void lock() {
            if (ENABLE_DEBUG_LOGGING) {
                LOGGER.debug("acquiring lock in mode '{}'", lockMode);
            }

            if (exclusive) {
                // acquire calls Sync.tryAcquire with the index. If that fails, the thread is
                // queued and parked until a retry succeeds.
                sync.acquire(lockModeIndex);
            } else {
                sync.acquireShared(lockModeIndex);
            }

            if (ENABLE_DEBUG_LOGGING) {
                LOGGER.debug("acquired lock in mode '{}'", lockMode);
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            if (ENABLE_DEBUG_LOGGING) {
                LOGGER.debug("acquiring lock interruptibly in mode '{}'", lockMode);
            }

            try {
                if (exclusive) {
                    sync.acquireInterruptibly(lockModeIndex);
                } else {
                    sync.acquireSharedInterruptibly(lockModeIndex);
                }
            } catch (InterruptedException ie) {
                if (ENABLE_DEBUG_LOGGING) {
                    LOGGER.debug("interrupted while acquired lock interruptibly in mode '{}'", lockMode);
                }
                throw ie;
            }

            if (ENABLE_DEBUG_LOGGING) {
                LOGGER.debug("acquired lock interruptibly in mode '{}'", lockMode);
            }
        }

        /**
         * Uses the barging variants, which ignore queued threads. The call fails at once on an
         * incompatible state, and a shared attempt retries only when it loses a compare-and-set
         * race.
         */
        @Override
        public boolean tryLock() {
            if (ENABLE_DEBUG_LOGGING) {
                LOGGER.debug("trying to acquired lock in mode '{}'", lockMode);
            }

            boolean result;
            if (exclusive) {
                result = sync.tryAcquireWithBarging(lockModeIndex);
            } else {
                result = sync.tryAcquireSharedWithBarging(lockModeIndex);
            }

            if (ENABLE_DEBUG_LOGGING) {
                if (result) {
                    LOGGER.debug("acquired lock in mode '{}'", lockMode);
                } else {
                    LOGGER.debug("failed to acquire lock in mode '{}'", lockMode);
                }
            }
            return result;
        }

        /**
         * The timed acquire first calls tryAcquire or tryAcquireShared, which respect queue order,
         * then waits in the queue until the nanosecond deadline passes.
         */
        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            if (ENABLE_DEBUG_LOGGING) {
                LOGGER.debug("trying to acquired lock (timed) in mode '{}'", lockMode);
            }

            try {
                boolean result;
                if (exclusive) {
                    result = sync.tryAcquireNanos(lockModeIndex, unit.toNanos(time));
                } else {
                    result = sync.tryAcquireSharedNanos(lockModeIndex, unit.toNanos(time));
                }

                if (ENABLE_DEBUG_LOGGING) {
                    if (result) {
                        LOGGER.debug("acquired lock in mode '{}'", lockMode);
                    } else {
                        LOGGER.debug("timed out trying to acquire lock in mode '{}'", lockMode);
                    }
                }
                return result;
            } catch (InterruptedException ie) {
                if (ENABLE_DEBUG_LOGGING) {
                    LOGGER.debug("interrupted while trying to acquire lock (timed) in mode '{}'", lockMode);
                }
                throw ie;
            }
        }

        /**
         * A thread with no hold in this mode gets IllegalMonitorStateException from Sync. When the
         * release returns true, the synchronizer wakes a queued successor.
         */
        @Override
        public void unlock() {
            if (exclusive) {
                sync.release(lockModeIndex);
            } else {
                sync.releaseShared(lockModeIndex);
            }

            if (ENABLE_DEBUG_LOGGING) {
                LOGGER.debug("released lock in mode '{}'", lockMode);
            }
        }

        /**
         * Conditions are not supported for any mode.
         */
        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        }
    }

    /*
     * The synchronization state of AbstractQueuedLongSynchronizer is a 64-bit long.
     *
     * The entire synchronization state holds the set of lock-mode counters, so that all of them can be updated
     * atomically.
     *
     * The set of lock-mode counters varies on the number of lock-modes and the number of bits the implementor
     * assigns to each lock-mode counter. The counter for each lock mode is the number of locks held in that lock-mode.
     * The lock-mode counters are packed into the 64-bit synchronization state, i.e. the sum of all lock-mode counter
     * bit-widths is bounded to 64. The state manager decides how counters are stored and when they overflow.
     */
    private static class Sync extends AbstractQueuedLongSynchronizer {
        /**
         * Copied in list order, so the long argument that reaches each try method indexes straight
         * into this array.
         */
        private final LockMode[] lockModes;
        private final SyncStateManager stateManager;
        private final boolean fair;
        /**
         * Holds each thread's own hold counts. Only the calling thread's counter is ever updated.
         */
        private final ThreadLocalLockHoldCounter threadLocalLockHoldCounter;

        /**
         * Optional cached hold counter, checked before falling back to the thread-local lookup.
         */
        private LockHoldCounter cachedLockHoldCounter;

        public Sync(List<LockMode> lockModes, SyncStateManager stateManager, boolean fair) {
            if (lockModes == null) {
                throw new IllegalArgumentException("lockModes is null");
            }
            if (stateManager == null) {
                throw new IllegalArgumentException("stateManager is null");
            }

            this.lockModes = lockModes.toArray(new LockMode[lockModes.size()]);

            this.stateManager = stateManager;

            this.fair = fair;
            threadLocalLockHoldCounter = new ThreadLocalLockHoldCounter(lockModes.size());
        }

        /**
         * Readers pass only when the queue is empty or they are the first queued thread, whether or
         * not fair is set.
         */
        private final boolean readerShouldBlock(Thread current) {
            Thread first = getFirstQueuedThread();
            return first != null && current != first;
        }

        /**
         * Only with fair set does a writer defer to a queued thread other than itself. In unfair
         * mode this always returns false.
         */
        private final boolean writerShouldBlock(Thread current) {
            Thread first = fair ? getFirstQueuedThread() : null;
            return first != null && current != first;
        }

        /**
         * Called by the synchronizer with the mode index as its argument. The steps are:
         * compatibility check, compute the next state, fairness check, compare-and-set. A thread
         * that already holds an exclusive hold (writeCount > 0) skips the fairness check, so
         * reentry never waits behind the queue.
         */
        @Override
        public boolean tryAcquire(long lockModeIndexLong) {
            int lockModeIndex = (int) lockModeIndexLong;
            LockMode lockMode = lockModes[lockModeIndex];
            assert lockMode.isExclusive();
            Thread current = Thread.currentThread();
            long state = getState();

            if (!canAcquireInState(lockMode, state)) {
                return false;
            }

            long count = stateManager.getCount(lockMode, state);
            // setCount returns the state unchanged when count + 1 does not fit the mode's field,
            // and that is reported as an Error. For example, a 4-bit field already at 15 cannot
            // take another hold.
            long nextState = stateManager.setCount(lockMode, state, count + 1);
            if (nextState == state) {
                throw new Error(String.format("Maximum lock count exceeded for mode %s", lockMode));
            }

            // The cached counter is used only when it belongs to the current thread. Otherwise the
            // thread-local one is fetched.
            LockHoldCounter lockHoldCounter = cachedLockHoldCounter;
            if (lockHoldCounter == null || lockHoldCounter.threadId != current.getId()) {
                lockHoldCounter = threadLocalLockHoldCounter.get();
            }

            // A lost compare-and-set fails the attempt, leaving the synchronizer to queue the
            // thread and retry.
            if ( (lockHoldCounter.writeCount == 0 && writerShouldBlock(current)) || !compareAndSetState(state, nextState) ) {
                return false;
            }
            // The owner is set only after the state change lands. From then on canAcquireInState
            // rejects every other thread.
            setExclusiveOwnerThread(current);

            lockHoldCounter.increment(lockModeIndex, true);
            return true;
        }

        /**
         * Same as tryAcquire without the queue check. A lost compare-and-set returns false instead
         * of retrying.
         */
        public boolean tryAcquireWithBarging(long lockModeIndexLong) {
            int lockModeIndex = (int) lockModeIndexLong;
            LockMode lockMode = lockModes[lockModeIndex];
            assert lockMode.isExclusive();
            Thread current = Thread.currentThread();
            long state = getState();

            if (!canAcquireInState(lockMode, state)) {
                return false;
            }

            long count = stateManager.getCount(lockMode, state);
            long nextState = stateManager.setCount(lockMode, state, count + 1);
            if (nextState == state) {
                throw new Error(String.format("Maximum lock count exceeded for mode %s", lockMode));
            }

            if (!compareAndSetState(state, nextState)) {
                return false;
            }
            setExclusiveOwnerThread(current);

            LockHoldCounter lockHoldCounter = cachedLockHoldCounter;
            if (lockHoldCounter == null || lockHoldCounter.threadId != current.getId()) {
                lockHoldCounter = threadLocalLockHoldCounter.get();
            }
            lockHoldCounter.increment(lockModeIndex, true);
            return true;
        }

        /**
         * The thread's own count is decremented first, so a thread with no hold in this mode fails
         * before the shared state is touched. A plain setState is used because, while an owner is
         * set, no other thread passes canAcquireInState.
         */
        @Override
        public boolean tryRelease(long lockModeIndexLong) {
            int lockModeIndex = (int) lockModeIndexLong;
            LockMode lockMode = lockModes[lockModeIndex];
            assert lockMode.isExclusive();
            Thread current = Thread.currentThread();

            LockHoldCounter lockHoldCounter = cachedLockHoldCounter;
            if (lockHoldCounter == null || lockHoldCounter.threadId != current.getId()) {
                lockHoldCounter = threadLocalLockHoldCounter.get();
            }
            if (lockHoldCounter.tryDecrement(lockModeIndex, true) <= 0) {
                throw new IllegalMonitorStateException();
            }

            long state = getState();
            long count = stateManager.getCount(lockMode, state);
            assert count > 0;
            long nextCount = count - 1;
            long nextState = stateManager.setCount(lockMode, state, nextCount);
            // True, which wakes queued threads, only when this thread has no exclusive hold left
            // in any mode. For example, holding two exclusive modes once each, the first release
            // returns false and the second returns true. The owner is cleared before the volatile
            // state write, so that write publishes it.
            if (lockHoldCounter.writeCount == 0) {
                setExclusiveOwnerThread(null);
                setState(nextState);
                return true;
            }
            setState(nextState);

            return false;
        }

        /**
         * Returns 1 on success and -1 to make the synchronizer queue the thread. The fast path
         * tries once when no other thread is first in the queue, and the loop below then retries
         * on contention.
         */
        @Override
        public long tryAcquireShared(long lockModeIndexLong) {
            int lockModeIndex = (int) lockModeIndexLong;
            LockMode lockMode = lockModes[lockModeIndex];
            assert !lockMode.isExclusive();
            Thread current = Thread.currentThread();

            long state = getState();
            if (!canAcquireInState(lockMode, state)) {
                return -1;
            }

            long count = stateManager.getCount(lockMode, state);
            long nextState = stateManager.setCount(lockMode, state, count + 1);
            if (nextState == state) {
                throw new Error(String.format("Maximum lock count exceeded for mode %s", lockMode));
            }

            LockHoldCounter lockHoldCounter = null;
            if (!readerShouldBlock(current) && compareAndSetState(state, nextState) ) {
                lockHoldCounter = cachedLockHoldCounter;
                if (lockHoldCounter == null || lockHoldCounter.threadId != current.getId()) {
                    lockHoldCounter = threadLocalLockHoldCounter.get();
                }
                lockHoldCounter.increment(lockModeIndex, false);
                return 1;
            }

            for (;;) {
                state = getState();
                if (!canAcquireInState(lockMode, state)) {
                    return -1;
                }

                if (lockHoldCounter == null) {
                    lockHoldCounter = cachedLockHoldCounter;
                    if (lockHoldCounter == null || lockHoldCounter.threadId != current.getId()) {
                        lockHoldCounter = threadLocalLockHoldCounter.get();
                    }
                }

                // The OR is zero only when the thread holds nothing at all. A thread that already
                // holds any mode ignores queued waiters, so its reentrant acquire is not stuck
                // behind them.
                if ((lockHoldCounter.readCount | lockHoldCounter.writeCount) == 0 && readerShouldBlock(current)) {
                    return -1;
                }

                count = stateManager.getCount(lockMode, state);
                nextState = stateManager.setCount(lockMode, state, count + 1);
                if (nextState == state) {
                    throw new Error(String.format("Maximum lock count exceeded for mode %s", lockMode));
                }

                // A lost compare-and-set loops back to re-read the state and re-check
                // compatibility.
                if (compareAndSetState(state, nextState) ) {
                    lockHoldCounter.increment(lockModeIndex, false);
                    return 1;
                }
            }
        }

        /**
         * Ignores the queue and retries only on compare-and-set contention. It returns false as
         * soon as the state becomes incompatible.
         */
        public boolean tryAcquireSharedWithBarging(long lockModeIndexLong) {
            int lockModeIndex = (int) lockModeIndexLong;
            LockMode lockMode = lockModes[lockModeIndex];
            assert !lockMode.isExclusive();
            Thread current = Thread.currentThread();

            for (;;) {
                long state = getState();
                if (!canAcquireInState(lockMode, state)) {
                    return false;
                }

                long count = stateManager.getCount(lockMode, state);
                long nextState = stateManager.setCount(lockMode, state, count + 1);
                if (nextState == state) {
                    throw new Error(String.format("Maximum lock count exceeded for mode %s", lockMode));
                }

                if (compareAndSetState(state, nextState) ) {
                    LockHoldCounter lockHoldCounter = cachedLockHoldCounter;
                    if (lockHoldCounter == null || lockHoldCounter.threadId != current.getId()) {
                        lockHoldCounter = threadLocalLockHoldCounter.get();
                    }
                    lockHoldCounter.increment(lockModeIndex, false);
                    return true;
                }
            }
        }

        /**
         * The thread's hold is checked and decremented before the state loop, so a non-holder
         * throws without changing the state.
         */
        @Override
        public boolean tryReleaseShared(long lockModeIndexLong) {
            int lockModeIndex = (int) lockModeIndexLong;
            LockMode lockMode = lockModes[lockModeIndex];
            assert !lockMode.isExclusive();
            Thread current = Thread.currentThread();

            LockHoldCounter lockHoldCounter = cachedLockHoldCounter;
            if (lockHoldCounter == null || lockHoldCounter.threadId != current.getId()) {
                lockHoldCounter = threadLocalLockHoldCounter.get();
            }
            if (lockHoldCounter.tryDecrement(lockModeIndex, false) <= 0) {
                throw new IllegalMonitorStateException();
            }

            for (;;) {
                long state = getState();
                long count = stateManager.getCount(lockMode, state);
                assert count > 0;
                long nextCount = count - 1;
                long nextState = stateManager.setCount(lockMode, state, nextCount);

                if (compareAndSetState(state, nextState)) {
                    // True once this mode's global counter reaches zero, which wakes queued
                    // threads. Other modes may still be held, so woken threads recheck
                    // compatibility.
                    return nextCount == 0;
                }
            }
        }

        @Override
        public boolean isHeldExclusively() {
            return getExclusiveOwnerThread() == Thread.currentThread();
        }

        // utility functions
        private boolean canAcquireInState(LockMode lockMode, long state) {
            // another thread holds the lock exclusively

            Thread exclusiveOwner = getExclusiveOwnerThread();
            // The exclusive owner itself passes here, so it can re-enter or take other compatible
            // modes while holding its exclusive one.
            if (exclusiveOwner != null && Thread.currentThread() != exclusiveOwner) {
                return false;
            }

            // Every mode with a nonzero counter, including the requested mode itself, must be
            // compatible. Example: reader groups {1} and writer groups {2}. With the reader
            // counter at 3, a writer request fails. With the writer held, its owner can take the
            // writer again, because it shares group 2 with itself.
            for (LockMode otherLockMode : lockModes) {
                long otherCount = stateManager.getCount(otherLockMode, state);
                if (otherCount > 0) {
                    if (!lockMode.isCompatible(otherLockMode)) {
                        return false;
                    }
                    // An exclusive request fails whenever any shared mode is held, the caller's
                    // own shared hold included. So a thread cannot move from a shared hold to an
                    // exclusive one while the shared hold remains.
                    if (!otherLockMode.isExclusive() && lockMode.isExclusive()) {
                        // an exclusive mode cannot be acquired while a non-exclusive mode is held
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * A <code>LockMode</code> defines the compatibility of a particular lock mode relative to other lock modes. It also
     * is annotated whether it is an exclusive or non-exclusive mode of locking. Usually there are two modes--readers are
     * governed by a non-exclusive lock, and writers by an exclusive lock, but the API allows for any number of lock
     * modes to be defined.
     */
    public static interface LockMode {
        /**
         * @return true if this lock mode represents exclusive (writer) access
         */
        public boolean isExclusive();

        /**
         * Given another <code>LockMode</code>, determine if this lock mode is compatible with that other mode.
         *
         * @param lockMode the other lock mode
         * @return whether this lock mode is compatible with that other mode
         */
        public boolean isCompatible(LockMode lockMode);
    }

    /**
     * Two modes are compatible when they share at least one group number. Exclusivity is a
     * separate flag and plays no part in isCompatible.
     */
    public static class BasicLockMode implements LockMode {
        private final String name;
        private final int[] compatibilityGroups;
        private final boolean exclusive;

        public BasicLockMode(String name, boolean exclusive, int... compatibilityGroups) {
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            this.name = name;

            // The groups are copied, so later changes to the caller's array have no effect. A mode
            // with no groups is compatible with nothing, not even itself.
            if (compatibilityGroups.length == 0) {
                this.compatibilityGroups = new int[0];
            } else {
                this.compatibilityGroups = new int[compatibilityGroups.length];
                System.arraycopy(compatibilityGroups, 0, this.compatibilityGroups, 0, compatibilityGroups.length);
            }

            this.exclusive = exclusive;
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public boolean isCompatible(LockMode lockMode) {
            // check if managed by this class
            if (!(lockMode instanceof BasicLockMode)) {
                // A mode of any other LockMode class is never compatible with a BasicLockMode.
                return false;
            }
            int[] otherCompatibilityGroups = ((BasicLockMode) lockMode).compatibilityGroups;

            // Stops at the first shared group. For example, {1, 3} against {2, 3} returns true on
            // 3.
            for (int i = 0; i < compatibilityGroups.length; ++i) {
                for (int j = 0; j < otherCompatibilityGroups.length; ++j) {
                    if (compatibilityGroups[i] == otherCompatibilityGroups[j]) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * getCount extracts a mode's counter from the packed state. setCount returns a new state, or
     * the same state when the count does not fit, which Sync treats as overflow.
     */
    public static interface SyncStateManager {
        /*
         * Callers must pass only lock modes that this manager was built with.
         */

        public long getCount(LockMode lockMode, long state);

        public long setCount(LockMode lockMode, long state, long count);
    }

    /**
     * Counter fields are packed from bit 0 upward in the iteration order of the given map, and
     * modes are found by identity.
     */
    public static class BasicSyncStateManager implements SyncStateManager {
        private final LockMode[] lockModes;
        private final int[] lockCounterWidths;

        public BasicSyncStateManager(Map<LockMode, Integer> lockCounterWidthMap) {
            if (lockCounterWidthMap == null) {
                throw new IllegalArgumentException("lockModeWidthMap is null");
            }

            int count = lockCounterWidthMap.size();
            lockModes = new LockMode[count];
            lockCounterWidths = new int[count];

            int index = 0;
            int totalWidth = 0;
            // For example, widths of 16 for a read mode and 16 for a write mode, iterated in that
            // order, place read in bits 0 to 15 and write in bits 16 to 31.
            for (Map.Entry<LockMode, Integer> entry : lockCounterWidthMap.entrySet()) {
                int lockCounterWidth = entry.getValue();
                // Widths must be positive, which lets getCount and setCount use a width of 0 to
                // mean the mode was not found.
                if (lockCounterWidth <= 0) {
                    throw new IllegalArgumentException("lock counter width not non-zero positive: " + lockCounterWidth);
                }

                lockCounterWidths[index] = lockCounterWidth;
                totalWidth += lockCounterWidth;

                lockModes[index] = entry.getKey();
                ++index;
            }
            // The fields must fit together in the single 64-bit state.
            if (totalWidth > 64) {
                throw new IllegalArgumentException("total width exceeds 64: " + totalWidth);
            }
        }

        @SafeVarargs
        public BasicSyncStateManager(ImmutablePair<LockMode, Integer>... lockCounterWidths) {
            // The pairs become a map through CollectionUtils, whose order then sets the bit
            // layout.
            this(CollectionUtils.toImmutableMap(lockCounterWidths));
        }

        public BasicSyncStateManager(List<ImmutablePair<LockMode, Integer>> lockCounterWidths) {
            this(CollectionUtils.toImmutableMap(lockCounterWidths));
        }

        @Override
        public long getCount(LockMode lockMode, long state) {
            int width = 0;
            int shift = 0;

            int lockModeCount = lockModes.length;
            // The shift is the sum of the widths of all modes before the match.
            for (int i = 0 ; i < lockModeCount ; ++i ) {
                if (lockMode == lockModes[i]) {
                    width = lockCounterWidths[i];
                    break;
                }
                shift += lockCounterWidths[i];
            }
            if (width == 0) {
                throw new IllegalArgumentException("unsupported lock mode: " + lockMode);
            }
            // A full 64-bit field needs a special mask because 1L << 64 is 1L in Java, which would
            // make the mask 0.
            long mask = width == 64 ? -1 : ( (1L << width) - 1L );

            // The unsigned shift keeps the sign bit from spreading into the field. Example: state
            // 0x35 with shift 4 and width 4 gives (0x35 >>> 4) & 0xF = 3.
            return (state >>> shift) & mask;
        }

        @Override
        public long setCount(LockMode lockMode, long state, long count) {
            int width = 0;
            int shift = 0;

            int lockModeCount = lockModes.length;
            for (int i = 0 ; i < lockModeCount ; ++i ) {
                if (lockMode == lockModes[i]) {
                    width = lockCounterWidths[i];
                    break;
                }
                shift += lockCounterWidths[i];
            }
            if (width == 0) {
                throw new IllegalArgumentException("unsupported lock mode: " + lockMode);
            }
            long mask = width == 64 ? -1 : ( (1L << width) - 1L );

            // A count above the field's maximum leaves the state unchanged. With width 4, a count
            // of 16 exceeds the mask of 15.
            if (width < 64 && count > mask) {
                return state;
            }

            // The field is cleared, then the new count is ORed in. Example: state 0x35, shift 4,
            // count 4 gives 0x05 | 0x40 = 0x45.
            return (state & ~(mask << shift)) | (count << shift);
        }
    }
}
