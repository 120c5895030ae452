package com.melritix.commons.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * A thread manager that only names and prioritizes the threads it makes; it keeps no track of
 * them. Threads get names of the form {@code <name>-<n>} unless a name is given. The threads of the
 * two shared executors are daemon threads, since nothing shuts those executors down.
 */
@ThreadSafe
public class BasicThreadManager implements ThreadManager {

  private final ThreadFactory threadFactory;
  private final ExecutorService sharedExecutorService;
  private final ScheduledExecutorService sharedScheduledExecutorService;

  /**
   * @param name the base name of the threads
   * @param executorThreadPriority the priority of the shared executor's threads
   * @param threadPriority the priority of all other threads
   * @param sharedExecutorServiceFactory makes the shared executor from the thread factory it must use
   */
  public BasicThreadManager(final String name, final int executorThreadPriority, final int threadPriority,
      final Function<ThreadFactory, ExecutorService> sharedExecutorServiceFactory) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    if (sharedExecutorServiceFactory == null) {
      throw new IllegalArgumentException("sharedExecutorServiceFactory is null");
    }
    this.threadFactory = new PriorityThreadFactory(threadPriority, new SequentialNameThreadFactory(name));
    this.sharedExecutorService = sharedExecutorServiceFactory.apply(daemon(
        new PriorityThreadFactory(executorThreadPriority, new SequentialNameThreadFactory(name + "-Shared"))));
    this.sharedScheduledExecutorService = makeScheduledExecutorService(1,
        daemon(new SequentialNameThreadFactory(name + "-SharedScheduled", threadFactory)));
  }

  private static ThreadFactory daemon(final ThreadFactory threadFactory) {
    return r -> {
      Thread t = threadFactory.newThread(r);
      t.setDaemon(true);
      return t;
    };
  }

  private static ScheduledExecutorService makeScheduledExecutorService(final int threadCount,
      final ThreadFactory threadFactory) {
    ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(threadCount, threadFactory);
    // A cancelled delayed task leaves the queue at once, rather than staying there until its delay
    // runs out.
    stpe.setRemoveOnCancelPolicy(true);
    return stpe;
  }

  @Override
  public ThreadFactory getThreadFactory() {
    return threadFactory;
  }

  @Override
  public ExecutorService getSharedExecutorService() {
    return sharedExecutorService;
  }

  @Override
  public ScheduledExecutorService getSharedScheduledExecutorService() {
    return sharedScheduledExecutorService;
  }

  @Override
  public ExecutorService createFixedExecutorService(final int threadCount) {
    return Executors.newFixedThreadPool(threadCount, threadFactory);
  }

  @Override
  public ExecutorService createFixedExecutorService(final int threadCount, final String baseName) {
    return Executors.newFixedThreadPool(threadCount, new SequentialNameThreadFactory(baseName, threadFactory));
  }

  @Override
  public ScheduledExecutorService createScheduledExecutorService(final int threadCount) {
    return makeScheduledExecutorService(threadCount, threadFactory);
  }

  @Override
  public ScheduledExecutorService createScheduledExecutorService(final int threadCount, final String baseName) {
    return makeScheduledExecutorService(threadCount, new SequentialNameThreadFactory(baseName, threadFactory));
  }

  @Override
  public Thread createThread(final Runnable r) {
    return threadFactory.newThread(r);
  }

  @Override
  public Thread createThread(final Runnable r, final String name) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    Thread t = threadFactory.newThread(r);
    t.setName(name);
    return t;
  }

  @Override
  public void performInThread(final Runnable r) {
    createThread(r).start();
  }

  @Override
  public void performInThread(final Runnable r, final String name) {
    createThread(r, name).start();
  }
}
