/*
 * Static helpers for functional code: constant functions, capturing a Supplier's result or
 * RuntimeException as a pair, memoising suppliers eagerly or lazily, mapping and filtering
 * collections into frozen lists, and adapting checked-exception lambdas to java.util.function
 * types. tryGet and extractResult work as a pair: tryGet stores either a value or the thrown
 * RuntimeException, and extractResult later returns or rethrows it. That lets cache and lazyCache
 * replay a failure on every call. The unchecked adapters all go through unchecked, so checked
 * exceptions are wrapped in one place.
 */
package com.melritix.commons.function;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class FunctionUtils {

    private FunctionUtils() {
    }

    /**
     *********************
     * TRANSFORM OBJECTS *
     *********************
     */

    public static <T, R> Function<T, R> constantFunction(R result) {
        return input -> result;
    }

    /**
     ***********************************************
     * COMPUTE ONCE / TRANSFORM EXCEPTION TO VALUE *
     ***********************************************
     */

    public static <T> ImmutablePair<T, RuntimeException> tryGet(Supplier<T> f) {
        // Only RuntimeException is captured; Errors propagate. A successful null result gives the
        // pair (null, null).
        T value = null;
        RuntimeException exception = null;
        try {
            value = f.get();
        } catch (RuntimeException e) {
            exception = e;
        }
        return ImmutablePair.makePair(value, exception);
    }

    public static <T> T extractResult(ImmutablePair<T, RuntimeException> result) {
        // The exception slot is checked first, and the same exception instance is rethrown on
        // every call that reads this pair.
        if (result.getSecond() != null) {
            throw result.getSecond();
        } else {
            return result.getFirst();
        }
    }

    public static <T> Supplier<T> cache(Supplier<T> f) {
        // f runs immediately and once, when cache is called; the returned supplier only replays
        // that stored value or exception.
        ImmutablePair<T, RuntimeException> result = tryGet(f);
        return () -> extractResult(result);
    }

    public static <T> Supplier<T> lazyCache(Supplier<T> f) {
        AtomicBoolean computed = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        MutableSingleton<ImmutablePair<T, RuntimeException>> resultHolder = new MutableSingleton<>();
        return () -> {
            ImmutablePair<T, RuntimeException> result;
            // Only the first caller wins the compareAndSet and computes; every later or concurrent
            // caller blocks on the latch, so f runs at most once.
            if (computed.compareAndSet(false, true)) {
                result = tryGet(f);
                resultHolder.set(result);
                // Counting down after set means a waiter that passes the latch reads the already
                // stored pair.
                done.countDown();
            } else {
                ThreadUtils.awaitUninterruptibly(done);
                result = resultHolder.get();
            }
            return extractResult(result);
        };
    }


    /**
     ****************
     * MAP / FILTER *
     ****************
     */

    public static <A, B> List<B> map(Collection<A> c, Function<A, B> f) {
        ValidationUtils.checkNull(c);
        ValidationUtils.checkNull(f);
        // Sized to c.size() because the result has exactly one entry per element, in iteration
        // order.
        ImmutableListBuilder<B> result = new ImmutableListBuilder<>(c.size());
        for (A a : c) {
            result.add(f.apply(a));
        }
        return result.freeze();
    }

    public static <A> List<A> filter(Collection<A> c, Predicate<A> predicate) {
        ValidationUtils.checkNull(c);
        ValidationUtils.checkNull(predicate);
        // The capacity is only an upper bound; kept elements retain the collection's iteration
        // order.
        ImmutableListBuilder<A> result = new ImmutableListBuilder<>(c.size());
        for (A a : c) {
            if (predicate.test(a)) {
                result.add(a);
            }
        }
        return result.freeze();
    }


    /*************************************
     * UNCHECKED CHECKED-LAMBDA INTERFACE
     *************************************/
    public static <T> T unchecked(CheckedSupplier<T> f) {
        // RuntimeExceptions pass through unchanged, other exceptions are wrapped with an empty
        // message and the original as cause, and Errors are not caught.
        try {
            return f.apply();
        } catch (RuntimeException e) {
            // Do not wrap RuntimeException
            throw e;
        } catch (Exception e) {
            // Wrap with RuntimeException
            throw new RuntimeException("", e);
        }
    }

    public static <T> Supplier<T> uncheckedSupplier(CheckedSupplier<T> f) {
        // No caching: each get call runs f again under the same wrapping rules.
        return () -> unchecked(f::apply);
    }

    public static <T, R> Function<T, R> uncheckedFunction(CheckedFunction<T, R> f) {
        // The argument is captured per call, so each apply evaluates f afresh through unchecked.
        return t -> unchecked(() -> f.apply(t));
    }

    public static <T, U, R> BiFunction<T, U, R> uncheckedBiFunction(CheckedBiFunction<T, U, R> f) {
        return (t, u) -> unchecked(() -> f.apply(t, u));
    }
}
