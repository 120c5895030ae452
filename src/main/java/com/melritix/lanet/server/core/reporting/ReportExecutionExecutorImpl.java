/*
 * Runs report tasks on a fixed thread pool, holding each one to a priority slot so that no more
 * tasks run than there are slots. execute checks under the write lock for a free slot, a duplicate
 * id and shutdown, then reserves a slot, records the task in the executing map and submits a
 * TrackedExecutionTask wrapper. That wrapper arms a TimeoutTask on a shared daemon Timer and runs
 * the task. It routes a returned result or thrown Exception to a single callback method through
 * ExceptionSafeCallback. Then, under the same lock, it removes the task, frees its slot and
 * notifies completion listeners. cancel and the timeout path reach a running task only through the
 * executing map, so a task that has finished can no longer be cancelled.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains the low level implementation to execute tasks in accordance with their
 * priority such that we do not exceed available resources.  In essence this is a basic
 * threadpool with threads of varying size and sizeable wrapping of tasks for handling
 * execution, cancels and failures.  The user of this executor won't be concerned with
 * this and the basic rules:  ensure every task will at least return a result callback
 * and try to always fire the most relevant cancellation or failure callback.
 */
@ThreadSafe
public class ReportExecutionExecutorImpl implements ReportExecutionExecutor {
   private static final Logger LOGGER = LogManager.getLogger();

   // Application default with a slot for two P3
   public static final List<ReportExecutionSlot> DEFAULT_AVAILABLE_SLOTS = Arrays.asList(
            new ReportExecutionSlot(ReportExecutionPriority.P1),
            new ReportExecutionSlot(ReportExecutionPriority.P2),
            new ReportExecutionSlot(ReportExecutionPriority.P3),
            new ReportExecutionSlot(ReportExecutionPriority.P3),
            new ReportExecutionSlot(ReportExecutionPriority.P4),
            new ReportExecutionSlot(ReportExecutionPriority.P5),
            new ReportExecutionSlot(ReportExecutionPriority.P6));

   private final ExecutorService executorService;
   /**
    * The write lock guards every change to the executing map and the resource tracker; readers
    * take the read lock only to build snapshots of them.
    */
   private final ReadWriteLock taskLock = new ReentrantReadWriteLock();
   /**
    * Maps each accepted id to its task from submission until its TrackedExecutionTask finishes;
    * cancel finds tasks only here.
    */
   @GuardedBy("taskLock")
   private final Map<ReportExecutionId, ReportExecutionTask<?, ?>> executingReportTaskMap = new HashMap<>();
   /**
    * The tracker is marked not thread-safe, so every call to it goes through taskLock.
    */
   @GuardedBy("taskLock")
   private final ReportExecutionExecutorResourceManager resourceTracker;
   /**
    * Completion listeners are reached through the dispatcher's proxy after each task's slot has
    * been released.
    */
   private final EventDispatcher<ExecutorTaskCompletedListener> eventDispatcher = new EventDispatcher<>(ExecutorTaskCompletedListener.class);

   /**
    * Per-priority limits in milliseconds: 15 minutes is 900,000 ms for P1 to P3, and 3 days is
    * 259,200,000 ms for P4 to P6. Only the no-argument constructor uses this map.
    */
   private static final Map<ReportExecutionPriority, Long> PRIORITY_TO_TIMEOUT_DURATION =
            new HashMap<ReportExecutionPriority, Long>() {{
         put(ReportExecutionPriority.P1, Duration.of(15, ChronoUnit.MINUTES).toMillis());
         put(ReportExecutionPriority.P2, Duration.of(15, ChronoUnit.MINUTES).toMillis());
         put(ReportExecutionPriority.P3, Duration.of(15, ChronoUnit.MINUTES).toMillis());
         put(ReportExecutionPriority.P4, Duration.of(3, ChronoUnit.DAYS).toMillis());
         put(ReportExecutionPriority.P5, Duration.of(3, ChronoUnit.DAYS).toMillis());
         put(ReportExecutionPriority.P6, Duration.of(3, ChronoUnit.DAYS).toMillis());
      }
   };
   /**
    * Used when the timeout map has no entry for a priority: one day is 86,400,000 ms.
    */
   private static final long DEFAULT_TIMEOUT_MS = Duration.ofDays(1).toMillis();
   private final ReportExecutionExecutorResources totalResources;
   /**
    * A single daemon thread runs the timeouts of every task in turn, so it does not keep the JVM
    * alive, and a slow cancel delays the timeouts queued behind it.
    */
   private final Timer timeoutTimer = new Timer("ReportExecutionExecutorImpl-Timeouts", true);
   private final Map<ReportExecutionPriority, Long> timeoutMap;


