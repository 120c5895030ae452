/*
 * Acts as the optimized form of TripleOOOExtractor: extract builds a triple from three delegate
 * results and optimize returns this. The serialization hooks write the
 * wrapInOriginalOptimizedClass object and, on read, rebuild and re-optimize a TripleOOOExtractor.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutableTriple;

import java.io.ObjectStreamException;

class OptimizedTripleOOOExtractor<S, V, W, X> extends TripleOOOExtractor<S, V, W, X> {
  public OptimizedTripleOOOExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3) {
    super(extractor1, extractor2, extractor3);
  }

  @Override
  public ImmutableTriple<V, W, X> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    final W value2 = this.extractor2.extract(source);
    final X value3 = this.extractor3.extract(source);
    // All three extractors always run, in order, and any null results are stored in the triple as
    // they are, so the triple itself is never null.
    return new ImmutableTriple<>(value1, value2, value3);
  }

  @Override
  public PortableExtractor<S, ImmutableTriple<V, W, X>> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new TripleOOOExtractor<S, V, W, X>(this.extractor1, this.extractor2, this.extractor3).optimize();
  }
}
