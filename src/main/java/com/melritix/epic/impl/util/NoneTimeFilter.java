/*
 * Time filter that rejects every interval, whatever its start and end, shared through the single
 * INSTANCE.
 */
package com.melritix.epic.impl.util;

import com.melritix.epic.TimeFilter;

public final class NoneTimeFilter implements TimeFilter {
  public static final TimeFilter INSTANCE = new NoneTimeFilter();

  private NoneTimeFilter() {
  }

  @Override
  public boolean accept(long startMillis, long endMillis) {
    return false;
  }
}
