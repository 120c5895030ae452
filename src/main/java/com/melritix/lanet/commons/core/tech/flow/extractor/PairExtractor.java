/*
 * Combines two extractors into an ImmutablePair built from one source, returning null unless both
 * results are non-null. optimize gives ExtractorClassUtils.getOptimizedCopy the current delegates,
 * the erased constructor types of OptimizedPairExtractor and the optimized delegates.
 * wrapInOriginalOptimizedClass builds an OptimizedPairExtractor over the same delegates, which
 * that subclass's writeReplace serializes.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class PairExtractor<S, V, W> extends PortableExtractor<S, ImmutablePair<V, W>> {
  protected final PortableExtractor<S, V> extractor1;
  protected final PortableExtractor<S, W> extractor2;

  public PairExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    this.extractor1 = extractor1;
    this.extractor2 = extractor2;
  }

  @Override
  public ImmutablePair<V, W> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    // The check short-circuits: for a source whose first value is null, the second extractor is
    // never called.
    if (value1 != null) {
      final W value2 = this.extractor2.extract(source);
      if (value2 != null) {
        return new ImmutablePair<>(value1, value2);
      }
    }
    return null;
  }

  @Override
  public PortableExtractor<S, ImmutablePair<V, W>> optimize() {
    // Each list has two entries, one per constructor parameter and in order; the third list calls
    // optimize on both delegates.
    return ExtractorClassUtils.getOptimizedCopy(this, OptimizedPairExtractor.class,
      () -> Arrays.asList(this.extractor1, this.extractor2),
      () -> Arrays.asList(PortableExtractor.class, PortableExtractor.class),
      () -> Arrays.asList(this.extractor1.optimize(), this.extractor2.optimize()));
  }

  protected PortableExtractor<S, ImmutablePair<V, W>> wrapInOriginalOptimizedClass() {
    // This uses the stored delegates as they are, not their optimized copies.
    return new OptimizedPairExtractor<>(this.extractor1, this.extractor2);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // instanceof lets an OptimizedPairExtractor equal a PairExtractor with the same delegates, and
    // because equals and hashCode are final, that equality stays symmetric and the hashes match.
    if (!(o instanceof PairExtractor)) {
      return false;
    }
    final PairExtractor<?, ?, ?> pe = (PairExtractor<?, ?, ?>) o;
    return Objects.equals(this.extractor1, pe.extractor1) && Objects.equals(this.extractor2, pe.extractor2);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.extractor1, this.extractor2);
  }

  @Override
  public final String toString() {
    // The class name is fixed text, so the optimized subclass also prints as PairExtractor.
    return "PairExtractor[extractor1=" + this.extractor1 + ",extractor2=" + this.extractor2 + "]";
  }
}
