/*
 * Wraps one extractor and substitutes a fixed default whenever it yields null. optimize asks
 * ExtractorClassUtils.getOptimizedCopy for an OptimizedOrElseValueExtractor, and
 * wrapInOriginalOptimizedClass builds one directly, which that subclass's writeReplace serializes.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Extract the value, or the given default value when the extracted one is null
 */
class OrElseValueExtractor<S, V> extends PortableExtractor<S, V> {
  protected final PortableExtractor<S, V> extractor;
  /**
   * This may be null, since only the extractor goes through checkNull; in that case extract simply
   * passes through the delegate's result.
   */
  protected final V value;

  public OrElseValueExtractor(PortableExtractor<S, V> extractor, V value) {
    ValidationUtils.checkNull(extractor);
    this.extractor = extractor;
    this.value = value;
  }

  @Override
  public V extract(S source) {
    final V value = this.extractor.extract(source);
    return value != null ? value : this.value;
  }

  @Override
  public PortableExtractor<S, V> optimize() {
    // The three suppliers give the current arguments, the optimized class's erased constructor
    // parameter types (PortableExtractor, Object) and the arguments with the delegate optimized.
    // The default value itself is passed through unchanged.
    return ExtractorClassUtils.getOptimizedCopy(this, OptimizedOrElseValueExtractor.class,
      () -> Arrays.asList(this.extractor, this.value),
      () -> Arrays.asList(PortableExtractor.class, Object.class),
      () -> Arrays.asList(this.extractor.optimize(), this.value));
  }

  protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
    return new OptimizedOrElseValueExtractor<>(this.extractor, value);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Because instanceof is used and equals and hashCode are final, an optimized instance and a
    // plain one with the same delegate and default are equal and hash alike.
    if (!(o instanceof OrElseValueExtractor)) {
      return false;
    }
    final OrElseValueExtractor<?, ?> oeve = (OrElseValueExtractor<?, ?>) o;
    return Objects.equals(this.extractor, oeve.extractor)
      && Objects.equals(this.value, oeve.value);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.extractor, this.value);
  }

  @Override
  public final String toString() {
    // The class name is fixed text, so this final toString prints OrElseValueExtractor for the
    // optimized subclass too.
    return "OrElseValueExtractor[extractor=" + this.extractor + ",value=" + this.value + "]";
  }
}
