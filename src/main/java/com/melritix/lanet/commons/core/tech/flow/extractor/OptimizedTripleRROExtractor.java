/*
 * Acts as the optimized form of TripleRROExtractor: extract builds a triple only when the first
 * two delegate values are present, and optimize returns this. Serialization writes the
 * wrapInOriginalOptimizedClass object and re-optimizes a rebuilt TripleRROExtractor on read.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutableTriple;

import java.io.ObjectStreamException;

class OptimizedTripleRROExtractor<S, V, W, X> extends TripleRROExtractor<S, V, W, X> {
  public OptimizedTripleRROExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3) {
    super(extractor1, extractor2, extractor3);
  }

  @Override
  public ImmutableTriple<V, W, X> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    if (value1 != null) {
      final W value2 = this.extractor2.extract(source);
      // The first two values gate the result, but the third is taken as is. For example, values
      // (a, b, null) give a triple holding a null, while (a, null, ...) returns null and never
      // calls the third extractor.
      if (value2 != null) {
        final X value3 = this.extractor3.extract(source);
        return new ImmutableTriple<>(value1, value2, value3);
      }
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
    return new TripleRROExtractor<S, V, W, X>(this.extractor1, this.extractor2, this.extractor3).optimize();
  }
}
