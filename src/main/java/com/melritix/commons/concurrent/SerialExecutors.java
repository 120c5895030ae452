/*
 * Builds two process-wide serial executors and exposes each one through SharedSerialExecutor.
 * SharedSerialExecutor forwards work to an underlying SerialExecutor and can optionally time each
 * task into an EventHistogram, record the thread that runs it, and install a queue timer that logs
 * backlog warnings. The static fields are initialised in declaration order, so both histograms
 * exist before makeSharedExecutor receives them. Shared executors refuse every shutdown call, so
 * they live as long as the class.
 */
package com.melritix.commons.concurrent;

import com.melritix.commons.debug.EventHistogram;
import com.melritix.commons.debug.ExecutorQueueTimer;
import com.melritix.commons.debug.QueueTimeEvent;
import com.melritix.commons.debug.QueueTimeListener;
import com.melritix.commons.text.StringUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides shared serial executors.
 */
public final class SerialExecutors {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The queue timer samples once a second. A warning needs at least one second spent in the
	 * queue, and warnings are spaced more than sixty seconds apart.
	 */
	private static final long LAG_WARNING_CHECK_INTERVAL_MILLIS	= 1000;
	private static final long LAG_WARNING_THRESHOLD_MILLIS		= 1000;
	private static final long LAG_WARNING_MIN_FREQUENCY_MILLIS	= 60000;

	// (Warning will include a stack trace if time-in-queue is very long.)
	private static final long DEBUG_HUNG_TASK_THRESHOLD_MILLIS	= 300000;

	// Note: not all shared executors record their events to their histogram.
	public static final EventHistogram EDT_HISTOGRAM				= new EventHistogram();
	public static final EventHistogram EVENT_DISPATCH_HISTOGRAM	= new EventHistogram();

	/**
	 * This executor is given its histogram but has recording, the queue timer and hung-task
	 * tracing all turned off, so it adds nothing to EDT_HISTOGRAM itself.
	 */
	public static final SharedSerialExecutor EDT_EXECUTOR =
			makeSharedExecutor(
					"EdtExecutor",
					new EdtExecutor(),
					EDT_HISTOGRAM,
					false,
					false,
					false);

	/**
	 * All three options are on here: each task is timed into EVENT_DISPATCH_HISTOGRAM, its thread
	 * is recorded, and backlog warnings can print that thread's stack.
	 */
	public static final SharedSerialExecutor EVENT_DISPATCH_EXECUTOR =
			makeSharedExecutor(
					"EventDispatchExecutor",
					new SerializingExecutor("EventDispatchExecutor"),
					EVENT_DISPATCH_HISTOGRAM,
					true,
					true,
					true);


	private SerialExecutors()
	{
	}

	private static SharedSerialExecutor makeSharedExecutor(
			String				name,
			SerialExecutor		executor,
			EventHistogram		eventHistogram,
			boolean				recordToHistogram,
			boolean				installQueueTimer,
			boolean				debugHungTasks)
	{
		SharedSerialExecutor exec =
				new SharedSerialExecutor(
						name,
						executor,
						eventHistogram,
						recordToHistogram,
						debugHungTasks);
		// The timer is installed only when requested, and installQueueTimer itself ignores any
		// repeat calls.
		if (installQueueTimer)
			exec.installQueueTimer();
		return exec;
	}

	public static class SharedSerialExecutor implements SerialExecutor {

		private final String					name;
		private final SerialExecutor			executor;
		private final EventHistogram			eventHistogram;
		private final boolean					recordToHistogram;
		private final boolean					debugHungTasks;
		/**
		 * When debugHungTasks is on, this is set at the start of each task and never cleared, so
		 * it holds the thread that last began a task. It is volatile so the timer's listener sees
		 * the latest value.
		 */
		private volatile Thread					executorThread;		// only non-null when instrumented
		private final AtomicBoolean queueTimerInstalled = new AtomicBoolean();

		public SharedSerialExecutor(
				String				name,
				SerialExecutor		executor,
				EventHistogram		eventHistogram,
				boolean				recordToHistogram,
				boolean				debugHungTasks)
		{
			if (name == null) throw new IllegalArgumentException("name is null");
			if (executor == null) throw new IllegalArgumentException("executor is null");

			this.name 				= name;
			this.executor 			= executor;
			this.eventHistogram 	= eventHistogram;
			this.recordToHistogram 	= recordToHistogram;
			this.debugHungTasks 	= debugHungTasks;
		}

