package com.melritix.lanet.commons.util.data;

import net.jcip.annotations.Immutable;

/**
 * Immutable; the with methods build new instances, so the multiplier check and the threshold are
 * redone each time.
 */
@Immutable
public final class InvalidIfSpeedThresholdSettings {
  private static final InvalidIfSpeedThresholdSettings EMPTY_INSTANCE =
      new InvalidIfSpeedThresholdSettings(null, null);

  private final Long ifSpeedBps;

  private final Integer invalidIfSpeedMultiplier;

  private final double invalidIfSpeedKbpsThreshold;

  private final boolean validThreshold;

  public InvalidIfSpeedThresholdSettings(Long ifSpeedBps, Integer invalidIfSpeedMultiplier)
      throws IllegalArgumentException {
    // A null multiplier is allowed and only leaves the threshold invalid; zero or negative is
    // rejected.
    if (invalidIfSpeedMultiplier != null && invalidIfSpeedMultiplier < 1) {
      throw new IllegalArgumentException(
          "ifSpeedMultiplier must be larger than or equal to 1: " + invalidIfSpeedMultiplier);
    }

    this.ifSpeedBps = ifSpeedBps;
    this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;

    // A null, zero or negative interface speed also leaves it invalid, with a threshold of 0.0.
    // E.g. 1,000,000 bps times 2 gives 2000.0 Kbps.
    this.validThreshold =
        ifSpeedBps != null && ifSpeedBps > 0 && invalidIfSpeedMultiplier != null;

    // Ifspeed bps (bits per second) times invalidIfSpeedMultiplier divided by 1000
    // yields the Kbps threshold.
    this.invalidIfSpeedKbpsThreshold =
        validThreshold ? (ifSpeedBps * invalidIfSpeedMultiplier.doubleValue()) / 1000 : 0.0d;
  }

  /**
   * Both values are null, so isInvalidRate always returns false.
   */
  public static InvalidIfSpeedThresholdSettings getEmptyInstance() {
    return EMPTY_INSTANCE;
  }

  public boolean hasIfSpeedBps() {
    return ifSpeedBps != null;
  }

  public Long getIfSpeedBps() {
    return ifSpeedBps;
  }

  public InvalidIfSpeedThresholdSettings withIfSpeedBps(Long ifSpeedBps) {
    return new InvalidIfSpeedThresholdSettings(ifSpeedBps, invalidIfSpeedMultiplier);
  }

  public Integer getInvalidIfSpeedMultiplier() {
    return invalidIfSpeedMultiplier;
  }

  public InvalidIfSpeedThresholdSettings withInvalidIfSpeedMultiplier(
      Integer invalidIfSpeedMultiplier) throws IllegalArgumentException {
    return new InvalidIfSpeedThresholdSettings(ifSpeedBps, invalidIfSpeedMultiplier);
  }

  /**
   * @return true if ifspeed and ifspeed multiplier are valid to compute the threshold and
   *         invalidIfSpeedKbpsThreshold is above zero and otherwise false.
   */
  public boolean isValidThreshold() {
    return validThreshold;
  }

  public double getInvalidIfSpeedKbpsThreshold() {
    return invalidIfSpeedKbpsThreshold;
  }

  /**
   * Return true if ifspeed and ifspeed multiplier are valid to compute the threshold and
   * rateKbps is strictly greater than the invalid threshold. Otherwise return false.
   */
  public boolean isInvalidRate(float rateKbps) {
    // A rate exactly equal to the threshold is not invalid.
    return validThreshold && rateKbps > invalidIfSpeedKbpsThreshold;
  }
}
