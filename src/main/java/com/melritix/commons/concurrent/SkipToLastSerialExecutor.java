package com.melritix.commons.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * a special serial executor implementation that serializes any number of
 * incoming commands to a single queue of commands and executes them
 * asynchronously, giving the highest priority to the most recent commands.
 * <p>
 * a bunch of commands {@code 1 .. n} are guaranteed to be executed
 * sequentially in order {@code 1 .. n} whenever possible, but some of the
 * commands may get skipped in order to execute other more recent commands
 * submitted before the skipped commands got a chance to get run. when command
 * {@code k} is run, it will be the case that all commands {@code 1 .. k-1}
 * (that will run on the executor) will have been queued before that.
 * 
 * @threadsafe
 */
@ThreadSafe
public final class SkipToLastSerialExecutor implements SerialExecutor {

  private static final Logger LOGGER = LogManager.getLogger();

  /** the name of this executor. */
  private final String name;

  /** the permit associated with the processor thread. */
  private final Semaphore processorPermit;

  /** the command queue. */
  private final BlockingQueue<Runnable> taskQueue;

  /** the executor to use for performing the tasks in this queue. */
  private final Executor executor;

  /** syncer for the executor's shutdown. */
  private final ShutdownSynchronizer shutdown;

  /** thread currently processing this queue (null if none). */
  private volatile Thread processorThread;

  /**
   * constructs with a name, using a shared {@link java.util.concurrent.ExecutorService}.
   * 
   * @param name
   *          the name of this executor.
   * 
   * @throws IllegalArgumentException
   *           if {@code name} is null.
   *           
   * @see com.melritix.commons.concurrent.ThreadManagement#getSharedExecutorService()
   */
  public SkipToLastSerialExecutor(final String name) {
    this(name, ThreadManagement.getSharedExecutorService());
  }

  /**
   * constructor with a name and an {@link Executor}.
   * 
   * @param name
   *          the name of this executor.
   * @param executor
   *          the executor to be used by this serial executor.
   * 
   * @throws IllegalArgumentException
   *           if either {@code name} or {@code executor} is null.
   */
  public SkipToLastSerialExecutor(final String name, final Executor executor) {
    this.processorPermit = new Semaphore(1);
    this.taskQueue = new LinkedBlockingQueue<Runnable>();
    this.shutdown = new ShutdownSynchronizer();

    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    if (executor == null) {
      throw new IllegalArgumentException("executor is null");
    }

    this.name = name;
    this.executor = executor;
  }

  /*
   * @see com.melritix.commons.concurrent.SerialExecutor#isInExecutorThread()
   */
  @Override
  public boolean isInExecutorThread() {
    return (Thread.currentThread() == this.processorThread);
  }

  /*
   * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
   */
  @Override
  public void execute(final Runnable command) throws RejectedExecutionException {

    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    // Each successful acquire must be matched by exactly one release. startProcessor either
    // releases it itself or hands that duty to the processor task. A rejected command is never
    // queued.
    if (this.shutdown.acquire() == false) {
      throw new RejectedExecutionException("executor has been shut down");
    }

    // The command is queued before the processor starts. A processor that is already running picks
    // it up, and one started here finds it.
    this.taskQueue.add(command);
    startProcessor();
  }

  /*
   * @see
   * com.melritix.commons.concurrent.SerialExecutor#sync()
   */
  @Override
  public void sync() throws IllegalStateException {

    // The latch task would queue behind the task running on this thread, so waiting for it here
    // would never return.
    if (isInExecutorThread()) {
      throw new IllegalStateException("can't sync within executor thread");
    }

    if (this.shutdown.acquire() == true) {
      CountDownLatch latch = new CountDownLatch(1);
      // Latch tasks are never skipped, so this returns only once every command queued before it
      // has been run or skipped.
      this.taskQueue.add(new LatchCountDownTask(latch));
      startProcessor();
      ThreadUtils.awaitUninterruptibly(latch);
    } else {
      // No new work is accepted here, so waiting for shutdown takes the place of the latch.
      this.shutdown.waitForShutdown();
    }
  }

