/*
 * Runs SNMP tasks one at a time against a single target, borrowing a thread from a shared or
 * supplied Executor only while work is queued. execute, sync and waitUntilEmpty add work under
 * taskLock and start a ProcessorTask when none is running. The processor drains the queue and
 * batches consecutive list tasks into chunked GET requests. On a connection failure it drops every
 * queued task except sync and shutdown markers. sync and shutdown release their callers through
 * latches counted down by markers at the queue's tail, and task exceptions are collected for later
 * inspection instead of reaching callers.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.commons.core.ex.UnableToConnectException;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpPduException;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class SnmpRetrievalSerialExecutor {
   private static final Logger LOGGER = LogManager.getLogger();

   private final String name;

   private final Executor executor;

   private final Object taskLock = new Object();

   /**
    * True while a ProcessorTask is scheduled or running; it is set and cleared only under
    * taskLock, which keeps at most one processor active.
    */
   @GuardedBy("taskLock")
   private boolean processing;

   /**
    * Tasks are added under taskLock but taken without it, since the processor is the only
    * consumer.
    */
   private final BlockingDeque<SnmpRetrieveTask<?>> taskQueue = new LinkedBlockingDeque<>();

   /**
    * Run only when the processor finds the queue empty, not in queue order, and cleared
    * afterwards.
    */
   @GuardedBy("taskLock")
   private SnmpRetrieveTask<?> waitTask;

   /**
    * Set to the pool thread while a processor runs and read from other threads by
    * isInExecutorThread, which stops blocking calls from waiting on their own thread.
    */
   private volatile Thread processorThread;

   @GuardedBy("taskLock")
   private boolean shuttingDown;

   /**
    * Released once by shutdown: directly when idle, or through a marker after the queued tasks.
    */
   private final CountDownLatch shutdownLatch = new CountDownLatch(1);

   private final SnmpTarget target;

   /**
    * Synchronized because the processor thread appends while callers read or clear from other
    * threads.
    */
   private final List<Exception> caughtExceptions = Collections.synchronizedList(new ArrayList<>());

   public SnmpRetrievalSerialExecutor(String name, SnmpTarget target) {
      this(name, ThreadManagement.getSharedExecutorService(), target);
   }

   public SnmpRetrievalSerialExecutor(String name, Executor executor, SnmpTarget target) {
      if (name == null) {
         throw new IllegalArgumentException("name is null");
      }
      if (executor == null) {
         throw new IllegalArgumentException("executor is null");
      }
      if (target == null) {
         throw new IllegalArgumentException("target is null");
      }
      this.name = name;
      this.executor = executor;
      this.target = target;
   }

   public boolean isInExecutorThread() {
      return Thread.currentThread() == processorThread;
   }

   /**
    * The flag is tested and set in the same locked block as the add, so a processor that is just
    * finishing cannot miss this task; the processor itself is scheduled outside the lock. A
    * scheduling failure is only logged, not passed to the caller.
    */
   public void execute(SnmpRetrieveTask<?> command) throws RejectedExecutionException {
      if (command == null) {
         throw new IllegalArgumentException("command is null");
      }
      boolean startNewProcessor = false;
      synchronized (taskLock) {
         if (shuttingDown) {
            throw new RejectedExecutionException("executor has been shut down");
         }
         taskQueue.add(command);
         if (!processing) {
            processing = true;
            startNewProcessor = true;
         }
      }
      if (startNewProcessor) {
         try {
            executor.execute(new ProcessorTask());
         } catch (Exception e) {
            LOGGER.error("failed to schedule executable tasks", e);
         }
      }
   }

   /**
    * Blocks until every task queued before this call has run, by queuing a marker that counts down
    * a private latch; after shutdown it waits on the shutdown latch instead. From the processor
    * thread it would wait on a marker that thread can never reach, hence the check.
    */
   public void sync() throws IllegalStateException {

      if (isInExecutorThread()) {
         throw new IllegalStateException("can't sync within executor thread");
      }

      CountDownLatch latch;
      boolean startNewProcessor = false;
      synchronized (taskLock) {
         if (shuttingDown) {
            latch = shutdownLatch;
         } else {

            latch = new CountDownLatch(1);

            taskQueue.add(new MarkerTask() {

               @Override
               public void run(SnmpTarget target) throws Exception {
                  latch.countDown();
               }
            });
            if (!processing) {
               processing = true;
               startNewProcessor = true;
            }
         }
      }

      if (startNewProcessor) {
         try {
            executor.execute(new ProcessorTask());
         } catch (Exception e) {
            LOGGER.error("failed to schedule executable tasks", e);
         }
      }

      ThreadUtils.awaitUninterruptibly(latch);
   }

   /**
    * Unlike sync, the latch is released only when the processor finds the queue empty, so tasks
    * queued after this call are waited for too.
    */
   public void waitUntilEmpty() throws IllegalStateException {

      if (isInExecutorThread()) {
         throw new IllegalStateException("can't sync within executor thread");
      }

      CountDownLatch latch;
      boolean startNewProcessor = false;
      synchronized (taskLock) {
         if (shuttingDown) {
            latch = shutdownLatch;
         } else {

            latch = new CountDownLatch(1);

            waitTask = new SnmpRetrieveTask<Void>(null) {

               @Override
               public void run(SnmpTarget target) throws Exception {
                  latch.countDown();
               }
            };
            if (!processing) {
               processing = true;
               startNewProcessor = true;
            }
         }
      }

      if (startNewProcessor) {
         try {
            executor.execute(new ProcessorTask());
         } catch (Exception e) {
            LOGGER.error("failed to schedule executable tasks", e);
         }
      }

      ThreadUtils.awaitUninterruptibly(latch);
   }

   /**
    * Repeat calls do nothing. Queued tasks still run; new execute calls are rejected, and later
    * sync or waitUntilEmpty calls wait on the shutdown latch.
    */
   public void shutdown() {

      synchronized (taskLock) {
         if (!shuttingDown) {
            shuttingDown = true;
            if (processing) {
               taskQueue.add(new MarkerTask() {

                  @Override
                  public void run(SnmpTarget target) throws Exception {
                     shutdownLatch.countDown();
                  }
               });
            } else {
               shutdownLatch.countDown();
            }
         }
      }
   }

   public void waitForShutdown() throws IllegalStateException {

      if (isInExecutorThread()) {
         throw new IllegalStateException("can't wait for shutdown within executor thread");
      }

      ThreadUtils.awaitUninterruptibly(shutdownLatch);
   }

   public void shutdownAndWait() throws IllegalStateException {

      if (isInExecutorThread()) {
         throw new IllegalStateException("can't wait for shutdown within executor thread");
      }

      shutdown();
      ThreadUtils.awaitUninterruptibly(shutdownLatch);
   }

   public boolean isCaughtException() {
      return !caughtExceptions.isEmpty();
   }

   public void clearExceptions() {
      caughtExceptions.clear();
   }

   public List<Exception> getCaughtExceptions() {
      return new ArrayList<>(caughtExceptions);
   }

   /**
    * A sync or shutdown marker, which a connection failure does not drop.
    */
   private abstract static class MarkerTask extends SnmpRetrieveTask<Void> {
      MarkerTask() {
         super(null);
      }
   }

   /**
    * Drains the queue on a borrowed thread, renaming it to the executor's name and restoring the
    * old name in finally so the pool thread is returned unchanged.
    */
   private final class ProcessorTask implements Runnable {
      @Override
      public void run() {

         final Thread t = Thread.currentThread();
         final String oldName = t.getName();
         t.setName(name);
         processorThread = t;

         try {
            main_loop:
            while (true) {
               final SnmpRetrieveTask<?> nextTask = taskQueue.poll();
               if (nextTask == null) {
                  // The empty poll is rechecked under taskLock because execute may have added a
                  // task between the poll and the lock; clearing processing under the same lock
                  // makes any later execute start a fresh processor.
                  synchronized (taskLock) {

                     if (taskQueue.peek() != null) {
                        continue main_loop;
                     }

                     // Runs while taskLock is held, since waitTask is guarded by it.
                     runWaitTask();
                     processing = false;
                     return;
                  }
               }

               try {

                  // A list task pulls the list tasks queued right behind it into one batch and
                  // skips the single-task path below.
                  if (nextTask instanceof SnmpRetrieveListTask) {
                     performRetrieveListTask((SnmpRetrieveListTask) nextTask);
                     continue main_loop;
                  }

                  // Listeners hear of a failure before the exception is rethrown to the handlers
                  // below, which log and record it.
                  try {
                     nextTask.start(target);
                     nextTask.postSuccessRun();
                  } catch (final Exception ex) {
                     nextTask.postFailedRun(ex);
                     throw ex;
                  }
               } catch (final UnableToConnectException uce) {
                  LOGGER.error("unable to connect to the device", uce);
                  caughtExceptions.add(uce);
                  // A connection failure discards the remaining queued work for this target.
                  synchronized (taskLock) {
                     // The sync and shutdown markers stay queued, so their callers are released.
                     taskQueue.removeIf(task -> !(task instanceof MarkerTask));
                  }
               } catch (final Exception e) {
                  LOGGER.error("task execution failed", e);
                  caughtExceptions.add(e);
               }
            }
         } finally {
            processorThread = null;
            t.setName(oldName);
         }
      }

      /**
       * Runs the stored waiter without listener callbacks; a failure is recorded and the slot is
       * still cleared.
       */
      private void runWaitTask() {

         if (waitTask != null) {
            try {
               waitTask.start(target);
            } catch (final Exception executeFailed) {
               LOGGER.error("task execution failed", executeFailed);
               caughtExceptions.add(executeFailed);
            }
            waitTask = null;
         }
      }

      private void performRetrieveListTask(SnmpRetrieveListTask<?> nextTask) throws Exception {

         // Starting chunk size; each rejected PDU lowers it by 15, so the sizes tried are 75, 60,
         // 45, 30 and 15, and a rejection at 15 is reported as a connection failure.
         int maxOids = 75;
         List<Oid> oidList = new ArrayList<>();
         LinkedList<SnmpRetrieveListTask<?>> combinedTasks = new LinkedList<>();

         // Combine consecutive list tasks from the queue into one request
         oidList.addAll(nextTask.getRequestList());
         combinedTasks.add(nextTask);
         while (taskQueue.peek() instanceof SnmpRetrieveListTask) {
            SnmpRetrieveListTask<?> task = (SnmpRetrieveListTask) taskQueue.poll();
            oidList.addAll(task.getRequestList());
            combinedTasks.add(task);
         }

         List<SnmpVarBind> results = new ArrayList<>();

         // Request in chunks, shrinking the chunk size when the device rejects the PDU
         for (int i = 0; i < oidList.size(); ) {
            int maxIndex = Math.min(i + maxOids, oidList.size());
            target.setOids(oidList.subList(i, maxIndex));
            List<SnmpVarBind> resultList = new ArrayList<>();

            try {
               resultList = target.getVarBinds();
            } catch (SnmpPduException se) {
               if (maxOids <= 15) {
                  throw new UnableToConnectException(se.getMessage());
               }
               // The loop retries from the same start index with the smaller chunk: 100 OIDs
               // rejected at 75 are sent as 0 to 60, then 60 to 100.
               maxOids -= 15;
               continue;
            } catch (SnmpException se) {
               // Any other SNMP failure becomes UnableToConnectException, which makes the main
               // loop drop the queue.
               throw new UnableToConnectException(se.getMessage());
            }
            results.addAll(resultList);
            i = maxIndex;
         }

         // Results are handed out by position, each task taking as many varbinds as it requested
         // OIDs: tasks asking for 3 and 2 OIDs get results 0 to 2 and 3 to 4.
         int i = 0;
         int resultsRemaining = results.size();

         while (!combinedTasks.isEmpty()) {
            SnmpRetrieveListTask<?> task = combinedTasks.peek();
            int processLength = task.getRequestList().size();
            // When fewer results remain than a task needs, distribution stops, and that task and
            // the ones after it are put back.
            if (resultsRemaining >= processLength) {
               combinedTasks.pop();
               List<SnmpVarBind> processStrings = results.subList(i, i + processLength);
               try {
                  task.getProcessor().processResponse(processStrings);
                  task.postSuccessRun();
               } catch (Exception ex) {
                  LOGGER.error("Caught exception processing response", ex);
                  caughtExceptions.add(ex);
                  task.postFailedRun(ex);
               }
               resultsRemaining -= processLength;
               i += processLength;
            } else {
               break;
            }
         }
         // Leftover results with no task left to take them are only logged and dropped.
         if (resultsRemaining > 0 && combinedTasks.isEmpty()) {
            LOGGER.error("More results available than processors");
         } else {
            // Put unprocessed tasks back at the head of the queue in their original order
            while (!combinedTasks.isEmpty()) {
               taskQueue.addFirst(combinedTasks.pollLast());
            }
         }
      }
   }
}
