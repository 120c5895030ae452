/*
 * Acts as the optimized form of PrefilterAcceptExtractor: for each source, the predicate delegate
 * decides whether the value extractor runs, and optimize returns this. On read, serialization
 * rebuilds the plain form and optimizes it again.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedPrefilterAcceptExtractor<S, V> extends PrefilterAcceptExtractor<S, V> {
  public OptimizedPrefilterAcceptExtractor(PortableExtractor<? super S, ? extends V> extractor, PortableExtractor<? super S, Boolean> predicate) {
    super(extractor, predicate);
  }

  @Override
  public V extract(S source) {
    final Boolean predicateResult = this.predicate.extract(source);
    // A null predicate result counts as not accepted, which also keeps the unboxing from throwing;
    // the value extractor is called only when the result is TRUE.
    return predicateResult != null && predicateResult ? this.extractor.extract(source) : null;
  }

  @Override
  public PortableExtractor<S, V> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new PrefilterAcceptExtractor<S, V>(this.extractor, this.predicate).optimize();
  }
}
