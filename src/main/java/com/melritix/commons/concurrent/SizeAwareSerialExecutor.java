/*
 * Counts the tasks handed to a wrapped SerialExecutor that have not yet finished, while every
 * other SerialExecutor call passes straight through to it.
 */
package com.melritix.commons.concurrent;

import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Wrapper class for a {@link SerialExecutor} that keeps track of the number of its scheduled tasks.
 */
@ThreadSafe
public final class SizeAwareSerialExecutor implements SerialExecutor {

	private final SerialExecutor executor;
	/**
	 * The count includes the task currently running: with one task running and one waiting,
	 * getQueueSize returns 2.
	 */
	private final AtomicInteger queueSize = new AtomicInteger();

	public SizeAwareSerialExecutor(SerialExecutor executor) {
		ValidationUtils.checkNull(executor);
		this.executor = executor;
	}

	public int getQueueSize() {
		return queueSize.get();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void execute(Runnable command) {
		ValidationUtils.checkNull(command);
		// The count is raised before submission, so a task that finishes at once cannot push the
		// count below its true value.
		queueSize.incrementAndGet();
		try {
			executor.execute(() -> {
				try {
					command.run();
				} finally {
					// This runs in finally so that a task which throws still removes itself from
					// the count.
					queueSize.decrementAndGet();
				}
			});
		} catch (RuntimeException re) {
			// the Runnable was not submitted, so decrement the queue size.
			queueSize.decrementAndGet();
			throw re;
		}
	}

	@Override
	public boolean isInExecutorThread() {
		return executor.isInExecutorThread();
	}

	@Override
	public void sync() throws IllegalStateException {
		executor.sync();
	}

	@Override
	public void shutdown() {
		executor.shutdown();
	}

	@Override
	public void waitForShutdown() throws IllegalStateException {
		executor.waitForShutdown();
	}

	@Override
	public void shutdownAndWait() throws IllegalStateException {
		executor.shutdownAndWait();
	}

}
