/*
 * Acts as the already-optimized form of OrElseValueExtractor. extract returns the delegate's
 * value, or the stored default when that value is null, and optimize returns this. Serialization
 * writes a fresh instance, and reading rebuilds the plain form and optimizes it again.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedOrElseValueExtractor<S, V> extends OrElseValueExtractor<S, V> {
  public OptimizedOrElseValueExtractor(PortableExtractor<S, V> extractor, V value) {
    super(extractor, value);
  }

  @Override
  public V extract(S source) {
    final V value = extractor.extract(source);
    return value != null ? value : this.value;
  }

  @Override
  public PortableExtractor<S, V> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new OrElseValueExtractor<S, V>(this.extractor, this.value).optimize();
  }
}
