/*
 * Produces sequential names by appending a shared atomic counter to a fixed prefix, so concurrent
 * callers each get a distinct name.
 */
package com.melritix.commons.text;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * Generates the names {@code <prefix>1}, {@code <prefix>2}, ... in order.
 */
@ThreadSafe
public class CountingNameGenerator implements NameGenerator {

	private final String prefix;
	private final AtomicLong counter = new AtomicLong();

	public CountingNameGenerator(String prefix) {
		if (prefix == null)
			throw new IllegalArgumentException("prefix is null");

		this.prefix = prefix;
	}

	@Override
	public String nextName() {
		// incrementAndGet starts at 1, so with prefix "n" the first name is "n1".
		return prefix + counter.incrementAndGet();
	}
}
