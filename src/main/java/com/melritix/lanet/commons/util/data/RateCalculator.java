/*
 * Turns a series of cumulative counter samples into rates, keeping only the latest sample between
 * calls. addStatAndGetCurrentRate compares the new sample with the stored one through getRate,
 * then stores the new one. getRate returns either a scaled rate or a RateCalculationError's
 * negative code as a float, so callers must decode the result before using it.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.poller.util.DataUtil;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class RateCalculator<T extends TimeStat> {
  private final float rateMultiplier;

  private T currentStat;

  public RateCalculator() {
    this(1.0f, 1.0f);
  }

  public RateCalculator(float counterMultiplier, float timeMultiplier) {
    if (counterMultiplier <= 0) {
      throw new IllegalArgumentException(
          "counterMultiplier must be greater than 0: " + counterMultiplier);
    }
    if (timeMultiplier <= 0) {
      throw new IllegalArgumentException(
          "timeMultiplier must be greater than 0: " + timeMultiplier);
    }

    // Only the ratio is kept: counter 8 and time 1 give 8, and counter 1 and time 0.001 give about
    // 1000.
    this.rateMultiplier = counterMultiplier / timeMultiplier;
  }

  public float addStatAndGetCurrentRate(T currentStat) {
    ValidationUtils.checkNull(currentStat);

    // Computed before currentStat is replaced, so the stored sample acts as the previous one. On
    // the first call, or after clearCurrentStat, it is null and the result is FIRST_STAT's code,
    // -5.
    float currentRate = getRate(this.currentStat, currentStat, this.rateMultiplier);
    this.currentStat = currentStat;

    return currentRate;
  }

  public float getRateMultiplier() {
    return rateMultiplier;
  }

  public T getCurrentStat() {
    return currentStat;
  }

  public void clearCurrentStat() {
    this.currentStat = null;
  }

  public static <T extends TimeStat> float getRate(T previousStat, T currentStat,
      float rateMultiplier) {

    ValidationUtils.checkNull(currentStat);

    if (previousStat == null) {
      return RateCalculationError.FIRST_STAT.getIntValue();
    }

    float rate = DataUtil.getRateOrError(
        currentStat.getStatCounter(),
        previousStat.getStatCounter(),
        currentStat.getTimeCounter(),
        previousStat.getTimeCounter());

    // If there was an error, convert the error code to the int value.
    RateCalculationError rateCalculationError = RateCalculationError.getEnumFromIntValue((int) rate);
    // Error codes skip the scaling so they stay recognizable, and returning the enum's own code
    // turns a value like -2.5 into exactly -2.0.
    if (rateCalculationError != null) {
      return rateCalculationError.getIntValue();
    }

    // If there wasn't an error, multiply the rate by the given multiplier and return.
    return rate * rateMultiplier;
  }
}
