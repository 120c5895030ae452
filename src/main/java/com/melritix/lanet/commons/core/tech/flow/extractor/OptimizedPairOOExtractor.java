/*
 * Acts as the optimized form of PairOOExtractor: extract builds a pair from two delegate results
 * and optimize returns this. The serialization hooks write the wrapInOriginalOptimizedClass object
 * and, on read, rebuild a PairOOExtractor and optimize it again.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.io.ObjectStreamException;

class OptimizedPairOOExtractor<S, V, W> extends PairOOExtractor<S, V, W> {
  public OptimizedPairOOExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
    super(extractor1, extractor2);
  }

  @Override
  public ImmutablePair<V, W> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    final W value2 = this.extractor2.extract(source);
    // extract itself never returns null: both extractors always run, and null results go into the
    // pair as they are.
    return new ImmutablePair<>(value1, value2);
  }

  @Override
  public PortableExtractor<S, ImmutablePair<V, W>> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new PairOOExtractor<S, V, W>(this.extractor1, this.extractor2).optimize();
  }
}
