package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs on its own thread and logs, every delay milliseconds at debug level, the load of an
 * aggregation thread pool (pool size, active threads, queued and completed tasks) until
 * {@link #shutdown()} is called.
 */
public class ThreadPoolMonitor implements Runnable {
	private static final Logger LOGGER = LogManager.getLogger();

	private final String name;
	private final ThreadPoolExecutor executor;
	private final int delayMillis;
	private volatile boolean running = true;

	public ThreadPoolMonitor(String name, ThreadPoolExecutor executor, int delayMillis) {
		ValidationUtils.checkNull(name);
		ValidationUtils.checkNull(executor);
		ValidationUtils.checkNegative(delayMillis);

		this.name = name;
		this.executor = executor;
		this.delayMillis = delayMillis;
	}

	@Override
	public void run() {
		while (running) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("[%s] pool: %d/%d, active: %d, queued: %d, completed: %d, tasks: %d, shutdown: %s, terminated: %s",
						name, executor.getPoolSize(), executor.getCorePoolSize(), executor.getActiveCount(), executor.getQueue().size(),
						executor.getCompletedTaskCount(), executor.getTaskCount(), executor.isShutdown(), executor.isTerminated()));
			}
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				running = false;
			}
		}
	}

	/**
	 * Stops the monitor after its current pause.
	 */
	public void shutdown() {
		running = false;
	}
}
