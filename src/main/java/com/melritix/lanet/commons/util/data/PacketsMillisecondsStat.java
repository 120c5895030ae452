/*
 * Gives the generic counter and time pair of TimeStat a packet and millisecond meaning. Its typed
 * getters delegate to the base class, and it supplies the display names that rate error messages
 * print for each counter.
 */
package com.melritix.lanet.commons.util.data;

import net.jcip.annotations.Immutable;

@Immutable
public final class PacketsMillisecondsStat extends TimeStat {
  private static final String PACKETS_COUNTER_DISPLAY_NAME = "Packets Counter";
  private static final String MILLISECONDS_DISPLAY_NAME = "Milliseconds";

  public PacketsMillisecondsStat(long packetsCounter, long milliseconds, long epochMillis) {
    super(packetsCounter, milliseconds, epochMillis);
  }

  public long getPacketsCounter() {
    return getStatCounter();
  }

  public long getMilliseconds() {
    return getTimeCounter();
  }

  @Override
  public String getStatCounterDisplayName() {
    return PACKETS_COUNTER_DISPLAY_NAME;
  }

  @Override
  public String getTimeCounterDisplayName() {
    return MILLISECONDS_DISPLAY_NAME;
  }
}
