/*
 * Lists the rate calculation errors. Each one travels through the float rate path as a distinct
 * negative int code and has a display name for log messages. A static map built from all constants
 * lets getEnumFromIntValue turn a returned code back into its constant.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.function.Function;

public enum RateCalculationError implements Labeled {
  /**
   * Codes must stay negative, since getEnumFromIntValue ignores non-negative values, and unique,
   * since each one keys one map entry.
   */
  COUNTER_WRAP(-1, "Counter Wrap"),
  MAX_RATE_EXCEEDED(-2, "Max Rate Exceeded"),
  TIME_DELTA_ZERO(-3, "Time Delta 0"),
  NO_STAT(-4, "No Statistic"),
  FIRST_STAT(-5, "First Statistic");

  private static final ImmutableMap<Integer, RateCalculationError> INT_VALUE_TO_ENUM_MAP;

  static {
    INT_VALUE_TO_ENUM_MAP = Arrays.stream(RateCalculationError.values())
        .collect(ImmutableCollectors.toImmutableMap(RateCalculationError::getIntValue,
            Function.identity()));
  }

  private final int intValue;
  private final String displayName;

  private RateCalculationError(int intValue, String displayName) {
    ValidationUtils.checkNull(displayName);

    this.intValue = intValue;
    this.displayName = displayName;
  }

  public int getIntValue() {
    return intValue;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  /**
   * Callers pass a rate cast to int: -3.0f becomes -3 and maps to TIME_DELTA_ZERO, while 12.7f
   * becomes 12 and returns null.
   */
  public static RateCalculationError getEnumFromIntValue(int intValue) {
    // Only negative number represent an error.
    if (intValue < 0) {
      return INT_VALUE_TO_ENUM_MAP.get(intValue);
    }

    return null;
  }
}
