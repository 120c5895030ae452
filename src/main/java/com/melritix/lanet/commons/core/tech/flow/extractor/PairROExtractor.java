/*
 * Pairs the results of two child extractors, but only when the first result is present. If the
 * first child yields null, the second child is never run and the whole result is null. optimize
 * rebuilds the node through ExtractorClassUtils from the optimized children. Equality and hash
 * code compare only the two children.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class PairROExtractor<S, V, W> extends PortableExtractor<S, ImmutablePair<V, W>> {

	protected final PortableExtractor<S, V> extractor1;
	protected final PortableExtractor<S, W> extractor2;

	public PairROExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		this.extractor1 = extractor1;
		this.extractor2 = extractor2;
	}

	@Override
	public ImmutablePair<V, W> extract(S source) {
		V value1 = extractor1.extract(source);
		// For example, a first result of null skips extractor2 and returns null; a first result of
		// "a" with a second result of null gives the pair ("a", null).
		if(value1 != null) {
			W value2 = extractor2.extract(source);
			return new ImmutablePair<>(value1, value2);
		}
		return null;
	}

	@Override
	public PortableExtractor<S, ImmutablePair<V, W>> optimize() {
		return ExtractorClassUtils.getOptimizedCopy(
				this,
				OptimizedPairROExtractor.class,
				() -> Arrays.asList(extractor1, extractor2),
				() -> Arrays.asList(PortableExtractor.class, PortableExtractor.class),
				() -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
		);
	}

	protected PortableExtractor<S, ImmutablePair<V, W>> wrapInOriginalOptimizedClass() {
		// Wraps the existing children as they are; the optimized children are produced in
		// optimize, not here.
		return new OptimizedPairROExtractor<>(extractor1, extractor2);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PairROExtractor)) {
			return false;
		}
		PairROExtractor<?, ?, ?> proe = (PairROExtractor<?, ?, ?>) o;
		return Objects.equals(extractor1, proe.extractor1) && Objects.equals(extractor2, proe.extractor2);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(extractor1, extractor2);
	}

	@Override
	public final String toString() {
		return "PairROExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
	}
}
