/*
 * Runs a function over every element on the shared executor and returns the results as an Iterable
 * in completion order. Every static factory reduces to runWithKey, which submits all tasks
 * immediately, before anyone iterates. Each task wraps its outcome in a KeyedResult, so a failing
 * element yields a failure result rather than a failed Future. Results are taken from the
 * CompletionService once and cached, so later iterators replay the same sequence.
 */
package com.melritix.commons.concurrent.parallel;

import com.google.common.collect.Streams;
import com.melritix.commons.collection.EmptyIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface Parallel<K,R> extends Iterable<KeyedResult<K,R>> {
	/**
	 * Keys are 0 to count-1; a count of zero or less gives an empty Parallel.
	 */
	public static <R> Parallel<Integer,R> run(final int count, final Function<Integer, R> function) {
		ValidationUtils.checkNull(function);
		return run(IntStream.range(0, count).boxed().collect(Collectors.toList()), function);
	}

	public static <T,R> Parallel<T,R> run(final Collection<T> collection, final Function<T, R> function) {
		ValidationUtils.checkNull(collection);
		ValidationUtils.checkNull(function);

		// Each element becomes its own key with a null payload, and the lambda ignores the
		// payload, so each result's key is the input element.
		final Collection<ImmutablePair<T,Object>> paired = collection.stream().map((t) -> new ImmutablePair<>(t, null)).collect(Collectors.toList());
		return runWithKey(paired, (t,k) -> function.apply(t));
	}

	public static <T,R> Parallel<Integer,R> runWithIndex(final Collection<T> collection, final BiFunction<Integer,T,R> function) {
		ValidationUtils.checkNull(collection);
		ValidationUtils.checkNull(function);

		// Keys are the elements' positions in the collection's iteration order, narrowed to int.
		final Collection<ImmutablePair<Integer,T>> indexed = Streams.mapWithIndex(collection.stream(), (t,i) -> new ImmutablePair<>((int)i, t)).collect(Collectors.toList());
		return runWithKey(indexed, function);
	}

	public static <K,T,R> Parallel<K,R> runWithKey(final Collection<ImmutablePair<K,T>> collection, final BiFunction<K,T,R> function) {
		ValidationUtils.checkNull(collection);
		ValidationUtils.checkNull(function);

		final int size = collection.size();
		// Nothing is submitted and every iterator is empty.
		if (size == 0)
			return () -> new EmptyIterator<>();

		final CompletionService<KeyedResult<K,R>> completionService = new ExecutorCompletionService<>(ThreadManagement.getSharedExecutorService());

		for (final ImmutablePair<K,T> pair : collection) {
			final K key = pair.getFirst();
			final T element = pair.getSecond();

			final Callable<KeyedResult<K,R>> task =  () -> KeyedResult.eval(key, () -> function.apply(key, element));
			completionService.submit(task);
		}

		final Parallel<K,R> parallel = new Parallel<K,R>() {
			// Shared by all iterators of this Parallel: a result is taken from the
			// CompletionService only when no iterator has taken it yet.
			private final List<KeyedResult<K,R>> cachedResults = new ArrayList<>(size);
			
			@Override
			public Iterator<KeyedResult<K,R>> iterator() {
				return new Iterator<KeyedResult<K,R>>() {
					private int index;
					
					@Override
					public synchronized boolean hasNext() {
						return index < size;
					}
	
					@Override
					public synchronized KeyedResult<K,R> next() {
						if (index >= size)
							throw new NoSuchElementException();
						
						// Held across the blocking take so two iterators cannot both take a result
						// for the same index. Example: with size 3 and a first iterator that
						// consumed 2, a second iterator returns cached entries 0 and 1, then takes
						// the third.
						synchronized (cachedResults) {
							if (index < cachedResults.size())
								return cachedResults.get(index++);
							
							final KeyedResult<K,R> indexedResult = getUnchecked(ThreadUtils.takeUninterruptibly(completionService));
							cachedResults.add(indexedResult);
							
							index++;
							return indexedResult;
						}
					}
					
					private <A> A getUnchecked(final Future<A> future) {
						try {
							return ThreadUtils.getUninterruptibly(future);						
						} catch (final Exception e) {
							// Whatever getUninterruptibly throws is rethrown unchecked with an
							// empty message.
							throw new RuntimeException("", e);
						}
					}
				};
			}
		};

		return parallel;
	}
}
