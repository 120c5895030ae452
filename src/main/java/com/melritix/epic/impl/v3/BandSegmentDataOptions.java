/*
 * Holds two flags: whether sample times are written in compressed form, and whether variable value
 * lengths are written in compressed form.
 */
package com.melritix.epic.impl.v3;

import net.jcip.annotations.Immutable;

@Immutable
final class BandSegmentDataOptions {

  private final boolean compressSampleTimes;
  private final boolean compressSampleValuesLengths;

  public BandSegmentDataOptions(boolean compressSampleTimes, boolean compressSampleValueLengths) {
    this.compressSampleTimes = compressSampleTimes;
    this.compressSampleValuesLengths = compressSampleValueLengths;
  }
  
  public boolean isCompressSampleTimes() {
    return compressSampleTimes;
  }

  public boolean isCompressSampleValueLengths() {
    return compressSampleValuesLengths;
  }

}
