package com.melritix.commons.concurrent.lock;

import com.melritix.commons.collection.ImmutableListBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import net.jcip.annotations.ThreadSafe;

/**
 * <p>
 * A compound read-write lock is composed of a collection of read-write locks that can be locked or unlocked in one operation.
 * </p>
 */
@ThreadSafe
public class CompoundReadWriteLock implements ReadWriteLock {
    /**
     * Built once and returned on every call, so readLock() and writeLock() always give the same
     * instances.
     */
    private final CompoundLock readLock, writeLock;

    /**
     * @param locks The collection of read-write locks composing this compound lock.
     */
    public CompoundReadWriteLock(ReadWriteLock... locks) {
        this(Arrays.asList(locks));
    }

    /**
     * @param locks The collection of read-write locks composing this compound lock.
     */
    public CompoundReadWriteLock(Collection<ReadWriteLock> locks) {
        if (locks == null) {
            throw new IllegalArgumentException("locks is null");
        }

        // Both builders are sized to the input, one entry per read-write lock.
        ImmutableListBuilder<Lock> readLocks = new ImmutableListBuilder<Lock>(locks.size());
        ImmutableListBuilder<Lock> writeLocks = new ImmutableListBuilder<Lock>(locks.size());

        // Read and write locks are collected in the order of the given collection, so both
        // compound locks acquire their inner locks in that order.
        for (ReadWriteLock lock : locks) {
            readLocks.add(lock.readLock());
            writeLocks.add(lock.writeLock());
        }

        this.readLock = new CompoundLock(readLocks.freeze());
        this.writeLock = new CompoundLock(writeLocks.freeze());
    }

    /**
     * Return a compound lock composed of the collection of read locks.
     */
    @Override
    public Lock readLock() {
        return this.readLock;
    }

    /**
     * Return a compound lock composed of the collection of write locks.
     */
    @Override
    public Lock writeLock() {
        return this.writeLock;
    }
}
