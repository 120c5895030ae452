/*
 * Runs aggregation tasks on an executor and uses a semaphore with maxConcurrentTasks permits to
 * limit how many run at once. submit takes a permit before handing a task to the executor, and the
 * task's wrapper gives it back when the task ends. After each task, the shared result is checked
 * against the aggregation-size limit, and a flag tells later submit calls that no more tasks are
 * wanted. waitForCompletion takes every permit, so it returns only after each running task has
 * released its own.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
class AggregationTaskDispatcherImpl implements AggregationTaskDispatcher {
   private static final Logger LOGGER = LogManager.getLogger();

   private final Executor taskExecutor;
   private final int maxConcurrentTasks;
   private final Semaphore taskPermits;
   private final AggregationResult result;
   /**
    * Volatile because executor threads write it and the submitting thread reads it; it only ever
    * goes from true to false.
    */
   private volatile boolean wantsMoreTasks = true;
   private boolean waitForCompletionCalled;

   public AggregationTaskDispatcherImpl(Executor taskExecutor, int maxConcurrentTasks, AggregationResult aggregationResult) {
      ValidationUtils.checkNull(taskExecutor);
      ValidationUtils.checkNull(aggregationResult);
      if (maxConcurrentTasks < 1) {
         throw new IllegalArgumentException("maxConcurrentTasks must be greater than zero");
      }
      this.taskExecutor = taskExecutor;
      this.maxConcurrentTasks = maxConcurrentTasks;
      this.taskPermits = new Semaphore(maxConcurrentTasks);
      result = aggregationResult;
   }

   @Override
   public boolean submit(AggregationTask task) {
      ValidationUtils.checkNull(task);

      // With 4 permits, a fifth submit blocks here until one of the four running tasks releases
      // its permit.
      ThreadUtils.acquireUninterruptibly(taskPermits);

      taskExecutor.execute(() -> {
         try {
            final long startNanos = System.nanoTime();
            try {
               task.aggregate(result);
            } catch (Exception e) {
               LOGGER.error("exception in aggregation task", e);
            } finally {
               final long elapsedNanos = System.nanoTime() - startNanos;
               result.addProcessingTimeNanos(elapsedNanos);
               if (wantsMoreTasks && result.isAggregationSizeReached(NFJobUtils.MAX_AGGREGATION_SIZE)) {
                  wantsMoreTasks = false;
               }
            }
         } finally {
            // The outer finally returns the permit even if recording the time or checking the size
            // throws.
            taskPermits.release();
         }
      });

      // Reflects only tasks that have already finished; the task just handed off may not have run
      // yet.
      return wantsMoreTasks;
   }

   @Override
   public AggregationResult waitForCompletion() {
      if (waitForCompletionCalled) {
         throw new IllegalStateException("waitForCompletion() has already been called");
      }
      waitForCompletionCalled = true;
      // Nothing gives these permits back, so a second call is refused at the check above rather
      // than blocking.
      for (int i = 0; i < maxConcurrentTasks; i++) {
         ThreadUtils.acquireUninterruptibly(taskPermits);
      }
      return result;
   }
}
