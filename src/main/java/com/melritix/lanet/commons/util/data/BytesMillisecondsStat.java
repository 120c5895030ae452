/*
 * Gives the generic counter and time pair of TimeStat a byte and millisecond meaning. Its typed
 * getters delegate to the base class, and it supplies the display names that rate error messages
 * print for each counter.
 */
package com.melritix.lanet.commons.util.data;

import net.jcip.annotations.Immutable;

@Immutable
public final class BytesMillisecondsStat extends TimeStat {
  private static final String BYTES_COUNTER_DISPLAY_NAME = "Bytes Counter";
  protected static final String MILLISECONDS_DISPLAY_NAME = "Milliseconds";

  public BytesMillisecondsStat(long bytesCounter, long milliseconds, long epochMillis) {
    super(bytesCounter, milliseconds, epochMillis);
  }

  public long getBytesCounter() {
    return getStatCounter();
  }

  public long getMilliseconds() {
    return getTimeCounter();
  }

  @Override
  public String getStatCounterDisplayName() {
    return BYTES_COUNTER_DISPLAY_NAME;
  }

  @Override
  public String getTimeCounterDisplayName() {
    return MILLISECONDS_DISPLAY_NAME;
  }
}
