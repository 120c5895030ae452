package com.melritix.commons.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * tools to ease the management of thread pools. <strong>please use the
 * executor services provided here instead of the "vanilla" implementations in
 * {@link java.util.concurrent.Executors}</strong>.
 * <p>
 * threads are created through a shared thread manager. just create a
 * {@link Runnable} object and start a thread with
 * {@link #createThread(Runnable)} or {@link #performInThread(Runnable)}
 * methods...
 */
public final class ThreadManagement {

  /** default priority for created threads. */
  private static final int DEFAULT_THREAD_PRIORITY = Thread.MAX_PRIORITY / 2;

  /** Default priority for CPU bound threads. */
  private static final int CPU_BOUND_THREAD_PRIORITY = Thread.MIN_PRIORITY;

  /** Default pool size for CPU bound threads (1 thread per cpu). */
  public static final int CPU_BOUND_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

  /** default thread manager. */
  private static final ThreadManager DEFAULT_THREAD_MANAGER = new BasicThreadManager("Default",
      DEFAULT_THREAD_PRIORITY, DEFAULT_THREAD_PRIORITY,
      threadFactory -> Executors.newCachedThreadPool(threadFactory));

  /** thread manager for CPU bound tasks. */
  private static final ThreadManager CPU_BOUND_THREAD_MANAGER = new BasicThreadManager(
      "CpuBound", CPU_BOUND_THREAD_PRIORITY, DEFAULT_THREAD_PRIORITY,
      threadFactory -> new BlockingFixedExecutorService(CPU_BOUND_THREAD_POOL_SIZE, threadFactory));

  /**
   * this class can't be instantiated.
   */
  private ThreadManagement() {
  }

  /**
   * creates a thread using the default thread manager. the thread is not
   * started.
   * 
   * @param r
   *          the runnable to be wrapped.
   * 
   * @return the created thread.
   * 
   * @throws IllegalArgumentException
   *           if {@code r} is null.
   *           
   * @see #performInThread(Runnable)
   */
  public static Thread createThread(final Runnable r) {
    // Null is rejected here rather than passed to the thread manager, so this method's own
    // exception contract holds.
    if (r == null) {
      throw new IllegalArgumentException("r is null");
    }
    // The default manager was built with Thread.MAX_PRIORITY / 2, that is 10 / 2 = 5, for both of
    // its priority arguments.
    return DEFAULT_THREAD_MANAGER.createThread(r);
  }

  /**
   * creates a named thread using the default thread manager. the thread is not
   * started.
   * 
   * @param r
   *          the runnable to be wrapped.
   * @param name
   *          the name of the thread.
   * 
   * @return the created thread.
   * 
   * @throws IllegalArgumentException
   *           if either {@code r} or {@code name} is {@code null}.
   *           
   * @see #performInThread(Runnable, String)
   */
  public static Thread createThread(final Runnable r, final String name) {
    if (r == null) {
      throw new IllegalArgumentException("r is null");
    }
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    return DEFAULT_THREAD_MANAGER.createThread(r, name);
  }

  /**
   * similar to {@link #createThread(Runnable)}, but starts the thread
   * immediately with the runnable as the target.
   * 
   * @param r
   *          the runnable to be wrapped.
   * 
   * @throws IllegalArgumentException
   *           if {@code r} is null.
   *           
   * @see #createThread(Runnable)
   */
  public static void performInThread(final Runnable r) {
    if (r == null) {
      throw new IllegalArgumentException("r is null");
    }
    // The thread is started and not returned, so the caller can't join or interrupt it. Use
    // createThread when that is needed.
    DEFAULT_THREAD_MANAGER.performInThread(r);
  }

  /**
   * similar to {@link #createThread(Runnable, String)}, but starts the thread
   * immediately with the runnable as the target.
   * 
   * @param r
   *          the runnable to be wrapped.
   * @param name
   *          the name for the thread.
   * 
   * @throws IllegalArgumentException
   *           if either {@code r} or {@code name} is {@code null}.
   */
  public static void performInThread(final Runnable r, final String name) {
    if (r == null) {
      throw new IllegalArgumentException("r is null");
    }
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    DEFAULT_THREAD_MANAGER.performInThread(r, name);
  }

  /**
   * returns the {@code ThreadFactory} of the default thread manager.
   * 
   * @return a thread factory instance.
   * 
   * @see #createThread(Runnable)
   * @see #createThread(Runnable, String)
   */
  public static ThreadFactory getThreadFactory() {
    // This factory belongs to the same default manager as createThread, so threads made through it
    // share that manager's settings.
    return DEFAULT_THREAD_MANAGER.getThreadFactory();
  }

  /**
   * returns a shared executor service. this shared executor is the one used by
   * {@link SkipToLastSerialExecutor} by default.
   * 
   * @return a shared executor service.
   */
  public static ExecutorService getSharedExecutorService() {
    // The same instance backs SkipToLastSerialExecutor(String), so every serial executor built
    // that way shares its threads. The default manager was built with a factory that makes
    // Executors.newCachedThreadPool.
    return DEFAULT_THREAD_MANAGER.getSharedExecutorService();
  }

  /**
   * returns a shared scheduled executor instance.
   * 
   * @return a shared scheduled executor instance.
   */
  public static ScheduledExecutorService getSharedScheduledExecutorService() {
    return DEFAULT_THREAD_MANAGER.getSharedScheduledExecutorService();
  }

  /**
   * creates an executor service pool with the given number of threads. it is
   * strongly recommended to use this executor service in favor of
   * {@link Executors#newFixedThreadPool(int)} and other vanilla executor
   * implementations.
   * 
   * @param threadCount
   *          the number of threads the executor service should have.
   * 
   * @return the created executor service.
   */
  public static ExecutorService createFixedExecutorService(final int threadCount) {
    // threadCount is passed on unchecked, so zero or negative values reach the default manager as
    // they are.
    return DEFAULT_THREAD_MANAGER.createFixedExecutorService(threadCount);
  }

  /**
   * creates an executor service pool with the given number of threads and a
   * custom base name for the threads in it.
   * 
   * @param threadCount
   *          the number of threads the executor service should have.
   * @param baseName
   *          the base name for that executor service's thread names.
   * 
   * @return the created executor service.
   */
  public static ExecutorService createFixedExecutorService(final int threadCount,
      final String baseName) {
    return DEFAULT_THREAD_MANAGER.createFixedExecutorService(threadCount, baseName);
  }

  /**
   * creates a scheduled executor service pool with the given number of threads.
   * 
   * @param threadCount
   *          the number of threads the scheduled executor service should have.
   * 
   * @return the created scheduled executor service.
   */
  public static ScheduledExecutorService createScheduledExecutorService(final int threadCount) {
    return DEFAULT_THREAD_MANAGER.createScheduledExecutorService(threadCount);
  }

  /**
   * creates a scheduled executor service pool with the given number of threads
   * and a custom base name for the threads in it.
   * 
   * @param threadCount
   *          the number of threads the scheduled executor service should have.
   * @param baseName
   *          the base name for that scheduled executor service's thread names.
   * 
   * @return the created scheduled executor service.
   */
  public static ScheduledExecutorService createScheduledExecutorService(final int threadCount,
      final String baseName) {
    return DEFAULT_THREAD_MANAGER.createScheduledExecutorService(threadCount,
        baseName);
  }

  /**
   * Returns the shared executor service that should be used for CPU bound tasks.
   * 
   * @return the shared CPU bound executor service.
   */
  public static ExecutorService getSharedCpuBoundExecutorService() {
    // This comes from a separate manager whose pool is sized to Runtime.availableProcessors(),
    // read once when this class loads (for example 8 threads on 8 processors). Its first priority
    // argument is Thread.MIN_PRIORITY (1), below the default 5.
    return CPU_BOUND_THREAD_MANAGER.getSharedExecutorService();
  }

}
