package com.melritix.commons.concurrent.lock;

import com.google.common.collect.MapMaker;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.lock.ModalReentrantReadWriteLock.BasicLockMode;
import com.melritix.commons.concurrent.lock.ModalReentrantReadWriteLock.BasicSyncStateManager;
import com.melritix.commons.concurrent.lock.ModalReentrantReadWriteLock.LockMode;
import com.melritix.commons.concurrent.lock.ModalReentrantReadWriteLock.SyncStateManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * <p>
 * A hierarchical reentrant read-write lock is a set of lockable tree nodes related by parent to child hierarchical relationship: locking
 * a node in read or write mode locks the node itself in a node mode and implicitly locks each of its ancestors in the matching
 * descendant mode.
 * </p><p>
 * The nodes are internally associated by identity with a lock node containing a {@link ModalReentrantReadWriteLock}. The association
 * map holds its lock nodes weakly.
 * </p><p>
 * A {@link NodeResolver} must be specified at construction time to give a way to compute a tree node unique identifier and find the
 * parent of one tree node.
 * </p>
 * <h2>Implementation detail</h2>
 * <p>
 * The hierarchical reentrant read-write lock is implemented based on {@link ModalReentrantReadWriteLock} by defining 4 lock modes: 2 read
 * lock modes and 2 write lock modes.
 * </p>
 * @see ModalReentrantReadWriteLock
 */
public class HierarchicalReentrantReadWriteLock<N> {
    private static final LockMode WRITE_NODE = new BasicLockMode("WRITE_NODE", true, 0);

    private static final LockMode WRITE_DESCENDANT = new BasicLockMode("WRITE_DESCENDANT", false, 1);

    private static final LockMode READ_NODE = new BasicLockMode("READ_NODE", false, 2);

    private static final LockMode READ_DESCENDANT = new BasicLockMode("READ_DESCENDANT", false, 1, 2);

    /**
     * Modes each node's lock is built with. A locked node takes a *_NODE mode and every ancestor
     * takes the matching *_DESCENDANT mode.
     */
    private static final List<LockMode> LOCK_MODES = Arrays.asList(WRITE_NODE, WRITE_DESCENDANT, READ_NODE, READ_DESCENDANT);

    private static final SyncStateManager SYNC_STATE_MANAGER = new BasicSyncStateManager(ImmutablePair.makePair(WRITE_NODE, 16),
            ImmutablePair.makePair(WRITE_DESCENDANT, 16), ImmutablePair.makePair(READ_NODE, 16), ImmutablePair.makePair(READ_DESCENDANT, 16));

    private final NodeResolver<N> nodeResolver;
    /**
     * Keyed by the resolver's identity object, with lock nodes held weakly. An entry lasts only
     * while a Lock from this class or a child's parent link still references it. An unreferenced
     * node may be dropped and later recreated.
     */
    private final ConcurrentMap<Object, LockNode> nodeLockMap = new MapMaker().concurrencyLevel(16).weakValues().makeMap();

    public HierarchicalReentrantReadWriteLock(NodeResolver<N> nodeResolver) {
        if (nodeResolver == null) {
            throw new IllegalArgumentException("nodeResolver is null");
        }
        this.nodeResolver = nodeResolver;
    }

    public Lock readLock(N node) {
        // Each call returns a new Lock object over the shared lock node, so two Lock objects for
        // the same node share one lock state.
        return new LockImpl(resolveLockNode(node), false);
    }

    public Lock writeLock(N node) {
        return new LockImpl(resolveLockNode(node), true);
    }

    /**
     * Recurses up to the root before registering the node, so a node's parent link always points
     * at the lock node registered for its parent. Recursion depth equals the node's depth.
     */
    private LockNode resolveLockNode(N node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        Object identity = this.nodeResolver.getIdentity(node);
        LockNode lockNode = this.nodeLockMap.get(identity);

        if (lockNode == null) {
            // new lock node
            N parent = this.nodeResolver.getParent(node);
            LockNode parentLockNode = parent != null ? resolveLockNode(parent) : null;
            lockNode = new LockNode(parentLockNode);

            // race condition with other thread can occur!
            LockNode existingLockNode;
            // If another thread registered this identity first, its node is kept and this one
            // discarded, so all threads share one lock node per identity.
            if ((existingLockNode = this.nodeLockMap.putIfAbsent(identity, lockNode)) != null) {
                lockNode = existingLockNode;
            }
        }

        return lockNode;
    }

    private static class LockNode {
        /**
         * The strong upward link keeps every ancestor's lock node alive and mapped while this node
         * is reachable.
         */
        private final LockNode parent;
        private final ModalReentrantReadWriteLock rwlock = new ModalReentrantReadWriteLock(LOCK_MODES, SYNC_STATE_MANAGER, true);

        public LockNode(LockNode parent) {
            this.parent = parent;
        }

        public Lock getLock(LockMode lockMode) {
            return this.rwlock.getLock(lockMode);
        }
    }

    private static class LockImpl implements Lock {
        private final LockNode lockNode;
        private final LockMode lockModeForNode;
        private final LockMode lockModeForAncestors;

        public LockImpl(LockNode lockNode, boolean write) {
            if (lockNode == null) {
                throw new IllegalArgumentException("lockNode is null");
            }

            this.lockNode = lockNode;

            // Write takes WRITE_NODE on the node and WRITE_DESCENDANT on ancestors. Read takes
            // READ_NODE and READ_DESCENDANT.
            if (write) {
                this.lockModeForNode = WRITE_NODE;
                this.lockModeForAncestors = WRITE_DESCENDANT;
            } else {
                this.lockModeForNode = READ_NODE;
                this.lockModeForAncestors = READ_DESCENDANT;
            }
        }

