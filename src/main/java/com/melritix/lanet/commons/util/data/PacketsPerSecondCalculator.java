/*
 * Computes a packet rate from packet and millisecond samples. The time multiplier 0.001 gives a
 * rate multiplier of 1 / 0.001, roughly 1000 in float arithmetic, which scales each non-error
 * rate.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class PacketsPerSecondCalculator extends RateCalculator<PacketsMillisecondsStat> {
  public PacketsPerSecondCalculator() {
    super(1.0f, 0.001f);
  }

  @Override
  public float addStatAndGetCurrentRate(PacketsMillisecondsStat currentStat) {
    ValidationUtils.checkNull(currentStat);

    return super.addStatAndGetCurrentRate(currentStat);
  }
}
