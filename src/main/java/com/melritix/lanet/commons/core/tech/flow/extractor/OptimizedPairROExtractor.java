/*
 * Acts as the optimized form of PairROExtractor: extract builds a pair gated on the first delegate
 * and optimize returns this. Serialization writes the wrapInOriginalOptimizedClass object and, on
 * read, re-optimizes a rebuilt PairROExtractor.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.io.ObjectStreamException;

class OptimizedPairROExtractor<S, V, W> extends PairROExtractor<S, V, W> {
  public OptimizedPairROExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
    super(extractor1, extractor2);
  }

  @Override
  public ImmutablePair<V, W> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    // Only the first value gates the result. When it is non-null, the second extractor runs and
    // its result, null or not, fills the pair; a null first value returns null without calling the
    // second.
    if (value1 != null) {
      final W value2 = this.extractor2.extract(source);
      return new ImmutablePair<>(value1, value2);
    }
    return null;
  }

  @Override
  public PortableExtractor<S, ImmutablePair<V, W>> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new PairROExtractor<S, V, W>(this.extractor1, this.extractor2).optimize();
  }
}
