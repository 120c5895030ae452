package com.melritix.commons.concurrent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of a {@link SerialExecutor} that guarantees that commands will be executed serially and in the order that they're received when
 * {@link #execute(Runnable)} is called. This is done by queuing commands and only processing a single queued command at a time. Utilizes a
 * semaphore to ensure that only a single thread is trying to process queued commands at any given time (which may be required if, for instance,
 * the underlying executor has many threads in its pool).
 */
@ThreadSafe
public final class SerializingExecutor implements SerialExecutor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The queue of tasks to run.
	 */
	private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();

	/**
	 * The semaphore used to ensure only one thread at a time is trying to process queued commands.
	 */
	private final Semaphore processorPermit = new Semaphore(1);

	/**
	 * Semaphore used to restrict the size of the queue, or null if the size is unlimited. Should only be read.
	 */
	private final Semaphore queueLimitPermit;

	/**
	 * The executor used to schedule the processor task.
	 */
	private final Executor executor;

	/**
	 * Our shutdown synchronizer - allows us to defer shutdown until all jobs have been processed.
	 */
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

	/**
	 * Our thread name.
	 */
	private final String name;

	/**
	 * The thread that's currently executing commands sent to {@link #execute(Runnable)}, or null if not currently executing commands.
	 */
	private volatile Thread processorThread;

	/**
	 * Creates a new serial executor with the specified name and that will schedule tasks using the
	 * {@linkplain ThreadManagement#getSharedExecutorService() shared executor}.
	 *
	 * @param name the name for this executor
	 */
	public SerializingExecutor(String name) {
		this(name, ThreadManagement.getSharedExecutorService());
	}

	/**
	 * Creates a new serial executor with the specified name and that will schedule tasks using the given executor.
	 *
	 * @param name the name for this executor
	 * @param executor the executor to use to schedule the processor task
	 */
	public SerializingExecutor(String name, Executor executor) {
		this(name, executor, null);
	}

	/**
	 *
	 * @param name the name for this executor
	 * @param executor the executor to use to schedule the processor task
	 * @param queueLimit The maximum number of tasks waiting to be executed, or null if the queue size is unlimited.
	 *
	 * @see SerializingExecutor#execute(Runnable)
	 */
	public SerializingExecutor(String name, Executor executor, Integer queueLimit) {
		if (name == null) throw new IllegalArgumentException("name is null");
		if (executor == null) throw new IllegalArgumentException("executor is null");
		if (queueLimit != null && queueLimit.intValue() <= 0)
			throw new IllegalArgumentException("queueLimit is not valid");
		this.name = name;
		this.executor = executor;
		// Null means the queue is unbounded. Otherwise the permit count is the number of tasks
		// that may wait in the queue at once.
		queueLimitPermit = (queueLimit == null) ? null : new Semaphore(queueLimit.intValue());
	}

	@Override
	public boolean isInExecutorThread() {
		// True only while a processor is draining the queue; between drains processorThread is
		// null.
		return (Thread.currentThread() == processorThread);
	}

	@Override
	public void execute(Runnable command) throws RejectedExecutionException {
		if (command == null) throw new IllegalArgumentException("command is null");

		// See if we're in shutdown mode.
		if (!shutdown.acquire()) {
			throw new RejectedExecutionException("executor has been shut down");
		}

		// Check if there's room in the queue.
		if ((queueLimitPermit != null) && !queueLimitPermit.tryAcquire()) {
			// The shutdown lock is given back before rejecting, so a full queue never holds off
			// shutdown.
			shutdown.release();
			throw new RejectedExecutionException("queue has reached its limit");
		}

		// Not in shutdown mode - add the command to the queue.
		taskQueue.add(command);

		// Kick the processor task if it's not already running.
		startProcessor();
	}

	@Override
	public void sync() throws IllegalStateException {
		// Can't sync within an executor thread
		if (isInExecutorThread()) {
			// A sync from inside a task would wait on a latch task queued behind itself.
			throw new IllegalStateException("can't sync within executor thread");
		}

		// See if the processor is already shut down.
		if (shutdown.acquire()) {
			// Create a latch counter to use to determine when we've drained.
			final CountDownLatch latch = new CountDownLatch(1);

			// Set up and send a runnable for later blocking.
			Runnable latchCountDown = new LatchTask() {

				@Override
				public void run() {
					latch.countDown();
				}

			};
			// The latch task bypasses the queue limit, so sync is never rejected for a full queue,
			// and the processor gives back no permit for it. It runs after every task queued before
			// it.
			taskQueue.add(latchCountDown);

			// Kick the processor task if it's not already running.
			startProcessor();

			// Wait for the work queue to drain.
			ThreadUtils.awaitUninterruptibly(latch);
		} else {
			// Shutdown has been requested, so waiting for the full shutdown covers every accepted
			// task.
			shutdown.waitForShutdown();
		}
	}

	/**
	 * Kicks off (or keeps going, as the case may be) a {@link ProcessorTask processor task} to process queued tasks.
	 */
	private void startProcessor() {
		// See if we can kick the processor into gear.
		if (processorPermit.tryAcquire()) {
			// We're all set - try to execute the processor task.
			try {
				// The caller's shutdown lock passes to the processor task, which releases it when
				// it stops. If another processor already holds the permit, the lock is released at
				// once, since that processor's own lock keeps shutdown waiting until the queue
				// drains.
				executor.execute(new ProcessorTask());
			} catch (Throwable t) {
				// Something bad must have happened.
				LOGGER.error("failed to schedule executable tasks", t);
				// The permit is returned so that a later execute or sync can try to schedule
				// again. The queued command stays in the queue.
				processorPermit.release();
				shutdown.release();
			}
		} else {
			// Give back the executor's shutdown lock.
			shutdown.release();
		}
	}

	@Override
	public void shutdown() {
		shutdown.shutdown();
	}

	/**
	 * @return the number of tasks waiting in the queue
	 */
	public int getQueueSize()
	{
		return taskQueue.size();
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
	 * A task queued by {@link #sync()}, which takes no queue-limit permit.
	 */
	private interface LatchTask extends Runnable {
	}

	/**
	 * We have permission to process tasks - go ahead and do so. In case any new tasks get added while we're processing, after we finish processing
	 * tasks we release our permission. If there are no tasks in the queue, good - we're done. If, on the other hand, there are tasks still in the
	 * queue and someone else hasn't picked up our permission and started processing tasks, do so. Otherwise, give up. We are guaranteed that at
	 * least one of any threads competing to acquire the permission will decide to continue processing tasks.
	 */
	private final class ProcessorTask implements Runnable {

		@Override
		public void run() {
			// The next task to run.
			Runnable nextTask;

			// Attempt to process tasks.
			try {
				// Renaming the executor thread to help with debugging.
				Thread t = Thread.currentThread();
				// The pool thread's own name is restored after each drain.
				String oldName = t.getName();

				// The loop condition, checked after the permit is released, closes a race. A task
				// added after the last poll but before the release found the permit taken and did
				// not start a processor, so this one must run it if it can take the permit back.
				do {
					t.setName(name);
					// Set our processor thread.
					processorThread = t;

					// Loop until we run out of tasks to run.
					while ((nextTask = taskQueue.poll()) != null) {
						if (queueLimitPermit != null && !(nextTask instanceof LatchTask)) {
							// The limit is released as a task leaves the queue, so it counts
							// waiting tasks, not the running one. With a limit of 2 and two tasks
							// waiting, a third is rejected until the processor takes one. A sync
							// latch task took no permit, so none is released for it.
							queueLimitPermit.release();
						}
						// Run the next task.
						try {
							// A failing task is logged and the loop goes on, so later tasks still
							// run.
							nextTask.run();
						} catch (Throwable th) {
							// Log the error so we can diagnose what happened.
							LOGGER.error("task execution failed", th);
						}
					}

					// Clear our processor thread.
					processorThread = null;
					t.setName(oldName);

					// Done processing - release the lock so others can take over if needed.
					processorPermit.release();
					// Continuously run if the processor permit was re-acquired and there are still more tasks to be run.
				} while (taskQueue.peek() != null && processorPermit.tryAcquire());
			} finally {
				// No less important than the processor permit, we must always release the shutdown lock.
				shutdown.release();
			}
		}

	}

}
