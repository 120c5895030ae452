package com.melritix.commons.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Thread factory that names threads with a base name followed by an ascending number.
 * The thread IDs are sequential within an instance of this class, but not across multiple instantiations. Thread IDs are <i>not</i> truly unique.
 */
@ThreadSafe
public final class SequentialNameThreadFactory implements ThreadFactory {

	private final String baseThreadName;
	private final ThreadFactory threadFactory;

	/**
	 * Starts at 1, so a factory with base name "worker" names its threads "worker-1", "worker-2",
	 * and so on. The count is per instance only.
	 */
	private final AtomicInteger nextThreadId = new AtomicInteger(1);

	public SequentialNameThreadFactory(String baseThreadName) {
		this(baseThreadName, null);
	}
	public SequentialNameThreadFactory(String baseThreadName, ThreadFactory threadFactory) {
		if (baseThreadName == null) throw new IllegalArgumentException("baseThreadName is null");

		this.baseThreadName = baseThreadName;
		this.threadFactory = threadFactory;
	}

	@Override
	public Thread newThread(Runnable r) {
		if (r == null) throw new IllegalArgumentException("r is null");

		final Thread t;
		if (threadFactory != null) {
			t = threadFactory.newThread(r);
		} else {
			t = new Thread(r);
		}

		int id = nextThreadId.getAndIncrement();
		// This replaces any name the delegate factory gave the thread. The counter wraps to
		// negative after Integer.MAX_VALUE.
		t.setName(String.format("%s-%s", baseThreadName, id));

		return t;
	}

}
