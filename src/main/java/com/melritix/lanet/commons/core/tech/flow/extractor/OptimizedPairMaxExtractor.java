/*
 * Acts as the optimized form of PairMaxExtractor: extract runs both delegates and passes the two
 * results to CollectionUtils.maxNullable, and optimize returns this. Serialization swaps in the
 * wrapInOriginalOptimizedClass object, then rebuilds and re-optimizes on read.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.CollectionUtils;

import java.io.ObjectStreamException;

class OptimizedPairMaxExtractor<S, V extends Comparable<V>> extends PairMaxExtractor<S, V> {
  public OptimizedPairMaxExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, V> extractor2) {
    super(extractor1, extractor2);
  }

  @Override
  public V extract(S source) {
    final V value1 = this.extractor1.extract(source);
    // Both extractors always run, even when the first result is null, because nothing
    // short-circuits here.
    final V value2 = this.extractor2.extract(source);
    return CollectionUtils.maxNullable(value1, value2);
  }

  @Override
  public PortableExtractor<S, V> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new PairMaxExtractor<S, V>(this.extractor1, this.extractor2).optimize();
  }
}
