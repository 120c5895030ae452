/*
 * Acts as the optimized form of WithFallbackExtractor: extract takes the first delegate's value
 * and asks the second only when that value is null, and optimize returns this. On read,
 * serialization rebuilds the plain form and optimizes it again.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedWithFallbackExtractor<S, V> extends WithFallbackExtractor<S, V> {
  public OptimizedWithFallbackExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<? super S, ? extends V> extractor2) {
    super(extractor1, extractor2);
  }

  @Override
  public V extract(S source) {
    V value = this.extractor1.extract(source);
    // The fallback runs only on null, so a non-null first result skips it; if both extractors
    // yield null, the result is still null.
    if (value == null) {
      value = this.extractor2.extract(source);
    }
    return value;
  }

  @Override
  public PortableExtractor<S, V> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new WithFallbackExtractor<S, V>(this.extractor1, this.extractor2).optimize();
  }
}
