/*
 * Builds ModalReentrantReadWriteLock instances from BasicLockMode modes and a
 * BasicSyncStateManager that is given a bit count per mode. Two edge cases are checked. A
 * zero-timeout tryLock must succeed on a free fair lock in each mode, and a mode given all 64 bits
 * must be lockable.
 */
package com.melritix.commons.concurrent.lock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.lock.ModalReentrantReadWriteLock.BasicLockMode;
import com.melritix.commons.concurrent.lock.ModalReentrantReadWriteLock.BasicSyncStateManager;
import com.melritix.commons.concurrent.lock.ModalReentrantReadWriteLock.LockMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;

class ModalReentrantReadWriteLockTest {

    private static final LockMode READ = new BasicLockMode("read", false, 1);
    private static final LockMode WRITE = new BasicLockMode("write", true);

    @Test
    void zeroTimeoutTryLockTakesAFreeFairLock() throws Exception {
        ModalReentrantReadWriteLock lock = new ModalReentrantReadWriteLock(Arrays.asList(READ, WRITE),
            new BasicSyncStateManager(ImmutablePair.makePair(READ, 16), ImmutablePair.makePair(WRITE, 16)), true);

        Lock read = lock.getLock(READ);
        // A zero timeout must still acquire when nothing holds the lock, even with fairness on.
        assertTrue(read.tryLock(0, TimeUnit.MILLISECONDS));
        read.unlock();
        // The read lock was released just above, so the write tryLock also finds the lock free.
        assertTrue(lock.getLock(WRITE).tryLock(0, TimeUnit.MILLISECONDS));
    }

    @Test
    void aModeWithAllSixtyFourBitsCanBeLocked() {
        ModalReentrantReadWriteLock lock = new ModalReentrantReadWriteLock(Collections.singletonList(READ),
            new BasicSyncStateManager(ImmutablePair.makePair(READ, 64)), false);

        // Locking the only mode, given all 64 bits, must return normally rather than throw.
        lock.getLock(READ).lock();
    }
}
