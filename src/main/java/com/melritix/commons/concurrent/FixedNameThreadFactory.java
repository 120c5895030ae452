package com.melritix.commons.concurrent;

import java.util.concurrent.ThreadFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * A thread factory that gives every thread it makes the same name, for executors that run a single
 * thread.
 */
@ThreadSafe
public final class FixedNameThreadFactory implements ThreadFactory {

	private final String threadName;

	public FixedNameThreadFactory(String threadName) {
		if (threadName == null) throw new IllegalArgumentException("threadName is null");

		this.threadName = threadName;
	}

	@Override
	public Thread newThread(Runnable r) {
		if (r == null) throw new IllegalArgumentException("r is null");

		return new Thread(r, threadName);
	}

}
