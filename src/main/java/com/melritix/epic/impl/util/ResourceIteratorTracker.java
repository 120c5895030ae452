/*
 * Wraps resource iterators so that all of them can be disposed together. track stores a weak
 * reference to each wrapper in a shared list and reuses slots that are null or whose wrapper was
 * collected. Each wrapper keeps its slot index and clears that slot when it is disposed on its
 * own. dispose() disposes every wrapper still reachable and then empties the list. The list's
 * monitor guards every change to it, including changes made by wrappers.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.collection.ResourceIterator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

public class ResourceIteratorTracker {
    /**
     * List positions are slot numbers that wrappers remember; a null entry marks a free slot.
     */
    @GuardedBy("self")
    private final List<WeakReference<TrackedIterator<?>>> trackedIterators;

    public ResourceIteratorTracker() {
        this.trackedIterators = new ArrayList<>();
    }

    public <T> ResourceIterator<T> track(ResourceIterator<T> iterator) {
        if (iterator == null) {
            throw new IllegalArgumentException("iterator is null");
        }

        synchronized (trackedIterators) {
            int index = -1;

            // Takes the first free slot: with a list of live, null, live, index becomes 1. A
            // reference whose wrapper was collected also counts as free and is nulled.
            for (int i = 0, size = trackedIterators.size(); i < size; i++) {
                WeakReference<TrackedIterator<?>> ref = trackedIterators.get(i);

                if (ref == null) {
                    index = i;
                    break;
                }

                if (ref.get() == null) {
                    trackedIterators.set(i, null);
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                index = trackedIterators.size();
                // With no free slot the list grows by one; a null goes in first because the
                // wrapper needs its index before its reference can be stored.
                trackedIterators.add(null);
            }

            TrackedIterator<T> trackedIterator = new TrackedIterator<>(index, iterator, trackedIterators);
            // A weak reference lets an unused wrapper be collected; once it is, tracker dispose()
            // can no longer reach it.
            trackedIterators.set(index, new WeakReference<>(trackedIterator));

            return trackedIterator;
        }
    }

    public void dispose() {
        synchronized (trackedIterators) {
            for (WeakReference<TrackedIterator<?>> ref : trackedIterators) {
                TrackedIterator<?> iter;
                if (ref != null && (iter = ref.get()) != null) {
                    // The wrapper's dispose takes the same lock, which this thread already holds.
                    // Its set() call does not change the list's size, so this loop can keep going.
                    iter.dispose();
                }
            }

            // Cleared only after every reachable wrapper has been disposed; later tracking starts
            // again from slot 0.
            trackedIterators.clear();
        }
    }

    private static class TrackedIterator<T> implements ResourceIterator<T> {
        private final int index;
        private final ResourceIterator<T> iterator;
        private final List<WeakReference<TrackedIterator<?>>> trackedIterators;
        /**
         * Makes sure the inner iterator is disposed at most once, however many times dispose or
         * close is called.
         */
        private final AtomicBoolean disposed;

        public TrackedIterator(int index, ResourceIterator<T> iterator, List<WeakReference<TrackedIterator<?>>> trackedIterators) {
            if (iterator == null) {
                throw new IllegalArgumentException("iterator is null");
            }
            if (trackedIterators == null) {
                throw new IllegalArgumentException("trackedIterators is null");
            }

            this.disposed = new AtomicBoolean();
            this.index = index;
            this.iterator = iterator;
            this.trackedIterators = trackedIterators;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public T next() {
            return iterator.next();
        }

        @Override
        public void remove() {
            iterator.remove();
        }

        @Override
        public void dispose() {
            if (disposed.compareAndSet(false, true)) {
                try {
                    iterator.dispose();
                } finally {
                    synchronized (trackedIterators) {
                        // After the tracker's dispose() has cleared the list, the size can be at
                        // or below index, and set() would throw.
                        if (trackedIterators.size() > index) {
                            trackedIterators.set(index, null);
                        }
                    }
                }
            }
        }

        @Override
        public void close() {
            dispose();
        }

        @Override
        public boolean isDisposed() {
            // Reports the inner iterator's state, not this wrapper's disposed flag.
            return iterator.isDisposed();
        }
    }
}
