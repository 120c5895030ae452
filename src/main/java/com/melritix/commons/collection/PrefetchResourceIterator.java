/*
 * Reads a ResourceIterator ahead in batches on an Executor while the caller consumes earlier ones.
 * A FetchTask pulls up to prefetchBatchSize elements under iteratorLock and puts them, with any
 * failure, on a bounded queue. fetchNext drains one batch at a time and returns a credit for each
 * batch it takes. requestedBatches caps queued or in-flight batches, and taskRunning keeps at most
 * one fetch task going, each task rescheduling itself while credits remain.
 */
package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PrefetchResourceIterator<T> extends AbstractResourceIterator<T> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final int DEFAULT_PREFETCH_BATCH_SIZE = 1000;
    private static final int DEFAULT_PREFETCH_BATCH_COUNT = 5;

    private final ResourceIterator<T> iterator;
    private final Object iteratorLock = new Object();

    /**
     * Each entry is a batch and the failure that ended it, or null; a null list marks the end.
     * Capacity is one above the batch count, so the end marker fits beside a full set of credited
     * batches.
     */
    private final BlockingQueue<ImmutablePair<List<T>, Throwable>> batchQueue;
    private final AtomicBoolean taskRunning = new AtomicBoolean();
    /**
     * Credits for batches not yet fetched: each started task takes one, and each batch taken by
     * fetchNext returns one.
     */
    private final AtomicInteger requestedBatches;
    private final int prefetchBatchSize;
    private final Executor executor;
    private volatile boolean disposed;
    /**
     * Batch being handed out, with the failure to raise once its elements run out.
     */
    private ImmutablePair<Iterator<T>, Throwable> currentBatch;

    public PrefetchResourceIterator(ResourceIterator<T> iterator, Executor executor) {
        this(iterator, executor, DEFAULT_PREFETCH_BATCH_SIZE, DEFAULT_PREFETCH_BATCH_COUNT);
    }

    public PrefetchResourceIterator(ResourceIterator<T> iterator, Executor executor, int prefetchBatchSize, int prefetchBatchCount) {
        if (iterator == null) {
            throw new IllegalArgumentException("iterator is null");
        }
        if (executor == null) {
            throw new IllegalArgumentException("executor is null");
        }
        if (prefetchBatchSize < 1) {
            throw new IllegalArgumentException("prefetch batch size must be greater than zero; was: " + prefetchBatchSize);
        }
        if (prefetchBatchCount < 1) {
            throw new IllegalArgumentException("prefetch batch count must be greater than zero; was: " + prefetchBatchCount);
        }

        this.iterator = iterator;
        this.executor = executor;
        this.prefetchBatchSize = prefetchBatchSize;
        this.requestedBatches = new AtomicInteger(prefetchBatchCount);
        this.batchQueue = new ArrayBlockingQueue<ImmutablePair<List<T>, Throwable>>(prefetchBatchCount + 1);
        // Starts the first fetch task at once, using one of the initial credits.
        scheduleFetch(false);
    }

    @Override
    protected ImmutableSingleton<T> fetchNext() {
        while (true) {
            if (currentBatch != null) {
                Iterator<T> iter = currentBatch.getFirst();
                if (iter.hasNext()) {
                    return new ImmutableSingleton<T>(iter.next());
                } else if (currentBatch.getSecond() != null) {
                    // batch is exhausted and carried a failure from the fetch task
                    Throwable t = currentBatch.getSecond();
                    // Elements fetched before the failure were returned first; the iterator is
                    // disposed before rethrowing, so no further fetch is scheduled.
                    currentBatch = null;
                    dispose();
                    // Errors and runtime exceptions are rethrown as they are; any other throwable
                    // is wrapped in a RuntimeException with an empty message.
                    if (t instanceof Error) {
                        throw (Error) t;
                    } else if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    } else {
                        throw new RuntimeException("", t);
                    }
                } else {
                    currentBatch = null;
                    // end of batch, fetch next
                }
            }

            ImmutablePair<List<T>, Throwable> pair = ThreadUtils.takeUninterruptibly(batchQueue);
            if (pair.getFirst() == null) {
                // a null list signals end of iteration
                return null;
            } else {
                // Taking a batch frees a queue slot, so a credit is returned and a task started if
                // none runs. An empty batch just loops to the next entry.
                requestedBatches.incrementAndGet();
                scheduleFetch(false);
                currentBatch = new ImmutablePair<Iterator<T>, Throwable>(pair.getFirst().iterator(), pair.getSecond());
            }
        }
    }

    @Override
    public void dispose() {
        try {
            disposed = true;
            currentBatch = null;
            scheduleDispose();
        } finally {
            // Base disposal runs even if the executor refuses the disposal task.
            super.dispose();
        }
    }

    private void scheduleFetch(boolean withinTask) {
        if (!disposed) {
            // only one fetch task runs at a time; a running task reschedules itself
            if (withinTask || taskRunning.compareAndSet(false, true)) {
                // Takes all credits and puts back all but one, so each task consumes exactly one:
                // with 5 credits, 4 go back and one task starts. withinTask skips the
                // compare-and-set because the running task already holds the flag.
                int batchCount = requestedBatches.getAndSet(0);
                if (batchCount > 0) {
                    if (batchCount > 1) {
                        requestedBatches.addAndGet(batchCount - 1);
                    }
                    executor.execute(new FetchTask());
                } else {
                    // With no credits left, the flag is released so that the next consumed batch
                    // can start a task. A credit returned meanwhile is picked up here.
                    taskRunning.set(false);
                    if (requestedBatches.get() > 0) {
                        scheduleFetch(false);
                    }
                }
            }
        }
    }

    private void scheduleDispose() {
        executor.execute(() -> {
            // The lock makes disposal wait for a fetch in progress, so the source is not disposed
            // in the middle of a batch.
            synchronized (iteratorLock) {
                iterator.dispose();
            }
        });
    }

    private class FetchTask implements Runnable {

        @Override
        public void run() {
            List<T> list = new ArrayList<>(prefetchBatchSize);
            Throwable throwable = null;
            boolean hasNext = true;
            try {
                synchronized (iteratorLock) {
                    // The size check runs first, so after a full batch hasNext keeps its last
                    // value, true. Example: batch size 2 over [a, b] posts [a, b], then the next
                    // task finds nothing and posts [] and the end marker.
                    for (int i = 0; i < prefetchBatchSize && (hasNext = iterator.hasNext()); i++) {
                        list.add(iterator.next());
                    }
                }
            } catch (Throwable t) {
                // A failure ends iteration: the partial list goes out with the throwable, followed
                // by the end marker.
                throwable = t;
                hasNext = false;
                ThreadUtils.putUninterruptibly(batchQueue, new ImmutablePair<>(list, throwable));
                if (hasNext) {
                    scheduleFetch(true);
                } else {
                    ThreadUtils.putUninterruptibly(batchQueue, new ImmutablePair<>(null, null));
                }
                return;
            }
            ThreadUtils.putUninterruptibly(batchQueue, new ImmutablePair<>(list, throwable));
            if (hasNext) {
                scheduleFetch(true);
            } else {
                ThreadUtils.putUninterruptibly(batchQueue, new ImmutablePair<>(null, null));
            }
        }

    }

}
