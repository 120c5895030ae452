/*
 * Acts as the optimized form of PrefilterRejectExtractor: the value extractor runs only when the
 * predicate delegate rejects the source, and optimize returns this. On read, serialization
 * rebuilds the plain form and optimizes it again.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedPrefilterRejectExtractor<S, V> extends PrefilterRejectExtractor<S, V> {
  public OptimizedPrefilterRejectExtractor(PortableExtractor<? super S, ? extends V> extractor, PortableExtractor<? super S, Boolean> predicate) {
    super(extractor, predicate);
  }

  @Override
  public V extract(S source) {
    final Boolean predicateResult = this.predicate.extract(source);
    // Only FALSE lets the extractor run; a null predicate result returns null just as TRUE does,
    // and the null check comes before unboxing.
    return predicateResult != null && !predicateResult ? this.extractor.extract(source) : null;
  }

  @Override
  public PortableExtractor<S, V> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new PrefilterRejectExtractor<S, V>(this.extractor, this.predicate).optimize();
  }
}