   public ReportExecutionExecutorImpl() {
      this(DEFAULT_AVAILABLE_SLOTS, PRIORITY_TO_TIMEOUT_DURATION);
   }

   /**
    * @param availableSlots available slots for the {@link ReportExecutionExecutor}
    * to execute tasks.
    */
   public ReportExecutionExecutorImpl(List<ReportExecutionSlot> availableSlots, Map<ReportExecutionPriority, Long> timeoutMap) {
      // A non-empty slot list is required, because the pool size below comes from it.
      ValidationUtils.checkEmptyCollection(availableSlots);
      ValidationUtils.checkNull(timeoutMap);
      this.timeoutMap = CollectionUtils.toImmutableMap(timeoutMap);
      // Built once from every slot, so it stays the same while tasks come and go.
      totalResources = new ReportExecutionExecutorResources(availableSlots);
      resourceTracker = new ReportExecutionExecutorResourceManager(availableSlots);
      // One thread per slot, so the thread count matches the number of tasks that can hold a slot
      // at once; with the default seven slots the pool has seven threads.
      executorService = Executors.newFixedThreadPool(availableSlots.size(),
               new SequentialNameThreadFactory("ReportExecutionExecutorImpl"));
   }

   @Override
   public <T, S extends ReportExecutionSpec<T>> void execute(LiveActionUser user, ReportExecutionId id,
            ReportExecutionPriority priority,
            S spec,
            ReportExecutionTask<S, T> task,
            ReportExecutionResultCallback<S, T> callback) throws RejectedExecutionException {
      ValidationUtils.checkNull(user);
      ValidationUtils.checkNull(id);
      ValidationUtils.checkNull(priority);
      ValidationUtils.checkNull(spec);
      ValidationUtils.checkNull(task);
      ValidationUtils.checkNull(callback);

      // The three checks and the reservation share one write lock, so a slot seen as free cannot
      // be taken by a concurrent execute, and shutdown cannot slip in between the shutdown check
      // and submit.
      taskLock.writeLock().lock();
      try {
         // A request is accepted when some free slot's priority compares at or below the requested
         // one. acquireResource then takes the first slot from the floor entry, which is the list
         // with the greatest such priority, so a request can borrow a lower-ordered slot but never
         // a higher one.
         if (!resourceTracker.hasAvailableResource(priority)) {
            throw new RejectedExecutionException("Unable to accept task " + id + " of priority " + priority + " for " + user + " due to lack of available resources.");
         }

         if (executingReportTaskMap.containsKey(id)) {
            throw new RejectedExecutionException("Unable to accept task " + id + " of priority " + priority + " for " + user + " due to task already existing with same id.");
         }

         if (executorService.isShutdown()) {
            throw new RejectedExecutionException("Unable to accept task " + id + " of priority " + priority + " for " + user + " due to executor being shut down.");
         }

         // Allocate resource
         resourceTracker.acquireResource(id, priority);
         try {
            // The entry is added before submit. The worker's cleanup needs the write lock held
            // here, so it cannot remove the entry before execute returns.
            executingReportTaskMap.put(id, task);
            // REPORT ACCEPTED
            executorService.submit(new TrackedExecutionTask<>(user, priority,
                     id, spec, task, new ExceptionSafeCallback<>(callback)));
         } catch (Throwable t) {
            // If the put or the submit fails, the entry and the slot are rolled back so the id is
            // free again. No callback is invoked for a task rejected this way.
            LOGGER.error("Unable to submit " + id + " for execution", t);
            executingReportTaskMap.remove(id);
            resourceTracker.releaseResource(id);
            throw new RejectedExecutionException("Unable to submit task " + id + " of priority " + priority + " for " + user, t);
         }
      } finally {
         taskLock.writeLock().unlock();
      }
   }

