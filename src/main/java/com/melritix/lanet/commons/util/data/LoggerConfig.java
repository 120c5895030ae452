/*
 * Bundles the identifier, logger and per-error log levels that LastValidRateCalculator uses when a
 * sample produces a rate error. The two-argument constructor uses the default mapping: counter
 * wraps and exceeded maximum rates at WARN, zero time deltas at DEBUG, and missing or first
 * statistics at TRACE.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

@Immutable
public final class LoggerConfig {
  private static final ImmutableMap<RateCalculationError, Level> DEFAULT_RATE_CALCULATION_ERROR_LOG_LEVEL_MAP =
      CollectionUtils.toImmutableMap(
          new ImmutablePair<>(RateCalculationError.COUNTER_WRAP, Level.WARN),
          new ImmutablePair<>(RateCalculationError.MAX_RATE_EXCEEDED, Level.WARN),
          new ImmutablePair<>(RateCalculationError.TIME_DELTA_ZERO, Level.DEBUG),
          new ImmutablePair<>(RateCalculationError.NO_STAT, Level.TRACE),
          new ImmutablePair<>(RateCalculationError.FIRST_STAT, Level.TRACE));

  private final String idString;
  private final Logger logger;
  private final Map<RateCalculationError, Level> logLevelConfigurationMap;

  public LoggerConfig(String idString, Logger logger) {
    this(idString, logger, DEFAULT_RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
  }

  public LoggerConfig(
      String idString,
      Logger logger,
      Map<RateCalculationError, Level> logLevelConfigurationMap) {
    ValidationUtils.checkNull(idString);
    ValidationUtils.checkNull(logger);
    ValidationUtils.checkNull(logLevelConfigurationMap);

    this.idString = idString;
    this.logger = logger;
    // Copies into an EnumMap and wraps it read-only, so later changes to the caller's map do not
    // reach this config. An empty map that is not itself an EnumMap makes the EnumMap constructor
    // throw IllegalArgumentException.
    this.logLevelConfigurationMap =
        Collections.unmodifiableMap(new EnumMap<>(logLevelConfigurationMap));
  }

  public String getIdString() {
    return idString;
  }

  public Logger getLogger() {
    return logger;
  }

  /**
   * Gives null for an error missing from the map, which LastValidRateCalculator treats as not
   * logging that error.
   */
  public Level getLogLevelOrNull(RateCalculationError rateCalculationError) {
    ValidationUtils.checkNull(rateCalculationError);

    return logLevelConfigurationMap.get(rateCalculationError);
  }
}
