package com.melritix.commons.concurrent;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.ui.awt.FutureEvent;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Set of utility methods for use in concurrent programming.
 *
 */
public final class ThreadUtils {

  /** Reusable executor service. */
  private static final ExecutorService EXECUTOR = ThreadManagement.getSharedExecutorService();

  /** Logger. */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Prevents a utility class to be instantiated.
   */
  private ThreadUtils() {
    // Private constructor
  }

  /**
   * Waits for the specified lock, uninterruptibly.
   *
   * @param o the lock to wait for.
   *
   * @throws IllegalArgumentException if <code>o</code> is <code>null</code>.
   */
  public static void waitUninterruptibly(Object o) {

    if (o == null) {
      throw new IllegalArgumentException("o is null");
    }

    // Records that an interrupt arrived while waiting, so it can be handed back to the caller once
    // the wait has really finished.
    boolean interrupted = false;

    try {

      while (true) {
        try {
          // The caller must already hold the monitor of o, as Object.wait requires. The monitor is
          // released while waiting and reacquired before returning.
          o.wait();
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      // The interrupt is re-asserted only after the loop ends. If it were restored inside the
      // loop, the next wait() would throw at once and the loop would spin without ever blocking.
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for the specified lock, uninterruptibly.
   *
   * @param o the lock to wait for.
   * @param timeout the maximum time to wait in milliseconds.
   *
   * @throws IllegalArgumentException if <code>o</code> is <code>null</code>.
   */
  public static void waitUninterruptibly(Object o, long timeout) {

    if (o == null) {
      throw new IllegalArgumentException("o is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          // Each retry after an interrupt starts a fresh wait of the full timeout, since no
          // remaining time is tracked here. A timeout of 0 means waiting with no limit.
          o.wait(timeout);
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for the specified condition, uninterruptibly.
   *
   * @param c the condition to wait for.
   *
   * @throws IllegalArgumentException if <code>c</code> is <code>null</code>.
   */
  public static void awaitUninterruptibly(Condition c) {

    if (c == null) {
      throw new IllegalArgumentException("c is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          // The caller must hold the lock this condition belongs to. A signal or a spurious wakeup
          // both return from here, so callers still recheck their own predicate.
          c.await();
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for the specified condition, uninterruptibly.
   *
   * @param c the condition to wait for.
   * @param time the maximum time to wait.
   * @param timeUnit the time unit of the time argument.
   *
   * @return {@code false} if the waiting time detectably elapsed before return from the method, else {@code true}.
   *
   * @throws IllegalArgumentException if <code>c</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>timeUnit</code> is <code>null</code>.
   */
  public static boolean awaitUninterruptibly(Condition c, long time, TimeUnit timeUnit) {

    if (c == null) {
      throw new IllegalArgumentException("c is null");
    }

    if (timeUnit == null) {
      throw new IllegalArgumentException("timeUnit is null");
    }

    boolean interrupted = false;

    try {

      long timeNanos = TimeUnit.NANOSECONDS.convert(time, timeUnit);
      // The deadline is fixed once, so a retry after an interrupt waits only for what is left. For
      // example, with 2 seconds requested and an interrupt after 0.5 s, the retry passes
      // 1,500,000,000 ns. A huge time saturates to Long.MAX_VALUE in convert. The sum may then
      // wrap, but endNanos - nanoTime() wraps back, so the remainder still comes out right.
      long endNanos = System.nanoTime() + timeNanos;

      while (true) {
        try {
          return c.await(timeNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ie) {
          interrupted = true;

          // The remainder can be zero or negative if the deadline passed while handling the
          // interrupt. The timed await then returns false without blocking.
          timeNanos = endNanos - System.nanoTime();
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for the specified process, uninterruptibly.
   *
   * @param process the process to wait for.
   *
   * @return the exit value of the process.
   *
   * @throws IllegalArgumentException if <code>process</code> is <code>null</code>.
   */
  public static int waitForUninterruptibly(Process process) {

    if (process == null) {
      throw new IllegalArgumentException("process is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          // Returns the exit value as soon as the process ends. Interrupts only cause another
          // wait.
          return process.waitFor();
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for the specified executor service to shutdown, uninterruptibly.
   *
   * @param executor the executor service to wait for.
   *
   * @throws IllegalArgumentException if <code>executor</code> is <code>null</code>.
   */
  public static void awaitTerminationUninterruptibly(ExecutorService executor) {

    if (executor == null) {
      throw new IllegalArgumentException("executor is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {

          // Long.MAX_VALUE nanoseconds is roughly 292 years. The inner loop repeats in case even
          // that returns false, so this waits with no practical limit.
          while (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) {
            continue;
          }
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for the specified executor service to shutdown, uninterruptibly.
   *
   * @param executor the executor service to wait for.
   * @param time the maximum time to wait.
   * @param timeUnit the time unit of the time argument.
   *
   * @return {@code false} if the waiting time detectably elapsed before return from the method, else {@code true}.
   *
   * @throws IllegalArgumentException if <code>executor</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>timeUnit</code> is <code>null</code>.
   */
  public static boolean awaitTerminationUninterruptibly(ExecutorService executor, long time, TimeUnit timeUnit) {

    if (executor == null) {
      throw new IllegalArgumentException("executor is null");
    }

    if (timeUnit == null) {
      throw new IllegalArgumentException("timeUnit is null");
    }

    boolean interrupted = false;

    try {

      long timeNanos = TimeUnit.NANOSECONDS.convert(time, timeUnit);
      long endNanos = System.nanoTime() + timeNanos;

      while (true) {
        try {
          // Returns false if the executor has not terminated by the deadline. Shutdown must have
          // been requested elsewhere, or this just waits out the time.
          return executor.awaitTermination(timeNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ie) {
          interrupted = true;

          timeNanos = endNanos - System.nanoTime();
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Sleeps for the specified amount of time, uninterruptibly.
   *
   * @param millis the length of time to sleep in milliseconds.
   */
  public static void sleepUninterruptibly(long millis) {

    long until = System.currentTimeMillis() + millis;
    boolean interrupted = false;

    try {

      // A millis of zero or less skips sleeping entirely.
      while (millis > 0) {
        try {
          Thread.sleep(millis);
          break;
        } catch (InterruptedException ie) {
          interrupted = true;

          // The remaining time is recomputed from the fixed end time. For example, 1000 ms
          // interrupted after 300 ms leaves 700 ms for the next sleep. Once it reaches zero or
          // below, the loop exits.
          millis = until - System.currentTimeMillis();
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for the specified thread to die, uninterruptibly.
   *
   * @param t the thread to wait for.
   *
   * @throws IllegalArgumentException if <code>t</code> is <code>null</code>.
   */
  public static void joinUninterruptibly(Thread t) {

    if (t == null) {
      throw new IllegalArgumentException("t is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          t.join();
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Gets the result of the specified future, uninterruptibly.
   *
   * <p>Method will wait until future is done irrespective of whether the future was submitted with a
   * {@link Cancellable} or an arbitrary {@link Callable}.</p>
   *
   * <p>Callers should be aware that in order to cancel a future, a {@link Cancellable} callable
   * should be submitted and it's {@link Cancellable#cancel()} must be called.</p>
   *
   * @param <T> The result type of the future
   * @param future the future to retrieve the result from.
   *
   * @return the computed result.
   *
   * @throws ExecutionException if the computation threw an exception.
   * @throws IllegalArgumentException if <code>future</code> is <code>null</code>.
   * @throws CancellationException if the computation is cancelled.
   */
  public static <T> T getUninterruptibly(Future<T> future) throws ExecutionException, CancellationException {

    if (future == null) {
      throw new IllegalArgumentException("future is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          // Blocks until the future is done, whatever kind of task it wraps. An interrupt does not
          // cancel the future.
          return future.get();
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Gets the result of the specified future, uninterruptibly.
   *
   * @param <T> The result type of the future
   * @param future the future to retrieve the result from.
   * @param timeout the maximum time to wait.
   * @param unit the time unit of the time argument.
   *
   * @return the computed result.
   *
   * @throws TimeoutException if timeout elapsed
   * @throws ExecutionException if the computation threw an exception.
   * @throws CancellationException if the computation is cancelled.
   * @throws IllegalArgumentException if <code>future</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>unit</code> is <code>null</code>.
   */
  public static <T> T getUninterruptibly(Future<T> future, long timeout, TimeUnit unit)
          throws ExecutionException, CancellationException, TimeoutException {

    if (future == null) {
      throw new IllegalArgumentException("future is null");
    }

    if (unit == null) {
      throw new IllegalArgumentException("unit is null");
    }

    boolean interrupted = false;

    try {

      long timeNanos = TimeUnit.NANOSECONDS.convert(timeout, unit);
      long endNanos = System.nanoTime() + timeNanos;

      while (true) {
        try {
          // Only interrupts are absorbed. ExecutionException, CancellationException and
          // TimeoutException leave the loop. Once the remaining time is used up, get() treats the
          // deadline as passed.
          return future.get(timeNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ie) {
          interrupted = true;

          timeNanos = endNanos - System.nanoTime();
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Inserts the specified element into the specified blocking queue, uninterruptibly.
   *
   * @param <E> the type of elements held in this collection.
   * @param blockingQueue the blocking queue to put element in.
   * @param element the element to put in the blocking queue.
   *
   * @throws IllegalArgumentException if <code>blockingQueue</code> is <code>null</code>.
   */
  public static <E> void putUninterruptibly(BlockingQueue<E> blockingQueue, E element) {

    if (blockingQueue == null) {
      throw new IllegalArgumentException("blockingQueue is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          blockingQueue.put(element);
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Retrieves and removes the head of the specified blocking queue, uninterruptibly.
   *
   * @param <E> the type of elements held in this collection.
   * @param blockingQueue the blocking queue to take element from.
   *
   * @return the head of this queue.
   *
   * @throws IllegalArgumentException if <code>blockingQueue</code> is <code>null</code>.
   */
  public static <E> E takeUninterruptibly(BlockingQueue<E> blockingQueue) {

    if (blockingQueue == null) {
      throw new IllegalArgumentException("blockingQueue is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          return blockingQueue.take();
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Retrieves and removes the head of the specified completion service, uninterruptibly.
   *
   * <p>Method will return only when a future is ready--independent of whether the future completed normally or as result of CancellationException </p>.
   *
   * @param <E> the type of elements held in this completion service.
   * @param completionService the completion service to take result from.
   *
   * @return the head of the specified completion service.
   *
   * @throws IllegalArgumentException if <tt>completionService</tt> is <code>null</code>.
   */
  public static <E> Future<E> takeUninterruptibly(CompletionService<E> completionService) {

    if (completionService == null) {
      throw new IllegalArgumentException("completionService is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          // Returns any completed future, whether it finished normally, failed or was cancelled.
          // The caller learns which by calling get() on it.
          return completionService.take();
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Retrieves and removes the head of the specified blocking queue, waiting if necessary the specified amount of
   * time, time if necessary for an element to become available, uninterruptibly.
   *
   * @param <E> the type of elements held in the blocking queue.
   * @param blockingQueue the blocking queue to poll element from.
   * @param timeout how long to wait before giving up, in units of <tt>unit</tt>.
   * @param unit a <code>TimeUnit</code> determining how to interpret the timeout parameter.
   *
   * @return the head of this blocking queue, or <code>null</code> if the specified amount of time elapses before an
   *         element is available.
   *
   * @throws IllegalArgumentException if <code>blockingQueue</code> is <code>null</code>.
   */
  public static <E> E pollUninterruptibly(BlockingQueue<E> blockingQueue, long timeout, TimeUnit unit) {

    if (blockingQueue == null) {
      throw new IllegalArgumentException("blockingQueue is null");
    }

    boolean interrupted = false;

    try {

      // Here unit is not checked for null before use.
      long timeNanos = TimeUnit.NANOSECONDS.convert(timeout, unit);
      long endNanos = System.nanoTime() + timeNanos;

      while (true) {
        try {
          // Returns null when the deadline passes with the queue still empty.
          return blockingQueue.poll(timeNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ie) {
          interrupted = true;

          timeNanos = endNanos - System.nanoTime();
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Removes the next reference in the specified queue, uninterruptibly.
   *
   * @param <E> the type of elements held in the reference queue.
   * @param referenceQueue the reference queue to remove reference from.
   *
   * @return the next reference in the specified queue.
   *
   * @throws IllegalArgumentException if <code>referenceQueue</code> is <code>null</code>.
   */
  public static <E> Reference<? extends E> removeUninterruptibly(ReferenceQueue<E> referenceQueue) {

    if (referenceQueue == null) {
      throw new IllegalArgumentException("referenceQueue is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          // Blocks until the garbage collector enqueues a reference, which can take any length of
          // time.
          return referenceQueue.remove();
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for a set of concurrent objects, uninterruptibly.
   *
   * @param latch the synchronization aid to wait for.
   *
   * @throws IllegalArgumentException if <code>latch</code> is <code>null</code>.
   */
  public static void awaitUninterruptibly(CountDownLatch latch) {

    if (latch == null) {
      throw new IllegalArgumentException("latch is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          // Returns at once if the count is already zero.
          latch.await();
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for a set of concurrent objects, uninterruptibly.
   *
   * @param latch the synchronization aid to wait for.
   * @param timeout the maximum time to wait.
   * @param unit the time unit of the timeout argument.
   *
   * @return {@code false} if the waiting time detectably elapsed before return from the method, else {@code true}
   *
   * @throws IllegalArgumentException if <code>latch</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>unit</code> is <code>null</code>.
   */
  public static boolean awaitUninterruptibly(CountDownLatch latch, long timeout, TimeUnit unit) {

    if (latch == null) {
      throw new IllegalArgumentException("latch is null");
    }

    if (unit == null) {
      throw new IllegalArgumentException("unit is null");
    }

    boolean interrupted = false;

    try {

      long timeNanos = TimeUnit.NANOSECONDS.convert(timeout, unit);
      long endNanos = System.nanoTime() + timeNanos;

      while (true) {
        try {
          // Returns true as soon as the count reaches zero, or false when the remaining time runs
          // out first.
          return latch.await(timeNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ie) {
          interrupted = true;

          timeNanos = endNanos - System.nanoTime();
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Acquire permit from this Semaphore, uninterruptibly.
   *
   * @param semaphore the sempahore to acquire permit from.
   *
   * @throws IllegalArgumentException if <code>semaphore</code> is <code>null</code>.
   */
  public static void acquireUninterruptibly(Semaphore semaphore) {

    if (semaphore == null) {
      throw new IllegalArgumentException("semaphore is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          semaphore.acquire();
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Acquire the given number of permits from this Semaphore, uninterruptibly.
   *
   * @param semaphore the sempahore to acquire permit from.
   * @param permits the number of permits to acquire.
   *
   * @throws IllegalArgumentException if <code>semaphore</code> is <code>null</code>.
   */
  public static void acquireUninterruptibly(Semaphore semaphore, int permits) {

    if (semaphore == null) {
      throw new IllegalArgumentException("semaphore is null");
    }

    boolean interrupted = false;

    try {

      while (true) {
        try {
          // An invalid permit count is reported by the Semaphore as IllegalArgumentException. Only
          // interrupts are retried.
          semaphore.acquire(permits);
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Acquire a permit from this Semaphore within the given waiting time, uninterruptibly.
   *
   * @param semaphore the sempahore to acquire permit from.
   * @param timeout the tiemout.
   * @param timeUnit the time unit of the time argument.
   *
   * @return true if the permit was acquired, otherwise false.
   * @throws IllegalArgumentException if <code>semaphore</code> is <code>null</code>.
   */
  public static boolean tryAcquireUninterruptibly(Semaphore semaphore, long timeout, TimeUnit timeUnit) {

    if (semaphore == null) {
      throw new IllegalArgumentException("semaphore is null");
    }

    if (timeUnit == null) {
      throw new IllegalArgumentException("timeUnit is null");
    }

    boolean interrupted = false;

    try {

      long timeNanos = TimeUnit.NANOSECONDS.convert(timeout, timeUnit);
      long endNanos = System.nanoTime() + timeNanos;

      while (true) {
        try {
          // A false result means no permit was taken, and nothing needs to be released.
          return semaphore.tryAcquire(timeNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ex) {
          interrupted = true;

          timeNanos = endNanos - System.nanoTime();
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Acquire the given number of permits from this Semaphore, uninterruptibly.
   *
   * @param semaphore the sempahore to acquire permit from.
   * @param permits the number of permits to acquire.
   * @param timeout the tiemout.
   * @param timeUnit the time unit of the time argument.
   *
   * @return true if the permits was acquired, otherwise false.
   * @throws IllegalArgumentException if <code>semaphore</code> is <code>null</code>.
   */
  public static boolean tryAcquireUninterruptibly(Semaphore semaphore, int permits, long timeout, TimeUnit timeUnit) {

    if (semaphore == null) {
      throw new IllegalArgumentException("semaphore is null");
    }

    if (timeUnit == null) {
      throw new IllegalArgumentException("timeUnit is null");
    }

    boolean interrupted = false;

    try {

      long timeNanos = TimeUnit.NANOSECONDS.convert(timeout, timeUnit);
      long endNanos = System.nanoTime() + timeNanos;

      while (true) {
        try {
          // Either all the requested permits are taken or none are.
          return semaphore.tryAcquire(permits, timeNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ex) {
          interrupted = true;

          timeNanos = endNanos - System.nanoTime();
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Acquires the lock if it is free within the given waiting time, uninterruptibly.
   *
   * @param lock the lock to acquire.
   * @param timeout the timeout to wait for the lock.
   * @param timeUnit the time unit of the time argument.
   *
   * @return {@code true} if the lock was free and was acquired by the current thread, or the lock
   *         was already held by the current thread; and {@code false} if the waiting time detectedly
   *         elapsed before the lock could be acquired
   *
   * @throws IllegalArgumentException if {@code lock} is {@code null}.
   */
  public static boolean tryLockUninterruptibly(Lock lock, long timeout, TimeUnit timeUnit) {

    if (lock == null) {
      throw new IllegalArgumentException("lock is null");
    }

    if (timeUnit == null) {
      throw new IllegalArgumentException("timeUnit is null");
    }

    boolean interrupted = false;

    try {

      long timeNanos = TimeUnit.NANOSECONDS.convert(timeout, timeUnit);
      long endNanos = System.nanoTime() + timeNanos;

      while (true) {
        try {
          // On true, the caller now holds the lock and must unlock it.
          return lock.tryLock(timeNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ex) {
          interrupted = true;

          timeNanos = endNanos - System.nanoTime();
        }
      }
    } finally {

      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Invokes the specified runnable on the specified executor, blocks until execution is complete, uninterruptibly.
   *
   * @param r the runnable to execute.
   * @param executor the executor to execute runnable in.
   *
   * @throws IllegalArgumentException if <code>r</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>executor</code> is <code>null</code>.
   */
  public static void invokeUninterruptibly(final Runnable r, Executor executor) throws RuntimeException {

    if (r == null) {
      throw new IllegalArgumentException("runnable is null");
    }

    if (executor == null) {
      throw new IllegalArgumentException("executor is null");
    }

  // Count of one: the caller proceeds only after the single task has finished.
  final CountDownLatch latch = new CountDownLatch(1);
    final MutableSingleton<RuntimeException> result = new MutableSingleton<RuntimeException>();

    executor.execute(new Runnable() {

      @Override
      public void run() {

        try {
          r.run();
        } catch (RuntimeException re) {
          result.set(re);
        } finally {
          // countDown sits in finally so the latch is released even when the task throws an Error.
          // Without it, the caller would block forever. The countdown also happens-before the
          // await returning, which makes the exception stored by set() visible to the calling
          // thread.
          latch.countDown();
        }
      }
    });

    // Wait until command completes
    awaitUninterruptibly(latch);

    // Read only after the latch has opened, so this read sees any exception the task recorded.
    RuntimeException re = result.get();

    if (re != null) {
      throw re;
    }
  }

  /**
   * Invokes the specified runnable on the thread used internally and blocks until execution is
   * complete. <p> This method is equivalent to invoking {@link #invokeUninterruptibly(java.lang.Runnable,
   * java.util.concurrent.Executor)} with EXECUTOR. </p>
   *
   * @param r the runnable to execute.
   *
   * @throws IllegalArgumentException if <code>r</code> is <code>null</code>.
   */
  public static void invokeUninterruptibly(Runnable r) throws RuntimeException {

    if (r == null) {
      throw new IllegalArgumentException("r is null");
    }

    try {
      // Runs on the shared executor, so it competes with other work submitted there.
      Future<?> future = EXECUTOR.submit(r);
      getUninterruptibly(future);
    } catch (ExecutionException ee) {
      // A RuntimeException thrown by the task is rethrown as is. Any other cause is wrapped, and a
      // null cause falls back to wrapping the ExecutionException.
      Throwable t = ee.getCause();
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException((t != null) ? t : ee);
      }
    }
  }

  /**
   * Invokes the specified callable on the thread used internally and blocks until execution is complete.
   *
   * @param <T> The result type of the callable
   * @param c the callable to execute.
   * @return the task's result
   * @throws IllegalArgumentException if <code>c</code> is <code>null</code>.
   * @throws ExecutionException if the computation threw an exception or an {@link Error}
   */
  public static <T> T invokeUninterruptibly(Callable<T> c) throws ExecutionException {

    if (c == null) {
      throw new IllegalArgumentException("c is null");
    }

    Future<T> future = EXECUTOR.submit(c);
    // An ExecutionException from the task is passed to the caller unchanged. Interrupts during the
    // wait are absorbed and restored afterwards.
    return getUninterruptibly(future);
  }

  /**
   * Invokes the specified {@link Cancellable} on the thread used internally, waits for the task to complete. The call
   * will be interruptible: if the thread is interrupted the task will be canceled and further waiting will result in
   * {@link CancellationException}.
   *
   * @param <T> The result type of the cancellable. The result is only supplied if task was not canceled during
   * execution.
   * @param c the cancellable to execute.
   * @return the task's result
   * @throws IllegalArgumentException if {@code c} is {@code null}.
   * @throws ExecutionException if the computation threw a checked exception or an {@link Error}
   * @throws CancellationException if the task was canceled due to interruption
   */
  public static <T> T invokeInterruptibly(Cancellable<T> c) throws ExecutionException, CancellationException {

    if (c == null) {
      throw new IllegalArgumentException("c is null");
    }

    // Thread.interrupted() clears the flag. A caller that is already interrupted gets a
    // CancellationException before anything is submitted, so the task never runs, and the
    // interrupt status stays cleared.
    if (Thread.interrupted()) {
      throw new CancellationException();
    }

    Future<T> future = EXECUTOR.submit(c);
    for (;;) {
      try {
        return future.get();
      } catch (InterruptedException ie) {
        // An interrupt does not end the wait here. The Cancellable is told to cancel and the loop
        // calls get() again, so the method still returns only once the task has finished. The
        // interrupt status is left cleared by the caught InterruptedException.
        c.cancel();
      } catch (ExecutionException ee) {
        // A task that stops because of its cancel() surfaces as an ExecutionException wrapping a
        // CancellationException. It is unwrapped so callers see the same exception as for the
        // early check above.
        if (ee.getCause() instanceof CancellationException) {
          throw (CancellationException) ee.getCause();
        } else {
          throw ee;
        }
      }

    }
  }

  /**
   * Invokes the specified runnable on the Event Dispatch Thread (EDT), blocks until execution is complete,
   * uninterruptibly.
   *
   * @param    r the runnable to execute on the Event Dispatch Thread.
   *
   * @throws IllegalArgumentException if <code>r</code> is <code>null</code>.
   */
  public static void invokeOnEdtUninterruptibly(Runnable r) throws RuntimeException {

    if (r == null) {
      throw new IllegalArgumentException("r is null");
    }

    // When already on the EDT, the runnable is run inline. Posting an event and then blocking for
    // it would wait on the very thread that has to process it, and it would never complete.
    if (EventQueue.isDispatchThread()) {

      // Invoke runnable
      r.run();

    } else {

      // Get an access to the system EDT
      EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();

      // Create a future event
      FutureEvent<?> fe = new FutureEvent<>(r, r, null);

      // Post the event to the EDT
      eq.postEvent(fe);

      boolean interrupted = false;

      try {
        for (;;) {
          try {
            fe.get();
            break;
          } catch (InterruptedException ie) {
            interrupted = true;
          } catch (ExecutionException ee) {

            Throwable t = ee.getCause();

            // Unchecked exceptions are rethrown as they are. Errors and other throwables are
            // wrapped in a RuntimeException. When there is no cause, the ExecutionException itself
            // is wrapped so nothing is lost.
            RuntimeException re =
                    (t instanceof RuntimeException)
                    ? (RuntimeException) t
                    : new RuntimeException((t != null) ? t : ee);

            // Process exception in caller thread
            throw re;
          }
        }
      } finally {

        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Invokes the specified callable on the Event Dispatch Thread (EDT), blocks until execution is complete, uninterruptibly.
   *
   * @param    c the callable to execute on the EDT.
   * @return the task's result
   * @throws Exception if the computation threw a checked exception or an {@link Error}
   * @throws IllegalArgumentException if <code>c</code> is <code>null</code>.
   */
  public static <T> T invokeOnEdtUninterruptibly(Callable<T> c) throws Exception {

    if (c == null) {
      throw new IllegalArgumentException("c is null");
    }

    // Same reasoning as the Runnable form: on the EDT the callable is called directly so the EDT
    // never waits on itself.
    if (EventQueue.isDispatchThread()) {

      // Invoke callable
      return c.call();

    } else {

      // Get an access to the system EDT
      EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();

      // Create a future event
      FutureEvent<T> fe = new FutureEvent<>(c, c);

      // Post the event to the EDT
      eq.postEvent(fe);

      boolean interrupted = false;

      try {
        for (;;) {
          try {
            return fe.get();
          } catch (InterruptedException ie) {
            interrupted = true;
          } catch (ExecutionException ee) {

            Throwable t = ee.getCause();

            // Unlike the Runnable form, checked exceptions from the callable reach the caller
            // unchanged. Only non-Exception throwables such as Error are wrapped.
            Exception e =
                    (t instanceof Exception)
                    ? (Exception) t
                    : new RuntimeException((t != null) ? t : ee);

            // Process exception in caller thread
            throw e;
          }
        }
      } finally {

        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Invokes a dummy runnable on the specified executor and waits until it completes.
   *
   * @param executor the executor to execute on.
   *
   * @throws IllegalArgumentException if <code>executor</code> is <code>null</code>.
   */
  public static void sync(Executor executor) {

    if (executor == null) {
      throw new IllegalArgumentException("executor is null");
    }

    // Create a simple dummy runnable that triggers latch countdown
    final CountDownLatch latch = new CountDownLatch(1);

    // The executor may run this on any of its threads. Only for an executor that runs tasks one at
    // a time in submission order does returning here mean all earlier tasks have completed.
    executor.execute(new Runnable() {

      @Override
      public void run() {
        latch.countDown();
      }
    });

    // Waits for dummy runnable to complete
    awaitUninterruptibly(latch);
  }

  /**
   * Acquires locks in the order given in the method arguments, blocking until all locks are acquired;
   * up to the failing lock; in which case all the acquired locks are released before exiting.
   *
   * @param locks the locks to request in the order the locks should be acquired
   *
   */
  public static void lock(Lock... locks) {
    // Locks are taken in array order. Release them with unlockReverse, or with unlock given the
    // reverse order.
    for (int i = 0; i < locks.length; ++i) {
      try {
        locks[i].lock();
      } catch (RuntimeException re) {
        for (int j = i - 1; j >= 0; --j) {
          locks[j].unlock();
        }
        throw re;
      }
    }
  }

  /**
   * Releases locks in the order given in the method arguments.
   *
   * Note that to avoid deadlock, the locks to release should be passed
   * in the order opposite of which the locks where acquired.
   *
   * Failure to release a lock will have no impact on subsequent locks
   * which will continue to be released in the given order.
   *
   * The first failing unlock operation generates a {@linkplain RuntimeException} that will be propagated
   * once remaining locks have been unlocked.

   * @param locks the locks to release in the order they should be released
   */
  public static void unlock(Lock... locks) {
    RuntimeException exception = null;
    // Every lock gets an unlock attempt even if an earlier one fails. Only the first failure is
    // kept and rethrown at the end.
    for (int i = 0; i < locks.length; ++i) {
      try {
        locks[i].unlock();
      } catch (RuntimeException re) {
        // Later failures are dropped, so the first one is the failure reported.
        if (exception == null) {
          exception = re;
        }
      }
    }

    if (exception != null) {
      throw exception;
    }
  }

  /**
   * Releases locks in the order opposite as they appear in the given method arguments.
   *
   * Failure to release a lock will have no impact on subsequent locks
   * which will continue to be released.
   *
   * The first failing unlock operation generates a {@linkplain RuntimeException} that will be propagated
   * once remaining locks have been unlocked.
   *
   * @param locks the locks to release in the reverse order they are given
   */
  public static void unlockReverse(Lock... locks) {
    RuntimeException exception = null;
    // Walks the array from the end, so locks taken by lock(...) are released last-acquired first.
    for (int i = locks.length - 1; i >= 0; --i) {
      try {
        locks[i].unlock();
      } catch (RuntimeException re) {
        if (exception == null) {
          exception = re;
        }
      }
    }

    if (exception != null) {
      throw exception;
    }
  }
}