   @Override
   public boolean cancel(ReportExecutionId reportExecutionId) {
      ValidationUtils.checkNull(reportExecutionId);

      // Holding the write lock keeps the worker's cleanup from removing the task and reusing its
      // slot while cancel is in progress.
      taskLock.writeLock().lock();
      boolean wasCanceled = false;
      try {
         final ReportExecutionTask<?, ?> reportExecutionTask = executingReportTaskMap.get(reportExecutionId);
         // Returns false when the id was never accepted or its task has already finished and been
         // removed.
         if (reportExecutionTask == null) {
            // It's not running, other completion listeners should have picked it up
         } else {
            // try to cancel it knowing it will be picked up by another completion listener with a canceled event
            try {
               // This only requests the cancel. If the task then ends by throwing
               // CancelledException, the worker reports it as cancelled, or as timedOut when the
               // timeout flag is set.
               reportExecutionTask.cancel();
               wasCanceled = true;
            } catch (Exception e) {
               LOGGER.error("Unable to cancel ongoing task " + reportExecutionId, e);
               // A failing cancel is logged and reported as false; the task keeps its slot until
               // it ends on its own.
               return false;
            }
         }
         return wasCanceled;
      } finally {
         taskLock.writeLock().unlock();
      }
   }

   @Override
   public ReportExecutionExecutorResources getTotalResources() {
      return totalResources;
   }

   @Override
   public ReportExecutionExecutorResources getAvailableResources() {
      taskLock.readLock().lock();
      try {
         // Builds a fresh object from the slots free at this moment.
         return resourceTracker.getAvailableResources();
      } finally {
         taskLock.readLock().unlock();
      }
   }

   @Override
   public Set<ReportExecutionId> getExecutingTaskIds() {
      taskLock.readLock().lock();
      try {
         // An immutable snapshot of the ids present at this moment.
         return CollectionUtils.toImmutableSet(executingReportTaskMap.keySet());
      } finally {
         taskLock.readLock().unlock();
      }
   }

   @Override
   public void addListener(ExecutorTaskCompletedListener listener) {
      ValidationUtils.checkNull(listener);
      eventDispatcher.addListener(listener);
   }

   @Override
   public void removeListener(ExecutorTaskCompletedListener listener) {
      ValidationUtils.checkNull(listener);
      eventDispatcher.removeListener(listener);
   }

   @Override
   public void shutdown() {
      taskLock.writeLock().lock();
      try {
         // Stops new submissions without interrupting running tasks, which still release their
         // slots and notify listeners; later execute calls fail the isShutdown check.
         executorService.shutdown();
      } finally {
         taskLock.writeLock().unlock();
      }
   }

   /**
    * Tracks a {@link ReportExecutionTask} execution, capturing the user and priority,
    * notifying any completion listeners once completed, and notifying the listener by
    * invoking its callback.  Errors and cancellations are handle internally to ensure
    * one of the callback handler is always invoked when a report execution milesone
    * has been reached.
    *
    */
   private class TrackedExecutionTask<S extends ReportExecutionSpec<T>, T> implements Runnable {
      private final LiveActionUser user;
      private final ReportExecutionId id;
      private final S spec;
      private final ReportExecutionTask<S, T> task;
      private final ExceptionSafeCallback<S, T> callback;
      /**
       * Taken from timeoutMap for the task's priority, or DEFAULT_TIMEOUT_MS when absent; for
       * example, P4 under the defaults gives 259,200,000.
       */
      private final long timeoutMs;
      /**
       * Created per task, because a TimerTask can be scheduled only once.
       */
      private final TimeoutTask timeoutTask;

