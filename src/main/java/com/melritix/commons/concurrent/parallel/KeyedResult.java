/*
 * Immutable outcome of one keyed computation: either a value or the Exception that replaced it,
 * with the key kept in both cases. eval runs a Supplier and picks success or failure. Callers then
 * test isSuccess and read getValue or getException, or call get to rethrow.
 */
package com.melritix.commons.concurrent.parallel;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;
import java.util.function.Supplier;

public final class KeyedResult<K,T> {
	private final K key;
	private final T value;
	private final Exception exception; /* if exception is null, then this object represents a successful iteration,
	                                      otherwise it represents a failed iteration */

	private KeyedResult(final K key, final T value, final Exception exception) {
		this.key = key;
		this.value = value;
		this.exception = exception;
	}

	public K getKey() {
		return key;
	}

	/**
	 * Only Exception is caught; an Error thrown by the supplier propagates out of eval.
	 */
	public static <K,T> KeyedResult<K,T> eval(final K key, final Supplier<T> supplier) {
		ValidationUtils.checkNull(supplier);
		try {
			return success(key, supplier.get());
		} catch (final Exception e) {
			return failure(key, e);
		}
	}

	/**
	 * Key and value may be null; a null value is still a success.
	 */
	public static <K,T> KeyedResult<K,T> success(final K key, final T value) {
		return new KeyedResult<>(key, value, null);
	}

	public static <K,T> KeyedResult<K,T> failure(final K key, final Exception exception) {
		ValidationUtils.checkNull(exception);
		return new KeyedResult<>(key, null, exception);
	}

	public boolean isSuccess() {
		return (exception == null);
	}

	public boolean isFailure() {
		return (exception != null);
	}

	public T getValue() {
		if(exception != null) {
			throw new IllegalStateException("not a successful result", exception);
		}
		return value;
	}

	public Exception getException() {
		if(exception == null) {
			throw new IllegalStateException("not a failure result");
		}
		return exception;
	}

	/**
	 * Rethrows the stored exception itself, so its checked type reaches the caller.
	 */
	public T get() throws Exception {
		if(exception != null)
			throw exception;
		return value;
	}

	/**
	 * Throwable does not override equals, so two failures with distinct exception instances are
	 * unequal even when key and message match.
	 */
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof KeyedResult<?,?>))
			return false;

		final KeyedResult<?,?> kr = (KeyedResult<?,?>) o;

		return (Objects.equals(key, kr.key) &&
		        Objects.equals(value, kr.value) &&
		        Objects.equals(exception, kr.exception));
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value, exception);
	}

	@Override
	public String toString() {
		return "KeyedResult[key=" + key + ",value=" + value + ",exception=" + exception + "]";
	}
}
