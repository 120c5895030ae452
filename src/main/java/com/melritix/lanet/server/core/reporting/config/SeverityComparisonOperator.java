/*
 * Lists the comparison operators a severity threshold can use, each holding its symbol string, and
 * builds a frozen symbol-to-constant lookup map while the enum class initializes.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

public enum SeverityComparisonOperator {
  GREATER_THAN(">"),
  GREATER_THAN_OR_EQUALS(">="),
  LESS_THAN("<"),
  LESS_THAN_OR_EQUALS("<="),
  EQUALS("=");

  private final String operatorString;

  public static final Map<String, SeverityComparisonOperator> operatorStringToMatchType;
  static {
    final var operatorStringToMatchTypeBuilder = new ImmutableMapBuilder<String, SeverityComparisonOperator>();
    for (SeverityComparisonOperator severityComparisonOperator : values()) {
      final String matchOperatorString = severityComparisonOperator.getOperatorString();
      // The static block runs after every constant is built, so values() is complete; a non-null
      // result from put is treated as a repeated symbol and fails class initialization, for
      // example two constants both using ">".
      if (operatorStringToMatchTypeBuilder.put(matchOperatorString, severityComparisonOperator) != null) {
        throw new IllegalArgumentException("Duplicate match operator string is not allowed and found with" + matchOperatorString);
      }
    }
    operatorStringToMatchType = operatorStringToMatchTypeBuilder.freeze();
  }

  SeverityComparisonOperator(final String operatorString) {
    ValidationUtils.checkNull(operatorString);
    this.operatorString = operatorString;
  }

  public String getOperatorString() {
    return operatorString;
  }

}
