/*
 * Runs two child extractors on the same source and returns both results as an ImmutablePair.
 * Neither result is checked, so a null from either child goes into the pair as is. The first child
 * always runs before the second. optimize delegates to ExtractorClassUtils with the current
 * children, their types and their optimized forms. Equality and hash code compare the children by
 * value.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class PairOOExtractor<S, V, W> extends PortableExtractor<S, ImmutablePair<V, W>> {

	protected final PortableExtractor<S, V> extractor1;
	protected final PortableExtractor<S, W> extractor2;

	public PairOOExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		this.extractor1 = extractor1;
		this.extractor2 = extractor2;
	}

	@Override
	public ImmutablePair<V, W> extract(S source) {
		// There is no short-circuit: if extractor1 yields null, extractor2 still runs, and the
		// result is a pair whose first element is null, never a null pair.
		V value1 = extractor1.extract(source);
		W value2 = extractor2.extract(source);
		return new ImmutablePair<>(value1, value2);
	}

	@Override
	public PortableExtractor<S, ImmutablePair<V, W>> optimize() {
		return ExtractorClassUtils.getOptimizedCopy(
				this,
				OptimizedPairOOExtractor.class,
				() -> Arrays.asList(extractor1, extractor2),
				() -> Arrays.asList(PortableExtractor.class, PortableExtractor.class),
				() -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
		);
	}

	protected PortableExtractor<S, ImmutablePair<V, W>> wrapInOriginalOptimizedClass() {
		return new OptimizedPairOOExtractor<>(extractor1, extractor2);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Any subclass instance with equal children also matches, because the test is instanceof.
		if (!(o instanceof PairOOExtractor)) {
			return false;
		}
		PairOOExtractor<?, ?, ?> pooe = (PairOOExtractor<?, ?, ?>) o;
		return Objects.equals(extractor1, pooe.extractor1) && Objects.equals(extractor2, pooe.extractor2);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(extractor1, extractor2);
	}

	@Override
	public final String toString() {
		return "PairOOExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
	}
}
