/*
 * Acts as the optimized form of Tuple4Extractor: extract combines four delegate results into an
 * ImmutableTuple4 only when every value is present, and optimize returns this. Serialization
 * writes the wrapInOriginalOptimizedClass object and, on read, rebuilds a Tuple4Extractor and
 * optimizes it again.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutableTuple4;

import java.io.ObjectStreamException;

class OptimizedTuple4Extractor<S, V, W, X, Y> extends Tuple4Extractor<S, V, W, X, Y> {
  public OptimizedTuple4Extractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3, PortableExtractor<S, Y> extractor4) {
    super(extractor1, extractor2, extractor3, extractor4);
  }

  @Override
  public ImmutableTuple4<V, W, X, Y> extract(S source) {
    final V value1 = this.extractor1.extract(source);
    // Each level calls the next extractor only when the current value is non-null. If the third
    // value is null, for instance, the fourth extractor is skipped and null is returned; a tuple
    // results only when all four values are non-null.
    if (value1 != null) {
      final W value2 = this.extractor2.extract(source);
      if (value2 != null) {
        final X value3 = this.extractor3.extract(source);
        if (value3 != null) {
          final Y value4 = this.extractor4.extract(source);
          if (value4 != null) {
            return new ImmutableTuple4<>(value1, value2, value3, value4);
          }
        }
      }
    }
    return null;
  }

  @Override
  public PortableExtractor<S, ImmutableTuple4<V, W, X, Y>> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new Tuple4Extractor<S, V, W, X, Y>(this.extractor1, this.extractor2, this.extractor3, this.extractor4).optimize();
  }
}