        @Override
        public void lock() {
            // The node is locked first, then ancestors from nearest to root. All acquire paths use
            // this order.
            this.lockNode.getLock(this.lockModeForNode).lock();

            for (LockNode lockNode = this.lockNode.parent; lockNode != null; lockNode = lockNode.parent) {
                lockNode.getLock(this.lockModeForAncestors).lock();
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            Lock lock = this.lockNode.getLock(this.lockModeForNode);
            lock.lockInterruptibly();

            try {
                lockAncestorsInterruptibly(this.lockNode.parent);
            } catch (InterruptedException ie) {
                // unlock the node only if we didn't succeed to acquire all ancestor locks
                lock.unlock();
                throw ie;
            }
        }

        /**
         * One level per ancestor. On interruption each level releases only its own lock, so
         * unwinding frees every ancestor taken below the one that failed.
         */
        private void lockAncestorsInterruptibly(LockNode lockNode) throws InterruptedException {
            if (lockNode != null) {
                Lock lock = lockNode.getLock(this.lockModeForAncestors);
                lock.lockInterruptibly();
                try {
                    // recurse keeping this ancestor's lock held
                    lockAncestorsInterruptibly(lockNode.parent);
                } catch (InterruptedException ie) {
                    // unlock this ancestor only if we didn't succeed to acquire all upper locks
                    lock.unlock();
                    throw ie;
                }
            }
        }

        @Override
        public boolean tryLock() {
            /* optimization for fast failing */
            Lock lock = this.lockNode.getLock(this.lockModeForNode);
            // Trying the node first lets a busy node fail without touching any ancestor.
            if (!lock.tryLock()) {
                return false;
            }

            boolean success = tryLockAncestors(this.lockNode.parent);
            if (!success) {
                lock.unlock();
            }

            return success;
        }

        /**
         * All or nothing: returns true only with every ancestor from here to the root held. On
         * false, none taken by this call stays held.
         */
        private boolean tryLockAncestors(LockNode lockNode) {
            if (lockNode == null) {
                return true;
            }

            Lock lock = lockNode.getLock(this.lockModeForAncestors);
            if (!lock.tryLock()) {
                return false;
            }

            // recurse keeping this ancestor's lock held
            boolean success = tryLockAncestors(lockNode.parent);
            if (!success) {
                lock.unlock();
            }

            return success;
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            long startNanos = System.nanoTime();
            Lock lock = this.lockNode.getLock(this.lockModeForNode);

            if (!lock.tryLock(time, unit)) {
                return false;
            } else {
                long elapsedNanos = System.nanoTime() - startNanos;
                // The ancestors share what is left of the budget. With 100 ms total and 30 ms
                // spent on the node, the ancestors get 70 ms. The result may be zero or negative
                // and is passed on as is.
                long remainingNanos = TimeUnit.NANOSECONDS.convert(time, unit) - elapsedNanos;

                try {
                    boolean success = tryLockAncestors(this.lockNode.parent, remainingNanos);
                    if (!success) {
                        lock.unlock();
                    }
                    return success;
                } catch (InterruptedException ie) {
                    // unlock the node only if we didn't succeed to acquire all ancestor locks
                    lock.unlock();
                    throw ie;
                }
            }
        }

        /**
         * Each ancestor gets what the previous ones left, so the whole call stays within the
         * caller's original budget.
         */
        private boolean tryLockAncestors(LockNode lockNode, long timeNanos) throws InterruptedException {
            if (lockNode == null) {
                return true;
            }

            long startNanos = System.nanoTime();
            Lock lock = lockNode.getLock(this.lockModeForAncestors);

            if (!lock.tryLock(timeNanos, TimeUnit.NANOSECONDS)) {
                return false;
            } else {
                long elapsedNanos = System.nanoTime() - startNanos;
                long remainingNanos = timeNanos - elapsedNanos;

                try {
                    // recurse keeping this ancestor's lock held
                    boolean success = tryLockAncestors(lockNode.parent, remainingNanos);
                    if (!success) {
                        lock.unlock();
                    }
                    return success;
                } catch (InterruptedException ie) {
                    // unlock this ancestor only if we didn't succeed to acquire all upper locks
                    lock.unlock();
                    throw ie;
                }
            }
        }

        @Override
        public void unlock() {
            // Releases the node, then each ancestor up to the root. This matches exactly what a
            // successful lock or tryLock acquired.
            this.lockNode.getLock(this.lockModeForNode).unlock();

            for (LockNode lockNode = this.lockNode.parent; lockNode != null; lockNode = lockNode.parent) {
                Lock lock = lockNode.getLock(this.lockModeForAncestors);
                lock.unlock();
            }
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * This interface is used as a callback to resolve a node's identity and its relationship in the parent/child space.
     */
    public interface NodeResolver<N> {
        /**
         * Return a context unique identity for the given node instance.
         * @param node The node.
         */
        public Object getIdentity(N node);

        /**
         * Return the given parent node. In case of a hierarchy composed of several sub-trees, return null to signify that the node is a
         * tree root.
         * @param node The node for which to return the parent.
         */
        N getParent(N node);
    }
}
