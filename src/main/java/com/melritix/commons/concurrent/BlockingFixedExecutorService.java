package com.melritix.commons.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * A fixed-size thread pool with a bounded queue (one slot per thread). When all threads are busy
 * and the queue is full, submitting blocks until a slot frees up, instead of rejecting the task or
 * letting the queue grow without bound. Only a shut down pool rejects tasks.
 */
@ThreadSafe
public class BlockingFixedExecutorService extends ThreadPoolExecutor {

  public BlockingFixedExecutorService(final int threadCount, final ThreadFactory threadFactory) {
    super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(threadCount), threadFactory,
        (task, executor) -> {
          if (executor.isShutdown()) {
            throw new RejectedExecutionException("executor is shut down");
          }
          try {
            executor.getQueue().put(task);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException("interrupted while waiting for a free slot", ie);
          }
        });
  }
}