      private TrackedExecutionTask(LiveActionUser user,
               ReportExecutionPriority priority,
               ReportExecutionId id,
               S spec,
               ReportExecutionTask<S, T> task,
               ExceptionSafeCallback<S, T> callback) {
         ValidationUtils.checkNull(user);
         ValidationUtils.checkNull(priority);
         ValidationUtils.checkNull(id);
         ValidationUtils.checkNull(spec);
         ValidationUtils.checkNull(task);
         ValidationUtils.checkNull(callback);

         this.user = user;
         this.id = id;
         this.spec = spec;
         this.task = task;
         this.callback = callback;
         this.timeoutMs = timeoutMap.getOrDefault(priority,DEFAULT_TIMEOUT_MS /*1 Day */);
         this.timeoutTask = new TimeoutTask(id, timeoutMs);
      }

      @Override
      public void run() {
         // The cleanup in finally also runs when an Error escapes executeTaskAndCallback. In that
         // case no callback has run and the final state sent to listeners stays UNKNOWN.
         try {
            executeTaskAndCallback();
         } finally {
            timeoutTask.cancel();
            // Removal, release and notification share one write lock, so listeners receive
            // available resources that already include this task's freed slot.
            taskLock.writeLock().lock();
            try {
               // Remove the task from queue
               executingReportTaskMap.remove(id);

               // Release resource
               resourceTracker.releaseResource(id);

               // finally, notify accordingly
               eventDispatcher
                        .getDispatchingProxy()
                        .taskCompleted(
                        new CompletedTaskInfo(id, callback.getFinalState()),
                        resourceTracker.getAvailableResources());
            } finally {
               taskLock.writeLock().unlock();
            }
         }
      }

      private void executeTaskAndCallback() {
         try {
            // The timer is armed when the worker starts the task, not when it is accepted, so time
            // spent waiting for a pool thread does not count toward the limit.
            timeoutTimer.schedule(timeoutTask, timeoutMs);
            T result = task.call(user, spec);
            // A result that arrives after the timeout fired is still reported as timedOut,
            // carrying the full result.
            if (timeoutTask.timedOut()) {
               callback.timedOut(id, spec, result);
            } else {
               callback.finished(id, spec, result);
            }
         } catch (ReportExecutionTask.CancelledException e) {
            // Stays null if the exception carries no partial result or if reading it throws
            // ClassCastException.
            T partialResult = null;
            try {
               partialResult = e.getPartialResult();
            } catch (ClassCastException classCastException) {
               LOGGER.error("Problem casting partial result id: " + id, classCastException);
            }
            // A cancel caused by the timeout is told apart from an explicit cancel by this flag,
            // which TimeoutTask sets before calling cancel.
            if (timeoutTask.timedOut()) {
               callback.timedOut(id, spec, partialResult);
            } else {
               callback.cancelled(id, spec, partialResult);
            }
         } catch (Exception e) {
            // Any other Exception becomes an error callback; Errors are not caught here and pass
            // on to run.
            callback.error(id, spec, e);
         } finally {
            // Cancelling the timer entry keeps a late timeout from cancelling a later task
            // accepted under the same id.
            timeoutTask.cancel();
         }
      }
   }

   /**
    * We don't want one listener failing in a dispatcher to jeopardize other
    * listener events, wrap the callbacks with a wrapper that will handle
    * this.
    */
   private static class ExceptionSafeCallback<S extends ReportExecutionSpec<T>, T> implements ReportExecutionResultCallback<S, T> {
      private final ReportExecutionResultCallback<S, T> callback;
      /**
       * Starts as UNKNOWN and is set after the matching callback returns, even if that callback
       * threw; run reads it to build CompletedTaskInfo.
       */
      private volatile ReportExecutionQueueState finalState = ReportExecutionQueueState.UNKNOWN;

