package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class may be used to submit a sequence of {@link AggregationTask} to an
 * {@link Executor} for concurrent execution. It will allocate {@link AggregationResult}
 * objects from the given factory and hand out them to the tasks to be used as their
 * partial aggregation results. <code>AggregationResult</code> objects are provided in a
 * pool, and submission blocks when all objects are currently being used by other
 * tasks. After all tasks are completed, the partial aggregation results may be
 * collected into a complete aggregation result with a call to
 * {@link #waitForCompletion()}.
 * <p>
 * The maximum size in records for partial and total aggregation results is enforced.
 * Whenever the maximum allowable size for a partial result is reached, it is merged
 * into an "overflow result" object that is dedicated to handling this scenario.
 * Aggregation continues in a new partial result, until space is exhausted again and
 * an "overflow" occurs again.
 * <p>
 * The caller may desire to know if the maximum total aggregation size has been
 * reached while tasks are still being submitted, so that it can stop the submission
 * of new tasks if it determines that these would not be processed anyway. Thus,
 * the overflow result is checked every time a partial result overflows into it, and
 * if its internal size reaches the maximum total desired aggregation size,
 * {@link #submit} starts returning false.
 */
@NotThreadSafe
class ContentionAvoidingAggregationTaskDispatcher implements AggregationTaskDispatcher {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The maximum number of partial result records allowed for all tasks. */
    private static final int MAX_RESULT_POOL_RECORDS = NFJobUtils.MAX_AGGREGATION_SIZE / 2;

    /** The {@code Executor} that processes our submitted aggregation tasks. */
    private final Executor taskExecutor;

    /** The maximum number of tasks that we plan to submit concurrently. */
    private final int maxConcurrentTasks;

    /** A {@link AggregationResult} factory. */
    private final Supplier<AggregationResult> aggregationResultFactory;

    /** The number of {@code AggregationResult} objects already allocated. */
    private int allocatedResults;

    /**
     * The partial result records threshold used to trigger an "overflow" case.
     */
    private final int perTaskMaxAggregationSize;

    /** A pool of {@code AggregationResult} objects for use by our tasks. */
    private final BlockingQueue<AggregationResult> resultPool;

    /**
     * Contains any aggregation results exceeding the desired maximum per-task
     * size.
     */
    @GuardedBy("overflowResultLock")
    private AggregationResult overflowResult;
    private final Object overflowResultLock = new Object();

    /**
     * Iff the maximum total desired aggregation size has been reached, this shall be
     * set to false.
     */
    private volatile boolean wantsMoreTasks = true;

    /** Set to true once {@link #waitForCompletion()} has been called. */
    private boolean waitForCompletionCalled;

    /**
     * Creates a new {@code ContentionAvoidingAggregationTaskDispatcher} for the given
     * {@code Executor}.
     *
     * @param taskExecutor an {@code Executor} used to execute aggregation tasks
     * @param maxConcurrentTasks the maximum number of tasks that we may submit
     *            concurrently; must be greater than zero
     * @param aggregationResultFactory a factory to obtain new {@code
     *        AggregationResult} objects
     * @throws IllegalArgumentException if maxConcurrentTasks is less than one
     */
    public ContentionAvoidingAggregationTaskDispatcher(
            Executor taskExecutor,
            int maxConcurrentTasks,
            Supplier<AggregationResult> aggregationResultFactory) {

        ValidationUtils.checkNull(taskExecutor);
        ValidationUtils.checkNull(aggregationResultFactory);
        if (maxConcurrentTasks < 1) {
            throw new IllegalArgumentException("maxConcurrentTasks must be greater than zero");
        }

        this.taskExecutor = taskExecutor;
        this.maxConcurrentTasks = maxConcurrentTasks;
        this.aggregationResultFactory = aggregationResultFactory;
        // Capacity equals the most results ever allocated, so returning a result to the pool never
        // has to wait for space.
        this.resultPool = new ArrayBlockingQueue<AggregationResult>(maxConcurrentTasks);

        // Integer division splits half the global limit across the tasks. With
        // MAX_AGGREGATION_SIZE 1000 and 4 tasks, the pool gets 500 records and each partial result
        // overflows at 125 keys in any one map.
        this.perTaskMaxAggregationSize = MAX_RESULT_POOL_RECORDS / maxConcurrentTasks;
    }

    /**
     * Submits an aggregation task to be processed by the executor. May block until a
     * pooled result object becomes available.
     *
     * @return true iff the dispatcher is willing to accept 1 or more new tasks; once
     *         false is returned, only false will be returned by this method
     */
    @Override
    public boolean submit(AggregationTask task) {
        ValidationUtils.checkNull(task);
        AggregationResult result;

        // Allocate new results up to the maximum, then reuse pooled ones:
        if (allocatedResults == maxConcurrentTasks) {
            // There are already enough results allocated... if others are busy now,
            // we wait here instead of allocating even more.
            result = ThreadUtils.takeUninterruptibly(resultPool);
        } else {
            // We are not many enough yet: allocate a new result.
            result = aggregationResultFactory.get();
            // Only the submitting thread reads or writes this counter, so submit and
            // waitForCompletion must be called from that one thread.
            ++allocatedResults;
        }

        // Initiate the task's execution in another thread:
        taskExecutor.execute(() -> {
            // This is the object handed back to the pool. On overflow it is swapped for a fresh
            // result, so the pool never receives the one already merged into the overflow result.
            AggregationResult doneResult = result;
            try {
                long startTime = System.nanoTime();
                try {
                    task.aggregate(result);
                } catch (Exception e) {
                    LOGGER.error("exception in aggregation task", e);
                } finally {
                    long elapsedTime = System.nanoTime() - startTime;
                    result.addProcessingTimeNanos(elapsedTime);

                    if (doneResult.isAggregationSizeReached(perTaskMaxAggregationSize)) {
                        // Maximum aggregate size reached: merge the results into the
                        // overflow result:
                        synchronized (overflowResultLock) {
                            if (overflowResult == null) {
                                overflowResult = aggregationResultFactory.get();
                            }
                            // Merged under the global limit, so keys beyond MAX_AGGREGATION_SIZE
                            // are dropped.
                            overflowResult.aggregate(doneResult, NFJobUtils.MAX_AGGREGATION_SIZE);
                            // The replacement keeps exactly one result per allocation in
                            // circulation, which waitForCompletion relies on to know when all
                            // tasks are done.
                            doneResult = aggregationResultFactory.get();

                            // Lastly, check if the overflow result size has reached the
                            // maximum desired aggregation size and set the flag to
                            // signal submission that no new tasks should be accepted:
                            if (wantsMoreTasks && overflowResult.isAggregationSizeReached(NFJobUtils.MAX_AGGREGATION_SIZE)) {
                                // Never set back to true. The field is volatile because worker
                                // threads write it and the submitting thread reads it.
                                wantsMoreTasks = false;
                            }
                        }
                    }
                }
            } finally {
                // Return the result to the pool regardless of any exceptions:
                ThreadUtils.putUninterruptibly(resultPool, doneResult);
            }
        });

        // Read before this task runs, so an overflow caused by this task shows up only on a later
        // call.
        return wantsMoreTasks;
    }

    /**
     * Waits for the submitted tasks to complete and returns their combined results.
     *
     * @return the combined aggregation results
     * @throws IllegalStateException if this method has already been called once
     */
    @Override
    public AggregationResult waitForCompletion() {
        if (waitForCompletionCalled) {
            throw new IllegalStateException("waitForCompletion() has already been called");
        }
        waitForCompletionCalled = true;

        // Check if we really have any results to return:
        if (allocatedResults == 0) {
            // No task was ever submitted, so there is nothing to wait for and an empty result is
            // returned.
            return aggregationResultFactory.get();
        }

        // OK, gather all the results:
        AggregationResult combinedResult = ThreadUtils.takeUninterruptibly(resultPool);
        for (int i = 1; i < allocatedResults; ++i) {
            AggregationResult result = ThreadUtils.takeUninterruptibly(resultPool);
            combinedResult.aggregate(result, NFJobUtils.MAX_AGGREGATION_SIZE);
        }

        // Add the overflow result, if any:
        synchronized (overflowResultLock) {
            if (overflowResult != null) {
                combinedResult.aggregate(overflowResult, NFJobUtils.MAX_AGGREGATION_SIZE);
            }
        }

        return combinedResult;
    }
}
