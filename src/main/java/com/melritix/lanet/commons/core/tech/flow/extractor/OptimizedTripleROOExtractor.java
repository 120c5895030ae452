/*
 * Acts as the optimized form of TripleROOExtractor: extract builds a triple gated on the first
 * delegate's value and optimize returns this. Serialization writes the
 * wrapInOriginalOptimizedClass object and re-optimizes a rebuilt TripleROOExtractor on read.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutableTriple;

import java.io.ObjectStreamException;

class OptimizedTripleROOExtractor<S, V, W, X> extends TripleROOExtractor<S, V, W, X> {
  public OptimizedTripleROOExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3) {
    super(extractor1, extractor2, extractor3);
  }

  @Override
  public ImmutableTriple<V, W, X> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    // Only the first value is required. When it is non-null, the second and third extractors both
    // run and may contribute nulls; otherwise neither runs and null is returned.
    if (value1 != null) {
      final W value2 = this.extractor2.extract(source);
      final X value3 = this.extractor3.extract(source);
      return new ImmutableTriple<>(value1, value2, value3);
    }
    return null;
  }

  @Override
  public PortableExtractor<S, ImmutableTriple<V, W, X>> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new TripleROOExtractor<S, V, W, X>(this.extractor1, this.extractor2, this.extractor3).optimize();
  }
}
