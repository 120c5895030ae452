/*
 * Acts as the optimized form of PairExtractor: extract pairs two delegate results and optimize
 * returns the same instance. On write, serialization substitutes the wrapInOriginalOptimizedClass
 * object; on read, it rebuilds a PairExtractor and optimizes it again.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.io.ObjectStreamException;

class OptimizedPairExtractor<S, V, W> extends PairExtractor<S, V, W> {
  public OptimizedPairExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
    super(extractor1, extractor2);
  }

  @Override
  public ImmutablePair<V, W> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    // The second extractor runs only when the first yields non-null, and either null gives null,
    // so a pair is never half-filled.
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
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new PairExtractor<S, V, W>(this.extractor1, this.extractor2).optimize();
  }
}
