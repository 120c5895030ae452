package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.google.protobuf.Timestamp;

import java.time.Instant;

/**
 * Conversions between protobuf {@link Timestamp} and Java time values.
 */
public final class TimestampUtils {

  private TimestampUtils() {}

  /**
   * Negative millis are before the epoch; the nanos of the result are always in [0, 999,999,999],
   * so -1 ms gives seconds -1 and nanos 999,000,000.
   */
  public static Timestamp toTimestamp(final long millis) {
    return Timestamp.newBuilder()
      .setSeconds(Math.floorDiv(millis, 1_000L))
      .setNanos((int) Math.floorMod(millis, 1_000L) * 1_000_000)
      .build();
  }

  public static Instant toInstant(final Timestamp timestamp) {
    checkNull(timestamp);
    return Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos());
  }
}