  /**
   * starts the processing of this executor if possible.
   */
  private void startProcessor() {

    // The single permit keeps at most one ProcessorTask running, which is what keeps the commands
    // serial.
    if (this.processorPermit.tryAcquire() == true) {
      try {
        this.executor.execute(new ProcessorTask());
      } catch (final Exception e) {
        LOGGER.error("failed to schedule executable tasks", e);
        // The executor refused the task. The permit is returned so a later execute or sync can
        // retry, and the caller's acquire is released because no processor will release it. Queued
        // commands wait until that retry.
        this.processorPermit.release();
        this.shutdown.release();
      }
    } else {
      // A processor is already running and holds the acquire of whoever started it, so this
      // caller's acquire is given back now.
      this.shutdown.release();
    }
  }

  /*
   * @see com.melritix.commons.concurrent.SerialExecutor#shutdown()
   */
  @Override
  public void shutdown() {
    this.shutdown.shutdown();
  }

  /*
   * @see
   * com.melritix.commons.concurrent.SerialExecutor#waitForShutdown()
   */
  @Override
  public void waitForShutdown() throws IllegalStateException {

    if (isInExecutorThread()) {
      throw new IllegalStateException("can't wait for shutdown within executor thread");
    }

    this.shutdown.waitForShutdown();
  }

  /*
   * @see
   * com.melritix.commons.concurrent.SerialExecutor#shutdownAndWait()
   */
  @Override
  public void shutdownAndWait() throws IllegalStateException {

    if (isInExecutorThread()) {
      throw new IllegalStateException("can't wait for shutdown within executor thread");
    }

    shutdown();
    waitForShutdown();
  }

  /**
   * task for processing commands.
   */
  private final class ProcessorTask implements Runnable {

    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

      try {
        final Thread thread = Thread.currentThread();
        final String oldName = thread.getName();

        // process all
        for (;;) {
          // update thread name
          thread.setName(SkipToLastSerialExecutor.this.name);
          // This is set again on each pass because the idle branch clears it before a possible
          // re-acquire.
          SkipToLastSerialExecutor.this.processorThread = thread;

          // get next task
          final Runnable nextTask = SkipToLastSerialExecutor.this.taskQueue.poll();

          if (nextTask != null) {
            // skip non-latch tasks (except last one)
            Runnable task = nextTask;

            // Only the newest command before the next latch task is kept. Example: queue A, B, L,
            // C, D (L a latch) runs B, L, D, and A and C are skipped. A latch task taken first
            // runs at once.
            while (!(task instanceof LatchCountDownTask) && SkipToLastSerialExecutor.this.taskQueue.peek() != null
                && !(SkipToLastSerialExecutor.this.taskQueue.peek() instanceof LatchCountDownTask)) {
              task = SkipToLastSerialExecutor.this.taskQueue.poll();
            }

            // run task
            try {
              task.run();
            } catch (final Exception e) {
              // A failing command is logged so the remaining commands still run.
              LOGGER.error("task execution failed", e);
            }
          } else {
            // no more tasks to do
            SkipToLastSerialExecutor.this.processorThread = null;
            // The name and thread reference are restored before the permit is released, since the
            // pooled thread goes back to the executor.
            thread.setName(oldName);
            // A command queued after poll returned null but before this release found the permit
            // taken and started nothing. The check below re-acquires to run it. If tryAcquire
            // fails, a processor started by that caller runs it instead.
            SkipToLastSerialExecutor.this.processorPermit.release();

            // stop if irrelevant or can't reacquire
            if (SkipToLastSerialExecutor.this.taskQueue.peek() == null
                || !SkipToLastSerialExecutor.this.processorPermit.tryAcquire()) {
              return;
            }
            // else continue
          }
        }
      } finally {
        // This releases the acquire of the caller that started this task, once per task, however
        // the loop ends.
        SkipToLastSerialExecutor.this.shutdown.release();
      }
    }
  }

  /**
   * command for synchronizing.
   */
  private static class LatchCountDownTask implements Runnable {

    /** latch to handle. */
    private final CountDownLatch latch;

    /**
     * constructor.
     * 
     * @param latch
     *          latch to handle.
     * 
     * @throws IllegalArgumentException
     *           if {@code latch} is null.
     */
    public LatchCountDownTask(final CountDownLatch latch) {
      if (latch == null) {
        throw new IllegalArgumentException("latch is null");
      }
      this.latch = latch;
    }

    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
      // Counting down unblocks the sync call that queued this task.
      this.latch.countDown();
    }
  }

}
