/*
 * Acts as the optimized form of SwitchOnExtractor: a selector delegate yields a number that picks
 * one extractor from the case list for the same source, and optimize returns this. Serialization
 * rebuilds the plain form and optimizes it again on read.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.ImmutableList;

import java.io.ObjectStreamException;

class OptimizedSwitchOnExtractor<S, V> extends SwitchOnExtractor<S, V> {
  public OptimizedSwitchOnExtractor(PortableExtractor<? super S, ? extends Number> caseSelector, ImmutableList<? extends PortableExtractor<? super S, ? extends V>> cases) {
    super(caseSelector, cases);
  }

  @Override
  public V extract(S source) {
    final Number selection = caseSelector.extract(source);
    if (selection == null) {
      return null;
    }

    // intValue truncates fractions and narrows wider types: 2.9 gives 2, and a Long of 4294967296
    // gives 0. With three cases, indexes 0 to 2 pick a case, while -1 or 3 return null.
    final int index = selection.intValue();
    return 0 <= index && index < cases.size()
      ? cases.get(index).extract(source)
      : null;
  }

  @Override
  public PortableExtractor<S, V> optimize() {
    return this;
  }

  private Object writeReplace() throws ObjectStreamException {
    return this.wrapInOriginalOptimizedClass();
  }

  private Object readResolve() throws ObjectStreamException {
    return new SwitchOnExtractor<S, V>(this.caseSelector, this.cases).optimize();
  }
}
