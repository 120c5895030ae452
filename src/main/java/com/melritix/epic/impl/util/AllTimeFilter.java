/*
 * Time filter that accepts every interval, whatever its start and end, shared through the single
 * INSTANCE.
 */
package com.melritix.epic.impl.util;

import com.melritix.epic.TimeFilter;

public final class AllTimeFilter implements TimeFilter {
  public static final TimeFilter INSTANCE = new AllTimeFilter();

  private AllTimeFilter() {
  }

  @Override
  public boolean accept(long startMillis, long endMillis) {
    return true;
  }
}
