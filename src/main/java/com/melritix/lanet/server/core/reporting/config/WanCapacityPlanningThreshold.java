/*
 * Immutable value for one threshold, made of a severity, an integer value and the comparison
 * operator applied to it. Both enums must be non-null, and equality and hashing cover all three
 * fields, so thresholds with the same contents compare equal after any round of conversion.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class WanCapacityPlanningThreshold {
  private final SeverityType severity;
  private final int value;
  private final SeverityComparisonOperator match;

  public WanCapacityPlanningThreshold(SeverityType severity, int value, SeverityComparisonOperator match) {
    // Severity and match are checked, but value may be any int, including a negative one.
    ValidationUtils.checkNull(severity);
    ValidationUtils.checkNull(match);
    this.severity = severity;
    this.value = value;
    this.match = match;
  }

  public SeverityType getSeverity() {
    return severity;
  }

  public int getValue() {
    return value;
  }

  public SeverityComparisonOperator getMatch() {
    return match;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    WanCapacityPlanningThreshold that = (WanCapacityPlanningThreshold) o;
    // Enum fields are compared by identity, which is enough because each enum constant is a single
    // instance.
    return value == that.value &&
        severity == that.severity &&
        match == that.match;
  }

  @Override
  public int hashCode() {
    return Objects.hash(severity, value, match);
  }

  @Override
  public String toString() {
    return "WanCapacityPlanningThreshold{" +
        "severity=" + severity +
        ", value=" + value +
        ", match=" + match +
        '}';
  }

}
