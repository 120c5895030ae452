package com.melritix.commons.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * An executor service that runs its tasks one at a time, in submission order, on a single thread
 * with the given name. The thread ends after a minute without work and is started again for the
 * next task, so an idle instance keeps no thread alive.
 */
@ThreadSafe
public class SerialExecutorService extends ThreadPoolExecutor {

  private static final long IDLE_THREAD_TIMEOUT_SECONDS = 60L;

  public SerialExecutorService(final String name) {
    super(1, 1, IDLE_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new FixedNameThreadFactory(name));
    allowCoreThreadTimeOut(true);
  }
}
