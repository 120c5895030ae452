package com.melritix.commons.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Interface that should be implemented by all thread managers.
 */
public interface ThreadManager {

  /**
   * Return the ThreadFactory that is used by this ThreadManager in order to
   * create threads.
   * @return the ThreadFactory used by this ThreadManager
   */
  ThreadFactory getThreadFactory();

  /**
   * returns a shared executor service.
   * 
   * @return a shared executor service.
   */
  ExecutorService getSharedExecutorService();

  /**
   * returns a shared scheduled executor instance.
   * 
   * @return a shared scheduled executor instance.
   */
  ScheduledExecutorService getSharedScheduledExecutorService();

  /**
   * creates an executor service pool with the given number of threads. it is
   * strongly recommended to use this executor service in favor of
   * {@link java.util.concurrent.Executors#newFixedThreadPool(int)} and other
   * vanilla executor implementations.
   * 
   * @param threadCount
   *          the number of threads the executor service should have.
   * 
   * @return the created executor service.
   */
  ExecutorService createFixedExecutorService(int threadCount);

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
  ExecutorService createFixedExecutorService(int threadCount, String baseName);

  /**
   * creates a scheduled executor service pool with the given number of threads.
   * 
   * @param threadCount
   *          the number of threads the scheduled executor service should have.
   * 
   * @return the created scheduled executor service.
   */
  ScheduledExecutorService createScheduledExecutorService(int threadCount);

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
  ScheduledExecutorService createScheduledExecutorService(int threadCount,
      String baseName);

  /**
   * creates a thread. the thread is not started.
   * 
   * @param r
   *          the runnable to be wrapped.
   * 
   * @return the created thread.
   *           
   * @see #performInThread(Runnable)
   */
  Thread createThread(Runnable r);

  /**
   * creates a named thread. the thread is not started.
   * 
   * @param r
   *          the runnable to be wrapped.
   * @param name
   *          the name of the thread.
   * 
   * @return the created thread.
   *           
   * @see #performInThread(Runnable, String)
   */
  Thread createThread(Runnable r, String name);

  /**
   * similar to {@link #createThread(Runnable)}, but starts the thread
   * immediately with the runnable as the target.
   * 
   * @param r
   *          the runnable to be wrapped.
   *           
   * @see #createThread(Runnable)
   */
  void performInThread(Runnable r);

  /**
   * similar to {@link #createThread(Runnable, String)}, but starts the thread
   * immediately with the runnable as the target.
   * 
   * @param r
   *          the runnable to be wrapped.
   * @param name
   *          the name for the thread.
   */
  void performInThread(Runnable r, String name);
  
}
