/*
 * Acts as the optimized form of TripleExtractor: extract builds a triple from three delegates only
 * when every value is present, and optimize returns this. Serialization writes the
 * wrapInOriginalOptimizedClass object and re-optimizes a rebuilt TripleExtractor on read.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutableTriple;

import java.io.ObjectStreamException;

class OptimizedTripleExtractor<S, V, W, X> extends TripleExtractor<S, V, W, X> {
  public OptimizedTripleExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3) {
    super(extractor1, extractor2, extractor3);
  }

  @Override
  public ImmutableTriple<V, W, X> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    // Each later extractor runs only after the earlier values are non-null. If the second value is
    // null, the third is never called and the result is null; a triple comes back only when all
    // three values are non-null.
    if (value1 != null) {
      final W value2 = this.extractor2.extract(source);
      if (value2 != null) {
        final X value3 = this.extractor3.extract(source);
        if (value3 != null) {
          return new ImmutableTriple<>(value1, value2, value3);
        }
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
    return new TripleExtractor<S, V, W, X>(this.extractor1, this.extractor2, this.extractor3).optimize();
  }
}
