/*
 * Wraps a RateCalculator to keep the latest rate that had no error, along with the error from the
 * newest sample, so callers can fall back to that rate when a sample fails. Each addTimeStat call
 * saves the calculator's previous stat before passing it the new one. It then decodes the returned
 * float as an error code and either stores it as the last valid rate or logs the error through the
 * optional LoggerConfig at the level mapped to it. clearCachedStats resets this state and the
 * wrapped calculator together, back to the NO_STAT state of a fresh instance.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.Level;

@NotThreadSafe
public class LastValidRateCalculator<T extends TimeStat> {
  /**
   * Errors for which the last valid rate may still be used; FIRST_STAT, NO_STAT and
   * TIME_DELTA_ZERO are left out, so useLastValidRate returns false for them.
   */
  private static final Set<RateCalculationError> USE_LAST_VALID_RATE_ERRORS =
      Collections
          .unmodifiableSet(EnumSet.of(RateCalculationError.COUNTER_WRAP,
              RateCalculationError.MAX_RATE_EXCEEDED));

  private final RateCalculator<T> rateCalculator;

  private final LoggerConfig loggerConfig;

  /**
   * Changes only when a sample yields no error, so before the first valid rate, and after
   * clearCachedStats, callers get 0.
   */
  private float lastValidRate = 0.0f;
  /**
   * NO_STAT until the first sample is added, and again after clearCachedStats.
   */
  private RateCalculationError currentRateCalculationError = RateCalculationError.NO_STAT;
  private PreviousAndCurrentStat<T> previousAndCurrentStat =
      new PreviousAndCurrentStat<>(null, null);

  public LastValidRateCalculator(RateCalculator<T> rateCalculator) {
    this(rateCalculator, null);
  }

  public LastValidRateCalculator(RateCalculator<T> rateCalculator, LoggerConfig loggerConfig) {
    ValidationUtils.checkNull(rateCalculator);

    this.rateCalculator = rateCalculator;
    this.loggerConfig = loggerConfig;
  }

  public void addTimeStat(T currentStat) {
    ValidationUtils.checkNull(currentStat);

    // Read before the add call, because addStatAndGetCurrentRate replaces the calculator's current
    // stat with the new one.
    T previousStat = rateCalculator.getCurrentStat();
    float currentRate = rateCalculator.addStatAndGetCurrentRate(currentStat);
    previousAndCurrentStat = new PreviousAndCurrentStat<>(previousStat, currentStat);
    // Error codes arrive as negative floats; the cast truncates, so -2.0 becomes -2 and maps to
    // MAX_RATE_EXCEEDED, while a rate such as 12.7 becomes 12 and gives null.
    currentRateCalculationError =
        RateCalculationError.getEnumFromIntValue((int) currentRate);

    // A null error means a real rate, which becomes the new fallback; any error leaves
    // lastValidRate as it was.
    if (currentRateCalculationError == null) {
      lastValidRate = currentRate;
    } else if (loggerConfig != null) { // Maybe do logging.
      // An error with no mapped level is not logged at all.
      Level logLevel = loggerConfig.getLogLevelOrNull(currentRateCalculationError);
      // If logger has level disabled, skip calling getRateCalculationErrorMessage().
      if (logLevel != null && loggerConfig.getLogger().isEnabled(logLevel)) {
        loggerConfig.getLogger().log(
            logLevel,
            getRateCalculationErrorMessage(
                loggerConfig.getIdString(),
                currentRateCalculationError,
                previousAndCurrentStat));
      }
    }
  }

  public boolean hasCurrentRateCalculationError() {
    return currentRateCalculationError != null;
  }

  public RateCalculationError getCurrentRateCalculationError() {
    return currentRateCalculationError;
  }

  /**
   * With no error, lastValidRate has just been set to the current rate, so the fallback and the
   * current value are the same.
   */
  public boolean useLastValidRate() {
    // If there is no current error OR the error is a counter wrap or the current rate exceeds the
    // max value, then use the last valid rate.
    return currentRateCalculationError == null ||
        USE_LAST_VALID_RATE_ERRORS.contains(currentRateCalculationError);
  }

  public float getLastValidRateOrZero() {
    return lastValidRate;
  }

  public T getPreviousStat() {
    return previousAndCurrentStat.getPreviousStat();
  }

  public T getCurrentStat() {
    return previousAndCurrentStat.getCurrentStat();
  }

  public PreviousAndCurrentStat<T> getPreviousAndCurrentStat() {
    return previousAndCurrentStat;
  }

  public RateCalculator<T> getRateCalculator() {
    return rateCalculator;
  }

  /**
   * Clears the wrapped calculator as well, so the next addTimeStat gives FIRST_STAT instead of a
   * rate across the gap.
   */
  public void clearCachedStats() {
    rateCalculator.clearCurrentStat();
    currentRateCalculationError = RateCalculationError.NO_STAT;
    lastValidRate = 0.0f;
    previousAndCurrentStat = new PreviousAndCurrentStat<>(null, null);
  }

  /**
   * Builds a one-line log description of an error; which stats it reads depends on the error, so
   * the pair must hold the stats that case needs.
   */
  public static <T extends TimeStat> String getRateCalculationErrorMessage(
      String idString,
      RateCalculationError rateCalculationError,
      PreviousAndCurrentStat<T> previousAndCurrentStat) {

    ValidationUtils.checkNull(idString);
    ValidationUtils.checkNull(rateCalculationError);
    ValidationUtils.checkNull(previousAndCurrentStat);

    TimeStat previousStat = previousAndCurrentStat.getPreviousStat();
    TimeStat currentStat = previousAndCurrentStat.getCurrentStat();

    // From addTimeStat, these errors arise only when a previous stat exists, so both samples are
    // printed, for example "id | Epoch Millis: 1000 | Counter Wrap (prev -> curr): Bytes Counter:
    // 500 -> 20, Milliseconds: 100 -> 200".
    switch (rateCalculationError) {
    case COUNTER_WRAP:
    case MAX_RATE_EXCEEDED:
    case TIME_DELTA_ZERO:
      String errorTypeString = rateCalculationError.getDisplayName();
      return idString + " | Epoch Millis: " +
          currentStat.getEpochMillis() + " | " +
          errorTypeString + " (prev -> curr): " +
          currentStat.getStatCounterDisplayName() + ": " +
          previousStat.getStatCounter() + " -> " +
          currentStat.getStatCounter() + ", " +
          currentStat.getTimeCounterDisplayName() + ": " +
          previousStat.getTimeCounter() + " -> " +
          currentStat.getTimeCounter();
    // FIRST_STAT has no previous stat, so only the current sample is printed.
    case FIRST_STAT:
      return idString + " | " + rateCalculationError.getDisplayName() + " | Epoch Millis: " +
          currentStat.getEpochMillis() + " | " +
          currentStat.getStatCounterDisplayName() + ": " + currentStat.getStatCounter() + ", " +
          currentStat.getTimeCounterDisplayName() + ": " + currentStat.getTimeCounter();
    // NO_STAT carries no sample data, so only the id and error name are printed.
    case NO_STAT:
      return idString + " | " + rateCalculationError.getDisplayName();
    // Reached only by a constant without a case above; all five current constants have cases.
    default:
      throw new IllegalArgumentException(rateCalculationError + " not supported");
    }
  }
}
