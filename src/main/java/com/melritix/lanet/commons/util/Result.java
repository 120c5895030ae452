package com.melritix.lanet.commons.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * The outcome of an operation: either a value (which may be null) or the throwable that ended it.
 */
public final class Result<T> implements Serializable {

    private final T value;
    private final Throwable throwable;

    private Result(T value, Throwable throwable) {
        this.value = value;
        this.throwable = throwable;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> failure(Throwable throwable) {
        if (throwable == null) {
            throw new IllegalArgumentException("throwable is null");
        }
        return new Result<>(null, throwable);
    }

    public boolean isSuccess() {
        return throwable == null;
    }

    public boolean isFailure() {
        return throwable != null;
    }

    /**
     * @throws IllegalStateException if this is a failure
     */
    public T getValue() {
        if (throwable != null) {
            throw new IllegalStateException("result is a failure", throwable);
        }
        return value;
    }

    /**
     * Returns the value of a success, or throws the throwable of a failure.
     */
    public T get() throws Throwable {
        if (throwable != null) {
            throw throwable;
        }
        return value;
    }

    /**
     * Returns the throwable of a failure, or null for a success.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Result)) {
            return false;
        }
        Result<?> result = (Result<?>) o;
        return Objects.equals(value, result.value) && Objects.equals(throwable, result.throwable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, throwable);
    }

    @Override
    public String toString() {
        return isSuccess() ? "Result[value=" + value + "]" : "Result[throwable=" + throwable + "]";
    }
}
