/*
 * Filter that accepts every value except members of the set given at construction. The constructor
 * passes the set through checkNull and stores the result of CollectionUtils.toImmutableSet. accept
 * returns the negated membership test, so each value in that set is rejected and all others pass.
 */
package com.melritix.commons.filters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@Immutable
public class AcceptAllExcludingFilter<T> implements Filter<T> {

  private final Set<T> excludedDataProperties;

  public AcceptAllExcludingFilter(Set<T> excludedDataProperties) {
    ValidationUtils.checkNull(excludedDataProperties);
    this.excludedDataProperties = CollectionUtils.toImmutableSet(excludedDataProperties);
  }

  @Override
  public boolean accept(T data) {
    return !excludedDataProperties.contains(data);
  }

}