      private ExceptionSafeCallback(ReportExecutionResultCallback<S, T> callback) {
         ValidationUtils.checkNull(callback);
         this.callback = callback;
      }

      @Override
      public void finished(ReportExecutionId reportExecutionId, S reportExecutionSpec, T result) {
         call("finished", () -> callback.finished(reportExecutionId, reportExecutionSpec, result), reportExecutionId, reportExecutionSpec);
         finalState = ReportExecutionQueueState.COMPLETED;
      }

      @Override
      public void cancelled(ReportExecutionId reportExecutionId, S reportExecutionSpec, T result) {
         call("cancelled", () -> callback.cancelled(reportExecutionId, reportExecutionSpec, result), reportExecutionId, reportExecutionSpec);
         finalState = ReportExecutionQueueState.CANCELLED;
      }

      @Override
      public void timedOut(ReportExecutionId reportExecutionId, S reportExecutionSpec, T result) {
         call("timedOut", () -> callback.timedOut(reportExecutionId, reportExecutionSpec, result), reportExecutionId, reportExecutionSpec);
         finalState = ReportExecutionQueueState.TIMEOUT;
      }

      @Override
      public void error(ReportExecutionId reportExecutionId, S reportExecutionSpec, Exception exception) {
         call("error", () -> callback.error(reportExecutionId, reportExecutionSpec, exception), reportExecutionId, reportExecutionSpec);
         finalState = ReportExecutionQueueState.FAILED;
      }

      public ReportExecutionQueueState getFinalState() {
         return finalState;
      }

      /**
       * Catches Throwable, so a failing client callback is only logged and cannot stop run from
       * freeing the slot and notifying listeners.
       */
      private void call(String callbackName, Runnable operation, ReportExecutionId id, S spec) {
         ValidationUtils.checkNull(callbackName);
         ValidationUtils.checkNull(operation);
         LOGGER.info("Performing callback '" + callbackName + "' for reportExecutionId: " + id);
         try {
            operation.run();
         } catch (Throwable t) {
            LOGGER.error("Failed executing callback '" + callbackName + "' for reportExecutionId: " + id + " on " + spec, t);
         }
      }
   }

   /**
    * Cancels a running task after a delay
    */
   private class TimeoutTask extends TimerTask {
      private final ReportExecutionId reportExecutionId;
      private final long reportTimeoutMs;
      /**
       * Volatile because the timer thread writes it and the worker thread reads it.
       */
      private volatile boolean timedOut = false;

      TimeoutTask(ReportExecutionId reportExecutionId, long reportTimeoutMs) {
         ValidationUtils.checkNull(reportExecutionId);
         ValidationUtils.checkNegative(reportTimeoutMs);
         this.reportExecutionId = reportExecutionId;
         this.reportTimeoutMs = reportTimeoutMs;
      }

      @Override
      public void run() {
         try {
            LOGGER.info("Forcing a cancel for {} exceeding {} ms", reportExecutionId, reportTimeoutMs);
            // The flag is set before the cancel, so a task that reacts to it at once is already
            // seen as timed out. It is set whether or not cancel finds the task.
            timedOut = true;
            // Goes through the outer cancel, which takes the write lock, so it finds nothing once
            // the task has been removed.
            ReportExecutionExecutorImpl.this.cancel(reportExecutionId);
         } catch (Throwable e) {
            // An uncaught exception would end the Timer's single thread and stop every later
            // timeout, so everything is caught here.
            LOGGER.error("Unable to cancel " + reportExecutionId + " that timed out", e);
         }
      }

      boolean timedOut() {
         return timedOut;
      }
   }
}
