/*
 * Groups incoming collections of items into batches and hands them to a consumer through a serial
 * executor. Each call to accept cancels the waiting flush timer and adds the items. It then
 * flushes at once if the batch has reached maxBatchSize or its deadline has passed; otherwise it
 * restarts a timer of batchDuration. A steady stream therefore keeps putting off the timed flush,
 * while maxBatchDuration, counted from the batch's first items, forces a flush on the next accept
 * after it runs out. All batch state is changed under batchLock, both by accept and by the timer
 * task.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchingProcessor<I> implements Consumer<Collection<I>> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;
    private final int maxBatchSize;
    private final long batchDurationNanos;
    private final long maxBatchDurationNanos;
    private final Consumer<List<I>> receivingProcessor;
    private final Object batchLock = new Object();

    @GuardedBy("batchLock")
    private final List<I> batchedItems;

    @GuardedBy("batchLock")
    private long batchForceProcessNanos = 0;

    @GuardedBy("batchLock")
    private Future<?> scheduledFuture = null;

    private final ScheduledExecutorService scheduler;
    private final SerialExecutor serialExecutor;

    public BatchingProcessor(String name, int maxBatchSize, Duration batchDuration, Duration maxBatchDuration,
            Consumer<List<I>> receivingProcessor, ScheduledExecutorService scheduler, SerialExecutor serialExecutor) {

        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkNull(batchDuration);
        ValidationUtils.checkNull(maxBatchDuration);
        ValidationUtils.checkNull(receivingProcessor);
        ValidationUtils.checkNull(scheduler);
        ValidationUtils.checkNull(serialExecutor);

        this.name = name;
        this.maxBatchSize = maxBatchSize;
        this.batchDurationNanos = batchDuration.toNanos();
        this.maxBatchDurationNanos = maxBatchDuration.toNanos();
        this.receivingProcessor = receivingProcessor;
        this.batchedItems = new ArrayList<>(maxBatchSize);
        this.scheduler = scheduler;
        this.serialExecutor = serialExecutor;
    }

    @Override
    public void accept(Collection<I> value) {
        ValidationUtils.checkNull(value);
        if (value.isEmpty()) {
            return;
        }

        synchronized (batchLock) {
            cancelScheduledBatchProcessing();

            if (batchedItems.isEmpty()) {
                // Sets the deadline only for the first items of a batch, so later additions do not
                // push it back.
                batchForceProcessNanos = System.nanoTime() + maxBatchDurationNanos;
            }

            batchedItems.addAll(value);

            if (shouldProcessBatch()) {
                processBatch();
            } else {
                scheduleBatchProcessing();
            }
        }
    }

    private boolean shouldProcessBatch() {
        return batchedItems.size() >= maxBatchSize || System.nanoTime() > batchForceProcessNanos;
    }

    private void processBatch() {
        batchForceProcessNanos = 0L;

        // hand the items over in chunks of at most maxBatchSize
        for (int i = 0; i < batchedItems.size(); i += maxBatchSize) {
            // With 250 items and maxBatchSize 100, the chunks are 0-100, 100-200 and 200-250.
            int batchEndPos = i + maxBatchSize;
            if (batchEndPos > batchedItems.size()) {
                batchEndPos = batchedItems.size();
            }
            // Copied so that the clear below does not empty a list that a queued executor task
            // still holds.
            final List<I> removedBatchedItems = new ArrayList<>(batchedItems.subList(i, batchEndPos));

            serialExecutor.execute(() -> {
                LOGGER.debug("{}: Processing {} batched items.", () -> name, () -> removedBatchedItems.size());

                try {
                    receivingProcessor.accept(removedBatchedItems);
                } catch (Exception e) {
                    // An exception from the consumer is caught and logged here instead of leaving
                    // the task.
                    LOGGER.error("", e);
                }
            });
        }
        batchedItems.clear();
    }

    private void cancelScheduledBatchProcessing() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    private void scheduleBatchProcessing() {
        // Fires after batchDuration with no further accept. Any later accept cancels it and sets a
        // new one.
        scheduledFuture = scheduler.schedule(getBatchingRunnable(), batchDurationNanos, TimeUnit.NANOSECONDS);
    }

    private Runnable getBatchingRunnable() {
        return () -> {
            // Takes the same lock as accept, so a timed flush cannot interleave with items being
            // added.
            synchronized (batchLock) {
                processBatch();
            }
        };
    }
}
