package com.melritix.commons.concurrent;

import com.melritix.commons.util.ValidationUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * This implementation of an Executor keeps at most one queued task per identity.
 * If another task with the same identity is submitted while one is still waiting in the
 * queue, it replaces the waiting task. Task identity is associated with the
 * key (K) associated with the passed in {@link IdentityRunnable} instance.
 *
 * This implementation also restricts the number of threads used for execution to a value
 * passed in the constructor. If there are more identities than there are threads, the tasks
 * are arranged in a queue based on the order in which they were received, to ensure fairness
 * among identities.
 *
 * @param <K> - Identity key
 */
@ThreadSafe
public class SingleIdentityQueuedTaskExecutor<K> implements Executor {

	@GuardedBy("itself")
	private final Map<K, IdentityRunnable<K>> taskQueueMap = new LinkedHashMap<>();
	private final String threadNamePrefix;
	private final Executor executor;
	private final Semaphore semaphore;

	/**
	 *
	 * @param maxNumberOfThreads - the maximum number of threads that will be used for execution,
	 *                           must be > 0.
	 * @param threadNamePrefix - the base string that will be used as a thread name,
	 * 	        will be appended with the corresponding identity keys, for debugging.
	 */
	public SingleIdentityQueuedTaskExecutor(int maxNumberOfThreads, String threadNamePrefix) {
		this(maxNumberOfThreads, threadNamePrefix, ThreadManagement.getSharedExecutorService());
	}

	/**
	 *
	 * @param maxNumberOfThreads - the maximum number of threads that will be used for execution,
	 *                           must be > 0.
	 * @param threadNamePrefix - the base string that will be used as a thread name,
	 * 	        will be appended with the corresponding identity keys, for debugging.
	 * @param executor - the Executor that will be used to execute the restricted set of tasks.
	 */
	public SingleIdentityQueuedTaskExecutor(int maxNumberOfThreads, String threadNamePrefix, Executor executor) {
		if (maxNumberOfThreads <= 0) {
			throw new IllegalArgumentException("maxNumberOfThreads must be greater than 0: " +
																					maxNumberOfThreads);
		}
		ValidationUtils.checkNull(threadNamePrefix);
		ValidationUtils.checkNull(executor);
		this.threadNamePrefix = threadNamePrefix;
		this.executor = executor;
		semaphore = new Semaphore(maxNumberOfThreads);
	}

	@Override
	public void execute(Runnable command) throws RejectedExecutionException {
		ValidationUtils.checkNull(command);
		if (!(command instanceof IdentityRunnable)) {
			throw new RejectedExecutionException("command is not an instance of IdentityRunnable");
		}
		@SuppressWarnings("unchecked")
		IdentityRunnable<K> identityRunnable = (IdentityRunnable<K>) command;
		synchronized (taskQueueMap) {
			// A second task for a key that is already waiting replaces the first. LinkedHashMap
			// keeps the key's original place, so a replacement does not move to the back. A task
			// already running is not affected, and the new one waits.
			taskQueueMap.put(identityRunnable.getId(), identityRunnable);
		}
		runQueuedTasks();
	}

	@SuppressWarnings("synthetic-access")
	private void runQueuedTasks() {
		synchronized (taskQueueMap) {
			// Starts the oldest waiting tasks while permits remain. With maxNumberOfThreads 2 and
			// keys A, B and C queued, A and B start, and C waits until one of them finishes.
			while (!taskQueueMap.isEmpty() && semaphore.tryAcquire()) {
				Iterator<Map.Entry<K, IdentityRunnable<K>>> iterator = taskQueueMap.entrySet().iterator();
				Map.Entry<K, IdentityRunnable<K>> entry = iterator.next();
				// The entry is removed before running, so a new task for the same key can queue
				// while the old one runs.
				iterator.remove();
				executor.execute(() -> {
					String originalThreadName = Thread.currentThread().getName();
					try {
						Thread.currentThread().setName(threadNamePrefix + "-" + entry.getKey());
						entry.getValue().run();
					} finally {
						// The permit is released even if the task throws. The next dispatch is
						// handed to the executor rather than run on this thread, which still holds
						// the task's thread name until the line below.
						semaphore.release();
						executor.execute(() -> runQueuedTasks());
						Thread.currentThread().setName(originalThreadName);
					}
				});
			}
		}
	}

}