		@SuppressWarnings("synthetic-access")
		public void installQueueTimer() {
			// compareAndSet lets only the first call create a timer, so repeated calls never add a
			// second listener.
			if (this.queueTimerInstalled.compareAndSet(false, true)) {
			    ExecutorQueueTimer queueTimer = new ExecutorQueueTimer(this, LAG_WARNING_CHECK_INTERVAL_MILLIS);
				queueTimer.addQueueTimeListener(
						new QueueTimeListener() {
							// Starting at Long.MIN_VALUE keeps the sum very negative, so the first
							// qualifying event always warns. After a warning at now=100000, the
							// next one needs now to be greater than 160000.
							private long lastWarningTime = Long.MIN_VALUE;
							@Override
							public void queueTimeEvent(QueueTimeEvent evt) {
								long queueTimeMillis = evt.getQueueTime();
								long now;
								if ((queueTimeMillis >= LAG_WARNING_THRESHOLD_MILLIS)
										&& (lastWarningTime + LAG_WARNING_MIN_FREQUENCY_MILLIS < (now = System.currentTimeMillis()))) {
									lastWarningTime = now;
									if (evt.isIncomplete()) {
										LOGGER.warn(String.format(
												"Shared queue \"%s\" is backlogged (and might be hung); no response in: %,.3f s",
												name,
												queueTimeMillis/1000.0));
											Thread thread;
											// A stack trace is added only when hung-task debugging
											// is on, the wait has reached five minutes, and a task
											// thread has been recorded.
											if (debugHungTasks &&
													(queueTimeMillis >= DEBUG_HUNG_TASK_THRESHOLD_MILLIS)
													&& (thread = executorThread) != null) {
											StackTraceElement[] stackTrace = thread.getStackTrace();
											LOGGER.warn("Stack trace of the long-running queue task follows:\n\t"
													+ StringUtils.join(Arrays.asList(stackTrace), "\n\t"));
										}
									} else {
										LOGGER.warn(String.format(
												"Shared queue \"%s\" is backlogged; time in queue: %,.3f s",
												name,
												queueTimeMillis/1000.0));
									}
									// The histogram is printed with every warning that passes the
									// rate limit, whether or not this executor records into it.
									if (eventHistogram != null) {
										eventHistogram.showHistogram(LOGGER);
									}
								}
							}});
			}
		}

		@SuppressWarnings("synthetic-access")
		@Override public void execute(Runnable command)
		{
			// recordEvent wraps first and recordThread wraps outermost, so the thread is stored
			// before the histogram timing starts.
			if ((eventHistogram != null) && recordToHistogram)
				command = recordEvent(command);
			if (debugHungTasks)
				command = recordThread(command);
			executor.execute(command);
		}

		private Runnable recordThread(Runnable command) {
			return () -> {
				executorThread = Thread.currentThread();
				command.run();
			};
		}

		private Runnable recordEvent(Runnable command) {
			return () -> {
				String						eventName;
				long						startNanos;
				try {
					// The histogram key comes from the innermost wrapped task's class or dispatch
					// type, not from any wrapper around it.
					eventName 	= unwrapEvent(command).getName();
					eventHistogram.recordEventStarted(eventName);
					startNanos	= System.nanoTime();
				} catch (Exception e) {
					// If recording the start fails, still run the command, then rethrow.
					command.run();
					throw e;
				}
				try {
					command.run();
				} finally {
					// The difference is clamped so a negative value is never recorded. Because
					// this runs in finally, completion is recorded even when the command throws.
					long elapsedNanos = Math.max(0, System.nanoTime()-startNanos);
					eventHistogram.recordEventCompleted(eventName, elapsedNanos);
				}
			};
		}

		/**
		 * Peels RunnableWrapper and CallableWrapper layers recursively. A DispatchTask yields its
		 * getType(); anything else yields its own class.
		 */
		private static Class<?> unwrapEvent(Object obj)
		{
			if (obj instanceof RunnableWrapper) {
				return unwrapEvent(((RunnableWrapper)obj).getRunnable());
			} else if (obj instanceof CallableWrapper) {
				return unwrapEvent(((CallableWrapper)obj).getCallable());
			} else if (obj instanceof EventDispatcher.DispatchTask) {
				return ((EventDispatcher.DispatchTask)obj).getType();
			} else {
				return obj.getClass();
			}
		}

		@Override public boolean isInExecutorThread()
		{
			return executor.isInExecutorThread();
		}

		@Override public void sync() throws IllegalStateException
		{
			executor.sync();
		}

		/**
		 * A shared executor cannot be shut down; all three shutdown methods throw
		 * UnsupportedOperationException instead.
		 */
		@Override public void shutdown()
		{
			throw new UnsupportedOperationException("can't shut down shared serial executor");
		}

		@Override public void waitForShutdown() throws IllegalStateException
		{
			throw new UnsupportedOperationException("can't shut down shared serial executor");
		}

		@Override public void shutdownAndWait() throws IllegalStateException
		{
			throw new UnsupportedOperationException("can't shut down shared serial executor");
		}
	}

}
