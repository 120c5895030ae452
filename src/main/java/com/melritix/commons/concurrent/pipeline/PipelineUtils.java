/*
 * Adapters that lift per-item actions, functions and filters to work on lists of items, plus
 * wrappers that log and swallow any Throwable. The lifted functions drop null outputs, so a failed
 * item, which yields null, simply disappears from the batch.
 */
package com.melritix.commons.concurrent.pipeline;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PipelineUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	private PipelineUtils() {}

	/**
	 * An exception on one item is logged and the remaining items are still processed.
	 */
	public static <I> Consumer<List<I>> liftConsumer(final Consumer<I> action) {
		ValidationUtils.checkNull(action);

		final Consumer<I> a = suppressException(action);

		return (l) -> l.stream().forEach(a);
	}

	public static <I,O> Function<List<I>,List<O>> liftFunction(final Function<I,O> function) {
		ValidationUtils.checkNull(function);

		final Function<I,O> f = suppressException(function);

		return (l) -> {
			final List<O> r = new ArrayList<>(l.size());
			for (final I i : l) {
				final O o = f.apply(i);
				if (o != null)
					r.add(o);
			}

			// An empty batch is returned as null rather than as an empty list. Example: [1,2,3]
			// with f throwing on 2 gives [f(1), f(3)].
			return !r.isEmpty() ? r : null;
		};
	}

	public static <I,O> Function<List<I>,List<O>> liftAndFlattenFunction(final Function<I,List<O>> function) {
		ValidationUtils.checkNull(function);

		final Function<I,List<O>> f = suppressException(function);

		return (l) -> {
			final List<O> r = new ArrayList<>(l.size());
			for (final I i : l) {
				final List<O> o = f.apply(i);
				if (o != null)
					r.addAll(o);
			}

			return !r.isEmpty() ? r : null;
		};
	}

	public static <I> Function<List<I>,List<I>> liftFilter(final Predicate<I> predicate) {
		ValidationUtils.checkNull(predicate);

		// A rejected item maps to null and is dropped; a null item that passes is dropped too, as
		// is one whose predicate throws.
		final Function<I,I> function = (i) -> predicate.test(i) ? i : null;
		return liftFunction(function);
	}

	public static <I> Consumer<I> suppressException(final Consumer<I> action) {
		ValidationUtils.checkNull(action);

		return (i) -> {
			try {
				action.accept(i);
			} catch (final Throwable t) {
				LOGGER.error("exception in pipeline action", t);
			}
		};
	}

	public static <I,O> Function<I,O> suppressException(final Function<I,O> function) {
		ValidationUtils.checkNull(function);

		return (i) -> {
			try {
				return function.apply(i);
			} catch (final Throwable t) {
				LOGGER.error("exception in pipeline function", t);
				return null;
			}
		};
	}
}
