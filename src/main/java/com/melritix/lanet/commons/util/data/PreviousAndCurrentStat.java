/*
 * Holds the two samples a rate was computed from, so an error message can print both. Either may
 * be null, as in the empty pair LastValidRateCalculator starts and resets with.
 */
package com.melritix.lanet.commons.util.data;

import net.jcip.annotations.Immutable;

@Immutable
public final class PreviousAndCurrentStat<T extends TimeStat> {
  private final T previousStat;
  private final T currentStat;

  public PreviousAndCurrentStat(T previousStat, T currentStat) {
    this.previousStat = previousStat;
    this.currentStat = currentStat;
  }

  public T getPreviousStat() {
    return previousStat;
  }

  public T getCurrentStat() {
    return currentStat;
  }
}
