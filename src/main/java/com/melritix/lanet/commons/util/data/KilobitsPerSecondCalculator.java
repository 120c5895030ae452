/*
 * Computes a kilobit rate from byte and millisecond samples. The multipliers 8 and 1 give a rate
 * multiplier of 8, the bits in a byte, which scales each non-error rate from the base class.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class KilobitsPerSecondCalculator extends RateCalculator<BytesMillisecondsStat> {
  public KilobitsPerSecondCalculator() {
    super(8.0f, 1.0f);
  }

  @Override
  public float addStatAndGetCurrentRate(BytesMillisecondsStat currentStat) {
    ValidationUtils.checkNull(currentStat);

    return super.addStatAndGetCurrentRate(currentStat);
  }
}
