/*
 * Filter whose accept returns true for every value, including null, and ignores its argument.
 */
package com.melritix.commons.filters;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@Immutable
public class AcceptAllFilter<T> implements Filter<T> {

  @Override
  public boolean accept(T data) {
    return true;
  }

}
