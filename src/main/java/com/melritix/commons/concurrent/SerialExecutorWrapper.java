package com.melritix.commons.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import net.jcip.annotations.ThreadSafe;

/**
 * A wrapper that adds the ability to shut down a serial executor. Wraps a specified underlying executor, passing all commands along for
 * execution. Can shut down itself using this class's shut down routine (but of course won't shut down the underlying executor).
 */
@ThreadSafe
public class SerialExecutorWrapper implements SerialExecutor {

	/**
	 * Our underlying executor.
	 */
	private final SerialExecutor executor;

	/**
	 * Our shutdown synchronizer - allows us to defer shutdown until all jobs have been processed.
	 */
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

	public SerialExecutorWrapper(SerialExecutor executor) {
		if (executor == null) throw new IllegalArgumentException("executor is null");

		this.executor = executor;
	}

	/**
	 * @return our underlying executor
	 */
	public SerialExecutor getSerialExecutor() {
		return executor;
	}

	@Override
	public boolean isInExecutorThread() {
		return executor.isInExecutorThread();
	}

	@Override
	public void execute(Runnable command) throws RejectedExecutionException {
		if (command == null) throw new IllegalArgumentException("command is null");

		// See if we're in shutdown mode.
		if (!shutdown.acquire()) {
			throw new RejectedExecutionException("executor has been shut down");
		}

		// Not in shutdown mode - pass the command along.
		try {
			// The lock acquired above is held until the wrapped command finishes, because
			// ProcessorTask releases it. So waitForShutdown waits for every accepted command.
			executor.execute(new ProcessorTask(command));
		} catch (RejectedExecutionException ree) {
			shutdown.release();
			throw ree;
		}
	}

	@Override
	public void sync() throws IllegalStateException {
		// Can't sync within an executor thread.
		if (isInExecutorThread()) {
			throw new IllegalStateException("can't sync within executor thread");
		}

		// See if the processor is already shut down.
		if (shutdown.acquire()) {
			// Set up and send a latch counter for later blocking.
			final CountDownLatch latch = new CountDownLatch(1);
			Runnable command = new Runnable() {
				@Override
				public void run() {
					latch.countDown();
				}
			};

			// Pass it along.
			try {
				// Because the underlying executor runs commands in order, the latch counts down
				// only after every command submitted before this call has run. If the send is
				// rejected, the call returns without waiting.
				executor.execute(new ProcessorTask(command));
			} catch (RejectedExecutionException ree) {
				shutdown.release();
				return;
			}

			// Now wait until it drains (provides memory barrier).
			ThreadUtils.awaitUninterruptibly(latch);
		} else {
			// Shutdown has been requested, so waiting for the full shutdown covers every earlier
			// command.
			shutdown.waitForShutdown();
		}
	}

	@Override
	public void shutdown() {
		shutdown.shutdown();
	}

	@Override
	public void waitForShutdown() throws IllegalStateException {
		// Make sure this isn't called from a worker thread.
		if (isInExecutorThread()) {
			throw new IllegalStateException("can't wait for shutdown within executor thread");
		}

		// Wait for shutdown. It should happen momentarily.
		shutdown.waitForShutdown();
	}

	@Override
	public void shutdownAndWait() throws IllegalStateException {
		// Make sure this isn't called from a worker thread.
		if (isInExecutorThread()) {
			throw new IllegalStateException("can't wait for shutdown within executor thread");
		}

		shutdown();
		waitForShutdown();
	}

	/**
	 * Wraps a specified task so that the shutdown synchronizer is maintained properly.
	 */
	private final class ProcessorTask implements Runnable, RunnableWrapper {

		private final Runnable command;

		public ProcessorTask(Runnable command) {
			if (command == null) throw new IllegalArgumentException("command is null");

			this.command = command;
		}

		@Override
		public Runnable getRunnable() {
			return command;
		}

		@Override
		public void run() {
			// Execute the command and guarantee that we'll decrement the shutdown lock.
			try {
				command.run();
			} finally {
				shutdown.release();
			}
		}

	}

}
