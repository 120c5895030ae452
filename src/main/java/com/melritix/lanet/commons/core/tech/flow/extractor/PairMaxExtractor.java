/*
 * Builds one value from two child extractors by giving each the same source and keeping the larger
 * of the two results. Both children always run, first then second, and the choice between the
 * results is made by CollectionUtils.maxNullable, so any null rules live there. optimize hands the
 * children to ExtractorClassUtils to build an optimized copy. Equality, hash code and text depend
 * only on the two children.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class PairMaxExtractor<S, V extends Comparable<V>> extends PortableExtractor<S, V> {

	protected final PortableExtractor<S, V> extractor1;
	protected final PortableExtractor<S, V> extractor2;

	public PairMaxExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, V> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		this.extractor1 = extractor1;
		this.extractor2 = extractor2;
	}

	@Override
	public V extract(S source) {
		V value1 = extractor1.extract(source);
		V value2 = extractor2.extract(source);
		return CollectionUtils.maxNullable(value1, value2);
	}

	@Override
	public PortableExtractor<S, V> optimize() {
		// The suppliers give the current children, their declared types, and the children's
		// optimized forms. Because they are lambdas, none of them is evaluated unless the helper
		// calls it.
		return ExtractorClassUtils.getOptimizedCopy(
				this,
				OptimizedPairMaxExtractor.class,
				() -> Arrays.asList(extractor1, extractor2),
				() -> Arrays.asList(PortableExtractor.class, PortableExtractor.class),
				() -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
		);
	}

	protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
		return new OptimizedPairMaxExtractor<>(extractor1, extractor2);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The check is instanceof, not a class comparison, so a subclass with equal children
		// compares equal; equals and hashCode are final so they stay consistent with each other.
		if (!(o instanceof PairMaxExtractor)) {
			return false;
		}
		PairMaxExtractor<?, ?> pme = (PairMaxExtractor<?, ?>) o;
		return Objects.equals(extractor1, pme.extractor1) && Objects.equals(extractor2, pme.extractor2);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(extractor1, extractor2);
	}

	@Override
	public final String toString() {
		return "PairMaxExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
	}
}
