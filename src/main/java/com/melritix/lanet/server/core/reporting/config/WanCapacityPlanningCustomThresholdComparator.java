package com.melritix.lanet.server.core.reporting.config;

import java.util.Comparator;
import java.util.function.Function;

// Orders threshold configs by ascending rank; configs with rank -1 are placed at the end.
// If the current config rank is -1, it goes after the compared config.
// If the compared config rank is -1, the current config goes before it.
// Otherwise the ranks are compared.
public class WanCapacityPlanningCustomThresholdComparator<T> implements Comparator<T> {
  private final Function<T, Integer> getRankFunction;

  public WanCapacityPlanningCustomThresholdComparator(Function<T, Integer> getRankFunction) {
      this.getRankFunction = getRankFunction;
  }
  
  @Override
  public int compare(T o1, T o2) {
      Integer rank1 = getRankFunction.apply(o1);
      // Rank -1 sorts last, so ranks [-1, 2, 1] sort to [1, 2, -1]. Two -1 ranks are equal.
      if (rank1 == -1) {
          return getRankFunction.apply(o2) == -1 ? 0 : 1;
      }
      Integer rank2 = getRankFunction.apply(o2);
      if (rank2 == -1) {
          return -1;
      }

      return rank1 - rank2;
  }
}
