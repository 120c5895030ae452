/*
 * Contract for records that expose a nanosecond timestamp and can produce a copy carrying a
 * different one.
 */
package com.melritix.lanet.server.viptela.influx;

public interface TimedRecord {
  long getTimeStampInNanos();

  TimedRecord withTimeStampInNanos(long timeStampInNanos);
}
