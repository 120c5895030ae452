package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Holds a set of values that keep their own bucket plus the single value used for the 'Other'
 * bucket.
 */
@Immutable
public final class KeepAndOtherValues<T extends Serializable> implements Serializable {
  private final ImmutableSet<T> valuesToKeep;
  private final T valueOfOther;

  /**
   * Create a new set of values to keep and a singular value for the 'Other' bucket
   * requires a non null set of values to keep and a non null other value
   * @param valuesToKeep set of values to keep
   * @param valueOfOther value of 'other' category
   */
  public KeepAndOtherValues(ImmutableSet<T> valuesToKeep, T valueOfOther) {
    ValidationUtils.checkNull(valuesToKeep);
    ValidationUtils.checkNull(valueOfOther);
    this.valuesToKeep = valuesToKeep;
    this.valueOfOther = valueOfOther;
  }

  public ImmutableSet<T> getValuesToKeep() {
    return valuesToKeep;
  }

  public T getValueOfOther() {
    return valueOfOther;
  }

  @Override
  public String toString() {
    // Prints only the kept values; the 'Other' value is not included.
    return valuesToKeep.toString();
  }
}
