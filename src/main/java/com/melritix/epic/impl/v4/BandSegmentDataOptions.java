/*
 * Holds two flags fixed at construction: whether sample times are to be written compressed and
 * whether sample value lengths are; the two getters only read these back, and nothing changes them
 * afterward.
 */
package com.melritix.epic.impl.v4;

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
